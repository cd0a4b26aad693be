/*
 * Stores variable-length entries back to back after a 6 byte header. Each entry starts with a
 * compressed int that gives its whole length, so every scan walks from offset 6 to usedSize by
 * adding that length. seekKey, seekInt or resetCursor must run first: they set the cursor span
 * that insert, replace, remove, retrieve and positionBuffer act on. Entries with a zero object id
 * carry an int key and are skipped by the id-based visits. The first change after init,
 * readUsedSize or clearRegistration hands the page to the JournalPage once.
 */
package com.fenvedex;

import java.io.IOException;

public final class DataPage extends PageRecord implements PageOps {
	
	/**
	 * Byte span [cursorStart, cursorEnd) of the entry the last seek stopped on; after a miss
	 * cursorStart is where a new entry belongs.
	 */
	private int cursorStart;
	private int cursorEnd;
	/**
	 * Read position and cursor span saved by mark for restoreMark.
	 */
	private int markStart;
	private int markPosition;
	private int markEnd;
	private int freeStart;
	/**
	 * True once this page has been added to a JournalPage since the last reset of the flag.
	 */
	private boolean registered;

	protected void init() {
		super.init();
		// Entries start after a 6 byte header
		usedSize = 6;
		freeStart = getPageSize();
		registered = false;
	}

	protected void readUsedSize() {
		super.readUsedSize();
		freeStart = usedSize;
		registered = false;
	}
	
	/**
	 * Returns true with the cursor on the entry whose id matches; on a miss both cursor fields end
	 * at the end of the last entry (6 on an empty page), so an insert appends.
	 */
	public boolean seekKey(long objectId) {
		// Linear search
		int cursor = 6;
		int nextCursor = cursor;
		int limit = usedSize;
		while (cursor < limit) {
			setPosition(cursor);
			nextCursor = cursor + readCompressedInt();
			if (readId() == objectId) {
				cursorStart = cursor;
				cursorEnd = nextCursor;
				return true;
			}
			cursor = nextCursor;
		}
		// Reached only after no entry matched; here cursor equals nextCursor.
		cursorStart = cursor;
		cursorEnd = nextCursor;
		return false;
	}
	
	public void resetCursor() {
		// Used for inserts at the end of the page
		cursorStart = usedSize;
	}
	
	/**
	 * With inserts placed where this scan stops, the zero-id entries stay in ascending key order.
	 * Example: with keys 2, 5 and 9, keyId 7 stops on 9 and returns false, so 7 goes before 9;
	 * keyId 5 returns true.
	 */
	public boolean seekInt(int keyId) {
		// Linear search over the leading entries with a zero object id
		int cursor = 6;
		int nextCursor = cursor;
		int limit = usedSize;
		while (cursor < limit) {
			setPosition(cursor);
			nextCursor = cursor + readCompressedInt();
			// The first entry with a nonzero id ends the int-keyed run; the cursor stays on it, so
			// an insert lands before it.
			if (readId() != 0) {
				break;
			}
			int index;
			if ((index = readInt()) >= keyId) {
				cursorStart = cursor;
				cursorEnd = nextCursor;
				return index == keyId;	// Found
			}
			cursor = nextCursor;
		}
		// Not found
		cursorStart = cursor;
		cursorEnd = nextCursor;
		return false;
	}

	/**
	 * Opens a gap at cursorStart that shifts later entries up, then fills it with the length
	 * prefix and the source bytes.
	 */
	public void insert(byte[] source, int start, int end, JournalPage transactionPage) {
		// The written size is prefixedSize(end), which the seek loops add to the entry start
		// to find the next entry.
		int streamSize = prefixedSize(end);
		int position = cursorStart;
		setPosition(position);
		insertBytes(position, streamSize);
		writeCompressedInt(streamSize);
		writeBytes(source, start, end);
		notifyChanged(transactionPage);
	}
	
	/**
	 * Resizes the current entry in place: growth inserts delta bytes at the old end, shrinkage
	 * deletes the old tail, then the entry is rewritten from cursorStart. Example: an entry at
	 * 100..120 replaced by 25 bytes inserts 5 bytes at 120; replaced by 15 bytes it deletes 5
	 * bytes at 115. Returns false, with the page untouched, when growth exceeds free space.
	 */
	public boolean replace(byte[] source, int start, int end, JournalPage transactionPage) {
		int streamSize = prefixedSize(end);
		int delta = streamSize - (cursorEnd - cursorStart);
		if (delta > 0) {
			if (delta > getFreeSpace()) {
				return false;
			}
			insertBytes(cursorEnd, delta);
		} else if (delta < 0) {
			deleteBytes(cursorEnd + delta, -delta);
		}
		setPosition(cursorStart);
		writeCompressedInt(streamSize);
		writeBytes(source, start, end);
		notifyChanged(transactionPage);
		return true;
	}

