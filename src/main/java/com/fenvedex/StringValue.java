/*
 * Wraps a single String as a sortable value: it writes and reads the string through a
 * BinaryBuffer, measures its encoded size, and compares itself against an encoded string still
 * sitting in a page buffer. Two caches, the encoded size and a char array copy of the string, hold
 * -1 while stale. Every method that replaces the value resets them, and getSize and compare refill
 * them only when asked.
 */
package com.fenvedex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A java-lang-String wrapper instance that is sortable
 */
public final class StringValue extends Value {

	private String value;
	private int cachedSize; // cached encoded size
	/**
	 * Reused across comparisons and replaced only when a string is longer than its current length.
	 */
	private char[] chars = new char[256];
	private int charCount;
	
	public int getTypeCode() {
		return 10;
	}

	public void set(Object object) {
		this.value = (String)object;
		this.cachedSize = -1;
		this.charCount = -1;
	}
	
	public Object get() {
		return value;
	}
	
	public boolean isNull() {
		return value == null;
	}

	/**
	 * Accepts only operator 15, storing the two operands' string forms joined end to end; any
	 * other operator throws.
	 */
	public void apply(int operator, Value value1, Value value2) {
		if(operator != 15) {
			throw Logger.newInternalException();
		}
		value = value1.toString() + value2.toString();
		cachedSize = -1;
		charCount = -1;
	}

	public boolean test(int op, Value value) {
		// Comparisons against other value kinds go to the generic Value test, and a null on either
		// side uses object comparison instead of compareTo.
		if(!(value instanceof StringValue)) {
			return super.test(op, value);
		}
		Object v1 = this.get();
		Object v2 = value.get();
		if(v1==null || v2==null) {
			return evaluateObjectComparison(op, v1, v2);
		}
		return evaluateComparison(op, ((String)v1).compareTo((String)v2));
	}

	public void writeValue(BinaryBuffer buffer) {
		buffer.writeString(value);
	}

	public void readValue(BinaryBuffer buffer) {
		readStringFrom(buffer);
	}

	public void skipValue(BinaryBuffer buffer) {
		buffer.skipString();
	}

	public int getSize() {
		if(cachedSize<0) {
			cachedSize = BinaryBuffer.sizeOfString(value);
		}
		return cachedSize;
	}

	public int compare(BinaryBuffer buffer2) {
		// This type code decides the layout: 0 marks null, 1 an empty string, and otherwise the
		// low bit selects single-byte (0) or unicode (1) storage, with the character count in the
		// remaining bits.
		int type2 = buffer2.readStringType();

		// Null handling (minimal null value is stored first)
		if(value == null) {
			return type2==0 ? 0 : -1;
		} else if(type2 == 0) {
			return 1;
		} else if(type2 == 1) { // in case empty string
			return value.length()==0 ? 0 : 1;
		}

		// Compare character by character
		if(charCount < 0) {
			// Reached only with a non-null value, since a null value returned above, so
			// prepareChars always fills charCount here.
			prepareChars();
		}
		final char[] values1 = this.chars;
		final int count1 = this.charCount;
		final int cmp;
		if((type2 & 0x01) == 0) {
			// For example, type2 6 gives 3 single-byte characters, compared straight from the page
			// bytes, after which the position is moved past them.
			int count2 = type2 >> 1;
			// Single byte characters are compared in place
			final int ptr2 = buffer2.getPosition();
			cmp = compare(values1, count1, buffer2.getBytes(), ptr2, count2);
			buffer2.setPosition(ptr2+count2);
		} else { // unicode
			char[] values2 = buffer2.readUTF(type2>>1);
			cmp = compare(values1, count1, values2, values2.length);
		}
		
		return cmp;
	}

	/**
	 * Compares two character arrays lexicographically. 
	 */
	private static int compare(char[] ds1, int count1, char[] ds2, int count2) {
		int cmp;
		int count = count1 < count2 ? count1 : count2;
		for(int i=0; i<count; i++) {
			char ch = ds1[i];
			if((cmp = (ch&0xFFFF)-(ds2[i]&0xFFFF)) != 0) {
				return cmp;
			}
		}
		// Equal prefixes fall back to length, so "ab" against "abc" yields -1.
		return count1-count2;
	}

	/**
	 * Compares a character array with single byte characters in a byte buffer. 
	 */
	private static int compare(char[] ds1, int count1, byte[] ds2, int start2, int count2) {
		int cmp;
		int count = count1 < count2 ? count1 : count2;
		for(int i=0; i<count; i++) {
			char ch = ds1[i];
			// Masking with 0xFF reads stored bytes as 0 to 255, so they line up with char codes.
			if((cmp = (ch&0xFFFF)-(ds2[start2+i]&0xFF)) != 0) {
				return cmp;
			}
		}
		return count1-count2;
	}

	private void prepareChars() {
		if(value != null) {			
			charCount = value.length();
			if(charCount>chars.length) {
				chars = new char[charCount];
			}
			value.getChars(0, charCount, chars, 0);
		}
	}
	
	/**
	 * Reads and sets the value content from a given page buffer.
	 */
	public void readStringFrom(BinaryBuffer buffer) {
		int start = buffer.getPosition();
		this.value = buffer.readString();
		// The bytes consumed become the cached size, so getSize need not measure the string just
		// read again.
		this.cachedSize = buffer.getPosition()-start;
		this.charCount = -1; // invalidate cache
	}

	public Class getType() {
		return java.lang.String.class;
	}

	public void storeInto(Object objects, int pos) {
		((java.lang.String[])objects)[pos] = this.value;
	}

	public void loadFrom(Object objects, int pos) {
		this.value = ((java.lang.String[])objects)[pos];
		this.cachedSize = -1;
		this.charCount = -1;
	}

	public void writeTo(DataOutputStream data) throws IOException {
		data.writeUTF(value);
	}

	public void readFromStream(DataInputStream data) throws IOException {
		value = data.readUTF();
		cachedSize = -1;
		charCount = -1;
	}
	
	protected int compareToValue(Value obj) {
		return value.compareTo(((StringValue)obj).value);
	}
	
}
