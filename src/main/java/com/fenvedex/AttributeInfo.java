package com.fenvedex;

import java.io.IOException;

/**
 * attribute_info structure of a class file. An attribute that is not understood is kept as its
 * raw bytes, header included: length counts the u2 name index and the u4 attribute_length too.
 */
class AttributeInfo extends ClassFileItem {

    /** Index in the constant pool to the attribute name UTF-8 string */
    int nameIndex;
    /** Constant pool of the containing class */
    ConstantPool constantPool;

    /**
     * Initializes a new attribute of the given full length (header included). Subclasses set the
     * name index and mark the attribute dirty themselves.
     */
    AttributeInfo(ConstantPool constantPool, int length) {
        this.constantPool = constantPool;
        this.length = length;
    }

    /**
     * Initializes an attribute that shares the raw bytes of another one.
     */
    AttributeInfo(AttributeInfo source) {
        constantPool = source.constantPool;
        nameIndex = source.nameIndex;
        data = source.data;
        dataOffset = source.dataOffset;
        length = source.length;
    }

    /**
     * Reads an attribute from a raw class file stream.
     */
    AttributeInfo(ByteReader reader, ConstantPool constantPool) throws IOException {
        this.constantPool = constantPool;
        init(reader);
    }

    /**
     * Reads the attribute header and moves the reader past the attribute body.
     */
    void parse(ByteReader reader) throws IOException {
        nameIndex = reader.readUnsignedShort();
        int bodyLength = reader.readInt();
        reader.pos += bodyLength;
    }

    int getNameIndex() {
        return nameIndex;
    }
}
