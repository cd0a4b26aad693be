package com.fenvedex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Enhances the methods of a class.
 */
final class MethodEnhancer extends MethodWriter implements JdoNames
{
    /**
     * These are compared by identity in emitHelperCall, so the constant pool must return these
     * exact instances. An equal Integer from anywhere else ends in an internal exception.
     */
    public static final Integer KIND_ONE = new Integer(1);
    public static final Integer KIND_TWO = new Integer(2);
    public static final Integer KIND_THREE = new Integer(3);

    // instruction descriptor of "invokestatic"
    private static Instruction PLACEHOLDER_INSN = BytecodeSink.opcodeTable[184];

    private boolean aggressive;
    private boolean keepClone;

    private CodeAttribute code2;
    private ConstantPool constantPool;
    private byte[] bytecode;

    private List pendingRefs = new ArrayList(32);
    private List refPool = new ArrayList(32);

    private BasicBlock[] lastRefAt = new BasicBlock[BytecodeAnalyzer.CAPACITY];

    private IntList cloneSites;

    private int readSlot;
    private int writeSlot;
    private int intConstSlot;
    private int longConstSlot;
    private int boolConstSlot;

    /**
     * Creates a method enhancer.
     */
    MethodEnhancer(BytecodeAnalyzer output, boolean aggressive)
    {
        super(output);

        this.aggressive = aggressive;
    }

    /**
     * Enhances all methods of a class.
     */
    synchronized void enhance(ClassFile classFile, boolean keepClone)
    {
        setClass(classFile);
        this.keepClone = keepClone;

        constantPool = this.classFile.getConstantPool();

        // Member ref indexes belong to a single constant pool, so the cached helper and hook refs
        // are cleared for every class.
        this.boolConstSlot = this.longConstSlot = this.intConstSlot =
            this.writeSlot = this.readSlot = 0;

        // enhance all class methods
        List methods = this.classFile.getMethods();

        for (int i = methods.size(); i-- > 0;)
        {
            MethodInfo method = (MethodInfo)methods.get(i);

            code2 = method.getCodeAttribute();
            // Methods without a code attribute, such as abstract or native ones, are skipped.
            if (code2 == null) continue;

            ByteString name = method.getName();

            // skip methods that must not be instrumented
            if (name.equals(JDO_POST_LOAD) || name.equals(JDO_PRE_CLEAR) || name.equals(READ_OBJECT)) continue;

            // The code array is rewritten in place. The analyzer must point at this attribute
            // before rewriteMethod reads its instruction tables.
            bytecode = code2.getCode();
            analyzer.setClassBytes(code2);

            // rewrite instruction code of the method
            rewriteMethod(method);
        }
    }

