package com.fenvedex;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * constant_pool section of a class file.
 */
public final class ConstantPool extends ClassFileItem implements ClassConstants {

    /** Tag value to designate an unused (hole) constant pool slot. */
    final static int TAG_NONE                 = 0;
    /**
     * Tag values follow the class file format. Tag 2 is not a valid entry kind.
     */
    final static int TAG_UTF8                 = 1;
    final static int TAG_INTEGER              = 3;
    final static int TAG_FLOAT                = 4;
    final static int TAG_LONG                 = 5;
    final static int TAG_DOUBLE               = 6;
    final static int TAG_CLASS                = 7;
    final static int TAG_STRING               = 8;
    final static int TAG_FIELDREF             = 9;
    final static int TAG_METHODREF            = 10;
    final static int TAG_INTERFACE_METHODREF  = 11;
    final static int TAG_NAME_AND_TYPE        = 12;

    /** Array (indexed by tag) of the byte size (excluding the tag byte) of each entry kind */
    final static int[] ENTRY_BYTE_SIZES    = { -1, -1, -1, 4, 4, 8, 8, 2, 2, 4, 4, 4, 4 };

    /** Array (indexed by tag) of the slots that each entry kind occupies in the constant pool. */
    final static int[] ENTRY_SLOTS        = { -1, 1, -1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1 };

    /** Array (indexed by tag) of all kinds that are member refs (field and method refs). */
    final static boolean[] IS_MEMBER_REF    = { false, false, false, false, false, false, false, false, false, true, true, true, false };

    private static final ByteString CODE_NAME                      = new ByteString("Code");
    private static final ByteString EXCEPTIONS_NAME                = new ByteString("Exceptions");
    private static final ByteString LOCAL_VARIABLE_TABLE_NAME      = new ByteString("LocalVariableTable");
    private static final ByteString LINE_NUMBER_TABLE_NAME         = new ByteString("LineNumberTable");
    private static final ByteString CONSTANT_VALUE_NAME            = new ByteString("ConstantValue");
    private static final ByteString INIT_NAME                      = new ByteString("<init>");
    private static final ByteString ENHANCER_CLASS_NAME            = new ByteString("com.fenvedex.ecode.Enhancer");

    // Parse:
    /** Number of constant pool slots parsed from the source class file */
    private int parsedCount;
    /** Index of the next free constant pool slot */
    private int nextIndex;

    // Raw data:
    /** Tags array (index 0 is unused) */
    private int[] tags;
    /** First value array */
    private int[] operand1;
    /** Second value array */
    private int[] operand2;

    // Chained hash table:
    /** Next entry in the same hash bucket chain (0 ends the chain) */
    private int[] hashNext;
    /** Holds ByteString references for entries where tags[i] == TAG_UTF8 */
    private ByteString[] utf8Cache;
    /** Holds hashCode values of UTF8 entries */
    private int[] hashCodes;
    /** Holds resolved objects for some of the entries */
    private Object[] resolvedValues;
    /** Hash table buckets */
    private int[] hashBuckets;

    // Predefined entries:
    /** Index to an UTF-8 string entry that holds "Code" */
    private int codeNameIndex;
    /** Index to an UTF-8 string entry that holds "Exceptions" */
    private int exceptionsNameIndex;
    /** Index to an UTF-8 string entry that holds "LocalVariableTable" */
    private int localVariableTableNameIndex;
    /** Index to an UTF-8 string entry that holds "LineNumberTable" */
    private int lineNumberTableNameIndex;
    /** Index for an UTF-8 string entry that holds "ConstantValue" */
    private int constantValueNameIndex;
    /** Index to an UTF-8 string entry that holds "<init>" */
    private int initNameIndex;
    /** Index to an UTF-8 string entry that holds "com.fenvedex.ecode.Enhancer" */
    private int enhancerNameIndex;

    // Cache values:
    private ByteString lastClassName;
    /**
     * lastClassName is compared by reference, so the cache only hits for the same ByteString
     * instance.
     */
    private int lastClassIndex;

    /**
     * Create a new (minimal, initial) constant pool.
     */
    public ConstantPool() {
        // A new pool has no raw bytes, so write always rewrites it in full.
        markDirty();

        // Initial constant pool entries:
        int n = 0x100;
        // Capacity starts at 256 slots and grows by 512 in grow. The 997 buckets never change, so
        // chains stay valid as the arrays grow.
        tags         = new int[n];
        operand1     = new int[n];
        operand2     = new int[n];
        hashNext     = new int[n];
        utf8Cache    = new ByteString[n];
        hashCodes    = new int[n];
        resolvedValues = new Object[n];
        // Initial hash table buckets:
        hashBuckets     = new int[997];
        // Slot 0 is not used:
        nextIndex = 1;
    }

