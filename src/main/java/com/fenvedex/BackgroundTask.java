package com.fenvedex;

/**
 * A store tool (garbage collector, extent and index builders, export) run in the background by a
 * StoreToolThread, which collects its messages.
 */
public abstract class BackgroundTask {

	// The thread that runs this task, set when it starts; null while it does not run in one.
	protected StoreToolThread runner;

	/**
	 * Does the work of the task.
	 */
	public abstract void execute() throws Throwable;

	/**
	 * Returns the thread that runs this task, or null.
	 */
	public StoreToolThread getThread() {
		return runner;
	}

	/**
	 * Appends a line to the log of the task.
	 */
	public void addMessage(String message) {
		if (runner != null) {
			runner.appendLog(message);
		}
	}

	/**
	 * Replaces the status line of the task (the last line, when it was a status line) with the
	 * message, so progress reports do not pile up in the log.
	 */
	public void setMessage(String message) {
		if (runner != null) {
			runner.setStatusLine(message);
		}
	}

	/**
	 * Throws InterruptedException when the running thread was asked to stop.
	 */
	public void checkInterrupted() throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}

	/**
	 * Reports an error met while the task runs, without stopping it.
	 */
	public void reportError(Throwable error) {
		if (runner != null) {
			runner.writeExceptionToLog(error);
		} else {
			Logger.getRoot().logError(error);
		}
	}
}
