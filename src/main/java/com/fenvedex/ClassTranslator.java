package com.fenvedex;

/**
 * The <b>ClassTranslator</b> class rewrites binary data that was written using
 * the stored schema of a persistent type so it matches the current schema of
 * the type, which supports schema evolution.
 */
public final class ClassTranslator {

    /** the class scheme used as a source type of this class translator */
    public ManagedClassMeta sourceType;
    /** the current scheme of the same class, into whose layout the data is rewritten */
    public ManagedClassMeta targetType;
    /** root corresponding-fields translation step */
    private TranslationStep steps;
    /** a stored failure - if compilation fails just cache for future use */
    private RuntimeException failure;

    /**
     * Compiles an translator of a given class scheme.
     */
    public ClassTranslator(ManagedClassMeta classScheme) {
        // A compile failure is recorded in failure and then rethrown, so the first caller always
        // sees it.
        try {
            compile(classScheme);
        } catch(RuntimeException e) {
            failure = e;
            throw e; // first report not ignored
        }
    }

    /**
     * Initializes the field translation steps for a class's previous scheme.
     * During compilation, corresponding fields of the previous and current
     * scheme will be located, and if their types are different, conversion
     * objects will be created. Missing or incompatible fields are padded.
     */
    private void compile(ManagedClassMeta classMeta) {
        ClassRegistry classIndex = classMeta.getStore();
        Class managedClass = classMeta.getJavaClass();
        this.sourceType = classMeta;
        // The target scheme is the one found by the current Java class name, with true passed as
        // the second argument.
        this.targetType =
            (ManagedClassMeta) classIndex.getSchemeByName(
                managedClass.getName(), true);
        // Align the previous fields:
        WriteContext[] targetFields =
            (WriteContext[]) targetType.getFields().clone();
        int[] targetLoadFieldIndexes = targetType.getLoadFieldIndexes();
        WriteContext[] sourceFields = classMeta.getFields();
        int[] sourceLoadFieldIndexes = classMeta.getLoadFieldIndexes();
        // Iterate over the fields of the target scheme of the
        // class and set up how each is translated from the source scheme:
        for (int sri = targetLoadFieldIndexes.length; sri-- > 0; ) {
            // Target fields are visited from last to first, and each step is put at the head of
            // the list. The finished list therefore runs in ascending field order, which matches
            // how the target stream is appended.
            WriteContext targetField = targetFields[targetLoadFieldIndexes[sri]];
            String targetName = targetField.getName();
            translateField: {
                for (int ci = sourceLoadFieldIndexes.length; ci-- > 0; ) {
                    // Fields are matched by name only. The first match decides, and null entries
                    // are skipped.
                    WriteContext sourceField = sourceFields[sourceLoadFieldIndexes[ci]];
                    if ((sourceField == null) ||
                        !targetName.equals(sourceField.getName()))
                        continue;
                    boolean sourceSimple = sourceField.isSimpleType();
                    boolean targetSimple = targetField.isSimpleType();
                    // Two non-simple fields are copied as raw bytes. Two simple fields are copied
                    // or converted. A mix of the two falls through to padding.
                    if (!sourceSimple && !targetSimple) { // reference types may be assigned directly
                        steps = CopyStep.addCopy(steps, ci);
                        break translateField; // handled field
                    } else if (sourceSimple && targetSimple) {
                        // try to convert basic fields:
                        int sourceTypeCode =
                            sourceField.getPrimitiveCode();
                        int targetTypeCode =
                            targetField.getPrimitiveCode();
                        // Same basic type:
                        if (sourceTypeCode == targetTypeCode) {
                            // Equal primitive codes need no conversion, only a byte copy.
                            steps = CopyStep.addCopy(steps, ci);
                            break translateField; // handled field
                        } else if ((sourceTypeCode != 0) &&
                                   (targetTypeCode != 0) &&
                                   (sourceTypeCode != 12) &&
                                   (targetTypeCode != 12)) {
                            // Convertible basic fields:
                            steps = ConvertStep.addConvert(steps, ci,
                                        sourceTypeCode, targetTypeCode);
                            // Both codes must be non-zero and neither may be 12; any other pair of
                            // differing codes is padded instead.
                            break translateField; // handled field
                        }
                    }
                    // A name match that cannot be translated ends the search, and later fields
                    // with the same name are not tried.
                    break; // incompatible field
                }
                // Missing field, incompatible assignment, or custom type:
                int size = 0;
                // The pad width comes from the target field's primitive code. A zero code or a
                // zero size gives one byte, so a non-primitive field is padded with a single zero
                // byte.
                int targetTypeCode = targetField.getPrimitiveCode();
                if (targetTypeCode != 0)
                    size = ObjectDbInfo.getSize(targetTypeCode);
                if (size == 0)
                    size = 1; // at least one byte
                steps = PadStep.addPad(steps, size);
            }
        } // end for loaded target fields's indexes 
    }