    /**
     * Rewrites the bytecode of a method.
     */
    private void rewriteMethod(MethodInfo method)
    {
        // prepare instructions
        int count = analyzer.getInstructionCount();
        int[] offsets = analyzer.getIndexToOffset();
        Instruction[] instructions = analyzer.getInstructions();

        // The array only grows, and its used range is cleared after each method.
        if (lastRefAt.length < count) lastRefAt =
            new BasicBlock[count];

        for (int i = 0; i < count; i++)
        {
            // localSlots is used here as a kind: 0 skip, 1 field read, 2 field write, 3 plain
            // reference, 4 invoke.
            int kind = instructions[i].localSlots;
            if (kind == 0) continue; // ignore irrelevant instructions

            int offset = offsets[i];

            switch (kind)
            {
                case 1:
                case 2:
                    // The descriptor is swapped too, because the later stack analysis reads push
                    // and pop counts from this array and must see the call, not the field access.
                    if (tryResolveLoad(kind, offset))
                        instructions[i] = PLACEHOLDER_INSN;
                    break;
                case 3:
                    addRef(offset, i, TypeSignature.ofOpcode(bytecode[offset]));
                    break;
                case 4: // invoke
                    rewriteInvoke(offset, i);
                    // A call replaced by a helper is an invokestatic now, as for cases 1 and 2.
                    if (bytecode[offset] == (byte)0xb8) instructions[i] = PLACEHOLDER_INSN;
                    break;
                default: throw Logger.newInternalException();
            }
        }

        // start new method code body
        setCodeAttr(method);

        // update instrumented code
        int size2 = 0;

        boolean readAcc = false;
        boolean writeAcc = false;

        // check clone
        if (cloneSites != null)
        {
            // Clone checks reserve three extra stack slots and reference hooks one; max stack
            // grows by the larger.
            size2 = Math.max(3, size2);

            IntList cloneSites = this.cloneSites;

            for (int i = cloneSites.size(); i-- > 0;)
                emitCloneCheck(cloneSites.get(i));

            // Cleared so the next method starts without clone sites.
            this.cloneSites = null;
        }

        // check refs
        if (pendingRefs.size() > 0)
        {
            size2 = Math.max(1, size2);

            // perform aggressive analysis only if requested
            if (aggressive)
            {
                // find source index for all refs
                for (Iterator i = pendingRefs.iterator(); i.hasNext();)
                    findSourceIndex((BasicBlock)i.next());

                // check all refs for conditional single source
                for (Iterator i = pendingRefs.iterator(); i.hasNext();)
                {
                    BasicBlock bb = (BasicBlock)i.next();
                    // This needs the first pass to have set the source local of every block,
                    // because it compares against other blocks' locals through lastRefAt.
                    if (bb.getJumpTarget() >= 0) checkForwardUse(bb);
                }

                // eventually find single source index for all refs
                for (Iterator i = pendingRefs.iterator(); i.hasNext();)
                {
                    BasicBlock bb = (BasicBlock)i.next();
                    // Only blocks the forward check left unvisited get a single-source search.
                    if (!bb.isVisited()) findSingleSource(bb);
                }
            }

            // insert testers at all valid refs
            for (Iterator i = pendingRefs.iterator(); i.hasNext();)
            {
                BasicBlock bb = (BasicBlock)i.next();
                // Visited blocks get no hook: either the reference is a fresh array, or other
                // references cover every forward path.
                if (!bb.isVisited())
                {
                    if (bb.isDirty())
                         writeAcc |= emitDirtyCheck(bb);
                    else readAcc |= emitCheck(bb);
                }
            }

            // reset fields of block chain
            refPool.addAll(pendingRefs);
            // Blocks return to the pool for reuse. lastRefAt is cleared up to count so the next
            // method starts with empty chains.
            pendingRefs.clear();
            Arrays.fill(lastRefAt, 0, count, null);
        }

        // write the instrumented code
        writeRanges(code2.getMaxStack() + size2, 0);

        // Hook methods are emitted after the code of the method that first needed them.
        if (readAcc) emitFlagUpdate(MAKE_READY_HOOK, MAKE_READY);
        if (writeAcc) emitFlagUpdate(MAKE_DIRTY_HOOK, MAKE_DIRTY);
    }

    /**
     * Rewrites an invoke instruction, if required.
     */
    private void rewriteInvoke(int offset, int index)
    {
        // find method signature
        int cp = ((bytecode[offset + 1] & 0xff) << 8) +
                  (bytecode[offset + 2] & 0xff);

        Object value = constantPool.getResolvedValue(cp);

        // replace the call with an "invokestatic" of a generated helper
        if (value instanceof Integer)
        {
            int index2 = emitHelperCall((Integer)value);

            if (bytecode[offset] == (byte)0xb9) // invokeinterface
            {
                // invokeinterface is five bytes and invokestatic three. Zeroing the count and
                // reserved bytes leaves two nops, so the instruction length and every later offset
                // stay unchanged.
                bytecode[offset + 4] = bytecode[offset + 3] = 0;
            }

            // The receiver already on the stack becomes the helper's first argument (the helper
            // passes it on with aload_0), so the call's stack effect is unchanged.
            bytecode[offset] = (byte)0xb8; // invokestatic
            bytecode[offset + 1] = (byte)(index2 >> 8);
            bytecode[offset + 2] = (byte)index2;

            code2.markDirty();
        }
        else
        if (value instanceof String && value.equals("clone"))
        {
            // begin check of cloned instance
            if (bytecode[offset] == (byte)0xb7) // invokespecial
            if (keepClone)
            {
                if (cloneSites == null) cloneSites = new IntList(4);
                cloneSites.add(offset);
            }
        }
        else // add ref into block chain
        {
            TypeSignature ts = (TypeSignature)value;

            // A signature and each of its parents add their own reference at the same instruction.
            for (; ts != null; ts = ts.getParent())
            {
                // invokestatic has no receiver, so instance signatures in the chain do not apply.
                if (ts.isInstance() && bytecode[offset] == (byte)0xb8)
                    continue; // skip instance signatures on invokestatic

                addRef(offset, index, ts);
            }
        }
    }

