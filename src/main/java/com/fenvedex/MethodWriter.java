package com.fenvedex;

import java.io.ByteArrayOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for writing bytecode within a class.
 */
public class MethodWriter implements JdoNames {

    /**
     * The current class file.
     */
    protected ClassFile classFile;

    /**
     * The current class constant pool.
     */
    protected ConstantPool constantPool;
    
    /**
     * The bytecode analyzer.
     */
    protected BytecodeAnalyzer analyzer;

    /**
     * The current class internal name.
     */
    protected ByteString className;

    /**
     * The current class' superclass.
     */
    protected ByteString superClassName;

    /**
     * The current code containing owner.
     */
    protected ByteString lastOwner;
        
    /**
     * The current code method name.
     */
    protected ByteString lastName;
    
    /**
     * The current code containing method,
     * or <code>null</code> if none.
     */
    protected MethodInfo codeAttr;
    
    /**
     * Current code stream.
     */
    private byte[] code = new byte[4096];
    
    /**
     * Start offset of current code block.
     */
    protected int blockStart;
    
    /**
     * Current code length.
     */
    private int codeLength;
    
    /**
     * Range offsets to inject in current code block.
     */
    private List pendingRanges = new ArrayList(32);
    
    /**
     * Buffer records for reuse.
     */
    private List freeRanges = new ArrayList(32);
    
    /**
     * A Reference index to the <code>Class.forName(String)</code> method.
     */
    private int classForNameRef;
    
    /**
     * A loader that can extract a serialVersionUID from a class file.
     */
    private SerialVersionLoader serialLoader;

    /**
     * Constructor.
     */
    public MethodWriter(BytecodeAnalyzer analyzer) {
        this.analyzer = analyzer;
    }
 
    /**
     * Initializes a new class.
     * 
     * @param classFile the input class.
     */
    public final void setClass(ClassFile classFile) {
        // Initialize last used members:
        this.classFile = classFile;
        // Every constant index cached in this writer, such as classForNameRef, belongs to this
        // pool, which is why it is reset when the class changes.
        constantPool = classFile.getConstantPool();
        className = classFile.getInternalName();
        superClassName = classFile.getSuperName();
        // Clear constants and buffers:
        classForNameRef = 0;
        codeLength = 0;
        // Range records left from a previous class are returned to the free list without being
        // written.
        if (pendingRanges.size() > 0)
            flushRanges();
    }
    
    /**
     * Resolves and initializes a field definition.
     */
    protected final int resolveMemberRef(ByteString fieldName, ByteString fieldDesc, int fieldFlags) {
        // The field is declared only once; a repeated call with the same name just returns the
        // reference.
        if (classFile.getField(fieldName) == null) {
            classFile.addField(new FieldInfo(constantPool, fieldFlags, fieldName, fieldDesc));
        }
        return constantPool.addFieldRef(className, fieldName, fieldDesc);
    }
    
    /**
     * Sets last code containing method, or clears current method.
     * 
     * @param owner the code containing method owner type.
     * @param name the code containing method name.
     * @return whether no such method exists yet.
     */
    protected final boolean startBlock(ByteString owner, ByteString name) {
        lastOwner = owner;
        lastName = name;
        codeLength = 0;
        blockStart = 0;
        // A null result means createCodeAttr may follow once the body is written; with an existing
        // method it would throw.
        codeAttr = classFile.getMethod(owner, name);
        return codeAttr == null;
    }
    
    /**
     * Sets current code method.
     */
    protected final void setCodeAttr(MethodInfo codeAttr) {
        // Owner and name are cleared; with a non-null method a later createCodeAttr throws.
        lastOwner = null;
        lastName = null;
        this.codeAttr = codeAttr;
        this.codeLength = 0;
        blockStart = 0;
    }
    
