package com.fenvedex;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The encodings of BinaryBuffer: each reader reads what its writer wrote, and each skipper and
 * size function ends where the reader ends.
 */
public class BinaryBufferTest {

	private static final long[] NUMBERS = {0, 1, -1, 63, 64, -64, -65, 127, 128, -129, 65535,
			Integer.MAX_VALUE, Integer.MIN_VALUE, 1L << 40, Long.MAX_VALUE, Long.MIN_VALUE};

	@Test
	public void numbersReadAndSkipAsWritten() {
		BinaryBuffer b = new BinaryBuffer();
		for (int i = 0; i < NUMBERS.length; i++) {
			long v = NUMBERS[i];
			int start = b.getPosition();
			b.writeLong(v);
			int afterLong = b.getPosition();
			b.writeVarLong(v);
			int afterVarLong = b.getPosition();
			b.writeVarInt((int)v);
			int end = b.getPosition();
			b.writeInt((int)v);
			b.writeFixedLong(v);

			// The var forms never write the single byte 64, the null marker of the value holders.
			assertFalse(afterVarLong - afterLong == 1 && b.getBytes()[afterLong] == 64);
			assertEquals(afterVarLong - afterLong, BinaryBuffer.getCompactLongSize(v));
			assertEquals(end - afterVarLong, BinaryBuffer.sizeOfVarInt((int)v));

			b.setPosition(start);
			assertEquals(v, b.readLong());
			assertEquals(v, b.readVarLong());
			assertEquals((int)v, b.readVarInt());
			assertEquals((int)v, b.readInt());
			assertEquals(v, b.readFixedLong());
			int next = b.getPosition();
			b.setPosition(start);
			b.skipLong();
			assertEquals(afterLong, b.getPosition());
			b.skipLongValue();
			assertEquals(afterVarLong, b.getPosition());
			b.skipIntValue();
			assertEquals(end, b.getPosition());
			b.setPosition(next);
		}
		b.writeShort(-3);
		b.writeChar('\u1234');
		b.writeFloat(2.5f);
		b.writeDouble(-1.5);
		b.writeBoolean(true);
		b.setPosition(b.getPosition() - 17);
		assertEquals(-3, b.readShort());
		assertEquals('\u1234', b.readChar());
		assertEquals(2.5f, b.readFloat(), 0);
		assertEquals(-1.5, b.readDouble(), 0);
		assertTrue(b.readBoolean());
	}

	@Test
	public void stringsAndArraysReadAndSkipAsWritten() {
		String[] strings = {null, "", "plain", "caf\u00e9", "x\u4e2d\u0000\ud83d\ude00y"};
		BinaryBuffer b = new BinaryBuffer();
		for (int i = 0; i < strings.length; i++) {
			int start = b.getPosition();
			b.writeString(strings[i]);
			assertEquals(b.getPosition() - start, BinaryBuffer.sizeOfString(strings[i]));
			b.writeStringValue(strings[i]);
		}
		b.writeBytes(new byte[] {1, 2, 3});
		b.writeBytes(null);
		b.writeIntArray(new int[] {1, -1, 300});
		b.writeIntArray(null);
		b.writeStrings(strings);
		b.writeObjects(new ObjectIdentity[] {new ObjectIdentity(70, -2)}, 1);
		int end = b.getPosition();

		b.setPosition(0);
		for (int i = 0; i < strings.length; i++) {
			int start = b.getPosition();
			b.skipString();
			int skipped = b.getPosition();
			b.setPosition(start);
			assertEquals(strings[i], b.readString());
			assertEquals(skipped, b.getPosition());
			assertEquals(strings[i], b.readString());
		}
		int start = b.getPosition();
		b.skipBytes();
		b.skipBytes();
		int skipped = b.getPosition();
		b.setPosition(start);
		assertArrayEquals(new byte[] {1, 2, 3}, b.readBytes());
		assertNull(b.readBytes());
		assertEquals(skipped, b.getPosition());
		assertArrayEquals(new int[] {1, -1, 300}, b.readIntArray());
		assertNull(b.readIntArray());
		assertArrayEquals(strings, b.readStrings());
		ObjectIdentity[] ids = b.readObjects(null, 1);
		assertEquals(70, ids[0].getObjectId());
		assertEquals(-2, ids[0].getState());
		assertEquals(end, b.getPosition());
	}

	/**
	 * The type header of a record or reference and of an inline value, and the field slots that
	 * skipField passes over by their WriteContext flags.
	 */
	@Test
	public void typeHeadersAndFieldSlotsSkipAsWritten() {
		BinaryBuffer b = new BinaryBuffer();
		b.writeMetadata(70, 2, true);
		b.writeMetadata(100000, 0, false);
		b.writeShort(7);
		b.writeIntValue(-5);
		b.writeLongValue(1L << 33);
		b.writeString("text");
		b.writeByte(~3);
		b.writeBytes(new byte[3], 0, 3);
		b.writeByte(96 + 3);
		b.writeLong(300);
		int end = b.getPosition();

		b.setPosition(0);
		assertTrue(b.peek() < 0);
		assertEquals(70 << 4 | 2, b.readTypeId());
		assertTrue(b.peek() > 0);
		assertEquals(100000 << 4, b.readTypeId());
		byte[] flags = {2, -1, -2, -3, -4, -4};
		for (int i = 0; i < flags.length; i++) {
			b.skipField(flags[i]);
		}
		assertEquals(end, b.getPosition());
	}
}
