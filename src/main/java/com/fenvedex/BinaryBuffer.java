package com.fenvedex;

import java.io.File;

/**
 * A growable byte array with a cursor, holding the encodings of the store and of the wire. Writes
 * grow the array as needed; reads do not check the bounds.
 * <p>
 * The encodings (each writer has a reader and a skipper of the same form):
 * <ul>
 * <li>int, short, char, float, double and fixed long: big-endian, fixed width (writeInt is read
 * as a 4-byte int by the wire and patched in place by the change log).</li>
 * <li>number (writeLong, writeObjectId, writeNumber): a byte n from 1 to 8, then the value in n
 * big-endian bytes, sign-extended on reading. 0 takes two bytes, 1 and 0.</li>
 * <li>var int and var long (writeVarInt, writeIntValue, writeCompactInt, writePackedInt and the
 * long forms): sign and magnitude, low bits first; bit 7 is set on every byte but the last, the
 * first byte holds the sign in bit 6 and 6 bits of the magnitude, the others 7 bits each. Minus
 * zero, the single byte 64, is never written, so value holders use it for null.</li>
 * <li>type header (writeMetadata): a byte n (or ~n for an inline value) and the type id
 * (type code &lt;&lt; 4 | array depth) in n big-endian bytes.</li>
 * <li>string: a var int code, 0 for null, 1 for "", else length &lt;&lt; 1 with bit 0 set when
 * the characters are stored in UTF-8 form rather than one byte each.</li>
 * <li>byte array: a var int length, then the bytes; length -1 is null.</li>
 * <li>string and int arrays: a var int length + 1 (0 is null), then the elements.</li>
 * </ul>
 */
public class BinaryBuffer {

	private static final byte[] EMPTY = new byte[0];

	// The bytes of this buffer; may be longer than the content.
	protected byte[] data;

	// The cursor: the next read or write position.
	protected int pos;

	public BinaryBuffer() {
		data = EMPTY;
	}

	public BinaryBuffer(int capacity) {
		data = new byte[capacity];
	}

	public BinaryBuffer(byte[] bytes, int position) {
		data = bytes;
		pos = position;
	}

	// ---------------------------------------------------------------------------------------------
	// Cursor and array

	public int getPosition() {
		return pos;
	}

	public void setPosition(int position) {
		pos = position;
	}

	/**
	 * Moves the cursor back to the start of the buffer.
	 */
	public void rewind() {
		pos = 0;
	}

	public byte[] getBytes() {
		return data;
	}

	/**
	 * Replaces the array and moves the cursor to its start.
	 */
	public void setBytes(byte[] bytes) {
		data = bytes;
		pos = 0;
	}

	/**
	 * The length of the array, which may exceed the content.
	 */
	public int getLength() {
		return data.length;
	}

	/**
	 * Grows the array, keeping its content, so that it holds at least size bytes.
	 */
	public void ensureCapacity(int size) {
		if (size > data.length) {
			int newLength = data.length << 1;
			if (newLength < size) {
				newLength = size;
			}
			if (newLength < 16) {
				newLength = 16;
			}
			byte[] bytes = new byte[newLength];
			System.arraycopy(data, 0, bytes, 0, data.length);
			data = bytes;
		}
	}

	/**
	 * Returns a copy of the bytes before the cursor.
	 */
	public byte[] toByteArray() {
		byte[] bytes = new byte[pos];
		System.arraycopy(data, 0, bytes, 0, pos);
		return bytes;
	}

	/**
	 * Returns the next byte without moving past it.
	 */
	public int peek() {
		return data[pos];
	}

	/**
	 * Moves the cursor n bytes forward; when writing, the skipped bytes keep their content.
	 */
	public void skip(int n) {
		ensureCapacity(pos + n);
		pos += n;
	}

	public void skipBytes(int n) {
		skip(n);
	}

