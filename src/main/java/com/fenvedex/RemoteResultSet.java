/*
 * Walks a query or extent result held on the server, keeping one batch of object ids and states on
 * the client. The constructor decodes the first batch from the reply of RemoteDatabase.openCursor,
 * cloneResultSet or executeQuery. loadNext hands out entries and calls fetchBatch for the next
 * batch while the server still reports more. close releases the server cursor once, and
 * newInstance either asks the server for a copy or copies the local arrays.
 */
package com.fenvedex;

import javax.jdo.JDOException;

// Iterator over remote result set
public final class RemoteResultSet extends ObjectIterator {

	private RemoteDatabase objectDb;
	private long remoteSetId;

	// Fields for buffered fetch of objects
	private boolean hasMore;
	private int batchCount;
	private int counter;
	private long[] ids;
	private int[] states;

	public RemoteResultSet(RemoteDatabase objectDb,
			DatabaseSession objectManager, BinaryBuffer buffer) {
		byte[] bytes = buffer.getBytes();
		// The reply body's length is an int at offset 8, and the body itself starts at offset 12.
		// It is copied at once because the database reuses that buffer.
		byte[] body = new byte[BinaryBuffer.readInt(bytes, 8)];
		ObjectDbInfo.arraycopy(bytes, 12, body, 0, body.length);
		BinaryBuffer wb = new BinaryBuffer(body, 0);
		this.objectDb = objectDb;
		this.manager = objectManager;
		// The arrays start at the field count sent to the server as the batch size, and they grow
		// if a batch turns out larger.
		int n = objectManager.getFieldCount();
		ids = new long[n];
		states = new int[n];
		current = new ObjectIdentity();
		this.count = wb.readInt();
		remoteSetId = wb.readLong();
		while (wb.readBoolean()) {
			int size = wb.readInt();
			// The reader moves to start plus size after each record, so it stays aligned even if
			// readObject reads fewer bytes.
			int p3 = wb.getPosition() + size;
			ObjectIdentity b = manager.readObject(wb, size,
					null, 1);
			wb.setPosition(p3);
			if (ids.length <= batchCount) {
				ids = ArrayUtils.growLongArray(ids);
				states = ArrayUtils.growIntArray(states);
			}
			ids[batchCount] = b.getObjectId();
			states[batchCount] = b.getState();
			batchCount++;
		}
		hasMore = wb.readBoolean();
	}

	// empty for cloning
	private RemoteResultSet() {
		current = new ObjectIdentity();
	}

	public ObjectIterator newInstance() {
		// A non-zero id means the server still holds a cursor, so the copy is made there and gets
		// its own id. With id 0 the arrays and position are copied; the copy's hasMore stays
		// false, so it never fetches.
		if (remoteSetId != 0) {
			// ask the server to clone this result set
			ObjectIterator child = objectDb.cloneResultSet(this.manager,
					remoteSetId);
			child.setManager(manager);
			return child;
		} else {
			RemoteResultSet result = new RemoteResultSet();
			result.count = count;
			result.batchCount = batchCount;
			result.counter = counter;
			result.ids = (long[]) ids.clone();
			result.states = (int[]) states.clone();
			return result;
		}
	}

	protected void loadNext() {
		// When the batch is used up, another is fetched only if the server said more exist;
		// otherwise current becomes null to mark the end.
		if (counter >= batchCount) {
			if (!hasMore || !fetchBatch(0)) {
				current = null;
				return;
			}
		}
		current.setObjectId(ids[counter]);
		current.setState(states[counter]);
		counter++;
	}

	boolean fetchBatch(long skip) {
		BinaryBuffer rb;
		// Holding the database lock between advanceResultSet and the copy keeps another request
		// from overwriting the shared buffer.
		synchronized (objectDb) {
			batchCount = 0;
			counter = 0;
			BinaryBuffer buffer = objectDb.advanceResultSet(manager,
					remoteSetId, skip);
			byte[] bytes = buffer.getBytes();
			byte[] body = new byte[BinaryBuffer.readInt(bytes, 8)];
			// An empty body means the server returned no batch, and the cursor treats that as the
			// end.
			if (body.length == 0)
				return false;
			ObjectDbInfo.arraycopy(bytes, 12, body, 0, body.length);
			rb = new BinaryBuffer(body, 0);
		}
		while (rb.readBoolean()) {
			int size = rb.readInt();
			int p3 = rb.getPosition() + size;
			ObjectIdentity b = manager.readObject(rb, size,
					null, 1);
			rb.setPosition(p3);
			if (ids.length <= batchCount) {
				ids = ArrayUtils.growLongArray(ids);
				states = ArrayUtils.growIntArray(states);
			}
			ids[batchCount] = b.getObjectId();
			states[batchCount] = b.getState();
			batchCount++;
		}
		hasMore = rb.readBoolean();
		return (batchCount != 0);
	}

	public synchronized void close() {
		try {
			super.close();
			// objectDb is set to null so that a repeated close does not send a second close
			// request to the server.
			if (objectDb != null) {
				if (remoteSetId != 0) {
					objectDb.closeResultSet(remoteSetId);
				}
				objectDb = null;
			}
		} catch (JDOException e) {
			// ignore
		}
	}

	protected void release() {
		close();
	}

	/**
	 * Example: with batchCount 50 and counter 45, 5 entries are left. Skipping 3 sets counter to
	 * 48; skipping 12 asks the server to skip the other 7 before sending the next batch. With no
	 * more on the server, the batch is marked used up.
	 */
	protected void skipEntries(long n) {
		int available = batchCount - counter;
		if (n <= available) {
			counter += n;
		} else if (hasMore) {
			if (!fetchBatch(n - available)) {
				current = null;
			}
			counter = 0;
		} else {
			counter = batchCount;
		}
	}

}
