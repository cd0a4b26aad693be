/*
 * Runs one file upload or download on its own thread over a connection opened in the constructor
 * with the file-transfer role. run sends a start request, checks the response, then copies raw
 * bytes between the local file and the connection streams while keeping a progress line updated in
 * the shared log. m_status goes from 1 to 2 on success, to 3 when execute() cancels, or to -1 on
 * any other failure. In every case the connection is closed and the end and log callbacks run.
 */
package com.fenvedex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class FileTransferThread extends ToolThread implements Cancellable {

	private String remotePath;
	private File file;
	private boolean upload;
	private long fileSize;
	
	private ServerConnection connection;
	private volatile boolean cancelled;
	
	private StringBuffer progressBuffer = new StringBuffer();
	
	public FileTransferThread(String host, String port, String username, String password, String path, String remotePath, boolean upload, boolean dbs) {
		
		this.connection = new ServerConnection(username, password);
		this.connection.connect(Protocol.ROLE_FILE_TRANSFER, host, port, dbs ? ValueCodec.getInstance().buildCriteria() : null);

		this.file = new File(path);
		// A download does not write to the given path directly: a directory gets the last name of
		// the remote path appended, and the result goes through FileUtil.uniqueFile.
		if (!upload) {
			if (this.file.isDirectory()) {
				this.file = new File(file, new File(remotePath).getName());
			}
			this.file = FileUtil.uniqueFile(file);
		}
		
		this.remotePath = remotePath;
		this.upload = upload;
		
		// start() comes last so the new thread sees every field assigned above.
		start();
	}
		
	public void run() {		
		try {
			super.m_status = 1;
			m_log.add(toString());
			m_log.add(getDirectionLabel() + " Start: " + new Date());
			if (upload) {
				fileSize = file.length();
				final BinaryBuffer wb = connection.beginRequest(Protocol.UPLOAD_START);
				wb.writeString(remotePath);
				wb.writeString(file.getName());
				wb.writeLong(fileSize);
				connection.sendBuffer();
				connection.checkResponse();
				uploadFile();
			}
			else {
				connection.sendStringRequest(Protocol.DOWNLOAD_START, remotePath);
				connection.checkResponse();
				// The download size comes from the start response payload; the file bytes then
				// follow on the raw input stream.
				fileSize = connection.getReadBuffer().readLong();
				downloadFile();
			}
		}
		catch (InterruptedException ex) {
			super.m_status = 3;
			return;
		}
		catch (Throwable t) {
			super.m_status = -1;
			exception = t;
			writeExceptionToLog(t);
			return;
		}
		finally {
			m_log.add(getDirectionLabel() + " End: " + new Date());
			if (m_status == 1) {		
				m_status = 2;
			}
			connection.closeConnection();
			if (m_endInvoker != null) {
				m_endInvoker.run();
			}
			if (m_logInvoker != null) {
				m_logInvoker.run();
			}
		}				
	}

	public void execute() {
		cancelled = true;
	}
	
	private String getDirectionLabel() {
		return upload ? "Upload" : "Download";
	}
	
	public String toString() {
		final String direction = upload ? "Uploading " + file.getName() : "Downloading " + remotePath;
		return "<" + toolId + "> " + direction;
	}
	
	/*---------------
	 * Implementation
	 */
	
	private void uploadFile() throws IOException, InterruptedException {
		transfer(new FileInputStream(file), connection.getOutputStream(), fileSize);
	}

	private void downloadFile() throws IOException, InterruptedException {
		transfer(connection.getInputStream(), new FileOutputStream(file), fileSize);
	}
	
	private void transfer(InputStream is, OutputStream os, long size) throws IOException, InterruptedException {
		try {
			final byte[] buffer = new byte[4096];
			int read;
			long total = 0;
			long t0 = System.currentTimeMillis();
			int count = 0;
			{
				String progress = formatProgress(0, size, t0);
				m_log.add(progress);
			}
			// Copies until the source reports end of stream rather than until size bytes, so a
			// download ends only when the connection stops sending; the total is checked against
			// size afterwards.
			while ((read = is.read(buffer)) != -1) {
				total = total + read;
				os.write(buffer, 0, read);
				if (cancelled) {
					throw new InterruptedException();
				}
				if (read == 0 || (++count % 10 == 0)) {
					// Brief pause every 10 chunks or on an empty read:
					try {
						// Sleeps 100000 ns after an empty read and 1 ns after every tenth chunk;
						// an interrupt during the sleep is ignored.
						Thread.sleep(0, read == 0 ? 100000 : 1);
					}
					catch (final InterruptedException ex) {
					}
				}
				{
					String progress = formatProgress(total, size, t0);
					// Overwrites the progress line added before the loop instead of appending one
					// per chunk.
					m_log.set(m_log.size() - 1, progress);
					if (m_logInvoker != null) {
						m_logInvoker.run();
					}
				}
			}
			if (total != size) {
				throw new IOException("File transfer failed");
			}
		}
		finally {			
			{
				// Close streams:
				try {
					is.close();
				}
				catch (Exception ignore) {
				} 
				try {
					os.close();
				}
				catch (Exception ignore) {
				}
			}
		}
	}
	
	
	/**
	 * First argument is bytes done, second the expected total: 2097152 of 4194304 after 1000 ms
	 * gives Transferred 2048kb / 4096kb (2048kb / sec). Zero elapsed time reports a rate of 0
	 * instead of dividing by zero.
	 */
	private String formatProgress(long size, long total, long t0) {
		final StringBuffer progress = progressBuffer;
		progress.setLength(0);				
		progress.append("Transferred ");
		progress.append(size / 1024);
		progress.append("kb / ");
		progress.append(total / 1024);
		progress.append("kb (");
		final long t1 = System.currentTimeMillis() - t0;
		progress.append(t1 == 0 ? 0 : 1000 * size / 1024 / t1);
		progress.append("kb / sec)");
		return progress.toString();
	}
		
}
