/*
 * Encodes a method descriptor's parameter kinds in a long, four bits each with the last parameter
 * in the lowest nibble, and tracks their count and slot size, where long and double take two
 * slots. create parses a descriptor and hangs a chain of parent signatures off the result, each
 * holding the kinds after a reference kind. ofOpcode hands out shared cached signatures for array
 * loads and stores, while init and truncate reshape an existing object in place.
 */
package com.fenvedex;

class TypeSignature {

    /**
     * Each kind fills one nibble, and the constructor and truncate count an odd kind as two slots,
     * so LONG_TYPE and DOUBLE_TYPE must stay odd and the rest even. No kind may be 0, because
     * counting stops once the remaining bits are zero.
     */
    static final int INT_TYPE = 2;
    static final int LONG_TYPE = 3;
    static final int FLOAT_TYPE = 4;
    static final int DOUBLE_TYPE = 5;
    static final int ARRAY_TYPE = 6;
    static final int REFERENCE_TYPE = 8;

    private static final int OBJECT_SLOT = 4;

    // The following static instances are kept during the entire application run to allow quixk access
    private static TypeSignature returnVoidType;
    private static TypeSignature returnLongType;
    private static TypeSignature returnFloatType;
    private static TypeSignature returnDoubleType;
    private static TypeSignature returnReferenceType;
    private static TypeSignature arrayLoadType;

    private long bits;
    private int count;
    private int size;
    private boolean dirty;
    private boolean instance;
    
    private TypeSignature parent;

    
    /**
     * Each call returns the same cached object for its opcode group, so a change made through
     * markDirty, init or truncate is seen by every later caller. The load signature 0x2 has count
     * 1 and size 1; store signatures are built dirty, and 0x23 gives count 2 and size 3.
     */
    static TypeSignature ofOpcode(byte opcode) {
        switch (opcode) {
            case 46: // iaload
            case 47: // laload
            case 48: // faload
            case 49: // daload
            case 50: // aaload
            case 51: // baload
            case 52: // caload
            case 53: { // saload
                if (arrayLoadType == null) arrayLoadType = new TypeSignature(false, 0x00000002);
                return arrayLoadType;
            }
            case 79: // iastore
            case 84: // bastore
            case 85: // castore
            case 86: { // sastore
                if (returnVoidType == null) returnVoidType = new TypeSignature(true, 0x00000022);
                return returnVoidType;
            }
            case 80: { // lastore
                if (returnLongType == null) returnLongType = new TypeSignature(true, 0x00000023);
                return returnLongType;
            }
            case 81: { // fastore
                if (returnFloatType == null) returnFloatType = new TypeSignature(true, 0x00000024);
                return returnFloatType;
            }
            case 82: { // dastore
                if (returnDoubleType == null) returnDoubleType = new TypeSignature(true, 0x00000025);
                return returnDoubleType;
            }
            case 83: { // aastore
                if (returnReferenceType == null) returnReferenceType = new TypeSignature(true, 0x00000026);
                return returnReferenceType;
            }
            default: {
                throw Logger.newInternalException();
            }   
        }
    }
    
    static TypeSignature create(TypeResolver typeResolver, boolean instance, ByteString descriptor) {
        // Instance descriptors are read from the first parameter. Others first skip up to and
        // including the first array or resolver-flagged L parameter, and get null when the list
        // holds neither.
        int pos = instance ? 1 : skipParameter(typeResolver, descriptor, 1);
        if (pos < 0) return null;
        long bits = parseArgumentSizes(typeResolver, descriptor, pos);
        TypeSignature parsedSignature = new TypeSignature(bits, instance);

        // Split off (and keep) a list of all reference parameters                
        for (TypeSignature ts = parsedSignature.splitOffReference(); ts != null; ts = ts.splitOffReference());
            
        // The loop has left a parent chain on parsedSignature: each link holds the kinds after the
        // earliest reference kind of the link before, and the chain ends at one with no reference
        // kind.
        return parsedSignature;
    }
    
    /**
     * Shifts in each kind as it is read, so the first lands highest: '(IJ)' read from pos 1 gives
     * 0x2, then 0x23. Past sixteen kinds, the earliest are shifted out of the long.
     */
    private static long parseArgumentSizes(TypeResolver typeResolver, ByteString descriptor, int pos) {
        long bits = 0;
        while (true) {
            long type;
            switch (descriptor.charAt(pos)) {
                default: throw Logger.newInternalException("Bad class file format.");
                case ')': return bits;
                case 'I': case 'Z': case 'B': case 'C': case 'S': type = INT_TYPE; break;
                case 'J': type = LONG_TYPE; break;
                case 'F': type = FLOAT_TYPE; break;
                case 'D': type = DOUBLE_TYPE; break;
                case 'L': 
                    // Flagged L types get REFERENCE_TYPE and other L types ARRAY_TYPE, while
                    // arrays below get REFERENCE_TYPE.
                    if (typeResolver.isJavaUtilTypeAt(descriptor, pos)) {
                        type = REFERENCE_TYPE;
                    }
                    else {
                        type = ARRAY_TYPE;
                    }
                    pos = descriptor.indexOf(';', pos+1);  // skip elements type
                    break;
                case '[': 
                    type = REFERENCE_TYPE;
                    do pos++; while (descriptor.charAt(pos) == '['); // Skip array dimensions
                    
                    // Skip array elements types
                    if (descriptor.charAt(pos) == 'L') {
                        do pos++; while (descriptor.charAt(pos) != ';');
                    }
                    break;
            }
            pos++;
            bits = (bits << 4) + type;
        }
    }