    /**
     * Adds a block reference to the block chain for source index resolution.
     */
    private void addRef(int offset, int index, TypeSignature ref)
    {
        BasicBlock bb;

        int count = refPool.size();
        if (count > 0)
             bb = (BasicBlock)refPool.remove(count - 1);
        else bb = new BasicBlock();

        // The new block links to the previous block at the same instruction, so lastRefAt[index]
        // heads a per-instruction list that checkForwardUse walks via getParent.
        bb.set(ref, offset, index, lastRefAt[index]);

        pendingRefs.add(bb);
        lastRefAt[index] = bb;
    }

    /**
     * Replaces a field access with an "invokestatic" of an accessor, if the field is managed.
     */
    private boolean tryResolveLoad(int kind, int offset)
    {
        int index = ((bytecode[offset + 1] & 0xff) << 8) +
                     (bytecode[offset + 2] & 0xff);

        // attempt to resolve field (works only for managed fields)
        FieldMetadata fm = (FieldMetadata)constantPool.getResolvedValue(index);

        if (kind == 1)
        {
            if (fm != null && fm.isManaged())
            {
                replaceWithConst(offset, fm.getReaderIndex(constantPool));
                return true;
            }
        }
        else
        {
            if (fm != null && fm.isManaged())
            {
                replaceWithConst(offset, fm.getWriterIndex(constantPool));
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces an instruction with an "invokestatic" of the given method ref.
     */
    private void replaceWithConst(int offset, int index)
    {
        // getfield, putfield, getstatic and putstatic are all three bytes like invokestatic, so
        // the rewrite fits in place. The index must fit in an unsigned 16-bit value, high byte
        // first.
        bytecode[offset] = (byte)0xb8; // invokestatic
        bytecode[offset + 1] = (byte)(index >> 8);
        bytecode[offset + 2] = (byte)index;

        code2.markDirty();
    }

    /**
     * Emits a call of the read hook for a reference.
     */
    private boolean emitCheck(BasicBlock bb)
    {
        // 0 means not resolved yet; constant pool index 0 is never a valid entry.
        boolean ready = (readSlot != 0);
        if (!ready) readSlot = getMemberRefIndex(classFile.getInternalName(), MAKE_READY_HOOK, OBJECT_VOID_DESC);

        emitInvoke(bb, readSlot);

        return !ready;
    }

    /**
     * Emits a call of the write hook for a reference.
     */
    private boolean emitDirtyCheck(BasicBlock bb)
    {
        boolean ready = (writeSlot != 0);
        if (!ready) writeSlot = getMemberRefIndex(classFile.getInternalName(), MAKE_DIRTY_HOOK, OBJECT_VOID_DESC);

        emitInvoke(bb, writeSlot);

        return !ready;
    }

    /**
     * Emits an "invokestatic" of the given hook before a reference.
     */
    private void emitInvoke(BasicBlock bb, int mref)
    {
        markBlockStart();

        boolean trivial = (bb.getSize() == 0);
        boolean simple = (bb.getJumpTarget() >= 0);

        // With size 0 the reference is on top, so a dup feeds the hook. A known source local (jump
        // target >= 0) is reloaded with aload and the stack is left alone. Otherwise the operands
        // above the reference are saved, the reference is duplicated, and the operands are
        // restored.
        boolean rare = !trivial && !simple;

        if (rare) emitLoadArgs(bb);

        if (trivial || !simple)
             writeByte((byte)0x59);        // dup
        else loadObject(bb.getJumpTarget());

        writeByteShort((byte)0xb8, mref);  // invokestatic mref

        if (rare) emitStoreArgs(bb);

        addRange(bb.getStart(), 0);
    }

    /**
     * Saves the stack operands above the reference into local variables.
     */
    private void emitLoadArgs(BasicBlock bb)
    {
        // store arguments in local variables
        int size = bb.getSize();

        int index = bb.getCount() - 1;
        int code = 0;

        while (size > 0)
        {
            int kind = bb.getNibble(code);

            // Odd kinds take two stack slots and the rest take one; for example, kind 3 gives 2
            // and kind 2 gives 1.
            int size2 = 1 + (kind & 1);

            size -= size2;

            // If the operand directly above the reference is one slot wide, it is not stored. A
            // swap lifts the reference over it, and emitStoreArgs swaps it back first.
            if (index == 0 && size2 == 1)
                 writeByte((byte)0x5f); // swap
            else
            {
                int index2 = code2.reserveLocals(size2);

                switch (kind)
                {
                    case 2: storeInt(index2);    break;
                    case 3: storeLong(index2);   break;
                    case 4: storeFloat(index2);  break;
                    case 5: storeDouble(index2); break;

                    case 6:
                    case 8: storeObject(index2); break;

                    default: throw Logger.newInternalException();
                }
            }

            index -= 1;
            code += 1;
        }

        // Every nibble must be consumed exactly when the slot size runs out. Any mismatch between
        // getSize() and getCount() is an internal error.
        if (index >= 0) throw Logger.newInternalException();
    }

    /**
     * Reloads the saved operands from local variables onto the stack.
     */
    private void emitStoreArgs(BasicBlock bb)
    {
        // reload arguments from local variables
        int size = bb.getSize();

        int size2 = code2.getMaxLocals();

        int index = 0;
        // Nibbles are walked in reverse of emitLoadArgs, so the last operand saved is the first
        // reloaded and the stack comes back in its original order.
        int code = bb.getCount() - 1;

        while (size > 0)
        {
            int kind = bb.getNibble(code);

            int size3 = 1 + (kind & 1);

            size -= size3;

            if (index == 0 && size3 == 1)
                 writeByte((byte)0x5f); // swap
            else
            {
                // Slots are counted down from getMaxLocals(). This matches the stores only while
                // localCount handed out the highest slots in the same order.
                size2 -= size3;

                switch (kind)
                {
                    case 2: loadInt(size2);    break;
                    case 3: loadLong(size2);   break;
                    case 4: loadFloat(size2);  break;
                    case 5: loadDouble(size2); break;

                    case 6:
                    case 8: loadObject(size2); break;

                    default: throw Logger.newInternalException();
                }
            }

            index += 1;
            code -= 1;
        }

        if (index < bb.getCount()) throw Logger.newInternalException();
    }

    /**
     * Inserts a check after a "clone" invocation.
     */
    private void emitCloneCheck(int offset)
    {
        markBlockStart();

        writeDesiredAssertion();

        // invokespecial is three bytes, so offset + 3 is the instruction after the call.
        addRange(offset + 3, 0);
    }

    /**
     * Emits a hook method that calls the static helper unless the flag is set;
     * the exception handler sets the flag instead.
     */
    private void emitFlagUpdate(ByteString name, ByteString method)
    {
        int index = 10;

        int fi = resolveMemberRef(SKIP_SAFE_CALL_FIELD, BOOLEAN_DESC, index);

        if (!startBlock(name, OBJECT_VOID_DESC)) return;

        writeByteShort((byte)0xb2, fi);                       // getstatic flag
        // Measured from the ifne at offset 3, 3 + 7 = 10 is the first return, so a set flag skips
        // both the call and the handler code.
        writeByteShort((byte)0x9a, 7);                        // ifne L2

        writeByte((byte)0x2a /* aload_0 */);                  //     this

        writeByteShort((byte)0xb8, getMemberRefIndex(PM_IMPL_CLASS, method, OBJECT_VOID_DESC)); // invokestatic

        writeByte((byte)0xb1); // return

        // L2
        int offset = getCodeLength();

        writeByte((byte)0x57); // pop
        writeByte((byte)0x04); // iconst_1
        writeByteShort((byte)0xb3, fi); // putstatic flag
        writeByte((byte)0xb1); // return

        createCodeAttr(index, 2, 2);

        CodeAttribute codeAttr = this.codeAttr.getCodeAttribute();

        // The handler covers everything before L2. A NoClassDefFoundError from the call is popped
        // and sets the static flag, so later calls skip the call.
        codeAttr.addExceptionHandler(0, offset, offset, getClassIndex(NO_CLASS_DEF_ERROR_CLASS));
    }

    /**
     * Returns the member ref of a generated static iterator helper, emitting the helper on first use.
     */
    private int emitHelperCall(Integer constType)
    {
        ByteString name;

        ByteString cnameC;
        ByteString signat;

        int interf; // false/true - 0/1

        int mref;

        if (constType == KIND_ONE)
        {
            if (intConstSlot != 0) return intConstSlot; // already initialized

            name = ITERATOR_HOOK;

            cnameC = ITERATOR_NAME;
            signat = COLLECTION_ITERATOR_DESC;

            interf = 0;

            mref = getMethodRefIndex(COLLECTION_CLASS, ITERATOR_NAME, ITERATOR_NO_ARG_DESC);
        }
        else
        if (constType == KIND_TWO)
        {
            if (longConstSlot != 0) return longConstSlot; // already initialized

            name = LIST_ITERATOR_HOOK;

            cnameC = LIST_ITERATOR_NAME;
            signat = LIST_LIST_ITERATOR_DESC;

            interf = 0;

            mref = getMethodRefIndex(LIST_CLASS, LIST_ITERATOR_NAME, LIST_ITERATOR_NO_ARG_DESC);
        }
        else
        if (constType == KIND_THREE)
        {
            if (boolConstSlot != 0) return boolConstSlot; // already initialized

            // KIND_TWO and KIND_THREE share this name and differ only in descriptor, so they
            // produce two overloads.
            name = LIST_ITERATOR_HOOK;

            cnameC = LIST_ITERATOR_NAME;
            signat = LIST_INT_LIST_ITERATOR_DESC;

            // interf marks the variant with an int argument: it adds iload_1 and gives
            // invokeinterface an argument count of 2.
            interf = 1;

            mref = getMethodRefIndex(LIST_CLASS, LIST_ITERATOR_NAME, INT_LIST_ITERATOR_DESC);
        }
        else throw Logger.newInternalException();

        int index = 10;

        int fi = resolveMemberRef(SKIP_SAFE_CALL_FIELD, BOOLEAN_DESC, index);

        if (startBlock(name, signat))
        {
            writeByteShort((byte)0xb2, fi);                       // getstatic flag
            // Measured from the ifne at offset 3, 13 lands at 16 (14 lands at 17 with iload_1),
            // the aload_0 after putstatic. A set flag therefore goes straight to the direct
            // interface call.
            writeByteShort((byte)0x9a, interf != 0 ? 14 : 13);    // ifne L2

            writeByte((byte)0x2a /* aload_0 */);                  //     this

            if (interf != 0) writeByte((byte)0x1b /* iload_1 */);

            writeByteShort((byte)0xb8, getMemberRefIndex(PM_IMPL_CLASS, cnameC, signat));

            writeByte((byte)0xb0); // areturn

            // L2
            int offset = getCodeLength();

            writeByte((byte)0x57); // pop
            writeByte((byte)0x04); // iconst_1
            writeByteShort((byte)0xb3, fi); // putstatic flag

            writeByte((byte)0x2a); // aload_0

            if (interf != 0) writeByte((byte)0x1b); // iload_1

            writeInvokeInterface(mref, interf != 0 ? 2 : 1);

            writeByte((byte)0xb0); // areturn

            createCodeAttr(index, 2, 2);

            CodeAttribute codeAttr = this.codeAttr.getCodeAttribute();

            // A NoClassDefFoundError from the helper call sets the flag and falls back to calling
            // the interface method on the argument directly.
            codeAttr.addExceptionHandler(0, offset, offset, getClassIndex(NO_CLASS_DEF_ERROR_CLASS));
        }

        // The member ref is resolved whether or not startBlock emitted a body, and it is cached
        // per kind.
        int mref2 = getMemberRefIndex(className, name, signat);

        if (constType == KIND_ONE)
             intConstSlot = mref2;
        else
        if (constType == KIND_TWO)
            longConstSlot = mref2;
        else
        if (constType == KIND_THREE)
            boolConstSlot = mref2;

        return mref2;
    }

    /**
     * Finds a single local index equivalent of an inserted reference via backward search.
     */
    private void findSourceIndex(BasicBlock bb)
    {
        BytecodeAnalyzer o = analyzer;

        int[] offsets = o.getIndexToOffset();
        Instruction[] instructions = o.getInstructions();

        byte[] bytecode = this.bytecode;
        ConstantPool constantPool = this.constantPool;

        /* backward traversal */

        int sourceIndex = -1;

        int end = bb.getEnd(); // start backward traversal from reference point
        // The reference lies getSize() slots below the top, so its producer brings the backward
        // depth to getSize() + 1; with two operands above it, that depth is 3.
        int size = bb.getSize() + 1;

        o.pushStart(end);

        while (o.getVisitDepth() > 0)
        {
            int size2 = 0;
            int index;

            while ((index = o.visitNext()) >= 0)
            {
                int offset = offsets[index];
                Instruction instr = instructions[index];

                size2 += instr.getPushCount(bytecode, offset, constantPool);
                if (size2 > size) return; // invalid instruction encountered do nothing

                boolean r3 = (size2 == size);

                size2 -= instr.getPopCount(bytecode, offset, constantPool);

                if (r3)
                {
                    byte opcode = instr.opcode;

                    // A dup only copies a value, so tracing continues past it for the copied
                    // value.
                    if (opcode == 0x59) // dup
                    {
                        size++;
                        continue;
                    }

                    if (opcode != (byte)0xbc && opcode != (byte)0xbd) // not newarray/anewarray
                    {
                        if (instr.terminates)
                        {
                            int loadIndex = decodeLoadIndex(bytecode, offsets[index]);
                            if (loadIndex >= 0)
                            {
                                // Every path must load the same local; a different local or any
                                // other producer leaves the jump target unset.
                                if (sourceIndex >= 0 && sourceIndex != loadIndex)
                                    return; // non-identical source, do nothing

                                o.popVisit();
                                sourceIndex = loadIndex; // candidate source found
                                break;
                            }
                        }
                        return; // unknown source encountered, do nothing
                    }

                    // A fresh array from newarray or anewarray needs no hook, so the reference is
                    // marked visited.
                    bb.setVisited(true); // array instance doesn't need ref
                    return;
                }
            }

            // A result of -1 from visitNext ends the search without a result.
            if (index == -1) return;
        }

        // The source local is stored with setJumpTarget, and later passes read it back with
        // getJumpTarget.
        bb.setJumpTarget(sourceIndex);
    }

    /**
     * Decodes the local variable index of an aload instruction, or returns -1.
     */
    private int decodeLoadIndex(byte[] bytecode, int offset)
    {
        byte opcode = bytecode[offset];

        if (opcode >= 0x2a && opcode <= 0x2d) // aload_0 -> aload_3
             return opcode - 0x2a;
        else
        if (opcode == 0x19) // aload
        {
            return bytecode[offset + 1] & 0xff;
        }
        else
        if (opcode == (byte)0xc4 && (bytecode[offset + 1] & 0xff) == 0x19) // wide aload
        {
            return ((bytecode[offset + 2] & 0xff) << 8) +
                    (bytecode[offset + 3] & 0xff);
        }
        else
        {
            return -1;
        }
    }

    /**
     * Searches forward from a reference and marks it visited when an
     * equivalent earlier reference covers every path.
     */
    private void checkForwardUse(BasicBlock bb)
    {
        BytecodeAnalyzer o = analyzer;

        int[] offsets = o.getIndexToOffset();
        Instruction[] instructions = o.getInstructions();

        BasicBlock[] lastRefAt = this.lastRefAt;
        byte[] bytecode = this.bytecode;

        int jumpTarget = bb.getJumpTarget();

        o.pushStart(bb.getEnd());

        search:
        while (o.getVisitDepth() > 0)
        {
            int index;

            while ((index = o.visitNext()) >= 0)
            {
                Instruction instr = instructions[index];

                // A store into the source local on a forward path ends the search without
                // coverage.
                if (instr.returns && decodeStoreIndex(bytecode, offsets[index]) == jumpTarget)
                    return; // source local is overwritten

                // A call into any class whose name does not start with JAVA_PREFIX ends the search
                // without coverage.
                if (instr.isInvoke() && isForeignRef(bytecode, offsets[index]))
                    return;

                BasicBlock bb2 = lastRefAt[index];

                while (bb2 != null)
                {
                    if (bb2.getJumpTarget() == jumpTarget)
                        if (bb2.isDirty() || !bb.isDirty()) break;

                    bb2 = (BasicBlock)bb2.getParent();
                }

                if (bb2 != null)
                {
                    o.popVisit();
                    continue search; // path covered by an equivalent reference
                }

                if (index == 0) return; // unknown source found do nothing
            }

            // Only -2 from visitNext counts as a finished path; anything else leaves the reference
            // unvisited.
            if (index != -2) return; // unfinished search, do nothing
        }

        // Every forward path was covered, so no hook is emitted for this reference.
        bb.setVisited(true);
    }

    /**
     * Decodes the local variable index of an astore instruction, or returns -1.
     */
    private static int decodeStoreIndex(byte[] bytecode, int offset)
    {
        byte opcode = bytecode[offset];

        if (opcode >= 0x4b && opcode <= 0x4e) // astore_0 -> astore_3
             return opcode - 0x4b;
        else
        if (opcode == 0x3a) // astore
        {
            return bytecode[offset + 1] & 0xff;
        }
        else
        if (opcode == (byte)0xc4 && (bytecode[offset + 1] & 0xff) == 0x3a) // wide astore
        {
            return ((bytecode[offset + 2] & 0xff) << 8) +
                    (bytecode[offset + 3] & 0xff);
        }
        else
        {
            return -1;
        }
    }

    /**
     * Decodes an invoke instruction and checks its class name.
     */
    private boolean isForeignRef(byte[] bytecode, int offset)
    {
        int mref = ((bytecode[offset + 1] & 0xff) << 8) +
                    (bytecode[offset + 2] & 0xff);

        ByteString mClass = constantPool.getRefClassName(mref);

        return !mClass.startsWith(JAVA_PREFIX);
    }

    /**
     * Attempts to find a single origin of a reference.
     */
    private void findSingleSource(BasicBlock bb)
    {
        int[] offsets = analyzer.getIndexToOffset();

        // The deepest slot count is tried first, and the loop stops at the first count with a
        // single producing instruction.
        for (int size = bb.getSize(); size > 0; size--)
        {
            int sourceIndex = findSingleSourceIndex(bb.getEnd(), size);

            if (sourceIndex >= 0)
            {
                bb.setRange(offsets[sourceIndex], sourceIndex, size);
                break;
            }
        }
    }

    /**
     * Attempts to find a single source of the given stack size, or returns -1.
     */
    private int findSingleSourceIndex(int start, int size)
    {
        BytecodeAnalyzer o = analyzer;

        int[] offsets = o.getIndexToOffset();
        Instruction[] instructions = o.getInstructions();

        byte[] bytecode = this.code2.getCode();
        ConstantPool constantPool = this.constantPool;

        int sourceIndex = -1; // no candidate source found yet

        o.pushStart(start);

        int visitDepth = 1;

        while (o.getVisitDepth() > 0)
        {
            visitDepth--;

            int size2 = 0;
            int index;

            while ((index = o.visitNext()) >= 0)
            {
                Instruction instr = instructions[index];

                int offset = offsets[index];

                // visitDepth counts open paths. An instruction with two targets adds one and one
                // with none closes one; for example, an if adds 1 and a return subtracts 1.
                visitDepth += instr.getTargetCount(bytecode, offset) - 1;

                int size3 = size2 + instr.getPushCount(bytecode, offset, constantPool);
                if (size3 > size) return -1; // invalid instruction encountered do nothing

                size2 = size3 - instr.getPopCount(bytecode, offset, constantPool);

                if (size2 != size) continue;

                // Every path must end at the same producing instruction.
                if (sourceIndex >= 0 && sourceIndex != index)
                    return -1; // next non-identical source, do nothing

                o.popVisit();
                sourceIndex = index; // candidate source found
                break;
            }

            if (index == -1) return -1;
        }

        // A nonzero count means some path was left open, so no single source is reported.
        if (visitDepth != 0) return -1; // invalid stack encountered, do nothing

        return sourceIndex; // single source found
    }
}
