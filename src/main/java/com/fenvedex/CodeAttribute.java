package com.fenvedex;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Code_attribute structure of a method.
 */
public final class CodeAttribute extends AttributeInfo {

    /**
     * The base size of the attribute, not including the code and the added structures.
     */
    private static final int FIXED_HEADER_LENGTH = 18;

    // Owner:
    /** The owner method to be notified on modifications to the code */
    private MethodInfo owner;
    /** Original attribute, if any, from opening the class file (null once modified) */
    private AttributeInfo original;
    // Contents:
    /** Byte code array of the method */
    private byte[] code;
    /** Maximum number of operand stack slots this method uses */
    private int maxStack;
    /** Maximum number of local variables this method uses */
    private int maxLocals;
    /** Number of entries in the original exception table */
    private int exceptionTableLength;
    /** If known, points to the start of the original exception_table */
    private int exceptionTableOffset;
    /** Added exception handlers (4 values per handler) */
    private IntList addedHandlers;
    /** Number of code attributes that follow */
    private int attributeCount;
    // Code sub attributes:
    private AttributeInfo lineNumberTable;
    private AttributeInfo localVariableTable;
    /** Other attribute instances */
    private List otherAttributes;

    // Constructors:

    /**
     * Initializes a new code attribute.
     */
    public CodeAttribute(MethodInfo owner, int maxStack, int maxLocals, byte[] code) {
        // 18 = name u2 + length u4 + max_stack u2 + max_locals u2 + code_length u4 +
        // exception_table_length u2 + attributes_count u2. For example, 10 bytes of code give a
        // length of 28.
        super(owner.getConstantPool(), FIXED_HEADER_LENGTH + code.length);
        nameIndex = constantPool.getCodeNameIndex();
        // owner must be set before markDirty, which notifies it.
        this.owner = owner;
        this.maxStack = maxStack;
        this.maxLocals = maxLocals;
        this.code = code;
        markDirty();
    }

    /**
     * Initializes a new attribute info from a class file.
     */
    public CodeAttribute(MethodInfo owner, AttributeInfo source) throws IOException {
        super(source);
        this.owner = owner;
        original = source;

        ByteReader reader = new ByteReader(source.data, source.dataOffset + 6/* skip attribute_name_index and attribute_length */);
        maxStack = reader.readUnsignedShort();
        maxLocals = reader.readUnsignedShort();
        code = new byte[reader.readInt()];
        reader.read(code, 0, code.length);
        // Move over the original exception table:
        exceptionTableOffset = reader.pos;
        // exceptionTableOffset points at the u2 count, and each entry is 8 bytes.
        exceptionTableLength = reader.readUnsignedShort();
        reader.pos += 8 * exceptionTableLength;
        // Read the Code sub-attributes:
        int n = reader.readUnsignedShort();
        for (int i = 0; i < n; i++) {
            AttributeInfo attribute = new AttributeInfo(reader, constantPool);
            int nameIndex = attribute.nameIndex;
            if (nameIndex == constantPool.findLineNumberTableNameIndex())
                lineNumberTable = attribute;
            else if (nameIndex == constantPool.findLocalVariableTableNameIndex())
                localVariableTable = attribute;
            else {
                if (otherAttributes == null)
                    otherAttributes = new ArrayList(8);
                otherAttributes.add(attribute);
            }
        }
        // attributeCount counts all sub-attributes, including the two that are kept in their own
        // fields.
        attributeCount = n;
    }

    // Structural:

    public void write(DataOutputStream out) throws IOException {
        // Any change must call markDirty, or the original bytes are written.
        if (original != null)
            // Unmodified content:
            original.write(out);
        else {
            // Modified content:
            out.writeShort(nameIndex);
            out.writeInt(length - 6); // attribute_length excludes the name index and the length itself

            out.writeShort(maxStack);
            out.writeShort(maxLocals);
            out.writeInt(code.length);
            out.write(code);
            // Write exception handlers table:
            int ln = exceptionTableLength;
            IntList h = addedHandlers;
            if (h != null)
                ln += h.size() / 4;
            // Original handlers are written before added ones. Handler order sets the order in
            // which the JVM searches for a handler.
            out.writeShort(ln);

            // The original entries come from data, including any in-place remapping by
            // remapExceptionTable.
            if (exceptionTableOffset > 0) {
                // Write out the original entries:
                out.write(data,
                        exceptionTableOffset + 2/* skip the count */,
                        exceptionTableLength * 8/* bytes per entry */);
            }
            if (h != null) {
                // Each handler value is written as a u2, which gives the 8 bytes per handler
                // counted in addExceptionHandler.
                for (int i = 0, m = h.size(); i < m; i++)
                    out.writeShort(h.get(i));
            }

            // Handle the sub-attributes:
            out.writeShort(attributeCount);
            if (lineNumberTable != null)
                lineNumberTable.write(out);
            if (localVariableTable != null)
                localVariableTable.write(out);

            if (otherAttributes != null) {
                for (int i = otherAttributes.size(); i-- > 0; )
                    ((AttributeInfo) otherAttributes.get(i)).write(out);
            }
        }
    }