    /**
     * Rewrites binary data that was written using a previous scheme so it
     * would match the current scheme of the originating class.
     * @param source the binary stream with the written previous data
     * @param stored whether every field is skipped by its flag
     * (<tt>true</tt>) or fields of flag -4 are read through the class
     * registry (<tt>false</tt>)
     * @return the rewritten data
     */
    public BinaryBuffer rewrite(BinaryBuffer source, boolean stored) {
        // A failure cached at compile time is thrown again on every rewrite.
        if (failure != null)
            throw failure;
        BinaryBuffer target = new BinaryBuffer(256);
        ManagedClassMeta sourceScheme = sourceType;
        byte[] flags = sourceScheme.getFieldFlags();
        int count = flags.length;
        // There is one extra slot, so the last field also has an end offset for its length.
        int[] offsets = new int[count + 1];
        // Collect the field offsets of the source stream:
        if (stored)
            for (int i = 0; i < count; i++) {
                offsets[i] = source.getPosition();
                source.skipField(flags[i]);
            }
        else {
            ClassRegistry classIndex = sourceScheme.getStore();
            for (int i = 0; i < count; i++) {
                offsets[i] = source.getPosition();
                // Fields with flag -4 are read through the class registry only to move past them;
                // all other fields are skipped by their flag.
                if (flags[i] != -4)
                    source.skipField(flags[i]);
                else classIndex.readObject(source);
            }
        }
        // For example, offsets {0, 4, 12} give field 1 a length of 12 - 4 = 8 bytes.
        offsets[count] = source.getPosition(); // to enable array copies
        // Execute the translation:
        for (TranslationStep step = steps; step != null; step = step.next)
            step.apply(source, target, offsets);
        return target;
    }

    /**
     * Represents a single field in the old scheme and how it is translated to
     * the new scheme.
     */
    private static abstract class TranslationStep {

        /** the next translation step */
        TranslationStep next;

        /**
         * Writes the actions described by this step; peeks data from the
         * source stream and appends a representation of it into the target
         * stream.
         * @param source the source stream
         * @param target the target stream to write to
         * @param offsets the collected offsets of all fields within the source
         * stream
         */
        abstract void apply(BinaryBuffer source, BinaryBuffer target, int[] offsets);
    }

    /**
     * A step for copying one or more consecutive fields that did not change
     * from one scheme to the other.
     */
    private static class CopyStep extends TranslationStep {

        /** start position of copy from source buffer */
        private int startIndex;
        /** end position of copy from source buffer */
        private int endIndex;

        /**
         * Adds to a translation list objects for copying a single field that
         * did not change its type from the source scheme to the target one.
         * @param steps the translation list
         * @param index index of the copied field
         * @return the updated list
         */
        static TranslationStep addCopy(TranslationStep steps, int index) {
            if ((steps instanceof CopyStep) &&
                (((CopyStep) steps).startIndex == index)) {
                ((CopyStep) steps).startIndex--;
                return steps;
            }
            // The new step covers the single field [index, index + 1) and is put at the head of
            // the list.
            CopyStep copyStep = new CopyStep();
            copyStep.startIndex = index;
            copyStep.endIndex = index + 1;
            copyStep.next = steps;
            return copyStep;
        }

        void apply(BinaryBuffer source, BinaryBuffer target, int[] offsets) {
            int start = offsets[startIndex];
            // The copy uses absolute offsets from the buffer, so it does not depend on the current
            // stream position, which ConvertStep moves.
            int length = offsets[endIndex] - start;
            target.writeBytes(source.getBytes(), start, length);
        }
    }

    /**
     * A step for writing zero bytes in place of fields that cannot be
     * translated.
     */
    private static class PadStep extends TranslationStep {

        /** the pad length in bytes */
        private int count;

        /**
         * Adds to a translation list objects for padding a single or multiple
         * fields that cannot be translated.
         * @param steps the translation list
         * @param size the number of padded bytes
         * @return the updated list
         */
        static TranslationStep addPad(TranslationStep steps, int size) {
            // Adjacent pads are merged into one step, for example pads of 4 and 1 become one
            // 5-byte pad.
            if (steps instanceof PadStep) {
                ((PadStep) steps).count += size;
                return steps;
            }
            PadStep padStep = new PadStep();
            padStep.count = size;
            padStep.next = steps;
            return padStep;
        }

        void apply(BinaryBuffer source, BinaryBuffer target, int[] offsets) {
            // Only zero bytes are written; the source stream is not touched.
            for (int i = count; i-- > 0; )
                target.writeByte(0x00);
        }
    }

    /**
     * A step for converting the type of a field whose type has changed from
     * one scheme to the other.
     */
    private static class ConvertStep extends TranslationStep {

        /** source position of converted field data */
        private int sourceIndex;
        /** value holder for source type conversions */
        private Value fromConverter;
        /** value holder for target type conversions */
        private Value toConverter;

        /**
         * Adds to a translation list an object for converting a single field
         * whose basic type has changed.
         * @param steps the translation list
         * @param index the index of the converted field
         * @param sourceType the type code the value is read as
         * @param targetType the type code the value is written as
         * @return the updated list
         */
        static TranslationStep addConvert(TranslationStep steps, int index,
                                          int sourceType, int targetType) {
            ConvertStep convertStep = new ConvertStep();
            convertStep.sourceIndex = index;
            // Both holders are created once when the step is built and reused on every rewrite.
            convertStep.fromConverter = Value.forType(sourceType);
            convertStep.toConverter = Value.forType(targetType);
            convertStep.next = steps;
            return convertStep;
        }

        void apply(BinaryBuffer source, BinaryBuffer target, int[] offsets) {
            // The position is set from the collected offsets, so the order of steps does not
            // affect where this read starts.
            source.setPosition(offsets[sourceIndex]);
            fromConverter.readValue(source);
            toConverter.writeConverted(fromConverter, target);
        }
    }
}
