package com.fenvedex;

import java.util.Arrays;

/**
 * Represents a (superclass of) record stored in a page.
 */
public abstract class PageRecord
		extends BinaryBuffer
		implements FieldKinds, Comparable {

	protected static final int OFFSET_TYPE  = 0;
	protected static final int OFFSET_FLAGS = 1;
	protected static final int OFFSET_USED  = 3;
	protected static final int OFFSET_NEXT  = 4;
	protected static final int OFFSET_END   = 6;

	// The PageStore that manages this page.
	protected PageStore store;

	// The page number.
	protected int pageId;

	// Record type.
	protected int type;

	// True if this page is currently in the dirty list of the PageStore.
	protected boolean dirty;

	// The used size of the buffer.
	protected int usedSize;

	/**
	 * Reads nothing from buf, so usedSize keeps its previous value until readUsedSize() or init()
	 * runs.
	 */
	final void set(PageStore store, int pageId, int type, byte[] buf) {
		this.store = store;
		this.pageId = pageId;
		this.type = type;
		data = buf;
	}

	protected void onLoaded() {
	}

	/**
	 * Writes the type at byte 0 and clears bytes 1 to 5 (the fill end index 6 is exclusive), then
	 * registers the page as dirty.
	 */
	protected void init() {
		data[0] = (byte)type;
		Arrays.fill(data, 1, 6, (byte)0);
		usedSize = 0;
		markDirty();
	}

	// The used size is stored as an unsigned short at offset 4.
	protected void readUsedSize() {
		usedSize = readUnsignedShort(4);
	}

	protected void onUnloaded() {
	}

	protected void writeHeader() {
		// Bit 0 of byte 3 is set on every header write. A zero usedSize is not written, so bytes 4
		// and 5 keep their previous content then.
		data[3] |= 0x01;

		if (usedSize != 0) writeUnsignedShort(4, usedSize);
	}

	public void onUpdate(int size) {
	}

	public final void markDirty() {
		// The flag keeps the page from being added to the store's dirty list twice.
		if (!dirty) {
			store.addDirty(this);
			dirty = true;
		}
	}

	/**
	 * Replaces the buffer with the stored bytes and drops the dirty flag, so unsaved changes in
	 * the old buffer are discarded.
	 */
	public void reload() {
		dirty = false;
		data = store.readPageBytes(pageId);
		readUsedSize();
	}

	public final PageStore getStore() {return store;}
	public final int getPageId() {return pageId;}
	public final int getType() {return type;}

	protected final int getPageSize() {
		return store.getPageSize();
	}

	/**
	 * Only the byte arrays are exchanged; usedSize, pageId and the dirty flag stay with each
	 * record.
	 */
	protected final void swapBuffers(PageRecord other) {
		byte[] swap = data;
		data = other.data;
		other.data = swap;
	}

	/**
	 * Big-endian: bytes 0x01 0x02 read as 258.
	 */
	public static int readUnsignedShort(final byte[] data, int pos) {
		return ((data[pos++] & 0xFF) << 8) + (data[pos] & 0xFF);
	}

	public final int readUnsignedShort(int pos) {
		return ((data[pos++] & 0xFF) << 8) + (data[pos] & 0xFF);
	}

	public final void writeUnsignedShort(int pos, int value) {
		data[pos]   = (byte)(value >>>  8);
		data[pos+1] = (byte)(value & 0xFF);
	}

	public final int getInt(final int pos) {
		// The first byte is not masked; its sign bits shift out past bit 31, so 0xFF 0xFF 0xFF
		// 0xFE reads as -2.
		return (((data[pos] << 8) + (data[pos+1] & 0xFF) << 8) + (data[pos+2] & 0xFF) << 8) + (data[pos+3] & 0xFF);
	}

	public final void setInt(int pos, int value) {
		data[pos]   = (byte)(value >>> 24);
		data[pos+1] = (byte)((value >>> 16) & 0xFF);
		data[pos+2] = (byte)((value >>> 8) & 0xFF);
		data[pos+3] = (byte)(value & 0xFF);
	}

	// ---------------------------------------------------------------------------------------------

	protected final int getFreeSpace() {
		// Counts from the end of the array, not from the page size.
		return data.length - usedSize;
	}

	protected final void insertBytes(int pos, int count) {
		// Shifts the tail right by count. Nothing checks that count bytes are free, so the caller
		// must.
		if (usedSize > pos) ObjectDbInfo.arraycopy(data, pos, data, pos + count, usedSize - pos);
		usedSize += count;
	}

	protected final void deleteBytes(int pos, int count) {
		// Shifts the tail left over the deleted range.
		ObjectDbInfo.arraycopy(data, pos + count, data, pos, usedSize - pos - count);
		usedSize -= count;
	}

	// ---------------------------------------------------------------------------------------------

	// Values below 128 take one byte, others a complemented short.
	protected final void writeCompressedInt(int value) {
		if (value < 128) {
			writeByte(value);
		} else {
			// The complement of a value from 128 to 32767 has bit 15 set, so its first byte reads
			// negative: 200 is stored as 0xFF 0x37.
			writeShort(~value);
		}
	}

	// Values below 128 take one byte, others a complemented short.
	protected final void writeCompressedInt(int pos, int value) {
		if (value < 128) {
			data[pos] = (byte)value;
		} else {
			writeShort(data, pos, ~value);
		}
	}

	protected int readCompressedInt() {
		byte b;
		if ((b = data[pos++]) >= 0) { // No bit 7
			return b;
		} else {
			// Undoes the complement: bytes 0xFF 0x37 give ~(-201) = 200.
			return ~((b << 8) + (data[pos++] & 0xFF));
		}
	}

	public int readCompressedInt(int pos) {
		byte b;
		if ((b = data[pos]) >= 0) { // No bit 7
			return b;
		} else {
			return ~((b << 8) + (data[pos+1] & 0xFF));
		}
	}

	// Faster version of readCompressedInt() that does not decode the value.
	protected void skipCompressedInt() {
		// A negative first byte marks the two-byte form.
		if (data[pos++] < 0) pos++;
	}

	// The size of an entry of length bytes with the compressed int before them, which holds this
	// whole size.
	protected static int prefixedSize(int length) {
		if (length <= 126) {
			return 1 + length;
		} else {
			return 2 + length;
		}
	}

	// ---------------------------------------------------------------------------------------------

	public int compareTo(Object o) {
		// Orders records by page id.
		return pageId - ((PageRecord)o).pageId;
	}

}
