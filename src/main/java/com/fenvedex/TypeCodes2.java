/*
 * Holds the int type-code constants that ExpressionType takes in by implementing this interface,
 * and which it and its subclasses compare against type and primitive codes in their switches.
 */
package com.fenvedex;

/**
 * The <b>TypeCodes2</b> interface defines constants of type-code values.
 */
public interface TypeCodes2 {

    /**
     * Codes 0x01 to 0x07, plus TYPE_CODE_12, are the only values that skipByType and writeByType
     * in ExpressionType accept; any other code raises an internal exception.
     */
    static final int TYPE_BYTE = 0x01;
    static final int TYPE_CHAR = 0x02;
    static final int TYPE_SHORT = 0x03;
    static final int TYPE_INT = 0x04;
    static final int TYPE_LONG = 0x05;
    static final int TYPE_FLOAT = 0x06;
    static final int TYPE_DOUBLE = 0x07;

    static final int TYPE_CODE_8 = 0x08;

    /**
     * A type code for string type.
     */
    static final int TYPE_STRING = 0x09;

    static final int TYPE_CODE_10 = 0x0A;

    static final int TYPE_CODE_11 = 0x0B;

    /**
     * ClassTranslator.compile never converts a field whose primitive code is 12, which is this
     * value, or 0: it copies such a field when both codes match and pads it otherwise.
     */
    static final int TYPE_CODE_12 = 0x0C;
    static final int TYPE_BOOLEAN = 0x0D;

    static final int TYPE_CODE_14 = 0x0E;

    static final int TYPE_CODE_15 = 0x0F;

    static final int TYPE_CODE_16 = 0x10;
    static final int TYPE_CODE_17 = 0x11;

    static final int TYPE_CODE_18 = 0x12;

    static final int TYPE_CODE_19 = 0x13;
    static final int TYPE_CODE_20 = 0x14;
    static final int TYPE_CODE_21 = 0x15;
    static final int TYPE_CODE_22 = 0x16;
    static final int TYPE_CODE_23 = 0x17;

    static final int TYPE_CODE_24 = 0x18;

    static final int TYPE_CODE_25 = 0x19;

    /**
     * Has the same value as TYPE_CODE_17, so a switch cannot list both as cases.
     */
    static final int TYPE_CODE_17_ALT = 0x11;

    static final int TYPE_CODE_26 = 0x1A;

    static final int TYPE_CODE_27 = 0x1B;
    
    static final int TYPE_CODE_28 = 0x1C;
    static final int TYPE_CODE_29 = 0x1D;
    static final int TYPE_CODE_30 = 0x1E;
    static final int TYPE_CODE_31 = 0x1F;

    static final int TYPE_CODE_32 = 0x20; 

    static final int TYPE_CODE_33 = 0x21;
    static final int TYPE_CODE_34 = 0x22;
    static final int TYPE_CODE_35 = 0x23;
    
    static final int TYPE_CODE_36 = 0x24;

    static final int TYPE_CODE_64 = 0x40;

    static final int TYPE_CODE_1039 = 0x040F;
}
