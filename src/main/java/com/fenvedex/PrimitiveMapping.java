package com.fenvedex;

import java.util.List;

/**
 * The <b>PrimitiveMapping</b> represents a primitive Java type.
 */
public class PrimitiveMapping extends ExpressionType {

    /**
     * Creates a PrimitiveMapping for a specific primitive type.
     * @param store the database class registry
     * @param primitiveType the associated primitive-type ID
     * @param typeCode the unique type-ID
     */
    public PrimitiveMapping(ClassRegistry store, int primitiveType,
                            int typeCode) {
        // The Java class is the wrapper class for the primitive, so class comparisons use the
        // wrapper.
        super(store, ObjectDbInfo.wrapperClass(primitiveType), typeCode);
        // The primitive code is set only after the superclass constructor returns; nothing in that
        // constructor reads it.
        primitiveCode = primitiveType;
    }

    /**
     * Returns the value kind code of this type, which is its primitive code.
     */
    public int getJdbcType() {
        // The value kind here is the primitive code, unlike the fixed defaults of the other types.
        return primitiveCode;
    }

    /**
     * Always return true for a primitive class.
     */
    public boolean isImmutable() {
        return true;
    }

    /**
     * Writes an object of this ExpressionType into a binary stream.
     * @param value the item that its value should be serialized in place
     * @param parent the parent object entry of the serialized object
     * @param serializer the object serializer
     */
    public void writeValue(Object value, ObjectEntry parent,
                           ObjectSerializer serializer) {
        // The value must be the matching wrapper. Any other class throws ClassCastException, and
        // null throws NullPointerException when it is unboxed.
        switch (primitiveCode) {
            case TYPE_CODE_12:
                serializer.writeBoolean((Boolean) value); break;
            case TYPE_BYTE:
                serializer.writeByte((Byte) value); break;
            case TYPE_SHORT:
                serializer.writeShort((Short) value); break;
            case TYPE_CHAR:
                serializer.writeChar((Character) value); break;
            case TYPE_FLOAT:
                serializer.writeFloat((Float) value); break;
            case TYPE_DOUBLE:
                serializer.writeDouble((Double) value); break;
            case TYPE_INT:
                serializer.writeIntValue((Integer) value); break;
            case TYPE_LONG:
                serializer.writeLongValue((Long) value); break;
            default: throw Logger.newInternalException();
        }
    }

    /**
     * Reads an object of this ExpressionType from a binary stream.
     * @param metaEntry the meta object entry of the read expression
     * @param stream the read binary stream
     * @param manager the object manager associated with this object
     * @param txn the read options, or <tt>null</tt>
     * @param expressionLevel level of participation of this object in the
     * current query expression
     * @return the deserialized object
     */
    public Object readValue(ObjectEntry metaEntry, BinaryBuffer stream,
                            DatabaseSession manager, PathTree txn,
                            int expressionLevel) {
        switch (primitiveCode) {
            case TYPE_CODE_12: return new Boolean(stream.readBoolean());
            case TYPE_BYTE: return new Byte(stream.readByte());
            // The result of readShort() is narrowed to short before boxing.
            case TYPE_SHORT: return new Short((short) stream.readShort());
            case TYPE_CHAR: return new Character(stream.readChar());
            case TYPE_FLOAT: return new Float(stream.readFloat());
            case TYPE_DOUBLE: return new Double(stream.readDouble());
            case TYPE_INT: return new Integer(stream.readIntValue());
            case TYPE_LONG: return new Long(stream.readLongValue());
            default: throw Logger.newInternalException();
        }
    }

    /**
     * Skips an object of this type in a binary stream.
     * @param stream the read binary stream
     */
    public void skipValue(BinaryBuffer stream) {
        skipByType(primitiveCode, stream);
    }

    /**
     * Determines whether the given class is assignment compatible with this
     * type's class - including assignment conversion.
     */
    public boolean isAssignableFrom(ExpressionType type) {
        // This also accepts a type whose code is exactly 8 below this one, for example code 20
        // accepts code 12.
        return super.isAssignableFrom(type) ||
               (getTypeCode() - type.getTypeCode() == 8);
    }

    /**
     * Passes this primitive field's value from a binary stream to a field sink.
     * @param stream the stream to read from
     * @param sink the field sink receiving the value
     */
    public void writeFieldData(BinaryBuffer stream, FieldSink sink) {
        writeByType(stream, primitiveCode, sink);
    }

    public Object newInstanceFrom(String source) {
        if (source != null) {
            // Type code 3 takes only the first character, so an empty string throws
            // StringIndexOutOfBoundsException. A null source gives the primitive's default value.
            if (typeCode == 3)
                return new Character(source.charAt(0));
            else return super.newInstanceFrom(source);
        } else return ObjectDbInfo.defaultValue(primitiveCode);
    }

    /**
     * Adds editor completions for this primitive type.
     */
    public void addCompletions(String members, List completions,
                               String usage) {
        super.addCompletions(members, completions, usage);
        if (members != null)
            return;
        // Type code 1 gets logical operators, except in an ordering context. Every other primitive
        // gets comparison and arithmetic operators.
        if (typeCode == 1) {
            if (!("ordering".equals(usage)))
                addLogicalOperators(completions);
        } else {
            addComparisonOperators(completions, usage);
            addArithmeticOperators(completions);
        }
    }
}