	/**
	 * Deletes the whole current entry, prefix included.
	 */
	public void remove(JournalPage transactionPage) {
		deleteBytes(cursorStart, cursorEnd - cursorStart);
		notifyChanged(transactionPage);
	}
	
	/**
	 * Copies the entry bytes after the length prefix into an array led by the 4 byte page id.
	 * Example: an entry at 100..120 with a 1 byte prefix gives 19 data bytes in a 23 byte array.
	 */
	public byte[] retrieve() {
		setPosition(cursorStart);
		skipCompressedInt();
		int size = cursorEnd - getPosition();
		byte[] data = new byte[size + 4];
		writeInt(data, 0, pageId);
		ObjectDbInfo.arraycopy(getBytes(), getPosition(), data, 4, size);
		return data;
	}

	/**
	 * Leaves the read position on the current entry's length prefix and returns the page itself as
	 * the buffer.
	 */
	public BinaryBuffer positionBuffer() {
		setPosition(cursorStart);
		return this;
	}

	/**
	 * Lets a nested seek be undone by restoreMark.
	 */
	public void mark() {
		markStart = getPosition();
		markPosition = cursorStart;
		markEnd = cursorEnd;
	}

	public void restoreMark() {
		setPosition(markStart);
		cursorStart = markPosition;
		cursorEnd = markEnd;
	}

	/**
	 * Marks the page dirty on every change but adds it to the journal page only on the first, so
	 * the journal holds it once.
	 */
	void notifyChanged(JournalPage transactionPage) {
		super.markDirty();
		if (!registered) {
			transactionPage.addPage(this);
			registered = true;
		}
	}
	
	boolean isRegistered() {
		return registered;
	}
	
	int getLimit() {
		return usedSize;
	}
	
	int getFreeStart() {
		return freeStart;
	}
	
	/**
	 * The next change registers the page again; freeStart takes the current used size.
	 */
	void clearRegistration() {
		freeStart = usedSize;
		registered = false;
	}
	
	/**
	 * Sends the builder each nonzero-id entry whose type id is a user scheme id with its low four
	 * bits zero, tagged with this page's id.
	 */
	public void visitIndexes(ExtentBuilder builder) {

		int cursor = 6;
		int nextCursor = cursor;
		int limit = usedSize;
		int pageId = this.pageId;
		while (cursor < limit) {
			setPosition(cursor);
			nextCursor = cursor + readCompressedInt();
			long objectId;
			if ((objectId = readId()) != 0) {
				int typeId = readTypeId();
				if (ClassRegistry.isUserSchemeId(typeId)) {
					if ((typeId & 0xf) == 0) {
						builder.addObject(typeId, objectId, pageId);
					}
				}
			}
			cursor = nextCursor;
		}
	}
	
	/**
	 * Decodes every nonzero-id entry through its scheme's readField. The next offset is fixed
	 * before decoding, so the walk does not depend on where decoding leaves the position.
	 */
	public void visitChildren(ClassRegistry current, EventSink creator) throws IOException {

		int cursor = 6;
		int nextCursor = cursor;
		int limit = usedSize;
		while (cursor < limit) {
			setPosition(cursor);
			nextCursor = cursor + readCompressedInt();
			long objectId;
			if ((objectId = readId()) != 0) {
				// The record is read with a cursor of its own: a scheme not loaded yet is read from
				// its class record, which may be on this same page and moves this page's cursor.
				BinaryBuffer record = new BinaryBuffer(data, getPosition());
				current.getSchemeById(record.readTypeId()).readField(objectId, record, true, creator);
			}
			cursor = nextCursor;
		}
	}
	
	/**
	 * Same walk as visitChildren, but passes each record to its scheme's writeField with the sink.
	 */
	public void visitRows(FieldSink writer, ClassRegistry current) {

		int cursor = 6;
		int nextCursor = cursor;
		int limit = usedSize;
		while (cursor < limit) {
			setPosition(cursor);
			nextCursor = cursor + readCompressedInt();
			long objectId;
			if ((objectId = readId()) != 0) {
				// With a cursor of its own, as in visitChildren.
				BinaryBuffer record = new BinaryBuffer(data, getPosition());
				current.getSchemeById(record.readTypeId()).writeField(objectId, record, writer);
			}
			cursor = nextCursor;
		}
	}
	
	/**
	 * Calls applyObjectUpdate for every entry, zero ids included, with the position just after the
	 * length prefix; nextCursor is fixed first, so the call may move the position freely.
	 */
	public void visitAll(DataStore rebuilder) {

		int cursor = 6;
		int nextCursor = cursor;
		int limit = usedSize;
		while (cursor < limit) {
			setPosition(cursor);
			nextCursor = cursor + readCompressedInt();
			rebuilder.applyObjectUpdate(this);
			cursor = nextCursor;
		}
	}
	
}
