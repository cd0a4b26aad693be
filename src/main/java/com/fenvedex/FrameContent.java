/*
 * Methods a component supplies to appear in a ContentFrame: title, menu text, icon, refresh, style
 * and close.
 */
package com.fenvedex;

public interface FrameContent {

    public String getTitle();

    public String getMenuText();

    public String getIconName(boolean active);

    public void refresh();

    public void applyStyle();

    public void close();
}