    /**
     * Reads the constant pool from the class file.
     */
    public ConstantPool(ByteReader reader) throws IOException {
        init(reader);
    }

    /**
     * Parses an array constant pool entries from a class file constant_pool structure.
     */
    public void parse(ByteReader reader) throws IOException {
        // The count read is constant_pool_count, which is one more than the highest index because
        // slot 0 is unused.
        int nextIndex = reader.readUnsignedShort();
        int[] tags = new int[nextIndex];
        int[] operand1 = new int[nextIndex];
        int[] operand2 = new int[nextIndex];

        // Keep array reference outside the loop:
        final int[] ENTRY_SLOTS = ConstantPool.ENTRY_SLOTS;

        int k;
        byte tag;

        byte[] data = reader.data;
        int pos = reader.pos;
        // Slot 0 is unused, the index starts from 1:
        for (int i = 1; i < nextIndex; ) {
            // Until computeHashes runs, operand1 holds the byte position of the entry body (just
            // after the tag), not its value.
            tags[i] = tag = data[pos++];
            // Remember the byte position of the entry data:
            operand1[i] = pos;
            if (tag == TAG_UTF8) {
                // For UTF-8 entries operand2 is the byte length and operand1 points at the u2
                // length, so the content starts at operand1 + 2.
                operand2[i] = k = ((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff);
                // Resume from the position right after the UTF8 content
                pos += k;
                i++;
                continue;
            }
            else if (tag == TAG_CLASS) {
                // Class entries keep the name index directly:
                operand1[i] = ((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff);
                // Class entries already hold their name index in operand1, and computeHashes
                // relies on this.
                i++;
                continue;
            }
            else {
                pos += ENTRY_BYTE_SIZES[tag];
                // Long and double entries advance two slots. The second slot keeps tag 0
                // (TAG_NONE).
                i += ENTRY_SLOTS[tag];
            }
        }

        // Commit the parsed data:
        this.nextIndex = nextIndex;
        parsedCount = nextIndex;
        this.tags = tags;
        this.operand1 = operand1;
        this.operand2 = operand2;

        // Advance the reader past the constant pool:
        reader.pos = pos;

        // hashNext, hashBuckets and resolvedValues are built by computeHashes, which must run
        // before any lookup or add.
        utf8Cache = new ByteString[tags.length];
        hashCodes = new int[tags.length];
    }

    /**
     * Decodes the parsed entry values and builds the hash table.
     */
    public void computeHashes() {
        // Must run exactly once after parse. It replaces byte positions in operand1 and operand2
        // with decoded values, so a second run would misread them.
        byte[] data = this.data;
        int[] tags = this.tags;
        int[] operand1 = this.operand1;
        int[] operand2 = this.operand2;

        int[] hashNext = new int[tags.length];
        int[] hashBuckets = new int[997];
        int bc = hashBuckets.length;

        int hashCode;
        int k;
        // Walking from the highest index down leaves the lowest index at the head of each chain,
        // so a lookup finds the first of any duplicate entries.
        for (int i = nextIndex; i-- > 1; ) {
            switch (tags[i]) {
                case TAG_UTF8:
                    // Must equal ByteString.hashCode of the same text, so that addUtf8 and
                    // findUtf8 reach these entries.
                    hashCode = ByteString.hashCode(data, operand1[i] + 2, operand2[i]);
                    hashCodes[i] = hashCode;
                    break;
                case TAG_STRING:
                    k = operand1[i];
                    operand1[i] = ((data[k] & 0xff) << 8) + (data[k + 1] & 0xff);
                    // fall through
                case TAG_CLASS:
                    // This is the getOrAddEntry formula with value2 = 0. For example, a class
                    // entry naming index 5 hashes to 997*5 + 7 = 4992, which lands in bucket 4992
                    // % 997 = 7.
                    hashCode = 997 * operand1[i] + tags[i];
                    break;
                case TAG_INTEGER:
                case TAG_FLOAT:
                    k = operand1[i];
                    operand1[i] = readInt(data, k);
                    hashCode = 997 * operand1[i] + tags[i];
                    break;
                case TAG_LONG:
                case TAG_DOUBLE:
                    k = operand1[i];
                    operand1[i] = readInt(data, k);
                    operand2[i] = readInt(data, k + 4);
                    hashCode = 997 * operand1[i] + 37 * operand2[i] + tags[i];
                    break;
                case TAG_FIELDREF:
                case TAG_METHODREF:
                case TAG_INTERFACE_METHODREF:
                case TAG_NAME_AND_TYPE:
                    k = operand1[i];
                    operand1[i] = ((data[k++] & 0xff) << 8) + (data[k++] & 0xff);
                    operand2[i] = ((data[k++] & 0xff) << 8) + (data[k] & 0xff);
                    hashCode = 997 * operand1[i] + 37 * operand2[i] + tags[i];
                    break;
                case TAG_NONE:
                    // The second slot of a long or double is never hashed.
                    continue; // do not add to the hash buckets
                default:
                    throw Logger.newInternalException("Bad class file format.");
            }

            // Insert this entry into its hash chain (the sign bit is masked off):
            k = (hashCode & 0x7fffffff) % bc;
            hashNext[i] = hashBuckets[k];
            hashBuckets[k] = i;
        }

        this.hashBuckets = hashBuckets;
        this.hashNext = hashNext;

        this.resolvedValues = new Object[tags.length];
    }

    /**
     * Reads a big-endian 32-bit int. For example, bytes 00 00 01 02 give 258.
     */
    public static int readInt(byte[] data, int offset) {
        int k = offset;
        int i = ((data[k++] << 8) + (data[k++] & 0xFF) << 8) + (data[k++] & 0xFF);
        return (i << 8) + (data[k] & 0xFF);
    }

    /**
     * Outputs data as part of a class file.
     */
    public void write(DataOutputStream out) throws IOException {
        int[] tags = this.tags;
        int[] operand1 = this.operand1;
        int[] operand2 = this.operand2;
        ByteString[] utf8Strings = this.utf8Cache;
        int nextIndex = this.nextIndex;

        // The count written is nextIndex, matching the constant_pool_count that parse reads.
        out.writeShort(nextIndex);

        // Copy the raw data of the existing constants:
        if (!dirty)
            out.write(data, dataOffset + 2, length - 2);
        else
            parsedCount = 1;

        // A clean pool copies the parsed entries verbatim and appends only the entries from
        // parsedCount on. A dirty pool rewrites every entry from slot 1.
        int po;
        for (int i = parsedCount; i < nextIndex; i++) {
            byte tag = (byte)tags[i];
            out.writeByte((byte)tag);
            switch (tag) {
                case TAG_UTF8: {
                    ByteString text = utf8Strings[i];
                    int textLength = text.length();
                    out.writeShort(textLength);
                    text.write(out);
                    break;
                }
                case TAG_INTEGER:
                case TAG_FLOAT:
                    // operand1 holds the decoded value here, not a byte position.
                    po = operand1[i];
                    out.writeInt(po);
                    break;
                case TAG_LONG:
                case TAG_DOUBLE:
                    po = operand1[i];
                    out.writeInt(po);
                    po = operand2[i];
                    out.writeInt(po);
                    i++;    // long and double occupy two slots
                    break;
                case TAG_CLASS: {
                    po = operand1[i];
                    out.writeShort(po);
                    break;
                }
                case TAG_STRING: {
                    po = operand1[i];
                    out.writeShort(po);
                    break;
                }
                case TAG_FIELDREF:
                case TAG_METHODREF:
                case TAG_INTERFACE_METHODREF:
                case TAG_NAME_AND_TYPE: {
                    po = operand1[i];
                    out.writeShort(po);
                    po = operand2[i];
                    out.writeShort(po);
                    break;
                }
                default:
                    throw Logger.newInternalException("Bad class file format.");
            }
        }
    }

    final public int size() {
        return this.nextIndex;
    }

    public ByteString getUtf8(int index) {
        // Only parsed UTF-8 entries are decoded here, because entries from addUtf8 are always
        // cached. The stored hash code avoids rehashing the bytes.
        ByteString s = utf8Cache[index];
        if (s != null)
            return s;
        // Pass the precomputed hash code:
        return utf8Cache[index] = new ByteString(data, operand1[index] + 2, operand2[index], hashCodes[index]);
    }

    public ByteString getClassName(int index) {
        // index must be a Class entry, whose operand1 is its name index.
        return getUtf8(operand1[index]);
    }

    public ByteString getRefClassName(int index) {
        // index must be a field or method ref, whose operand1 is its Class entry.
        return getClassName(operand1[index]);
    }

    public ByteString getRefDescriptor(int index) {
        // operand2 of a ref is its NameAndType entry, and that entry's operand2 is the descriptor
        // index.
        return getUtf8(operand2[operand2[index]]);
    }

    public ByteString getRefName(int index) {
        // operand1 of the NameAndType entry is the name index.
        return getUtf8(operand1[operand2[index]]);
    }

    /**
     * Returns an existing equal entry if there is one, otherwise appends a new one. Values are
     * compared as decoded, as stored after computeHashes.
     */
    public int getOrAddEntry(int tag, int value1, int value2) {
        // Look for an existing entry:
        int hashCode = 997 * value1 + 37 * value2 + tag;
        int k = (hashCode & 0x7fffffff) % hashBuckets.length;

        int index;
        for (index = hashBuckets[k]; index != 0; index = hashNext[index])
            if (tags[index] == tag && operand1[index] == value1 && operand2[index] == value2)
                return index;

        // Add a new entry:
        index = nextIndex;
        // Long and double entries reserve two slots.
        nextIndex += ENTRY_SLOTS[tag];

        // One grow is always enough, since at most two slots are added.
        if (nextIndex > tags.length)
            grow();

        tags[index] = tag;
        operand1[index] = value1;
        operand2[index] = value2;
        hashNext[index] = hashBuckets[k];
        hashBuckets[k] = index;
        return index;
    }

    public int addUtf8(ByteString s) {
        // Look for an existing entry (the sign bit is masked off, as in computeHashes):
        int k = ((s.hashCode() & 0x7fffffff) % hashBuckets.length);
        int index;
        for (index = hashBuckets[k]; index != 0; index = hashNext[index])
            if (tags[index] == TAG_UTF8 && getUtf8(index).equals(s))
                return index;

        // Add a new entry:
        index = nextIndex++;
        // Grows before any array is written.
        if (index >= tags.length)
            grow();

        tags[index] = TAG_UTF8;
        // New entries are kept only in utf8Cache, and write takes the text from there.
        utf8Cache[index] = s;
        hashNext[index] = hashBuckets[k];
        hashBuckets[k] = index;
        return index;
    }

    public int addInteger(int v) {
        return getOrAddEntry(TAG_INTEGER, v, 0);
    }

    public int addLong(long l) {
        // The high word goes in operand1 and the low word in operand2, the order in which write
        // emits them.
        return getOrAddEntry(TAG_LONG, (int) (l >>> 32), (int) l);
    }

    public int insertString(ByteString s) {
        // value2 of 0 matches the hash of parsed String entries.
        return getOrAddEntry(TAG_STRING, addUtf8(s), 0);
    }

    public int addClass(ByteString name) {
        // Caches the last looked-up class:
        if (name == lastClassName)
            return lastClassIndex;
        lastClassName = name;
        // Equal names held in different ByteString instances are still deduplicated by
        // getOrAddEntry.
        return lastClassIndex = getOrAddEntry(TAG_CLASS, addUtf8(name), 0);
    }

    public int addMemberRef(int tag, ByteString ownerClass, ByteString name, ByteString desc) {
        // NameAndType is added first, then the ref that points to it.
        int nameAndType = getOrAddEntry(TAG_NAME_AND_TYPE, addUtf8(name), addUtf8(desc));
        return getOrAddEntry(tag, addClass(ownerClass), nameAndType);
    }

    public int addFieldRef(ByteString ownerClass, ByteString name, ByteString desc) {
        return addMemberRef(TAG_FIELDREF, ownerClass, name, desc);
    }

    public int addMethodRef(ByteString ownerClass, ByteString name, ByteString desc) {
        return addMemberRef(TAG_METHODREF, ownerClass, name, desc);
    }

    public int addInterfaceMethodRef(ByteString ownerClass, ByteString name, ByteString desc) {
        return addMemberRef(TAG_INTERFACE_METHODREF, ownerClass, name, desc);
    }

    /**
     * Returns the index of an existing UTF-8 entry, or 0 if there is none.
     */
    int findUtf8(ByteString s) {
        int k = ((s.hashCode() & 0x7fffffff) % hashBuckets.length);
        int index;
        for (index = hashBuckets[k]; index != 0; index = hashNext[index])
            if (tags[index] == TAG_UTF8 && getUtf8(index).equals(s))
                break;
        // The loop ends at 0 when nothing matches. Slot 0 is never used, so 0 means absent.
        return index;
    }

    int findCodeNameIndex() {
        // A cached 0 means not found, so the search is repeated on the next call. The get variants
        // add the string instead.
        if (codeNameIndex <= 0)
            codeNameIndex = findUtf8(CODE_NAME);
        return codeNameIndex;
    }

    int getCodeNameIndex() {
        if (codeNameIndex <= 0)
            codeNameIndex = addUtf8(CODE_NAME);
        return codeNameIndex;
    }

    int findExceptionsNameIndex() {
        if (exceptionsNameIndex <= 0)
            exceptionsNameIndex = findUtf8(EXCEPTIONS_NAME);
        return exceptionsNameIndex;
    }

    int getExceptionsNameIndex() {
        if (exceptionsNameIndex <= 0)
            exceptionsNameIndex = addUtf8(EXCEPTIONS_NAME);
        return exceptionsNameIndex;
    }

    int findLineNumberTableNameIndex() {
        if (lineNumberTableNameIndex <= 0)
            lineNumberTableNameIndex = findUtf8(LINE_NUMBER_TABLE_NAME);
        return lineNumberTableNameIndex;
    }

    int getConstantValueNameIndex() {
        if (constantValueNameIndex <= 0)
            constantValueNameIndex = addUtf8(CONSTANT_VALUE_NAME);
        return constantValueNameIndex;
    }

    int findLocalVariableTableNameIndex() {
        if (localVariableTableNameIndex <= 0)
            localVariableTableNameIndex = findUtf8(LOCAL_VARIABLE_TABLE_NAME);
        return localVariableTableNameIndex;
    }

    int findInitNameIndex() {
        if (initNameIndex <= 0)
            initNameIndex = findUtf8(INIT_NAME);
        return initNameIndex;
    }

    int findEnhancerNameIndex() {
        if (enhancerNameIndex <= 0)
            enhancerNameIndex = findUtf8(ENHANCER_CLASS_NAME);
        return enhancerNameIndex;
    }

    int getEnhancerNameIndex() {
        if (enhancerNameIndex <= 0)
            enhancerNameIndex = addUtf8(ENHANCER_CLASS_NAME);
        return enhancerNameIndex;
    }

    public void resolveClassConstants(SymbolResolver resolver) {
        int[] tags = this.tags;
        int[] operand1 = this.operand1;
        final Object[] resolvedValues = this.resolvedValues;

        for (int i = nextIndex; i-- > 1; ) {
            // Must run before resolveMemberConstants, which reads field owners from
            // resolvedValues. Array classes stay null.
            if (tags[i] == TAG_CLASS) {
                ByteString s = getUtf8(operand1[i]);
                // Array classes are not resolved:
                if (s.charAt(0) != '[')
                    resolvedValues[i] = resolver.resolveClass(s);
            }
        }
    }

    public void resolveMemberConstants(SymbolResolver resolver) {
        int[] tags = this.tags;
        int[] operand1 = this.operand1;
        int[] operand2 = this.operand2;
        final Object[] resolvedValues = this.resolvedValues;

        for (int i = nextIndex; i-- > 1; ) {
            switch (tags[i]) {
                case TAG_FIELDREF: {
                    Object owner = resolvedValues[operand1[i]];
                    int k = operand2[i];
                    // Field refs whose owner class was not resolved, such as array classes, are
                    // left null.
                    if (owner != null)
                        resolvedValues[i] = resolver.resolveMemberOf(owner, getClassName(operand1[i]), getUtf8(operand1[k]), getUtf8(operand2[k]));
                    break;
                }
                case TAG_METHODREF:
                case TAG_INTERFACE_METHODREF: {
                    int k = operand2[i];
                    resolvedValues[i] = resolver.resolveMember(getUtf8(operand1[operand1[i]]), getUtf8(operand1[k]), getUtf8(operand2[k]));
                    break;
                }
            }
        }
    }

    public Object getResolvedValue(int index) {
        // Returns null for entries that were not resolved.
        return resolvedValues[index];
    }

    private void grow() {
        // After the increment, the old length is n - 0x200. Indices do not change, so nothing is
        // rehashed.
        int n = tags.length;
        n += 0x200;
        tags = copyIntArray(tags, n);
        operand1 = copyIntArray(operand1, n);
        operand2 = copyIntArray(operand2, n);
        hashNext = copyIntArray(hashNext, n);
        hashCodes = copyIntArray(hashCodes, n);

        ByteString[] utf8Strings1 = new ByteString[n];
        ObjectDbInfo.arraycopy(utf8Cache, 0, utf8Strings1, 0, n - 0x200);
        utf8Cache = utf8Strings1;

        Object[] resolvedValues1 = new Object[n];
        ObjectDbInfo.arraycopy(resolvedValues, 0, resolvedValues1, 0, n - 0x200);
        resolvedValues = resolvedValues1;
    }

    private static int[] copyIntArray(int[] source, int newLength) {
        int[] result = new int[newLength];
        ObjectDbInfo.arraycopy(source, 0, result, 0, source.length);
        return result;
    }

}
