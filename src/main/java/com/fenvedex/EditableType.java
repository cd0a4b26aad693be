package com.fenvedex;

import java.util.List;

/**
 * The <b>EditableType</b> class represents the builtin editable-simple
 * ExpressionType of String.
 */
public final class EditableType extends ExpressionType {

    /**
     * Creates a new EditableType for String values.
     * @param engine the database class registry
     * @param typeCode type code
     */
    public EditableType(ClassRegistry engine, int typeCode) {
        // The name is always java.lang.String, and the Java class is resolved lazily.
        super(engine, "java.lang.String", typeCode);
    }

    /**
     * Returns the value kind code of this type.
     */
    public int getJdbcType() {
        // This overrides the default of 13.
        return 10;
    }

    /**
     * Always return true for an editable-simple class.
     */
    public boolean isImmutable() {
        // Strings are immutable, so they are always copied by value.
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
        // Only a type with code TYPE_STRING uses writeString. An EditableType created with any
        // other code writes through writeStringValue.
        if (typeCode == TYPE_STRING)
            serializer.writeString((String) value);
        else serializer.writeStringValue((String) value);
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
        return stream.readString();
    }

    /**
     * Skips an object of this type in a binary stream.
     * @param stream the read binary stream
     */
    public void skipValue(BinaryBuffer stream) {
        // This uses the same string layout that readValue and writeFieldData read.
        stream.skipString();
    }

    /**
     * Passes this field's String value from a binary stream to a field sink.
     * @param stream the stream to read from
     * @param sink the field sink receiving the value
     */
    public void writeFieldData(BinaryBuffer stream, FieldSink sink) {
        sink.writeString(stream.readString());
    }

    /**
     * Adds editor completions for this editable-simple type.
     */
    public void addCompletions(String members, List completions,
                               String usage) {
        // The superclass adds ".", "==" and "!=", or the matching methods when a prefix is given.
        // With no prefix this also adds relational operators or sort directions, and "+".
        super.addCompletions(members, completions, usage);
        if (members == null) {
            addComparisonOperators(completions, usage);
            completions.add(new MemberItem("+", true));
        }
    }
}
