/*
 * Runs a named tool remotely on its own thread. run opens a tool-runner connection, sends the
 * database name, tool name and arguments, then polls responses and adds each output line to the
 * shared log until the server reports completion or cancellation. execute() sends a cancel request
 * over the same connection. start and cancel are synchronized on that connection so their
 * requests, which share one write buffer, are not interleaved.
 */
package com.fenvedex;

import java.util.List;

public class ToolRunnerThread extends ToolThread implements Cancellable {
		
	private RemoteDatabase params;
	private String databaseName;
	private boolean useSsl;
	private String toolName;
	private String[] arguments;
	private ToolRunConnection toolConnection;
	
	ToolRunnerThread(RemoteDatabase params, String toolName, String[] args, boolean useSsl) {
		
		this.params = params;
		this.databaseName = params.path;
		this.toolName = toolName;
		this.useSsl = useSsl;
		// Null arguments become an empty array, so writeStringArray is given an array.
		this.arguments = args == null ? new String[0] : args;
		
		start();
	}
			
	public void run() {
		
		try {
			toolConnection = new ToolRunConnection(params, useSsl);
			m_status = 1;
			toolConnection.start(this.databaseName, this.toolName, this.arguments);
			ToolRunConnection conn = toolConnection;
			List outputLog = m_log;
			Runnable logInvoker = m_logInvoker;
			while (conn.pollResults(outputLog, logInvoker)) {}
		}
		catch (InterruptedException ex) {
			m_status = 3;
			return;
		}
		catch (Throwable t) {
			m_status = -1;
			exception = t;
			return;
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
		
	public void execute() {
		// Before run has created the connection, this does nothing.
		if (toolConnection != null) {
			toolConnection.cancel();
		}
	}
	
	public String toString() {
		return "<" + toolId + "> " + toolName;
	}
	
	private static final class ToolRunConnection extends ServerConnection {
		
		protected long startedAt;
		
		public ToolRunConnection(RemoteDatabase params, boolean useSsl) {
			super(params.getHost(), params.getPassword());
			connect(Protocol.ROLE_TOOL_RUNNER, params.getServerHost(), params.getServerPort(), useSsl ? params.getSocketFactory() : null);
		
			timeout = 50;
		}

		synchronized 
		void start(String databaseName, String toolName, String[] arguments) {
			final BinaryBuffer wb = beginRequest(Protocol.RUN_TOOL);
			wb.writeString(databaseName);
			wb.writeString(toolName);
			wb.writeStringArray(arguments);
			sendBuffer();
			checkResponse();
		}
		
		public synchronized void cancel() {
			sendRequest(Protocol.CANCEL_TOOL);
		}
		
		boolean pollResults(List outputLog, Runnable logInvoker) throws InterruptedException {

			// A type of 2 or above carries one output line, with 3 replacing the last line. A type
			// of 1 means the tool was cancelled, which ends run with status 3, and 0 ends polling
			// normally. Any other value raises an internal exception.
			int responseType = checkResponse();
			if (responseType >= 2) {
				// Type 3 replaces the previous output line:
				if (responseType == 3) {
					int last = outputLog.size() - 1;
					if (last >= 0) {
						outputLog.remove(last);
					}
				}
				outputLog.add(readBuffer.readString());
				if (logInvoker != null) {
					logInvoker.run();
				}
				return true;
			}
			else if (responseType == 1) {
				throw new InterruptedException();
			}
			else if (responseType == 0) {
				return false;
			}
			throw Logger.newInternalException();
		}
	}
	
}