	/**
	 * Makes room for n bytes at start by moving the bytes from start up to the cursor n bytes
	 * right. The cursor is set to start, for the caller to fill the room, and the old end (moved
	 * by n) is returned for the caller to go back to.
	 */
	public int reserveBytes(int start, int n) {
		int end = pos;
		ensureCapacity(end + n);
		System.arraycopy(data, start, data, start + n, end - start);
		pos = start;
		return end + n;
	}

	// ---------------------------------------------------------------------------------------------
	// Fixed-width values

	public void writeBoolean(boolean value) {
		writeByte(value ? 1 : 0);
	}

	public boolean readBoolean() {
		return data[pos++] != 0;
	}

	public void writeByte(int value) {
		if (pos >= data.length) {
			ensureCapacity(pos + 1);
		}
		data[pos++] = (byte)value;
	}

	public byte readByte() {
		return data[pos++];
	}

	public void writeShort(int value) {
		ensureCapacity(pos + 2);
		writeShort(data, pos, value);
		pos += 2;
	}

	public short readShort() {
		short value = readShort(data, pos);
		pos += 2;
		return value;
	}

	public void writeChar(char value) {
		writeShort(value);
	}

	public char readChar() {
		return (char)readShort();
	}

	/**
	 * Always 4 bytes, big-endian, so that the value can be patched in place and read by
	 * DataInputStream.readInt.
	 */
	public void writeInt(int value) {
		ensureCapacity(pos + 4);
		writeInt(data, pos, value);
		pos += 4;
	}

	public int readInt() {
		int value = readInt(data, pos);
		pos += 4;
		return value;
	}

	public void skipInt() {
		pos += 4;
	}

	/**
	 * The size of an int written by writeInt.
	 */
	public static int sizeOfInt(int value) {
		return 4;
	}

	public void writeFixedLong(long value) {
		writeInt((int)(value >>> 32));
		writeInt((int)value);
	}

	public long readFixedLong() {
		long high = readInt();
		return (high << 32) | (readInt() & 0xFFFFFFFFL);
	}

	public void writeFloat(float value) {
		writeInt(Float.floatToIntBits(value));
	}

	public float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	public void writeDouble(double value) {
		writeFixedLong(Double.doubleToLongBits(value));
	}

	public double readDouble() {
		return Double.longBitsToDouble(readFixedLong());
	}

	/**
	 * Used by the network layer for a page hint; 4 bytes as writeInt.
	 */
	public void writePageNumber(int page) {
		writeInt(page);
	}

	public static int readInt(byte[] bytes, int offset) {
		return (bytes[offset] << 24) | ((bytes[offset + 1] & 0xFF) << 16)
				| ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
	}

	public static void writeInt(byte[] bytes, int offset, int value) {
		bytes[offset] = (byte)(value >>> 24);
		bytes[offset + 1] = (byte)(value >>> 16);
		bytes[offset + 2] = (byte)(value >>> 8);
		bytes[offset + 3] = (byte)value;
	}

	public static short readShort(byte[] bytes, int offset) {
		return (short)((bytes[offset] << 8) | (bytes[offset + 1] & 0xFF));
	}

	public static void writeShort(byte[] bytes, int offset, int value) {
		bytes[offset] = (byte)(value >>> 8);
		bytes[offset + 1] = (byte)value;
	}

	// ---------------------------------------------------------------------------------------------
	// Numbers: a byte count from 1 to 8, then the value in that many big-endian bytes

	/**
	 * The number of bytes that hold the value in two's complement, from 1 to 8.
	 */
	private static int numberLength(long value) {
		int n = 1;
		// Each step checks whether the value survives a sign-extension from n bytes.
		while (n < 8 && ((value << (64 - 8 * n)) >> (64 - 8 * n)) != value) {
			n++;
		}
		return n;
	}

	public void writeLong(long value) {
		int n = numberLength(value);
		ensureCapacity(pos + n + 1);
		byte[] bytes = data;
		bytes[pos++] = (byte)n;
		for (int shift = (n - 1) * 8; shift >= 0; shift -= 8) {
			bytes[pos++] = (byte)(value >>> shift);
		}
	}