    /**
     * Drops the original content and marks the owner method as modified.
     */
    public void markDirty() {
        // Clearing original makes write rebuild the attribute from its fields.
        original = null;
        owner.markDirty();
    }

    // Byte code modifications:

    /**
     * Gets the raw byte code of the method that will be generated.
     * @return the raw byte code of the method that will be generated.
     */
    public byte[] getCode() {
        return code;
    }

    /**
     * Sets a new byte code to the method that will be generated and adjusts the attribute length.<br/>
     * Important: This byte code array reference is stored and written directly.
     * @param code A new byte code of the method that will be generated.
     */
    public void setCode(byte[] code) {
        // Keeps length in step with the code. For example, replacing 100 bytes of code with 120
        // adds 20. This does not call markDirty.
        if (this.code != null)
            this.length += (code.length - this.code.length);
        this.code = code;
    }

    public int getMaxLocals() {
        return maxLocals;
    }

    /**
     * Increase the maximum number of local variables, to ensure there are enough to hold additional values.<br/>
     * Note: This method does not decrease the current "maxLocals" value.
     * @param locals The new (minimum) value the "maxLocals" property needs to have.
     */
    public void ensureMaxLocals(int locals) {
        if (maxLocals < locals) {
            // Marks the attribute dirty only when the value actually grows.
            markDirty();
            maxLocals = locals;
        }
    }

    /**
     * Reserves local variable slots and returns the index of the first one.
     */
    public int reserveLocals(int n) {
        markDirty();
        // Returns the first reserved slot. For example, with maxLocals 3 and n 2 it returns 3,
        // reserves slots 3 and 4, and maxLocals becomes 5.
        int index = maxLocals;
        maxLocals += n;
        return index;
    }

    public int getMaxStack() {
        return maxStack;
    }

    /**
     * Increase the maximum number of operand stack slots, to ensure there are enough space to hold additional values.
     * <br/>Note: This method does not decrease the current "maxStack" value.
     * @param stack The new (minimum) value the "maxStack" property needs to have.
     */
    public void ensureMaxStack(int stack) {
        if (maxStack < stack) {
            markDirty();
            maxStack = stack;
        }
    }

    // Exception handlers:

    /**
     * Returns the number of entries in the original exception table.
     */
    public int getExceptionTableLength() {
        return exceptionTableLength;
    }

    /**
     * Gets the byte address of a handler that thrown exceptions should jump to.
     * @param index An entry index of the original exception table starting from 0.
     * @return Handler's (catch) byte address.
     */
    public int getHandlerPc(int index) {
        // For example, index 1 reads at exceptionTableOffset + 14. Only original entries can be
        // read; added handlers are not reachable here.
        int offset = exceptionTableOffset + 6/* count, start_pc and end_pc */ + index * 8;
        return ((data[offset++] & 0xff) << 8) + (data[offset] & 0xff);
    }

    public void addExceptionHandler(int startPc, int endPc, int handlerPc, int catchType) {
        markDirty();
        if (addedHandlers == null)
            addedHandlers = new IntList(4);
        IntList h = addedHandlers;
        h.add(startPc);
        h.add(endPc);
        h.add(handlerPc);
        h.add(catchType);
        // Four u2 values add 8 bytes to the attribute length.
        length += 8;
    }

