package com.fenvedex;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Common part of the field_info and method_info structures of a class file.
 */
public abstract class MemberInfo extends ClassFileItem {
    // Fields:
    public int accessFlags;
    /** Index in the constant pool to the field or method simple name (unqualified name) UTF-8 string */
    public int nameIndex;
    /** Index in the constant pool to the field or method descriptor UTF-8 string */
    public int descriptorIndex;
    /** Number of additional attributes */
    protected int attributeCount;

    // Data:
    /** Constant pool of the containing class */
    protected ConstantPool constantPool;
    /** Additional attributes; or null, if none were added */
    private List attributes;
    /** If non-null, simple name (unqualified name) string */
    private ByteString nameCache;
    /** If non-null, field or method descriptor string (type signature) */
    private ByteString typeCache;

    /**
     * Initializes a new field or method.
     */
    protected MemberInfo(ConstantPool constantPool, int accessFlags, ByteString name, ByteString type) {
        // New members start with both strings cached, so getName and getType never need a pool
        // lookup for them.
        this.constantPool = constantPool;
        this.accessFlags = accessFlags;
        nameCache = name;
        typeCache = type;
        nameIndex = constantPool.addUtf8(name);
        descriptorIndex = constantPool.addUtf8(type);
        // Marked dirty because there are no raw bytes to copy, so write must emit the fields.
        markDirty();
    }

    /**
     * Reads a field_info or method_info from a raw class file stream.
     */
    protected MemberInfo(ByteReader reader, ConstantPool constantPool) throws IOException {
        this.constantPool = constantPool;
        init(reader);
    }

    public ConstantPool getConstantPool() {
        return constantPool;
    }

    /**
     * Reads the u2 fields in class file order. Each AttributeInfo moves the reader past its own
     * bytes.
     */
    public void parse(ByteReader reader) throws IOException {
        accessFlags = reader.readUnsignedShort();
        nameIndex = reader.readUnsignedShort();
        descriptorIndex = reader.readUnsignedShort();
        int n = reader.readUnsignedShort();
        for (int i = 0; i < n; i++)
            addAttribute(new AttributeInfo(reader, constantPool));
        // attributeCount, not the list size, sets the count written and decides whether attributes
        // are written at all.
        attributeCount = n;
    }

    /**
     * Adds a new attribute to an existing field or method.
     */
    void addAttribute(AttributeInfo attribute) throws IOException {
        // Lazily allocate the "attributes" list:
        if (attributes == null)
            attributes = new ArrayList(4);
        attributes.add(attribute);
    }

    public void write(DataOutputStream out) throws IOException {
        // A clean member is copied byte for byte from the parsed class file. A change is only
        // written if it goes through markDirty.
        if (dirty) {
            out.writeShort(accessFlags);
            out.writeShort(nameIndex);
            out.writeShort(descriptorIndex);
            out.writeShort(attributeCount);
            if (attributeCount > 0)
                writeAttributes(out);
        }
        else {
            out.write(data, dataOffset, length);
        }
    }

    void writeAttributes(DataOutputStream out) throws IOException {
        if (attributes != null) {
            // Attributes are written from the last added to the first.
            for (int i = attributes.size(); i-- > 0; )
                ((AttributeInfo) attributes.get(i)).write(out);
        }
    }

    /**
     * Returns the simple name (unqualified name) of the field or method.
     */
    public final ByteString getName() {
        // Parsed members read the name from the pool on the first call and keep it.
        if (nameCache == null)
            nameCache = constantPool.getUtf8(nameIndex);
        return nameCache;
    }

    /**
     * Returns the descriptor, which defines the field's type or the method's signature.
     */
    public final ByteString getType() {
        if (typeCache == null)
            typeCache = constantPool.getUtf8(descriptorIndex);
        return typeCache;
    }

    /**
     * Returns the access permissions and other properties of the method or field.
     * @return Access permissions and other properties.
     */
    public final int getModifiers() {
        return accessFlags;
    }

    /**
     * Sets the access permissions and other properties of the method or field.
     * @param modifiers Access permissions and other properties.
     */
    public final void setModifiers(int modifiers) {
        accessFlags = modifiers;
        // Without markDirty the new flags would be lost, since write would copy the raw bytes.
        markDirty();
    }

}
