/*
 * Frames requests and responses over a socket connection: each message is a 12-byte header (4-byte
 * signature, 4-byte type or response code, 4-byte payload length) followed by the payload. A
 * request is built in the shared write buffer by beginRequest, filled by the caller, then framed
 * and written by sendBuffer. readResponse reads a response into the shared read buffer and leaves
 * its position at the payload. Both buffers are reused for every message, so one request or
 * response must be finished before the next begins. Subclasses set the socket and streams and may
 * override tryReconnect.
 */
package com.fenvedex;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

public abstract class BaseConnection implements Protocol {
	
	/**
	 * Written at offset 0 of every outgoing frame and required at offset 0 of every incoming one;
	 * readResponse rejects a response whose first four bytes differ.
	 */
	private static byte[] versionSignature;
	static {
		try {
			/*
			 * Protocol signature, must match the one sent by the other side.
			 */
			versionSignature = new byte[4];
			versionSignature[0] = 'I';
			versionSignature[1] = (byte)0xD3;
			versionSignature[2] = 0x01;
			versionSignature[3] = (byte)0xFD;
		}
		catch (final Throwable t) {
			throw Logger.newInternalException(t);
		}
	}
	
	protected Socket socket;
	protected InputStream inputStream;
	protected OutputStream outputStream;
	long lastActivity;
	protected int timeout = 1;
	
	protected boolean cancelled;
	
	protected BaseConnection() {
		// Allocate communication buffers and fill initial protocol signature:
		writeBuffer = new BinaryBuffer(4096);
		writeBuffer.writeBytes(versionSignature, 0, 4);
		readBuffer = new BinaryBuffer(4096);
	}
	
	public void cancel() {
		cancelled = true;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	public final void closeConnection() {
		if (socket != null) {
			try { 
				socket.close(); 
			} catch (final IOException ex) {
			} // Ignore
			socket = null;
		}
		if (inputStream != null) {
			try { 
				inputStream.close(); 
			} catch (final IOException ex) {
			} // Ignore
			inputStream = null;
		}
		if (outputStream != null) {
			try { 
				outputStream.close(); 
			} catch (final IOException ex) {
			} // Ignore
			outputStream = null;
		}
	}

	/*--------------------------------
	 * Communication - Low-level send
	 */
	
	protected BinaryBuffer writeBuffer;

	public final OutputStream getOutputStream() {
		return outputStream;
	}
	
	public final BinaryBuffer getWriteBuffer() {
		return writeBuffer;
	}
	
	public final BinaryBuffer beginRequest(final int type) {
		final BinaryBuffer wb = writeBuffer;
		// Skips the signature written once by the constructor, puts the type at offset 4 and
		// leaves the position at 12, past the length slot that sendBuffer fills in.
		wb.setPosition(4);
		wb.writeInt(type);
		wb.setPosition(12);
		return wb;
	}
	
	protected int writeLength;
	
	public final void sendBuffer() {
		final BinaryBuffer wb = writeBuffer;
		writeLength = wb.getPosition();
		// Payload length is the position minus the header: a request with one 4-byte int payload
		// ends at 16, so 4 is stored at offset 8 and 16 bytes are written.
		BinaryBuffer.writeInt(wb.getBytes(), 8, writeLength - 12);
		// A failed write gets one reconnect attempt and one retry; the base tryReconnect returns
		// false, so here the first failure already throws.
		if (!flushBuffer()) {
			if (!tryReconnect()) {
				throw Logger.newDataStoreException("Connection was closed");
			}
			if (!flushBuffer()) {
				throw Logger.newDataStoreException("Connection was closed");
			}
		}
	}
	
	protected boolean flushBuffer() {
		try {
			if (outputStream == null) return false;
			outputStream.write(writeBuffer.getBytes(), 0, writeLength);
			outputStream.flush();
			return true;			
		}
		catch (final IOException ex) {
			Logger.getRoot().logError(ex);
			return false;
		}
	}

	protected boolean tryReconnect() {
		return false;
	}
		
	public final void sendRequest(final int type) {
		beginRequest(type);
		sendBuffer();
	}
	
	public final void sendIntRequest(final int type, final int value) {
		beginRequest(type).writeIntValue(value);
		sendBuffer();
	}
	
	public final void sendStringRequest(final int type, final String str) {
		beginRequest(type).writeString(str);
		sendBuffer();
	}

	/*--------------------------------------
	 * Communication - Low-level read
	 */
	
	protected BinaryBuffer readBuffer;
	
	public final InputStream getInputStream() {
		return inputStream;
	}
	
	public final BinaryBuffer getReadBuffer() {
		return readBuffer;
	}
	
	public final int readResponse() throws IOException {
		readBuffer.setPosition(0);
		// Receive basic response details
		readFully(0, 12);
		readBuffer.setPosition(12);
		/*
		 * Compare first four bytes with versionSignature:
		 */
		final byte[] buffer = versionSignature;
		final byte[] rb = readBuffer.getBytes();
		for (int i = 4; i-- > 0; ) {
			if (rb[i] != buffer[i]) {
				throw Logger.newFatalDataStoreException("Client and server ObjectDB jar files mismatch");
			}
		}
		// Receive the rest of the response data (if any):
		final int readLength = BinaryBuffer.readInt(rb, 8);
		// Rejects a negative length, or one where 12 + length would overflow an int before the
		// buffer is grown.
		if (readLength < 0 || readLength > Integer.MAX_VALUE - 12) {
			throw Logger.newFatalDataStoreException("Invalid response length: " + readLength);
		}
		readBuffer.ensureCapacity(12 + readLength);
		readFully(12, readLength);
		// Return the response code:
		return BinaryBuffer.readInt(rb, 4);
	}
	
	/**
	 * Loops until exactly length bytes are stored from index on. An InterruptedIOException counts
	 * as zero bytes and the read is retried, so the cancelled flag is checked after every attempt,
	 * including timed-out ones. Cancellation and end of stream both end the wait with
	 * EOFException.
	 */
	public final void readFully(final int index, final int length) throws IOException {
		int read = 0;

		while (read < length) {
			int r;
			try {
				r = inputStream.read(readBuffer.getBytes(), index + read, length - read);
				if (r < 0) {
					throw new EOFException();
				}
			}
			catch (final InterruptedIOException ex) {
				r = 0;
			}
			read = read + r;
			if (cancelled) {
				throw new EOFException();
			}
		}
	}
}
