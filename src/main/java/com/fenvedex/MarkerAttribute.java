package com.fenvedex;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Attribute that consists only of a name and has no content.
 */
final class MarkerAttribute extends AttributeInfo {

    MarkerAttribute(ConstantPool constantPool, int nameIndex) {
        // A length of 6 covers the u2 name index and the u4 attribute_length, which is always
        // zero.
        super(constantPool, 6);
        this.nameIndex = nameIndex;
        dirty = true;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeShort(nameIndex);
        out.writeInt(0);
    }

}
