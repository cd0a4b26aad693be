package com.fenvedex;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * field_info structure of a class file.
 */
public final class FieldInfo extends MemberInfo {
    /** Constant pool index of the "ConstantValue" attribute name */
    private int constantValueNameIndex;
    /** Constant pool index to a primitive value or the Java String value */
    private int constantValueIndex;

    /**
     * Initializes a new field which is generated from a Java field.
     */
    public FieldInfo(ConstantPool constantPool, int accessFlags, ByteString name, ByteString descriptor) {
        super(constantPool, accessFlags, name, descriptor);
    }

    /**
     * Reads a field_info from a raw class file stream.
     */
    public FieldInfo(ByteReader reader, ConstantPool constantPool) throws IOException {
        super(reader, constantPool);
    }

    /**
     * Defines a primitive value or the Java String value for the constant field.
     */
    public void setConstantValue(int constantValueIndex) {
        // An index of 0 means no constant value and changes nothing. A non-zero index adds one
        // attribute to attributeCount.
        if (constantValueIndex != 0) {
            this.constantValueIndex = constantValueIndex;
            // Makes sure the "ConstantValue" name exists in the pool.
            constantValueNameIndex = constantPool.getConstantValueNameIndex();
            attributeCount++;
        }
    }

    void writeAttributes(DataOutputStream out) throws IOException {
        if (constantValueIndex > 0) {
            out.writeShort(constantValueNameIndex);     // attribute_name_index
            // The body is a single u2 pool index, so the length is always 2.
            out.writeInt(2);                            // attribute_length
            out.writeShort(constantValueIndex);         // constantvalue_index
        }

        // Writes the other attributes:
        super.writeAttributes(out);
    }

}
