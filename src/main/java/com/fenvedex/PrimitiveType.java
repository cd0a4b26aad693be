/*
 * Keeps one shared instance for each descriptor kind: the eight primitive codes, String, and a
 * catch-all Object. Each instance holds the return and load opcodes and the stack slot size for
 * its kind. It also lazily adds constant-pool references for the state-manager get, set, replacing
 * and provided calls, and a field reference on the wrapper class. These references are cached on
 * the shared instance, so resetAll must run before work on another constant pool, or a cached
 * index would point into the previous pool.
 */
package com.fenvedex;

/**
 * Byte, char, short and boolean use the int opcodes because the JVM computes them as int. Long and
 * double take size 2 because they occupy two stack and local slots.
 */
class PrimitiveType implements JdoNames, BytecodeSink {
    // return opcode (ireturn/lreturn/freturn/dreturn/areturn) and load opcode (xload_0)
    private final static PrimitiveType BYTE =
            new PrimitiveType("B", "Byte", (byte) -84, (byte) 26, 1);
    private final static PrimitiveType CHAR =
            new PrimitiveType("C", "Char", (byte) -84, (byte) 26, 1);
    private final static PrimitiveType DOUBLE =
            new PrimitiveType("D", "Double", (byte) -81, (byte) 38, 2);
    private final static PrimitiveType FLOAT =
            new PrimitiveType("F", "Float", (byte) -82, (byte) 34, 1);
    private final static PrimitiveType INT =
            new PrimitiveType("I", "Int", (byte) -84, (byte) 26, 1);
    private final static PrimitiveType LONG =
            new PrimitiveType("J", "Long", (byte) -83, (byte) 30, 2);
    private final static PrimitiveType SHORT =
            new PrimitiveType("S", "Short", (byte) -84, (byte) 26, 1);
    private final static PrimitiveType BOOLEAN =
            new PrimitiveType("Z", "Boolean", (byte) -84, (byte) 26, 1);
    private final static PrimitiveType STRING =
            new PrimitiveType("Ljava/lang/String;", "String", (byte) -80, (byte) 42, 1);
    private final static PrimitiveType OBJECT =
            new PrimitiveType("Ljava/lang/Object;", "Object", (byte) -80, (byte) 42, 1);

    private final String descriptor;
    private final String simpleName;
    private final byte returnOpcode;
    private final byte loadOpcode;

    private ByteString wrapperClassName;
    private int size;

    // state manager interface
    private ByteString getterName;
    private ByteString getterDescriptor;
    private int getterRef;
    private ByteString setterName;
    private ByteString setterDescriptor;
    private int setterRef;
    private ByteString replacingName;
    private ByteString replacingDescriptor;
    private int replacingRef;
    private ByteString providedName;
    private ByteString providedDescriptor;
    private int providedRef;

    private int wrapperRef = -1;

    /**
     * Maps a field descriptor to its shared instance. A single character other than the eight
     * primitive codes, for example 'V', throws an internal exception. A longer descriptor equal to
     * STRING_DESC gives STRING, and every other one, including arrays, gives OBJECT.
     */
    static PrimitiveType forDescriptor(ByteString descriptor) {
        if (descriptor.length() == 1) {
            switch (descriptor.charAt(0)) {
            case 'I':
                return INT;
            case 'C':
                return CHAR;
            case 'Z':
                return BOOLEAN;
            case 'J':
                return LONG;
            case 'D':
                return DOUBLE;
            case 'B':
                return BYTE;
            case 'S':
                return SHORT;
            case 'F':
                return FLOAT;
            default:
                throw Logger.newInternalException();
            }
        }
        if (descriptor.equals(STRING_DESC))
            return STRING;
        return OBJECT;
    }

    static void resetAll() {
        // reset numbers to be recomputed for each class
        BYTE.reset();
        CHAR.reset();
        DOUBLE.reset();
        FLOAT.reset();
        INT.reset();
        LONG.reset();
        SHORT.reset();
        BOOLEAN.reset();
        STRING.reset();
        OBJECT.reset();
    }

    public PrimitiveType(String descriptor, String simpleName, byte returnOpcode, byte loadOpcode, int size) {
        this.descriptor = descriptor;
        this.simpleName = simpleName;
        this.returnOpcode = returnOpcode;
        this.loadOpcode = loadOpcode;
        this.size = size;
    }

    byte getReturnOpcode() {
        return returnOpcode;
    }

    byte getLoadOpcode() {
        return loadOpcode;
    }

