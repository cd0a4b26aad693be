package com.fenvedex;

import java.io.IOException;

/**
 * A page of a record that is larger than what a DataPage entry can hold (type 9). Such a record
 * is stored on a chain of these pages, and the location index points at the first page. The
 * scanners visit the record once, at its first page, so the garbage collector, the builders and
 * the export see it like any other record.
 * <p>
 * Layout: bytes 6-9 the id of the next page of the chain (0 for the last), byte 10 is 1 on the
 * first page, bytes 11-14 the length of the whole record (first page only), then the record
 * bytes up to the used size.
 */
public class ChainedRecord extends PageRecord implements PageOps {

	private static final int NEXT_OFFSET = 6;
	private static final int HEAD_OFFSET = 10;
	private static final int LENGTH_OFFSET = 11;
	private static final int DATA_OFFSET = 15;

	/**
	 * Stores the bytes on a new chain and returns the id of its first page.
	 */
	static int write(PageStore store, byte[] bytes, int offset, int length) {
		ChainedRecord head = null;
		ChainedRecord previous = null;
		int done = 0;
		do {
			ChainedRecord page = (ChainedRecord)store.newPage(9);
			int room = page.data.length - DATA_OFFSET;
			int n = Math.min(room, length - done);
			System.arraycopy(bytes, offset + done, page.data, DATA_OFFSET, n);
			page.usedSize = DATA_OFFSET + n;
			done += n;
			if (head == null) {
				head = page;
				page.data[HEAD_OFFSET] = 1;
				page.setInt(LENGTH_OFFSET, length);
			} else {
				previous.setInt(NEXT_OFFSET, page.pageId);
			}
			previous = page;
		} while (done < length);
		return head.pageId;
	}

	boolean isHead() {
		return data[HEAD_OFFSET] == 1;
	}

	/**
	 * Returns the whole record, read from this first page and the rest of the chain.
	 */
	byte[] readRecord() {
		int length = getInt(LENGTH_OFFSET);
		byte[] bytes = new byte[length];
		int done = 0;
		for (ChainedRecord page = this;;) {
			int n = Math.min(page.usedSize - DATA_OFFSET, length - done);
			System.arraycopy(page.data, DATA_OFFSET, bytes, done, n);
			done += n;
			int next = page.getInt(NEXT_OFFSET);
			if (next == 0 || done >= length) {
				break;
			}
			page = (ChainedRecord)store.getPage(next);
		}
		return bytes;
	}

	/**
	 * Frees every page of the chain that starts at this page.
	 */
	void freeChain() {
		int next = getInt(NEXT_OFFSET);
		store.freePage(this);
		while (next != 0) {
			ChainedRecord page = (ChainedRecord)store.getPage(next);
			next = page.getInt(NEXT_OFFSET);
			store.freePage(page);
		}
	}

	/**
	 * The record as a buffer positioned at its start, or null on a page that is not the first of
	 * its chain.
	 */
	private BinaryBuffer headRecord() {
		return isHead() ? new BinaryBuffer(readRecord(), 0) : null;
	}

	// ---------------------------------------------------------------------------------------------
	// PageOps: the cursor operations belong to DataPage; the journal never calls them here.

	public boolean seekKey(long objectId) {
		throw Logger.newInternalException();
	}

	public void resetCursor() {
		throw Logger.newInternalException();
	}

	public boolean seekInt(int keyId) {
		throw Logger.newInternalException();
	}

	public void insert(byte[] source, int start, int length, JournalPage transactionLog) {
		throw Logger.newInternalException();
	}

	public boolean replace(byte[] source, int start, int length, JournalPage transactionLog) {
		throw Logger.newInternalException();
	}

	public void remove(JournalPage transactionLog) {
		throw Logger.newInternalException();
	}

	public byte[] retrieve() {
		throw Logger.newInternalException();
	}

	public BinaryBuffer positionBuffer() {
		throw Logger.newInternalException();
	}

	public void mark() {
		throw Logger.newInternalException();
	}

	public void restoreMark() {
		throw Logger.newInternalException();
	}

	// The visits, as DataPage does them for one entry.

	public void visitIndexes(ExtentBuilder builder) throws IOException {
		BinaryBuffer record = headRecord();
		if (record == null) {
			return;
		}
		long objectId = record.readId();
		if (objectId != 0) {
			int typeId = record.readTypeId();
			if (ClassRegistry.isUserSchemeId(typeId) && (typeId & 0xf) == 0) {
				builder.addObject(typeId, objectId, pageId);
			}
		}
	}

	public void visitChildren(ClassRegistry current, EventSink creator) throws IOException {
		BinaryBuffer record = headRecord();
		if (record == null) {
			return;
		}
		long objectId = record.readId();
		if (objectId != 0) {
			current.getSchemeById(record.readTypeId()).readField(objectId, record, true, creator);
		}
	}

	public void visitRows(FieldSink writer, ClassRegistry current) {
		BinaryBuffer record = headRecord();
		if (record == null) {
			return;
		}
		long objectId = record.readId();
		if (objectId != 0) {
			current.getSchemeById(record.readTypeId()).writeField(objectId, record, writer);
		}
	}

	public void visitAll(DataStore rebuilder) {
		BinaryBuffer record = headRecord();
		if (record != null) {
			rebuilder.applyObjectUpdate(record);
		}
	}
}
