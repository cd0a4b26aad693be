package com.fenvedex;

/**
 * The thread that runs a store tool (a BackgroundTask) and keeps its log and status: 1 while it
 * runs, then 2 when done, 3 when interrupted or -1 when it failed.
 */
public class StoreToolThread extends ToolThread {

	private BackgroundTask task;

	// The index in the log of the current status line, or -1.
	private int statusIndex = -1;

	/**
	 * Makes this thread the runner of the task and starts it.
	 */
	public void start(BackgroundTask task) {
		this.task = task;
		task.runner = this;
		m_status = 1;
		start();
	}

	public void run() {
		try {
			task.execute();
		}
		catch (InterruptedException ex) {
			m_status = 3;
		}
		catch (Throwable t) {
			m_status = -1;
			exception = t;
			writeExceptionToLog(t);
		}
		finally {
			if (m_status == 1) {
				m_status = 2;
			}
			if (m_endInvoker != null) {
				m_endInvoker.run();
			}
			if (m_logInvoker != null) {
				m_logInvoker.run();
			}
		}
	}

	/**
	 * Stops the task by interrupting the thread.
	 */
	public void execute() {
		interrupt();
	}

	/**
	 * Replaces the previous status line, when it is still the last line, or appends one.
	 */
	void setStatusLine(String line) {
		synchronized (m_log) {
			if (statusIndex >= 0 && statusIndex == m_log.size() - 1) {
				m_log.set(statusIndex, line);
			} else {
				m_log.add(line);
				statusIndex = m_log.size() - 1;
			}
		}
		if (m_logInvoker != null) {
			m_logInvoker.run();
		}
	}

	public String toString() {
		return "<" + toolId + "> " + task;
	}
}