    int getSize() {
        return size;
    }

    /**
     * Zero marks the four method references as not yet added, which works because constant-pool
     * index 0 is never a valid entry. wrapperRef uses -1 instead, because 0 is a cached result
     * meaning no wrapper. Names and descriptors are kept because they do not depend on the pool.
     */
    void reset() {
        getterRef = setterRef = replacingRef = providedRef = 0;
        wrapperRef = -1;
    }

    // state manager methods

    int getGetterRef(ConstantPool constantPool) {
        if (getterRef != 0)
            return getterRef;
        if (getterName == null) {
            getterName = new ByteString("get" + simpleName + "Field");
        }
        if (getterDescriptor == null) {
            getterDescriptor = new ByteString("(Ljavax/jdo/spi/PersistenceCapable;I" + descriptor + ")" + descriptor);
        }
        getterRef = constantPool.addInterfaceMethodRef(STATE_MANAGER_CLASS, getterName, getterDescriptor);
        return getterRef;
    }

    /**
     * The descriptor takes the value type twice and returns void, for LONG
     * "(Ljavax/jdo/spi/PersistenceCapable;IJJ)V".
     */
    int getSetterRef(ConstantPool constantPool) {
        if (setterRef != 0)
            return setterRef;
        if (setterName == null) {
            setterName = new ByteString("set" + simpleName + "Field");
        }
        if (setterDescriptor == null) {
            setterDescriptor = new ByteString("(Ljavax/jdo/spi/PersistenceCapable;I" + descriptor + descriptor + ")V");
        }
        setterRef = constantPool.addInterfaceMethodRef(STATE_MANAGER_CLASS, setterName, setterDescriptor);
        return setterRef;
    }

    /**
     * Takes no value argument and returns one, for STRING "replacingStringField" with
     * "(Ljavax/jdo/spi/PersistenceCapable;I)Ljava/lang/String;".
     */
    int getReplacingRef(ConstantPool constantPool) {
        if (replacingRef != 0)
            return replacingRef;
        if (replacingName == null) {
            replacingName = new ByteString("replacing" + simpleName + "Field");
        }
        if (replacingDescriptor == null) {
            replacingDescriptor = new ByteString("(Ljavax/jdo/spi/PersistenceCapable;I)" + descriptor);
        }
        replacingRef = constantPool.addInterfaceMethodRef(STATE_MANAGER_CLASS, replacingName, replacingDescriptor);
        return replacingRef;
    }

    /**
     * Takes one value of the type after the int argument and returns void, for DOUBLE
     * "(Ljavax/jdo/spi/PersistenceCapable;ID)V".
     */
    int getProvidedRef(ConstantPool constantPool) {
        if (providedRef != 0)
            return providedRef;
        if (providedName == null) {
            providedName = new ByteString("provided" + simpleName + "Field");
        }
        if (providedDescriptor == null) {
            providedDescriptor = new ByteString("(Ljavax/jdo/spi/PersistenceCapable;I" + descriptor + ")V");
        }
        providedRef = constantPool.addInterfaceMethodRef(STATE_MANAGER_CLASS, providedName, providedDescriptor);
        return providedRef;
    }

    /**
     * -1 means not yet computed. Reference kinds cache 0 so they are not checked again.
     */
    int getWrapperRef(ConstantPool constantPool) {
        if (wrapperRef < 0) {
            if (descriptor.length() > 1) // not a single character
            {
                wrapperRef = 0; // reference types have no wrapper class
            } else {
                if (wrapperClassName == null)
                {
                    // The wrapper class name is simpleName except for int and char, so BOOLEAN
                    // gives java/lang/Boolean and INT gives java/lang/Integer.
                    String wrapperName = simpleName;
                    if (descriptor.charAt(0) == 'I')
                        wrapperName = "Integer";
                    else if (descriptor.charAt(0) == 'C')
                        wrapperName = "Character";
                    wrapperClassName = new ByteString("java/lang/" + wrapperName);
                }
                wrapperRef = constantPool.addFieldRef(wrapperClassName, TYPE_NAME, CLASS_DESC);
            }
        }
        return wrapperRef;
    }

    /**
     * True for any descriptor longer than one character except String, such as arrays and class
     * types. These are exactly the descriptors that forDescriptor maps to OBJECT.
     */
    static boolean isReferenceDescriptor(ByteString descriptor) {
        return (descriptor.length() > 1 && !descriptor.equals(STRING_DESC));
    }
}
