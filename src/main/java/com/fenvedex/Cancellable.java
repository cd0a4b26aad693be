package com.fenvedex;

/**
 * Marks a tool thread whose work can be cancelled; the cancel request goes through
 * ToolThread.execute().
 */
public interface Cancellable {
}
