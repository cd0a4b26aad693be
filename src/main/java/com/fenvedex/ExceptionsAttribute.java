/*
 * Builds an Exceptions attribute for a method. addException records each thrown class as a
 * constant pool class index, and writeTo emits the name index, length and index list in class file
 * layout.
 */
package com.fenvedex;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ExceptionsAttribute extends AttributeInfo {

    private List exceptionIndexes; 

    public ExceptionsAttribute(ConstantPool constantPool) {
        super(constantPool, 0);
        nameIndex = constantPool.getExceptionsNameIndex();
        markDirty();
    }
    
    public void addException(ByteString exceptionName) {
        if (exceptionIndexes == null)
            exceptionIndexes = new ArrayList(4);
        int index = constantPool.addClass(exceptionName);
        exceptionIndexes.add(new Integer(index));
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeShort(nameIndex);
        int count = (exceptionIndexes != null) ? exceptionIndexes.size() : 0;
        // Length counts the u2 count plus one u2 per index, excluding the 6-byte header; three
        // exceptions give 8.
        out.writeInt(2 + 2*count);
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            out.writeShort(((Integer)exceptionIndexes.get(i)).intValue());
        }
    }

}