    /**
     * Creates a new current code block attribute from the written code.
     * 
     * @param modifiers the new method modifiers.
     * @param maxStack maximum stack depth.
     * @param maxLocals maximum local vars count.
     */
    protected final void createCodeAttr(int modifiers, int maxStack,
                                        int maxLocals) {
        // Only one method per block: creating again after startBlock found or created one is an
        // internal error.
        if (codeAttr != null)
            throw Logger.newInternalException();
        // Created new code block attribute:
        codeAttr = new MethodInfo(constantPool, modifiers, lastOwner, lastName, maxStack, maxLocals, code, 0, codeLength);
        // Add to owner type:
        classFile.addMethod(codeAttr);
    }

    /**
     * Marks the current code offset as the start of a code block.
     */
    protected final void markBlockStart() {
        blockStart = codeLength;
    }

    /**
     * Adds an accumulated offset range to replace.
     */
    protected final void addRange(int slot, int size) {
        if (codeAttr == null)
            throw Logger.newInternalException();
        OffsetRecord record;
        // Records are recycled from freeRanges, so steady use allocates no new records.
        int last = freeRanges.size();
        if (last > 0) {
            // Reuse buffered record:
            record = (OffsetRecord) freeRanges.remove(last - 1);
        } else {
            // Allocate new buffer record:
            record = new OffsetRecord();
        }
        // Initialize buffer record:
        record.set(slot, size, blockStart, codeLength - blockStart);
        // Add to pending list, and start new offset block:
        pendingRanges.add(record);
        // Consecutive ranges are contiguous and never overlap: with blockStart 10 and codeLength
        // 25 the record covers offset 10, length 15, and the next range starts at 25.
        blockStart = codeLength;
    }

    /**
     * Writes current offset ranges to the code attribute, and resets offsets.
     * 
     * @param maxStack expected maximum stack depth.
     * @param maxLocals expected maximum number of local variables.
     */
    protected final void writeRanges(int maxStack, int maxLocals) {
        // Add pending offset ranges to current code block:
        if (!pendingRanges.isEmpty()) {
            if (codeAttr == null) {
                throw Logger.newInternalException();
            }
            // With no pending ranges nothing is touched, so stack and locals limits stay as they
            // were.
            CodeAttribute classBytes = this.codeAttr.getCodeAttribute();
            // Update stack and locals limits:
            classBytes.ensureMaxStack(maxStack);
            classBytes.ensureMaxLocals(maxLocals);
            // Initialize bytecode analyzer:
            analyzer.setClassBytes(classBytes);
            // Replace code offsets:
            analyzer.replaceRanges(code, pendingRanges);
            // Force class bytes to replace code:
            classBytes.markDirty();
            // Release offset records to reuse:
            flushRanges();
        }
    }

    /**
     * Releases pending offsets into the free buffers list.
     */
    private final void flushRanges() {
        // Records keep their old values here; addRange overwrites all four through set before
        // reuse.
        freeRanges.addAll(pendingRanges);
        pendingRanges.clear();
    }

    /**
     * Creates a new method if needed. 
     * 
     * @param owner the containing type.
     * @param name the method name.
     */
    protected final void ensureBlock(ByteString owner, ByteString name) {
        // An existing method is left untouched; a new one gets a body of a single return.
        if (startBlock(owner, name)) {
            writeByte((byte) 0xb1); // return
            createCodeAttr(1, 1, 5); // public, max stack 1, max locals 5
        }
    }

    /**
     * @return the current code length of the current code block.
     */
    protected final int getCodeLength() {
        return codeLength;
    }
    
    /**
     * Sets current code block length.
     */
    protected final void setCodeLength(int length) {
        // A smaller length just truncates the logical code; a larger one doubles the buffer until
        // it fits, e.g. 10000 from 4096 doubles twice to 16384.
        while (length > code.length)
            growCode();
        codeLength = length;
    }

    /**
     * Writes a single byte of code at the end of the current code block.
     */
    protected final void writeByte(byte opcode) {
        if (codeLength >= code.length)
            growCode();
        code[codeLength++] = opcode;
    }
    
