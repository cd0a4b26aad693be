package com.fenvedex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A ByteReader is used to read a byte array as if it were a stream.
 */

public final class ByteReader {
	/**
	 * The internal byte array.
	 */
	byte[] data;

	/**
	 * The position in the internal byte array.
	 */
	int pos = 0;

	/**
	 * Construct a ByteReader from the given stream.
	 *
	 * @param in the InputStream to read.
	 * @param len the number of bytes to read.
	 * @throws IOException if an error occurs.
	 */
	ByteReader(InputStream in, int len) throws IOException {
		this.data = new byte[len];
		// readFully fills all len bytes or throws.
		new DataInputStream(in).readFully(data, 0, len);
	}

	/**
	 * Construct a ByteReader from the given array.
	 *
	 * @param data the internal array to access.
	 * @param pos the initial position in the array.
	 */
	ByteReader(byte[] data, int pos) throws IOException {
		// The array is shared, not copied, so reads see later changes made by the caller.
		this.data = data;
		this.pos = pos;
	}

	/**
	 * Read a series of bytes.
	 *
	 * @param out the byte array to fill.
	 * @param start the start of the output array.
	 * @param len the number of bytes.
	 */
	/* package visible */
	void read(byte out[], int start, int len) {
		ObjectDbInfo.arraycopy(data, pos, out, start, len);
		pos += len;
	}

	/**
	 * Read an unsigned short.
	 */
	/* package visible */
	int readUnsignedShort() {
		// Big-endian, 0..65535; e.g. bytes 0x01 0x02 give 258.
		return ((data[pos++] & 0xFF) << 8) + (data[pos++] & 0xFF);
	}

	/**
	 * Read a signed integer.
	 */
	/* package visible */
	int readInt() {
		// Big-endian; the first byte is unmasked so its sign fills the top bits, e.g. FF FF FF FE
		// gives -2.
		return ((((((data[pos++] << 8) + (data[pos++] & 0xFF)) << 8) + (data[pos++] & 0xFF)) << 8) + (data[pos++] & 0xFF));
	}
}
