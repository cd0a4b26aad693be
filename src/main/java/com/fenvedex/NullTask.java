package com.fenvedex;

/**
 * A task that does nothing.
 */
public final class NullTask extends BackgroundTask {

	/**
	 * Has no steps, so it completes at once.
	 */
	public void execute() throws Throwable {
	}
}