    /**
     * Writes a byte and a 16-bits argument at the end of the code.
     * @param opcode the specified opcode.
     * @param arg a short (2 bytes) argument.
     */
    protected final void writeByteShort(byte opcode, int arg) {
        byte[] code = this.code;
        int codeLength = this.codeLength;
        // The test grows one byte early; a single doubling always leaves room for three bytes,
        // since the buffer never drops below 4096.
        if (codeLength + 3 >= code.length) {
            // Grow code buffer before writing:
            growCode();
            // growCode replaces the array, so the local copy must be refreshed before writing.
            code = this.code;
        }
        code[codeLength++] = opcode;
        // Big-endian: 0x1234 is written as 0x12 then 0x34.
        code[codeLength++] = (byte)(arg >> 8);
        code[codeLength++] = (byte)(arg & 0xff);
        this.codeLength = codeLength;
    }
    
    /**
     * Writes an 'invokeinterface' opcode to invoke the specified method
     * on the specified object (pushed after the specified number of 
     * arguments are pushed first) .
     * 
     * @param method the method interface reference in the constant pool.
     * @param argCount the number of arguments (including the object itself).
     */
    protected final void writeInvokeInterface(int method, int argCount) {
        // Layout is opcode, two-byte index, argument count, then a zero byte: five bytes in all.
        writeByteShort((byte)0xb9, method);
        // Write the number of arguments:
        writeByte((byte)argCount);
        // Reserved zero byte:
        writeByte((byte)0);
    }
    
    /**
     * Writes a 4-bytes integer, at the specified position in the code.
     */
    protected final void writeInt(int offset, int value) {
        byte[] code = this.code;
        // The buffer grows at most once, so offset must lie within twice the current capacity.
        // Big-endian: 0x01020304 is written as 01 02 03 04.
        if (offset + 3 >= code.length) {
            // Grow code buffer before writing:
            growCode();
            code = this.code;
        }
        // Write offset bytes:
        code[offset  ] = (byte) (value >>> 24);
        code[offset+1] = (byte) ((value >>> 16) & 0xff);
        code[offset+2] = (byte) ((value >>> 8) & 0xff);
        code[offset+3] = (byte) (value & 0xff);
    }
    
    /**
     * Writes a 4-bytes integer at the end of the code.
     */
    protected final void writeInt(int value) {
        // Bytes are written before codeLength advances, so the length covers them only once they
        // are in place.
        writeInt(codeLength, value);
        codeLength += 4;
    }
    
    /**
     * Writes a 2-bytes short, at the specified position in the code.
     */
    protected final void writeShort(int offset, int value) {
        byte[] code = this.code;
        // Same single growth as writeInt; 0x0102 is written as 01 then 02.
        if (offset + 1 >= code.length) {
            // Grow code buffer before writing:
            growCode();
            code = this.code;
        }
        // Write offset bytes:
        code[offset  ] = (byte) (value >>> 8);
        code[offset+1] = (byte) (value & 0xff);
    }
    
    /**
     * Writes a 'tableswitch' preamble.
     */
    protected final void writeTableSwitch(int min, int max) {
        // Write opcode:
        writeByte((byte)0xaa);
        
        // Offsets are relative to block start:
        while ((codeLength - blockStart) % 4 != 0)
            writeByte((byte)0x00);
        
        // Write default and min/max:
        writeInt(0); // NOTE: PATCHABLE OFFSET
        // Low and high follow the default; the caller then writes max - min + 1 four-byte jump
        // offsets. With the opcode at relative offset 4, three zero bytes pad the operands to
        // start at 8.
        writeInt(min);
        writeInt(max);
    }
    
    /**
     * Writes a 'throw new exceptionType;' with the specified exception type.
     */
    protected final void writeThrowNew(ByteString excClass) {
        // Sequence is new, dup, invokespecial of the no-argument constructor, athrow: dup keeps
        // one reference for athrow after the constructor consumes the other.
        writeByteShort((byte)0xbb, 
                getClassIndex(excClass));
        writeByte((byte)0x59);
        writeByteShort((byte)0xb7, 
                getMemberRefIndex(excClass, CONSTRUCTOR_NAME, VOID_NO_ARG_DESC));
        writeByte((byte)0xbf);
    }
    
