package com.fenvedex;

/**
 * A view of the main window that can become the active one: the roots list, the thread panel or
 * an object tree. The Edit and Tools actions act through the active view's actions.
 */
public interface ThreadView {

	public ObjectAction getActions();

	public void deselectAll();

	public void onDeactivate();
}