	public long readLong() {
		int n = data[pos++];
		if (n <= 0) {
			return 0;
		}
		byte[] bytes = data;
		long value = bytes[pos++];	// sign-extended
		while (--n > 0) {
			value = (value << 8) | (bytes[pos++] & 0xFF);
		}
		return value;
	}

	public void skipLong() {
		int n = data[pos++];
		if (n > 0) {
			pos += n;
		}
	}

	/**
	 * An object id, in the number form.
	 */
	public void writeObjectId(long id) {
		writeLong(id);
	}

	public long readId() {
		return readLong();
	}

	/**
	 * An int in the number form.
	 */
	public void writeNumber(int value) {
		writeLong(value);
	}

	public int readNumber() {
		return (int)readLong();
	}

	public void skipNumber() {
		skipLong();
	}

	/**
	 * Reads n big-endian bytes as an unsigned number, the body of a type id or id whose length
	 * byte was read by the caller.
	 */
	public int readNumber(int n) {
		byte[] bytes = data;
		long value = 0;
		while (n-- > 0) {
			value = (value << 8) | (bytes[pos++] & 0xFF);
		}
		return (int)value;
	}

	/**
	 * Reads the number that ends a typed reference entry: after the length byte and type id read
	 * by readNumber(int), the id of the referenced object follows.
	 */
	public long lastNumber() {
		return readLong();
	}

	/**
	 * Skips the number that ends a typed reference entry (see lastNumber).
	 */
	public void skipEntry() {
		skipLong();
	}

	/**
	 * A size reply of the network layer, in the number form.
	 */
	public long readSize() {
		return readLong();
	}

	/**
	 * A time reply of the network layer, in the number form.
	 */
	public long readTimestamp() {
		return readLong();
	}

	// ---------------------------------------------------------------------------------------------
	// Variable-length ints: sign and magnitude, low bits first (see the class comment)

	public void writeVarInt(int value) {
		writeVarLong(value);
	}

	public int readVarInt() {
		return (int)readVarLong();
	}

	/**
	 * Skips a var int or a var long.
	 */
	public void skipVarInt() {
		while (data[pos++] < 0) {
		}
	}

	public static int sizeOfVarInt(int value) {
		return sizeOfVarLong(value);
	}

	public void writeVarLong(long value) {
		ensureCapacity(pos + 10);
		byte[] bytes = data;
		int sign = 0;
		if (value < 0) {
			sign = 0x40;
			// The magnitude is read unsigned, so Long.MIN_VALUE keeps its value.
			value = -value;
		}
		int b = (int)(value & 0x3F) | sign;
		value >>>= 6;
		while (value != 0) {
			bytes[pos++] = (byte)(b | 0x80);
			b = (int)(value & 0x7F);
			value >>>= 7;
		}
		bytes[pos++] = (byte)b;
	}

	public long readVarLong() {
		byte[] bytes = data;
		int b = bytes[pos++];
		boolean negative = (b & 0x40) != 0;
		long value = b & 0x3F;
		int shift = 6;
		while (b < 0) {
			b = bytes[pos++];
			value |= (long)(b & 0x7F) << shift;
			shift += 7;
		}
		return negative ? -value : value;
	}

	private static int sizeOfVarLong(long value) {
		if (value < 0) {
			value = -value;
		}
		int size = 1;
		for (value >>>= 6; value != 0; value >>>= 7) {
			size++;
		}
		return size;
	}

	/**
	 * An int field or element value; the var int form, which primitive arrays also use.
	 */
	public void writeIntValue(int value) {
		writeVarInt(value);
	}

	public int readIntValue() {
		return readVarInt();
	}

	public void skipIntValue() {
		skipVarInt();
	}

	/**
	 * A long field or element value; the var long form.
	 */
	public void writeLongValue(long value) {
		writeVarLong(value);
	}