    /**
     * Writes a 'throw new exceptionType;' with the specified exception type,
     * with a constructor that accepts the String in the specified local variable.
     */
    protected final void writeThrowNewWithCode(ByteString excClass, int stringVarIndex) {
        writeByteShort((byte)0xbb, 
                getClassIndex(excClass));
        writeByte((byte)0x59);
        // Slots 0 to 3 use aload_0 to aload_3 (0x2a + n); above that aload carries only the low
        // byte of the slot, so the slot must be below 256.
        if (stringVarIndex <= 3) {
            writeByte((byte)(0x2a + stringVarIndex));
        } else {
            writeByte((byte)0x19);
            writeByte((byte)(stringVarIndex & 0xff));
        }
        writeByteShort((byte)0xb7, 
                getMemberRefIndex(excClass, CONSTRUCTOR_NAME, STRING_VOID_DESC));
        writeByte((byte)0xbf);
    }
    
    /**
     * Writes a 'checkcast' with the specified type.
     */
    protected final void writeCheckCast(ByteString className) {
        // Class constants take an internal name, so Ljava/lang/String; becomes java/lang/String;
        // array descriptors starting with [ pass unchanged.
        if (className.charAt(0) == 'L' && className.charAt(className.length() - 1) == ';') {
            className = className.substring(1, className.length() - 1);
        }
        writeByteShort((byte)0xc0,
                getClassIndex(className));
    }
    
    /**
     * Push numeric integers using the most efficient byte form.
     */
    protected final void pushInt(int count) {
        // 0 to 5 map to iconst_0 to iconst_5; 6 to 127 use bipush (100 gives 10 64); up to 32767
        // sipush (1000 gives 11 03 E8); larger values go through the constant pool.
        if (count >= 0 && count <= 5) {
            // Direct bytecode:
            writeByte((byte)(0x03 + count));

        } else if ((count & 0xFFFFFF80) == 0) {
            // Use push byte opcode (0x10):
            writeByte((byte)(0x10));
            writeByte((byte)count);
            
        } else if ((count & 0xFFFF8000) == 0) {
            // Use push short opcode (0x11):
            writeByteShort((byte)(0x11), count);
            
        } else {
            // Use constant pool entry:
            writeLdc(constantPool.addInteger(count));
        }
    }

    /**
     * Pushes a long value to the stack.
     */
    protected final void pushLong(long value) {
        writeLdc(constantPool.addLong(value));
    }

    /**
     * Pushes a string to the stack.
     */
    protected final void pushString(ByteString value) {
        writeLdc(constantPool.insertString(value));
    }
    
    /**
     * Adds an "ldc" or "ldc_w" opcode, according to the constant reference.
     */
    private final void writeLdc(int ref) {
        // Indexes 0 to 255 fit the one-byte ldc operand; 300 needs ldc_w, written as 13 01 2C.
        if (ref >> 8 == 0) {
            // Use ldc opcode:
            writeByte((byte)0x12);
            writeByte((byte)(ref & 0xff));
            
        } else {
            // Use ldc_w opcode:
            writeByteShort((byte)(0x13), ref);
        }
    }
    
    /**
     * Writes a class literal code at the end of the code.
     */
    protected final void pushClassLiteral(ByteString type, PrimitiveType primitive) {
        if (primitive != null) {
            // A zero reference means no wrapper field, and the literal falls back to
            // Class.forName.
            int primitiveWrapperRef = primitive.getWrapperRef(constantPool);
            if (primitiveWrapperRef != 0) {
                // Read primitive type literal:
                writeByteShort((byte)0xb2,
                        primitiveWrapperRef);
                return;
            }
        }
        // Write ldc(String) and Class.forName(type):
        if (type.charAt(0) == 'L' && type.charAt(type.length() - 1) == ';') {
            type = type.substring(1, type.length() - 1);
        }
        // Class.forName expects a dotted name, so Ljava/util/List; is pushed as java.util.List.
        pushString(type.replace('/', '.'));
        // The method reference is cached per class and reset by setClass, since an index is valid
        // only in its own pool.
        if (classForNameRef == 0) {
            classForNameRef = getMemberRefIndex(CLASS_CLASS, FOR_NAME, STRING_CLASS_DESC);
        }
        writeByteShort((byte)0xb8, classForNameRef);
    }