    /**
     * Revises branching instructions to the new changed method byte code array.
     */
    public void applyBranchFixups(int[] codeOffsets, int[] originalOffsets, int count, Instruction[] opcodes, int[] opcodeByteIndexes) {
        byte[] code = this.code;

        for (int i = 0; i < count; i++) {
            // Only branching instructions are relocated. The new byte position of instruction i is
            // codeOffsets[opcodeByteIndexes[i]].
            if (!opcodes[i].branches)
                continue;
            // Fix the branch offset:
            opcodes[i].relocate(code, codeOffsets[opcodeByteIndexes[i]], codeOffsets, originalOffsets);
        }

    }

    /**
     * Remaps byte addresses in the exception table to the given lookup table.
     * @param remap Lookup table for byte addresses in the method's byte code.
     */
    public void remapExceptionTable(int[] remap) {
        // Rewrites the original table inside data in place. Added handlers are not remapped.
        if (exceptionTableLength == 0)
            return;
        byte[] data = this.data;
        int end = exceptionTableOffset + 8 * exceptionTableLength;
        int offset = exceptionTableOffset + 2; // skip the count
        for (; offset < end; offset += 8) {
            // Read start_pc, end_pc and handler_pc:
            int i = ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
            int m = ((data[offset + 2] & 0xff) << 8) + (data[offset + 3] & 0xff);
            int t = ((data[offset + 4] & 0xff) << 8) + (data[offset + 5] & 0xff);

            // Addresses are clamped into the remap table before lookup, so out-of-range pcs map to
            // its last entry.
            i = i < 0 ? 0 : i >= remap.length ? remap.length - 1 : i;
            m = m < 0 ? 0 : m >= remap.length ? remap.length - 1 : m;
            t = t < 0 ? 0 : t >= remap.length ? remap.length - 1 : t;

            i = remap[i];
            m = remap[m];
            t = remap[t];

            // Re-write the output values:
            data[offset] = (byte) (i >> 8);
            data[offset + 1] = (byte) (i & 255);
            data[offset + 2] = (byte) (m >> 8);
            data[offset + 3] = (byte) (m & 255);
            data[offset + 4] = (byte) (t >> 8);
            data[offset + 5] = (byte) (t & 255);
        }
    }

    /**
     * Remaps byte addresses in the LocalVariableTable entries (start_pc and length) to the given lookup table.
     * @param remap Lookup table for byte addresses in the method's old byte code.
     */
    public void remapLocalVariableTable(int[] remap) {
        if (localVariableTable != null) {
            byte[] data = localVariableTable.data;
            int offset = localVariableTable.dataOffset;
            int end = offset + localVariableTable.length;
            // Each entry is 10 bytes: start_pc, length, name_index, descriptor_index and index.
            // Only the first two change.
            for (offset += 8/* attribute header and table length */; offset < end; offset += 10) {
                // Read start_pc and compute the end address from length:
                int i = ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
                // The length is turned into an end address so that start and end are remapped
                // separately. For example, start 4 with length 10 gives end 14, and if 4 maps to 6
                // and 14 maps to 20, the new length is 14.
                int m = i + (((data[offset + 2] & 0xff) << 8) + (data[offset + 3] & 0xff));

                // Adjust the values:
                i = i < 0 ? 0 : i >= remap.length ? remap.length - 1 : i;
                m = m < 0 ? 0 : m >= remap.length ? remap.length - 1 : m;

                i = remap[i];
                m = remap[m];

                // Re-write the start address:
                data[offset] = (byte) (i >> 8);
                data[offset + 1] = (byte) (i & 255);
                // Re-write the length:
                m -= i;
                data[offset + 2] = (byte) (m >> 8);
                data[offset + 3] = (byte) (m & 255);
            }
        }
    }

    /**
     * Remaps byte addresses in the line number table entries to the given lookup table.
     * @param remap Lookup table for byte addresses in the method's old byte code.
     */
    public void remapLineNumbers(int[] remap)  {
        if (lineNumberTable != null) {
            byte[] data = lineNumberTable.data;
            int offset = lineNumberTable.dataOffset;
            int end = offset + lineNumberTable.length;
            // Each entry is 4 bytes: start_pc, then line_number. Only start_pc is remapped.
            for (offset += 8/* attribute header and table length */; offset < end; offset += 4) {
                // Remap start_pc:
                int i = ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
                // Unlike the other tables, there is no clamping here, so every start_pc must be an
                // index within remap.
                i = remap[i];
                data[offset] = (byte) (i >> 8);
                data[offset + 1] = (byte) (i & 255);
            }
        }
    }

}