	public long readLongValue() {
		return readVarLong();
	}

	public void skipLongValue() {
		skipVarInt();
	}

	/**
	 * A count or length; the var int form.
	 */
	public void writeCompactInt(int value) {
		writeVarInt(value);
	}

	public int readCompactInt() {
		return readVarInt();
	}

	/**
	 * An object id of an index entry; the var long form.
	 */
	public void writeCompactLong(long value) {
		writeVarLong(value);
	}

	public long readCompactLong() {
		return readVarLong();
	}

	public void skipCompactLong() {
		skipVarInt();
	}

	public static int getCompactLongSize(long value) {
		return sizeOfVarLong(value);
	}

	/**
	 * A count or reserved value of the index definitions; the var int form.
	 */
	public void writePackedInt(int value) {
		writeVarInt(value);
	}

	public int readPackedInt() {
		return readVarInt();
	}

	/**
	 * Skips count values written by writePackedInt.
	 */
	public void skipReserved(int count) {
		while (count-- > 0) {
			skipVarInt();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Type headers and field slots

	/**
	 * Writes a type header: the byte count n of the type id (typeCode &lt;&lt; 4 | subtype), as n
	 * for a reference or a record head, or as ~n when the value follows inline, and then the id.
	 */
	public void writeMetadata(int typeCode, int subtype, boolean inline) {
		int typeId = (typeCode << 4) | subtype;
		int n = 1;
		while (n < 4 && (typeId >>> (8 * n)) != 0) {
			n++;
		}
		ensureCapacity(pos + n + 1);
		data[pos++] = (byte)(inline ? ~n : n);
		for (int shift = (n - 1) * 8; shift >= 0; shift -= 8) {
			data[pos++] = (byte)(typeId >>> shift);
		}
	}

	/**
	 * Reads the type id of a header written by writeMetadata, either form.
	 */
	public int readTypeId() {
		int n = data[pos++];
		if (n < 0) {
			n = ~n;
		}
		return readNumber(n);
	}

	/**
	 * Reads the header of a top-level object field slot, as CommandBuffer puts it in front of
	 * the field: 0 for null; a positive byte count of an inline value that follows; or minus the
	 * byte count of a referenced object id that follows.
	 * <ul>
	 * <li>0: null;</li>
	 * <li>a negative byte b: ~b inline bytes;</li>
	 * <li>1: a var int count of inline bytes;</li>
	 * <li>16 to 95: ((b - 16) &lt;&lt; 8) plus the next byte, inline bytes;</li>
	 * <li>96 to 127: a reference id of b - 96 bytes.</li>
	 * </ul>
	 */
	public int readLength() {
		int b = data[pos++];
		if (b == 0) {
			return 0;
		} else if (b < 0) {
			return ~b;
		} else if (b == 1) {
			return readVarInt();
		} else if (b >= 96) {
			return -(b - 96);
		} else if (b >= 16) {
			return ((b - 16) << 8) | (data[pos++] & 0xFF);
		}
		throw Logger.newInternalException();
	}

	/**
	 * Skips one field slot of a stored object. The flag is WriteContext.getSlotSize(): a positive
	 * byte size, -1 for an int (writeIntValue), -2 for a long (writeLongValue), -3 for a String
	 * and -4 for an object field with its slot header (readLength).
	 */
	public void skipField(byte flag) {
		if (flag > 0) {
			pos += flag;
			return;
		}
		switch (flag) {
			case -1: skipIntValue(); break;
			case -2: skipLongValue(); break;
			case -3: skipString(); break;
			case -4:
				int length = readLength();
				pos += length < 0 ? -length : length;
				break;
			default: throw Logger.newInternalException();
		}
	}

	/**
	 * Skips the header of a stored class-data entry: its zero id number and its 4-byte key.
	 */
	public void skipHeader() {
		skipLong();
		skipInt();
	}

	// ---------------------------------------------------------------------------------------------
	// Strings

	/**
	 * True when every character fits in one byte, so the string is stored one byte per
	 * character.
	 */
	public static boolean isPlainString(String s) {
		for (int i = s.length(); i-- > 0;) {
			if (s.charAt(i) > 0xFF) {
				return false;
			}
		}
		return true;
	}

	public void writeString(String s) {
		if (s == null) {
			writeVarInt(0);
		} else if (s.length() == 0) {
			writeVarInt(1);
		} else if (isPlainString(s)) {
			int length = s.length();
			writeVarInt(length << 1);
			ensureCapacity(pos + length);
			byte[] bytes = data;
			for (int i = 0; i < length; i++) {
				bytes[pos++] = (byte)s.charAt(i);
			}
		} else {
			writeUTF(s);
		}
	}

	/**
	 * Writes a string in the UTF-8 form whatever its characters; readString reads it.
	 */
	public void writeStringValue(String s) {
		if (s == null || s.length() == 0) {
			writeString(s);
		} else {
			writeUTF(s);
		}
	}

	private void writeUTF(String s) {
		int length = s.length();
		writeVarInt((length << 1) | 1);
		ensureCapacity(pos + length * 3);
		byte[] bytes = data;
		for (int i = 0; i < length; i++) {
			char c = s.charAt(i);
			if (c > 0 && c < 0x80) {
				bytes[pos++] = (byte)c;
			} else if (c < 0x800) {
				bytes[pos++] = (byte)(0xC0 | (c >> 6));
				bytes[pos++] = (byte)(0x80 | (c & 0x3F));
			} else {
				bytes[pos++] = (byte)(0xE0 | (c >> 12));
				bytes[pos++] = (byte)(0x80 | ((c >> 6) & 0x3F));
				bytes[pos++] = (byte)(0x80 | (c & 0x3F));
			}
		}
	}

	/**
	 * Reads the code of a stored string: 0 for null, 1 for "", else length &lt;&lt; 1 with bit 0
	 * set for the UTF-8 form. The characters follow.
	 */
	public int readStringType() {
		return readVarInt();
	}

	/**
	 * Reads count characters stored in the UTF-8 form.
	 */
	public char[] readUTF(int count) {
		char[] chars = new char[count];
		byte[] bytes = data;
		for (int i = 0; i < count; i++) {
			int b = bytes[pos++] & 0xFF;
			if (b < 0x80) {
				chars[i] = (char)b;
			} else if (b < 0xE0) {
				chars[i] = (char)(((b & 0x1F) << 6) | (bytes[pos++] & 0x3F));
			} else {
				int b2 = bytes[pos++] & 0x3F;
				chars[i] = (char)(((b & 0x0F) << 12) | (b2 << 6) | (bytes[pos++] & 0x3F));
			}
		}
		return chars;
	}

	public String readString() {
		int type = readStringType();
		if (type <= 1) {
			return type == 0 ? null : "";
		}
		int length = type >>> 1;
		if ((type & 1) != 0) {
			return new String(readUTF(length));
		}
		char[] chars = new char[length];
		byte[] bytes = data;
		for (int i = 0; i < length; i++) {
			chars[i] = (char)(bytes[pos++] & 0xFF);
		}
		return new String(chars);
	}

	public void skipString() {
		int type = readStringType();
		if (type <= 1) {
			return;
		}
		int length = type >>> 1;
		if ((type & 1) == 0) {
			pos += length;
		} else {
			byte[] bytes = data;
			while (length-- > 0) {
				int b = bytes[pos] & 0xFF;
				pos += b < 0x80 ? 1 : b < 0xE0 ? 2 : 3;
			}
		}
	}

	/**
	 * The number of bytes writeString writes for the string.
	 */
	public static int sizeOfString(String s) {
		if (s == null || s.length() == 0) {
			return 1;
		}
		int length = s.length();
		if (isPlainString(s)) {
			return sizeOfVarInt(length << 1) + length;
		}
		int size = sizeOfVarInt((length << 1) | 1);
		for (int i = 0; i < length; i++) {
			char c = s.charAt(i);
			size += (c > 0 && c < 0x80) ? 1 : c < 0x800 ? 2 : 3;
		}
		return size;
	}

	public void writeClassName(String name) {
		writeString(name);
	}

	public String readClassName() {
		return readString();
	}

	/**
	 * Writes count strings without a count.
	 */
	public void writeStrings(String[] strings, int count) {
		for (int i = 0; i < count; i++) {
			writeString(strings[i]);
		}
	}

	/**
	 * Reads count strings into the given array, or into a new one when it is too short.
	 */
	public String[] readStrings(String[] strings, int count) {
		if (strings == null || strings.length < count) {
			strings = new String[count];
		}
		for (int i = 0; i < count; i++) {
			strings[i] = readString();
		}
		return strings;
	}

	/**
	 * Writes an array with its length; null elements and a null array are allowed.
	 */
	public void writeStrings(String[] strings) {
		if (strings == null) {
			writeVarInt(0);
		} else {
			writeVarInt(strings.length + 1);
			writeStrings(strings, strings.length);
		}
	}

	public String[] readStrings() {
		int count = readVarInt() - 1;
		if (count < 0) {
			return null;
		}
		return readStrings(new String[count], count);
	}

	public void writeStringArray(String[] strings) {
		writeStrings(strings);
	}

	public String[] readStringArray() {
		return readStrings();
	}

	/**
	 * Writes the absolute paths of the files as writeStrings does.
	 */
	public void writeFiles(File[] files) {
		String[] paths = new String[files.length];
		for (int i = files.length; i-- > 0;) {
			paths[i] = files[i].getAbsolutePath();
		}
		writeStrings(paths);
	}

	// ---------------------------------------------------------------------------------------------
	// Byte and int arrays

	/**
	 * Copies length bytes of the source as they are.
	 */
	public void writeBytes(byte[] source, int offset, int length) {
		ensureCapacity(pos + length);
		System.arraycopy(source, offset, data, pos, length);
		pos += length;
	}

	/**
	 * Writes a byte array with its length; a null array is allowed.
	 */
	public void writeBytes(byte[] bytes) {
		if (bytes == null) {
			writeCompactInt(-1);
		} else {
			writeCompactInt(bytes.length);
			writeBytes(bytes, 0, bytes.length);
		}
	}

	public byte[] readBytes() {
		int length = readCompactInt();
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		System.arraycopy(data, pos, bytes, 0, length);
		pos += length;
		return bytes;
	}

	public void skipBytes() {
		int length = readCompactInt();
		if (length > 0) {
			pos += length;
		}
	}

	public void writeIntArray(int[] values) {
		if (values == null) {
			writeVarInt(0);
		} else {
			writeVarInt(values.length + 1);
			for (int i = 0; i < values.length; i++) {
				writeVarInt(values[i]);
			}
		}
	}

	public int[] readIntArray() {
		int count = readVarInt() - 1;
		if (count < 0) {
			return null;
		}
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = readVarInt();
		}
		return values;
	}

	// ---------------------------------------------------------------------------------------------
	// Object identities: an id in the number form, then the state as a 4-byte int

	public void write(ObjectIdentity identity) {
		writeLong(identity.getObjectId());
		writeInt(identity.getState());
	}

	public void writeObjects(ObjectIdentity[] identities, int count) {
		for (int i = 0; i < count; i++) {
			write(identities[i]);
		}
	}

	/**
	 * Reads count identities into the given array, or into a new one when it is too short.
	 */
	public ObjectIdentity[] readObjects(ObjectIdentity[] identities, int count) {
		if (identities == null || identities.length < count) {
			identities = new ObjectIdentity[count];
		}
		for (int i = 0; i < count; i++) {
			long id = readLong();
			identities[i] = new ObjectIdentity(id, readInt());
		}
		return identities;
	}

}
