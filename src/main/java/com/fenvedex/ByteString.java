/*
 * Holds an ASCII byte string as a view (array, offset, length) over a byte array, used for class,
 * member and type names. Constructors and set point a view at a range, and substring makes a new
 * view over the same array without copying, so changes to that array show through every view on
 * it. append and replace instead build fresh arrays. equals compares bytes and hashCode samples a
 * few of them through the static hashCode, caching the result in hash until set changes the range.
 */
package com.fenvedex;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public final class ByteString implements Cloneable {
    
    public static ByteString create(String s) {
        return new ByteString(s);
    }

    /**
     * Mixes at most three sampled bytes, so its cost does not grow with length. For length 5 or
     * more it reads positions 1, length/2 and length-2; for length 10 that is positions 1, 5 and
     * 8. Strings that differ only in other bytes hash alike, which equals then separates.
     */
    public static int hashCode(byte [] bytes, int offset, int length) {
        switch (length) {
            case 0:
                return 1;
            case 1:
                return 2 + bytes[offset]*5;
            case 2:
                return 3 + bytes[offset]*7 + bytes[offset + 1]*5;
            case 3:
                return 4 + bytes[offset]*11 + bytes[offset + 1]*7 + bytes[offset + 2]*5;
            case 4:
                return 5 + bytes[offset + 1]*11 + bytes[offset + 2]*7 + bytes[offset + 3]*5;
            default:
                return 6 + bytes[offset + 1]*37 + bytes[offset + length/2]*41 + bytes[offset + length - 2]*43;
        }
    }    

    private byte [] bytes;
    private int     offset;
    private int     byteLength;
    /**
     * Cached hash; 0 means not yet computed, so a string whose hash really is 0 recomputes it on
     * each call.
     */
    private int     hash;

    public ByteString(byte [] bytes, int offset, int byteLength) {
        this.bytes = bytes;
        this.offset = offset;
        this.byteLength = byteLength;
    }

    /**
     * The given hash must equal hashCode(bytes, offset, byteLength), or equal strings can land in
     * different hash buckets.
     */
    public ByteString(byte [] bytes, int offset, int byteLength, int hash) {
        this.bytes = bytes;
        this.offset = offset;
        this.byteLength = byteLength;
        this.hash = hash;
    }

    public ByteString(String string) {
        try {
            // Offset stays 0 and hash stays 0, so the hash is computed on first use.
            bytes = string.getBytes("ASCII");
        } catch (UnsupportedEncodingException ex) {
            bytes = string.getBytes();
        }
        byteLength = bytes.length;
    }

    public void set(byte [] bytes, int offset, int byteLength) {
        this.bytes = bytes;
        this.offset = offset;
        this.byteLength = byteLength;
        // Clears the cached hash so hashCode recomputes it for the new range.
        this.hash = 0;
    }

    public void set(byte [] bytes, int offset, int byteLength, int hash) {
        this.bytes = bytes;
        this.offset = offset;
        this.byteLength = byteLength;
        this.hash = hash;
    }

    public int length() {
        return byteLength;
    }

    public char charAt(int i) {
        return (char)bytes[offset + i];
    }

    /**
     * Returns the whole backing array, not a copy; callers must pair it with getOffset and length.
     */
    public byte [] getBytes() {
        return bytes;
    }

    public int getOffset() {
        return offset;
    }

    public boolean startsWith(ByteString other) {
        if (other.byteLength > byteLength) return false;
        byte [] thisBytes = bytes;
        byte [] otherBytes = other.bytes;
        int thisOffset = offset;
        int otherOffset = other.offset;
        int otherCount = other.byteLength;
        while (otherCount-- > 0) {
            if (thisBytes[thisOffset++] != otherBytes[otherOffset++]) return false;
        }
        return true;
    }

    public boolean endsWith(ByteString other) {
        if (other.byteLength > byteLength) return false;
        byte [] thisBytes = bytes;
        byte [] otherBytes = other.bytes;
        int thisOffset = offset + byteLength;
        int otherOffset = other.offset + other.byteLength;
        int otherCount = other.byteLength;
        while (otherCount-- > 0) {
            // Walks both ranges backwards from their ends, so only the last other.byteLength bytes
            // of this string are checked.
            if (thisBytes[--thisOffset] != otherBytes[--otherOffset]) return false;
        }
        return true;
    }
    
    /**
     * Bytes compare as signed values, so a byte above 127 sorts before plain ASCII. When one
     * string is a prefix of the other the length difference decides: "ab" against "abc" returns
     * -1.
     */
    public int compareTo(ByteString other) {
        byte [] thisBytes = bytes;
        byte [] otherBytes = other.bytes;
        int thisOffset = offset;
        int otherOffset = other.offset;
        int length = byteLength;
        int otherLength = other.byteLength;
        int n = (length < otherLength) ? length : otherLength;
        while (n-- != 0) {
            byte c1 = thisBytes[thisOffset++];
            byte c2 = otherBytes[otherOffset++];
            if (c1 != c2) {
                return c1 - c2;
            }
        }
        return length - otherLength;
    }

    public int indexOf(char ch) {
        return indexOf(ch, 0);
    }

    public int indexOf(char ch, int fromIndex) {
        byte [] thisBytes = bytes;
        int start = offset + fromIndex;
        int end = offset + byteLength;
        byte value = (byte)ch;
        for (int i = start; i < end; i++) {
            if (thisBytes[i] == value) {
                // Result is relative to this view's offset, not an index into the backing array.
                return i - offset;
            }
        }
        return -1;
    }

    public int lastIndexOf(char ch) {
        // On an empty string fromIndex is -1, the loop does not run and -1 is returned.
        return lastIndexOf(ch, byteLength - 1);
    }

    public int lastIndexOf(char ch, int fromIndex) {
        byte [] thisBytes = bytes;
        int start = offset;
        byte value = (byte)ch;
        for (int i = start + fromIndex; i >= start; i--) {
            if (thisBytes[i] == value) {
                return i - start;
            }
        }
        return -1;
    }

    public ByteString append(ByteString other) {
        int totalLength = byteLength + other.byteLength;
        byte [] data = new byte[totalLength];
        ObjectDbInfo.arraycopy(bytes, offset, data, 0, byteLength);
        ObjectDbInfo.arraycopy(other.bytes, other.offset, data, byteLength, other.byteLength);
        return new ByteString(data, 0, totalLength);
    }

    public ByteString substring(int beginIndex, int endIndex) {
        // Shares the backing array; no bytes are copied.
        return new ByteString(bytes, offset + beginIndex, endIndex - beginIndex);
    }

    public ByteString substring(int beginIndex) {
        return new ByteString(bytes, offset + beginIndex, byteLength - beginIndex);
    }

    public ByteString replace(char oldChar, char newChar) {
        byte [] thisBytes = bytes;
        int start = offset;
        int length = byteLength;
        byte oldValue = (byte)oldChar;
        byte newValue = (byte)newChar;
        byte [] data = new byte[length];
        // Replacement runs on the copy, so this string and any view sharing its array keep their
        // bytes.
        ObjectDbInfo.arraycopy(thisBytes, start, data, 0, length);
        int i = start + length;
        while (i-- > start) {
            if (thisBytes[i] == oldValue) {
                data[i - start] = newValue;
            }
        }
        return new ByteString(data, 0, byteLength);
    }

    public void write(OutputStream out) throws IOException {
        out.write(bytes, offset, byteLength);
    }

    /**
     * Compares from the last byte back to the first after the lengths match.
     */
    public final boolean equals(Object object) {
        ByteString other = (ByteString)object;
        if (byteLength != other.byteLength) return false;
        byte [] thisBytes = bytes;
        int thisOffset = offset;
        int thisCount = offset + byteLength;
        byte [] otherBytes = other.bytes;
        int otherOffset = other.offset + other.byteLength;
        while (thisCount > thisOffset) {
            if (thisBytes[--thisCount] != otherBytes[--otherOffset]) return false;
        }
        return true;
    }

    public int hashCode() {
        if (hash == 0) hash = hashCode(bytes, offset, byteLength);
        return hash;
    }

    public String toString() {
        // Decodes with the platform default charset.
        return new String(bytes, offset, byteLength);
    }

}
