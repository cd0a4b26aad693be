package com.fenvedex;

/**
 * Receives the menu and tool-bar actions that name it as their handler. Actions are matched by
 * identity.
 */
public interface FrameEventHandler {

	public void handleAction(MenuAction action);

	public boolean isActionEnabled(MenuAction action);
}