    /**
     * Returns the index just after the first array or flagged L parameter, or -1 on reaching ')'
     * without one; primitives and unflagged L types are stepped over.
     */
    private static int skipParameter(TypeResolver typeResolver, ByteString descriptor, int pos) {    
        while (true) {
            switch (descriptor.charAt(pos)) {
                default: throw Logger.newInternalException("Bad class file format.");
                case ')': return -1;
                case 'I': case 'Z': case 'B':
                case 'J': case 'F': case 'D':
                case 'C': case 'S':
                    pos++; // skip current argument
                    continue; // for
                case 'L': 
                {
                    int posBeforeSkip = pos;
                    pos = descriptor.indexOf(';', pos+1);  // skip elements type
                    pos++; // By default, skip after
                     
                    if (typeResolver.isJavaUtilTypeAt(descriptor, posBeforeSkip)) {
                        return pos; // pos points after parameter
                    }
                    continue;
                }
                case '[':
                    do pos++; while (descriptor.charAt(pos) == '['); // Skip array dimensions
                    
                    // Skip array elements types
                    if (descriptor.charAt(pos) == 'L') {
                        do pos++; while (descriptor.charAt(pos) != ';');
                    }
                    return pos + 1;
            }
        }
    }

    TypeSignature() {
    }

    /**
     * Counts nibbles from the lowest up: 0x23 gives count 1 and size 2 for the 3, then count 2 and
     * size 3 for the 2.
     */
    private TypeSignature(long bits, boolean instance) {
        this.bits = bits;
        this.instance = instance;
        while (bits != 0) {
            this.count++;
            this.size += 1 + (bits & 1);  // Increase size by 2 for long/double values
            bits >>>= 4;
        }            
    }
    
    private TypeSignature(boolean dirty, long bits) {
        this(bits, false);
        this.dirty = dirty;
    }
    
    final void markDirty() {
        this.dirty = true;
    }

    // Initiates an existing TypeSignature to become identical to the given source instance 
    final void init(TypeSignature source, TypeSignature parent) {
        this.bits = source.bits;
        this.count = source.count;
        this.size = source.size;
        this.dirty = source.dirty;
        this.instance = source.instance;
        // source.parent is not copied; the parent is whatever the caller passes.
        this.parent = parent;
    }
    
    final int getCount() {
        return count;
    }
    
    final int getSize() {
        return size;
    }
    
    /**
     * Index 0 is the last parameter: for 0x23, getNibble(0) is 3 and getNibble(1) is 2.
     */
    final int getNibble(int index) {
        return ((int)(bits >>> (index * 4))) & 0xF;
    }
    
    final boolean isDirty() {
        return dirty;
    }
    
    final boolean isInstance() {
        return instance;
    }

    final TypeSignature getParent() {
        return parent;
    }

    /**
     * Scans from the highest nibble, so it finds the earliest reference kind and stores the kinds
     * after it as a new parent; this object's bits are left unchanged.
     */
    private final TypeSignature splitOffReference() {
        for (int i = count; i-- > 0;) {
            if (getNibble(i) == REFERENCE_TYPE) { // Found a reference type
                int j = i * 4;
                // E.g. bits 0x82 with the reference at i=1: j is 4, high is 0x80 and low is 0x2,
                // so the parent holds one kind.
                long high = (bits >>> j) << j;
                long low = bits & ~high;        
                parent = new TypeSignature(low, false);
                return parent;
            }
        }
        return null;
    }
    
    final void truncate(int n) {
        // n becomes the target size, and whole kinds are dropped from the end until size is at
        // most that. So size 3 (0x23) truncated by 1 drops the two-slot 3 and ends at size 1, not
        // 2.
        n = size - n;
        if (n <= 0) { // Reduce the number of bits to zero
            bits = 0;
            count = 0;
            size = 0;
        }
        else {
            while (size > n) {
                this.count--;
                this.size -= 1 + (bits & 1);  // Decrease size by 2 for long/double values
                bits >>>= 4;
            }
        }
    }


}