    /**
     * Writes a StoreObject opcode.
     */
    protected void storeObject(int slot) {
        // Slots 0-3 use opcode (0x4b + slot), else 0x3a slot (wide if needed):
        writeVarOp(slot, (byte)0x4b, (byte)0x3a);
    }
    
    /**
     * Writes a StoreInt opcode.
     */
    protected void storeInt(int slot) {
        // Slots 0-3 use opcode (0x3b + slot), else 0x36 slot (wide if needed):
        writeVarOp(slot, (byte)0x3b, (byte)0x36);
    }

    /**
     * Writes a StoreFloat opcode.
     */
    protected void storeFloat(int slot) {
        // Slots 0-3 use opcode (0x43 + slot), else 0x38 slot (wide if needed):
        writeVarOp(slot, (byte)0x43, (byte)0x38);
    }

    /**
     * Writes a StoreLong opcode.
     */
    protected void storeLong(int slot) {
        // Slots 0-3 use opcode (0x3f + slot), else 0x37 slot (wide if needed):
        writeVarOp(slot, (byte)0x3f, (byte)0x37);
    }

    /**
     * Writes a StoreDouble opcode.
     */
    protected void storeDouble(int slot) {
        // Slots 0-3 use opcode (0x47 + slot), else 0x39 slot (wide if needed):
        writeVarOp(slot, (byte)0x47, (byte)0x39);
    }

    /**
     * Writes a LoadObject opcode.
     */
    protected void loadObject(int slot) {
        // Slots 0-3 use opcode (0x2a + slot), else 0x19 slot (wide if needed):
        writeVarOp(slot, (byte)0x2a, (byte)0x19);
    }
    
    /**
     * Writes a LoadInt opcode.
     */
    protected void loadInt(int slot) {
        // Slots 0-3 use opcode (0x1a + slot), else 0x15 slot (wide if needed):
        writeVarOp(slot, (byte)0x1a, (byte)0x15);
    }

    /**
     * Writes a LoadFloat opcode.
     */
    protected void loadFloat(int slot) {
        // Slots 0-3 use opcode (0x22 + slot), else 0x17 slot (wide if needed):
        writeVarOp(slot, (byte)0x22, (byte)0x17);
    }

    /**
     * Writes a LoadLong opcode.
     */
    protected void loadLong(int slot) {
        // Slots 0-3 use opcode (0x1e + slot), else 0x16 slot (wide if needed):
        writeVarOp(slot, (byte)0x1e, (byte)0x16);
    }

    /**
     * Writes a LoadDouble opcode.
     */
    protected void loadDouble(int slot) {
        // Slots 0-3 use opcode (0x26 + slot), else 0x18 slot (wide if needed):
        writeVarOp(slot, (byte)0x26, (byte)0x18);
    }

    /**
     * Writes a variable-access opcode.
     * 
     * @param slot the target slot
     * @param shortBase the base opcode for short (<=3) values
     * @param rawOp the raw opcode for non-short raw values
     */
    private final void writeVarOp(int slot, byte shortBase, byte rawOp) {
        // Slot 200 yields the raw opcode then C8; slot 300 yields the wide form c4, raw opcode, 01
        // 2C.
        if (slot <= 3) {
            // Write shortcut base opcode:
            writeByte((byte)(shortBase + slot));
            
        } else if (slot <= 0xff) {
            // Write raw opcode:
            writeByte(rawOp);
            writeByte((byte)slot);
            
        } else {
            // Write wide opcode:
            writeByte((byte)0xc4);
            writeByteShort(rawOp, slot);
        }
    }

