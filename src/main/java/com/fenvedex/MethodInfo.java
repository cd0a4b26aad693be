/*
 * Holds one method and keeps its Code and Exceptions attributes apart from the generic attribute
 * list. Parsed attributes are routed by comparing their name index with the pool's Code and
 * Exceptions indexes. writeAttributes writes exceptions, then code, then the remaining attributes.
 */
package com.fenvedex;

import java.io.DataOutputStream;
import java.io.IOException;

public final class MethodInfo extends MemberInfo {

    private CodeAttribute codeAttribute;
    private AttributeInfo exceptionsAttribute;

    public MethodInfo(ConstantPool constantPool, int accessFlags, ByteString name, ByteString type, int maxStack, int maxLocals, byte [] data, int offset, int length) {
        super(constantPool, accessFlags, name, type);
        byte [] codeData = new byte[length];
        // Copies the code into its own array so the caller may reuse data afterwards.
        ObjectDbInfo.arraycopy(data, offset, codeData, 0, length);
        codeAttribute = new CodeAttribute(this, maxStack, maxLocals, codeData);
        // Counts the code attribute just created.
        attributeCount = 1;
    }

    public MethodInfo(ByteReader in, ConstantPool constantPool) throws IOException {
        super(in, constantPool);
    }

    void addAttribute(AttributeInfo attribute) throws IOException {
        int nameIndex = attribute.getNameIndex();
        // A match wraps the attribute as a CodeAttribute and keeps it out of the generic list, so
        // it is written only once by writeAttributes.
        if (nameIndex == constantPool.findCodeNameIndex()) {
            codeAttribute = new CodeAttribute(this, attribute);
            return;
        }
        if (nameIndex == constantPool.findExceptionsNameIndex()) {
            exceptionsAttribute = attribute;
            return;            
        }
        super.addAttribute(attribute);
    }

    void writeAttributes(DataOutputStream out) throws IOException {
        if (exceptionsAttribute != null) {
            exceptionsAttribute.writeTo(out);
        }
        if (codeAttribute != null) {
            codeAttribute.writeTo(out);        
        }
        super.writeAttributes(out);
    }

    public boolean isSynthetic() {
        return nameIndex == constantPool.findInitNameIndex();
    }
    
    public CodeAttribute getCodeAttribute() {
        return codeAttribute;
    }

    public AttributeInfo getExceptionsAttribute() {
        if (exceptionsAttribute == null) {
            exceptionsAttribute = new ExceptionsAttribute(constantPool);
            // Bumps the count only when a new attribute is created, so repeated calls add it once.
            attributeCount++;
        }
        return exceptionsAttribute;
    }
}
