package com.fenvedex;

/**
 * Something shown in the explorer under a title.
 */
public interface TreeItem {

	public String getTitle();
}