    /**
     * Writes the following bytecodes:
     * <pre>
     *   dup
     *   instanceof [className]
     *   ifeq: continue
     *   dup
     *   checkcast [className]
     *   aconst_null
     *   putfield [assertionFieldRef]
     *   dup
     *   checkcast [className]
     *   iconst_0
     *   putfield [assertionStatusRef]
     * continue:
     * </pre>
     */
    void writeDesiredAssertion() {
        // Skip unless the object is an instance of this class:
        writeByte((byte)0x59);
        // dup keeps the reference: each putfield consumes a duplicated copy, so after the block
        // the stack again holds just the object.
        writeByteShort((byte)0xc1, 
                getClassIndex(className));
        // The ifeq offset counts from its own opcode: 3 (ifeq) + 1 + 3 + 1 + 3 + 1 + 3 + 1 + 3 =
        // 19, landing just past the last putfield. Any change to the instructions below must
        // update it.
        writeByteShort((byte)0x99, 19);
        writeByte((byte)0x59);
        // writeCheckCast always emits three bytes, which the offset of 19 relies on.
        writeCheckCast(className);
        writeByte((byte)0x1);
        writeByteShort((byte)0xb5, 
                assertionFieldRef());
        writeByte((byte)0x59);
        writeCheckCast(className);
        writeByte((byte)0x3);
        writeByteShort((byte)0xb5, 
                assertionStatusRef());
    }
    
    /**
     * @return a field reference to this class StateManager field. 
     */
    int assertionFieldRef() {
        return constantPool.addFieldRef(className, JDO_STATE_MANAGER_FIELD, STATE_MANAGER_DESC);
    }
    
    /**
     * @return a field reference to this class JDO flags field. 
     */
    int assertionStatusRef() {
        return constantPool.addFieldRef(className, JDO_FLAGS_FIELD, BYTE_DESC);
    }

    /**
     * Finds or adds a referenced class constant index in the constant pool.
     */
    protected final int getClassIndex(ByteString className) {
        return constantPool.addClass(className);
    }
    
    /**
     * Finds or adds a member or static method constant reference in the constant pool.
     */
    protected final int getMemberRefIndex(ByteString ownerType, ByteString memberName, ByteString memberSign) {
        return constantPool.addMethodRef(ownerType, memberName, memberSign);
    }

    /**
     * Finds or adds an interface method in the constant pool.
     */
    protected final int getMethodRefIndex(ByteString ownerType, ByteString memberName, ByteString memberSign) {
        return constantPool.addInterfaceMethodRef(ownerType, memberName, memberSign);
    }

    /**
     * Finds or adds a StateManager method constant reference in the constant pool.
     */
    protected final int getOwnerMethodRefIndex(ByteString methodName, ByteString methodSign) {
        return constantPool.addInterfaceMethodRef(STATE_MANAGER_CLASS, methodName, methodSign);
    }

    long getSerialVersionUID() {
        if (serialLoader == null) {
            // The loader is created on first use and kept for later classes.
            serialLoader = new SerialVersionLoader();
        }
        return serialLoader.getSerialVersionUID(classFile);
    }
    
    /**
     * ClassLoader for querying serialVersionUID.
     */
    static class SerialVersionLoader extends ClassLoader {
        /**
         * Loads a temporary class for the specified class file, and queries 
         * its serialVersionUID field. 
         * @param classFile a new class to test.
         * @return the serialVersionUID of the specified loaded class.
         */
        long getSerialVersionUID(ClassFile classFile) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The class is written in its current state, so the UID reflects any members added
                // so far.
                classFile.write(out);
                byte[] bts = out.toByteArray();
                out.close();
                Class cls = defineClass(classFile.getInternalName().toString().replace('/', '.'), bts, 0, bts.length);
                // lookup returns null for a class that is not Serializable; the exception that
                // follows is rethrown as an internal exception.
                ObjectStreamClass osc = ObjectStreamClass.lookup(cls);
                return osc.getSerialVersionUID();
            } catch (Exception e) {
                throw Logger.newInternalException(e);
            }
        }
    }

    /**
     * Help to enlarge the code buffer length.
     */
    private void growCode() {
        // Only the first codeLength bytes carry over; 4096 grows to 8192.
        byte[] newCode = new byte[code.length * 2];
        ObjectDbInfo.arraycopy(code, 0, newCode, 0, codeLength);
        code = newCode;
    }
}
