/*
 * Reads, edits and writes a Java class file. A ClassFile is either built empty around a new
 * constant pool or parsed from a stream in class file order: magic, version, constant pool, flags,
 * class indexes, interfaces, fields, methods, attributes. Later edits (interfaces, fields,
 * methods, the marker attribute) add entries to the same ConstantPool the members refer to, so
 * write must emit that pool before any index that points into it. write then serializes everything
 * back in the same order.
 */
package com.fenvedex;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class ClassFile implements ClassConstants {
    
    public final static int ACC_PUBLIC = 0x0001;
    public final static int ACC_PRIVATE = 0x0002;
    public final static int ACC_PROTECTED = 0x0004;
    public final static int ACC_STATIC = 0x0008;
    public final static int ACC_FINAL = 0x0010;
    public final static int ACC_SYNCHRONIZED = 0x0020;
    public final static int ACC_SUPER = 0x0020;
    public final static int ACC_VOLATILE = 0x0040;
    public final static int ACC_TRANSIENT = 0x0080;
    public final static int ACC_NATIVE = 0x0100;
    public final static int ACC_INTERFACE = 0x0200;
    public final static int ACC_ABSTRACT = 0x0400;
    public final static int ACC_STATIC_FINAL = ACC_STATIC | ACC_FINAL;
    public final static int ACC_PUBLIC_FINAL = ACC_PUBLIC | ACC_FINAL;
    public final static int ACC_PUBLIC_STATIC_FINAL = ACC_PUBLIC | ACC_STATIC_FINAL;
    public final static int ACC_PRIVATE_STATIC_FINAL = ACC_PRIVATE | ACC_STATIC_FINAL;
    
    private ByteString thisName;
    private ByteString superName;
    private int majorVersion;
    private int minorVersion;
    private ConstantPool constantPool;
    private int accessFlags;
    private int thisNameIndex;
    private int superNameIndex;
    private List<Integer> interfaceIndexes;
    private List<FieldInfo> fields;
    private List<MethodInfo> methods;
    private List<AttributeInfo> attributes;

    public ClassFile(ByteString thisName, ByteString superName, boolean isAbstract) {
        // Version 45.3 is the class file version written for new classes unless addAttribute
        // lowers a later one.
        majorVersion = 45;
        minorVersion = 3;
        constantPool = new ConstantPool();
        accessFlags = ACC_PUBLIC | ACC_SUPER;
        if (isAbstract) accessFlags |= ACC_ABSTRACT;
        this.thisName = thisName;
        thisNameIndex = constantPool.addClass(thisName);        
        // A null or empty super name falls back to java/lang/Object so superNameIndex always names
        // a class.
        if (superName == null || superName.length() == 0)
            superName = new ByteString("java/lang/Object");
        this.superName = superName;
        superNameIndex = constantPool.addClass(superName);
        interfaceIndexes = new ArrayList<Integer>(1);
        fields = new ArrayList<FieldInfo>(16);
        methods = new ArrayList<MethodInfo>(32);
        attributes = new ArrayList<AttributeInfo>(8);
    }
    
    public ClassFile(InputStream stream, int bufferSize) throws IOException {
        read(new ByteReader(stream, bufferSize));
        // Names are looked up only after read has built the constant pool and set both indexes.
        thisName = constantPool.getClassName(thisNameIndex);
        superName = constantPool.getClassName(superNameIndex);
    }

    public ClassFile(String name) {
        this(new ByteString(name), JdoNames.OBJECT_CLASS, true);
    }

    private void read(ByteReader in) throws IOException {
        if (in.readInt() != 0xcafebabe)
            throw Logger.newInternalException(BAD_FORMAT_MESSAGE);
        // The class file stores minor before major.
        minorVersion = in.readUnsignedShort();
        majorVersion = in.readUnsignedShort();
        ConstantPool cp = constantPool = new ConstantPool(in);
        accessFlags = in.readUnsignedShort();        
        thisNameIndex = in.readUnsignedShort();
        superNameIndex = in.readUnsignedShort();
        int interfacesCount = in.readUnsignedShort();
        interfaceIndexes = new ArrayList<Integer>(interfacesCount + 1);
        while (interfacesCount-- > 0) {
            int interfaceIndex = in.readUnsignedShort();
            interfaceIndexes.add(new Integer(interfaceIndex));
        }
        boolean isEnhanced = true;
        // Hashes are computed once the constant pool is fully read, before fields and methods are
        // parsed against it.
        if (isEnhanced) constantPool.computeHashes();
        int fieldsCount = in.readUnsignedShort();
        fields = new ArrayList<FieldInfo>(fieldsCount);
        while (fieldsCount-- > 0) {
            FieldInfo field = new FieldInfo(in, cp);
            fields.add(field);
        }
        if (!isEnhanced) return;
        int methodsCount = in.readUnsignedShort();
        methods = new ArrayList<MethodInfo>(methodsCount);
        while (methodsCount-- > 0) {
            MethodInfo method = new MethodInfo(in, cp);
            methods.add(method);
        }
        // With zero class attributes the list stays null. write then emits a zero count, and
        // addAttribute creates the list.
        int attributesCount = in.readUnsignedShort();
        if (attributesCount > 0) {
            attributes = new ArrayList<AttributeInfo>(attributesCount + 1);
            for (int i = 0; i < attributesCount; i++) {
                AttributeInfo info = new AttributeInfo(in, cp);
                attributes.add(info);
            }
        }
    }
    
    public void write(OutputStream out) throws IOException {
        // The buffer is flushed at the end but the stream is not closed, so the caller keeps
        // ownership of out.
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(0xcafebabe);
        data.writeShort(minorVersion);
        data.writeShort(majorVersion);
        constantPool.write(data);
        data.writeShort(accessFlags);        
        data.writeShort(thisNameIndex);
        data.writeShort(superNameIndex);
        final int interfacesCount = interfaceIndexes.size();
        data.writeShort(interfacesCount);
        for (int i = 0; i < interfacesCount; i++) {
            // writeShort keeps the low 16 bits, matching the u2 indexes of the class file format.
            data.writeShort(interfaceIndexes.get(i));
        }
        final int fieldsCount = fields.size();
        data.writeShort(fieldsCount);
        for (int i = 0; i < fieldsCount; i++) {
            FieldInfo field = fields.get(i);
            field.writeTo(data);
        }
        final int methodsCount = methods.size();
        data.writeShort(methodsCount);
        for (int i = 0; i < methodsCount; i++) {
            MethodInfo method = methods.get(i);
            method.writeTo(data);
        }
        // A class read with no attributes leaves the list null, so this branch writes a zero
        // count.
        if (attributes == null)
            data.writeShort(0);
        else {
            final int attributesCount = attributes.size();
            data.writeShort(attributesCount);
            for (int i = 0; i < attributesCount; i++) {
                AttributeInfo info = attributes.get(i);
                info.writeTo(data);
            }
        }
        data.flush();
    }

    public boolean isInterface() {
        return (accessFlags & ACC_INTERFACE) != 0;
    }
    
    public boolean isAbstract() {
        return (accessFlags & ACC_ABSTRACT) != 0;
    }

    public ConstantPool getConstantPool() {
        return constantPool;
    }

    public ByteString getInternalName() {
        return thisName;
    }

    public ByteString getClassName() {
        // Returns a new copy with dots, e.g. "java/lang/String" becomes "java.lang.String";
        // thisName is left unchanged.
        return thisName.replace('/', '.');
    }

    public ByteString getSimpleName() {
        int i = thisName.lastIndexOf('/');
        // For "a/b/C" lastIndexOf gives 3 and the result is "C", a view sharing thisName's array.
        return (i < 0) ? thisName : thisName.substring(i + 1);
    }

    public ByteString getSuperName() {
        return superName;
    }

    public ByteString getSuperClassName() {
        return superName.replace('/', '.');
    }

    public void addInterface(ByteString name) {
        // Each call appends an index, so callers should test hasInterface first to avoid listing
        // an interface twice.
        int interfaceIndex = constantPool.addClass(name);
        interfaceIndexes.add(new Integer(interfaceIndex));
    }
    
    public boolean hasInterface(ByteString name) {
        int size = interfaceIndexes.size();
        // Compares by name through the constant pool, so the stored index values need not be
        // equal.
        while (size-- > 0) {
            int interfaceIndex = interfaceIndexes.get(size);
            ByteString interfaceName = constantPool.getClassName(interfaceIndex);
            if (name.equals(interfaceName)) return true;
        }
        return false;
    }

    public boolean hasAttribute() {
        int enhancerNameIndex = constantPool.findEnhancerNameIndex();
        // Index 0 is never a valid constant pool entry, so it stands for the enhancer name not
        // being in the pool; no class attributes also means not marked.
        if (enhancerNameIndex == 0 || attributes == null) return false;
        for (AttributeInfo attribute : attributes) {
            if (attribute.getNameIndex() == enhancerNameIndex)
                return true;
        }
        return false;
    }

    /**
     * Marks the class as enhanced. The enhancer keeps no stack map frames, so a class of a newer
     * version is written at version 50, which the JVM still verifies by type inference.
     */
    public void addAttribute() {
        if (attributes == null)
            attributes = new ArrayList<AttributeInfo>(1);
        MarkerAttribute attribute = new MarkerAttribute(constantPool, constantPool.getEnhancerNameIndex());
        attributes.add(attribute);
        // Only versions above 50 are lowered, e.g. 52.0 becomes 50.0; a 45.3 class keeps its
        // version.
        if (majorVersion > 50) {
            majorVersion = 50;
            minorVersion = 0;
        }
    }
    
    public void addField(FieldInfo field) {
        fields.add(field);
    }
    
    public List getFields() {
        return fields;
    }

    public FieldInfo getField(ByteString name) {
        int i = fields.size();
        // Scans from the end, so when two fields share a name the one added last is returned; null
        // when none matches.
        while (i-- > 0) {
            FieldInfo field = fields.get(i);
            if (name.equals(field.getName())) return field;
        }
        return null;
    }
    
    public void addMethod(MethodInfo method) {
        methods.add(method);
    }

    public List getMethods() {
        return methods;
    }

    public MethodInfo getMethod(ByteString name, ByteString type) {
        int i = methods.size();
        // Both name and descriptor must match, so overloads are told apart; the last added match
        // wins.
        while (i-- > 0) {
            MethodInfo field = methods.get(i);
            if (name.equals(field.getName()) && type.equals(field.getType())) return field;
        }
        return null;
    }
}
