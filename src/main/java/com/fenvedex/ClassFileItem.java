package com.fenvedex;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A structure of a class file that was read from raw bytes: the constant pool, a field or method,
 * or an attribute. An item that is not dirty is written back as a copy of its original bytes.
 */
abstract class ClassFileItem {

    /** The raw class file bytes the item was read from, or null for a new item */
    byte[] data;
    /** Offset of the item in data */
    int dataOffset;
    /** Byte length of the item in data */
    int length;
    /** Set when the item must be rebuilt from its fields on write */
    boolean dirty;

    /**
     * Reads the item at the current reader position and leaves the reader just past it.
     */
    void init(ByteReader reader) throws IOException {
        data = reader.data;
        dataOffset = reader.pos;
        parse(reader);
        length = reader.pos - dataOffset;
    }

    /**
     * Reads the content of the item, moving the reader past it.
     */
    abstract void parse(ByteReader reader) throws IOException;

    /**
     * Marks the item as changed, so that write no longer copies the original bytes.
     */
    void markDirty() {
        dirty = true;
    }

    /**
     * Writes the item; by default a copy of the original bytes.
     */
    void write(DataOutputStream out) throws IOException {
        out.write(data, dataOffset, length);
    }

    /**
     * Writes the item as part of a class file.
     */
    void writeTo(DataOutputStream out) throws IOException {
        write(out);
    }
}
