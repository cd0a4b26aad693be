package com.fenvedex;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The <b>ExpressionType</b> represents a particular data type - a class or a
 * primitive type - of database objects, fields, parameters,
 * return values, etc.
 * <p>
 * Each supported type is represented by a specific ExpressionType descendant,
 * which provides the type information and the serialization of values of
 * that type.
 */
public abstract class ExpressionType extends ObjectIdentity implements Comparable, TypeCodes2, TypeCodes {

    /** the associated class registry */
    protected ClassRegistry store;
    /** the Java class name of the represented type */
    private String className;
    /** the Java class of the represented type */
    protected Class javaClass;
    /** the unique type-ID associated with the represented type */
    protected int typeCode;
    /** the partial type-ID used for bitwise comparison with candidate object
        ranges used during index iterations */
    protected int typeMask;
    /** an array ExpressionType handling this class */
    protected AbstractArrayMapping arrayType;
    /** the associated primitive-type ID or <tt>0</tt> if non-primitive */
    protected int primitiveCode;

    /**
     * Creates an ExpressionType for a specific class name.
     * @param store the database class registry
     * @param className the represented class name
     * @param typeCode the unique type-ID associated with the represented type
     */
    protected ExpressionType(ClassRegistry store, String className,
                             int typeCode) {
        // Delegates to the skeletal constructor and leaves javaClass null, so the class is first
        // resolved by getJavaClass() through store.findClass(className).
        this(store, typeCode);
        this.className = className;
    }

    /**
     * Creates an ExpressionType for a specific class
     * @param store the database class registry
     * @param javaClass the represented class
     * @param typeCode the unique type-ID associated with the represented type
     */
    protected ExpressionType(ClassRegistry store, Class javaClass,
                             int typeCode) {
        this(store, typeCode);
        this.javaClass = javaClass;
        // The name is taken from javaClass, so a null class fails here with a
        // NullPointerException.
        this.className = javaClass.getName();
    }

    /**
     * Creates an ExpressionType for a specific class name and its Java class.
     * @param store the database class registry
     * @param javaClass the represented class
     * @param className the represented class name
     * @param typeCode the unique type-ID associated with the represented type
     */
    protected ExpressionType(ClassRegistry store, Class javaClass, String className,
                             int typeCode) {
        this(store, typeCode);
        this.javaClass = javaClass;
        this.className = className;
    }

    /**
     * Creates a skeletal ExpressionType. Used by concrete ExpressionType
     * constructors.
     * @param store the database class registry
     * @param typeCode the unique type-ID associated with the represented type
     */
    private ExpressionType(ClassRegistry store, int typeCode) {
        this.store = store;
        // A typeCode of 0 leaves typeCode, typeMask and the object id at their defaults, so that
        // setTypeCode() can assign them later.
        if (typeCode != 0)
            setTypeCode(typeCode);
    }

    /**
     * Sets the unique type-ID associated with the represented type.
     * @param typeCode the unique type-ID
     */
    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
        // The mask is the code shifted left by four bits, for example code 0x09 gives mask 0x90,
        // and the low four bits are always zero. The shift drops the top four bits, so codes of
        // 0x08000000 or more change sign or wrap.
        this.typeMask = typeCode << 4;
        // The object id is kept equal to the type code.
        setObjectId(typeCode);
        // An array type that already exists gets the same code again, so it stays in step with its
        // element type. An array type created later gets no code from here.
        if (arrayType != null)
            arrayType.setTypeCode(typeCode);
    }

    /**
     * Gets the unique type-ID associated with the represented type.
     */
    public final int getTypeCode() {
        return typeCode;
    }

    /**
     * Returns the value kind code of this type.
     */
    public int getJdbcType() {
        // This is the default value; EditableType returns 10 and PrimitiveMapping returns its
        // primitive code.
        return 13;
    }

    /**
     * For index field scheme, returns a type code of the indexed field.
     */
    public int getSubtype() {
        return 0;
    }

    /**
     * Gets a partial type-ID used for bitwise comparison with candidate object
     * ranges during index iterations.
     */
    public int getTypeMask() {
        return typeMask;
    }

    /**
     * Tests whether the represented type is a Java primitive.
     */
    public boolean isPrimitive() {
        return false;
    }

    /**
     * Tests whether this is an editable-simple type.
     * @return <tt>true</tt> by default
     */
    public boolean isSimple() {
        return true;
    }

    /**
     * Tests whether objects of the represented type are considered immutable -
     * any object of such type is always copied by-value.
     * @return <tt>true</tt> if objects of the represented type are always
     * copied by-value; or <tt>false</tt> if objects of the represented type
     * may contain reference fields and should be used always by-reference
     */
    public boolean isImmutable() {
        return false;
    }

    /**
     * Tests whether this is a reference type, namely whether this is a managed
     * object type.
     */
    public boolean isReference() {
        return false;
    }

    /**
     * Returns a reference to the associated class registry.
     */
    public final ClassRegistry getStore() {
        return store;
    }

    /**
     * Returns the name of this type.
     * @return the Java class name of the represented type
     */
    public final String getClassName() {
        return className;
    }

    /**
     * Sets the name of this type.
     * @param className the Java class name to represent
     */
    public final void setClassName(String className) {
        this.className = className;
    }

    /**
     * Returns the Java class of this type.
     * @return the Java class
     */
    public Class getJavaClass() {
        // The class is resolved on first use and cached until resetClass(). A null result is not
        // cached, so later calls look it up again.
        if (javaClass == null)
            javaClass = store.findClass(className);
        return javaClass;
    }

    /**
     * Gets the class name that would be used for display and editor
     * completion.
     */
    public String getDisplayName() {
        return className;
    }

    /**
     * Writes an object of this ExpressionType into a binary stream.
     * @param value the item that its value should be serialized in place
     * @param parent the parent object entry of the serialized object
     * @param serializer the object serializer
     */
    public void writeValue(Object value, ObjectEntry parent,
                           ObjectSerializer serializer) { 
        // The base type has no binary form. Any type whose values are stored must override
        // writeValue, readValue and skipValue together, so that the stream stays aligned.
        throw Logger.newInternalException(); 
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
        throw Logger.newInternalException();
    }

    /**
     * Skips an object of this type in a binary stream.
     * @param stream the read binary stream
     */
    public void skipValue(BinaryBuffer stream) {
        throw Logger.newInternalException();
    }

    /**
     * Skips a serialized primitive value of a particular ExpressionType from a
     * binary stream.
     * @param typeCode type code value of the skipped primitive
     * @param stream the read binary stream
     */
    static void skipByType(int typeCode, BinaryBuffer stream) {
        switch (typeCode) {
            // The widths here must match what writeByType reads for the same code. TYPE_CODE_12 is
            // read as a boolean there, and it takes one byte here, as a byte does.
            case TYPE_CODE_12: case TYPE_BYTE: stream.skipBytes(1); break;
            case TYPE_SHORT: case TYPE_CHAR: stream.skipBytes(2); break;
            case TYPE_FLOAT: stream.skipBytes(4); break;
            case TYPE_DOUBLE: stream.skipBytes(8); break;
            // int and long are skipped through the buffer's own methods rather than by a fixed
            // byte count, because their readers are readIntValue and readLongValue.
            case TYPE_INT: stream.skipIntValue(); break;
            case TYPE_LONG: stream.skipLongValue(); break;
            // Only the primitive codes listed above are accepted; any other code is an internal
            // error.
            default: throw Logger.newInternalException();
        }
    }

    /**
     * Refreshes an object of this ExpressionType from a binary stream.
     * @param metaEntry the meta object entry of the read expression
     * @param stream the read binary stream
     * @return the refreshed object
     */
    public Object refresh(ObjectEntry metaEntry, BinaryBuffer stream) {
        // A refresh reads with the entry's own manager, no read options and expression level 1.
        return readValue(metaEntry, stream, metaEntry.getManager(), null, 1);
    }

    /**
     * Restores an object of this ExpressionType. Does nothing by default.
     * @param box the object box wrapping the restored object
     */
    public void restoreValue(Object box) {}

    /**
     * Gets array type for this ExpressionType, creating and registering it
     * on first use.
     * @return the array type of this object type
     */
    public final AbstractArrayMapping getArrayType() {
        if (arrayType == null) {
            // The array type is created once and registered with the registry through cacheScheme,
            // and later calls return the same instance.
            this.arrayType = this.createArrayType();
            store.cacheScheme(arrayType);
        }
        return arrayType;
    }

    /**
     * Creates an array type for this ExpressionType.
     */
    protected AbstractArrayMapping createArrayType() {
        // The name follows the JVM form for object arrays, for example "[Ljava.lang.String;" for
        // String.
        return new ObjectArrayMapping(
            store, "[L" + className + ";", this);
    }

    /**
     * Returns a boxed value converted from the value of the given
     * ObjectEntry, or <tt>null</tt> if not requested.
     * @param metaEntry the current metadata ObjectEntry
     * @param boxed whether to return a boxed value or <tt>null</tt>
     */
    public Object readNullable(ObjectEntry metaEntry, boolean boxed) {
        // When boxed is false, the entry's value is not read at all.
        if (boxed)
            return convertFromObject(metaEntry.getValue());
        else return null;
    }

    /**
     * Returns a primitive boxed value from a given value object of
     * the right Java class or <tt>null</tt> if not applicable.
     * @param value the value object of the right (primitive) class
     * @return boxed value
     */
    public Object convertFromObject(Object value) { return null; }

    /**
     * Called during transaction rollbacks with the original
     * field's value which enables ExpressionType implementations
     * to perform any necessary operations, e.g., to release
     * resources acquired by the object.
     * @param originalValue the original field's value (or <tt>null</tt>)
     * @param newValue the replacing new value (or <tt>null</tt>)
     */
    public void rollback(Object originalValue, Object newValue) {}

    /**
     * Determines whether the type of the given code matches this type mask
     * or is a managed class assignable to this type's class.
     */
    public final boolean isAssignableFrom(int otherCode) {
        // The other code is compared with the mask (code shifted by four), not with the raw code.
        // For example, a type with code 0x09 matches only 0x90 here.
        if (otherCode == getTypeMask()) // requested type match
            return true;
        else { // requested type mismatch - check potential sub-classes
            ExpressionType refType = store.getSchemeById(otherCode);
            // A registered type that is not a ManagedClassMeta is rejected outright. Only managed
            // classes go on to the class-hierarchy check.
            if ((refType != null) && !(refType instanceof ManagedClassMeta))
                return false;
            else
                return isAssignableFrom(refType);
        }
    }

    /**
     * Determines whether the given class is assignment compatible with this
     * type's class.
     */
    public boolean isAssignableFrom(ExpressionType type) {
        // The identity check returns early without resolving any Java class.
        if (type == this)
            return true;
        Class cls1 = this.getJavaClass();
        Class cls2 = type.getJavaClass();
        // This returns false when either class cannot be resolved, rather than throwing.
        return (cls1 != null) && (cls2 != null) && cls1.isAssignableFrom(cls2);
    }

    /**
     * Reads this field's value from a binary stream and consumes it.
     * By default the value is skipped.
     * @param fieldIndex the index of the currently processed field
     * @param stream the binary stream to read from
     * @param isIndexed indicates how should this field's serialized value be
     * consumed
     * @param consumer the event sink that should consume the data
     */
    public void readField(long fieldIndex, BinaryBuffer stream, boolean isIndexed,
                          EventSink consumer) throws IOException {
        // The value must still be consumed so that the stream is positioned at the next field.
        skipValue(stream); // skip nested objects by default
    }

    /**
     * Passes this field's value from a binary stream to a field sink,
     * surrounded by the field's begin and end notifications.
     * @param fieldIndex the index of the currently processed field
     * @param stream the binary stream to read from
     * @param changeTracker the sink receiving the field value
     */
    public void writeField(long fieldIndex, BinaryBuffer stream,
                           FieldSink changeTracker) {
        // The sink depends on this order: begin, then the data, then end, all with the same field
        // index.
        changeTracker.startObject(fieldIndex, this);
        this.writeFieldData(stream, changeTracker);
        changeTracker.endObject(fieldIndex, this);
    }

    /**
     * Passes this field's value from a binary stream to a field sink.
     * @param stream the binary stream to read from
     * @param sink the field sink receiving the value
     */
    public abstract void writeFieldData(BinaryBuffer stream, FieldSink sink);

    /**
     * Reads a primitive value of the given type from a stream and delivers
     * it to a sink.
     * @param stream the binary stream containing the value
     * @param typeCode type code value of the primitive
     * @param sink the sink to which the value should be delivered
     */
    static void writeByType(BinaryBuffer stream, int typeCode, FieldSink sink) {
        // This must read exactly the widths that skipByType skips for the same code, or mixed read
        // and skip paths will fall out of step.
        switch (typeCode) {
            case TYPE_CODE_12: sink.writeBoolean(stream.readBoolean()); break;
            case TYPE_BYTE: sink.writeByte(stream.readByte()); break;
            case TYPE_SHORT: sink.writeShort(stream.readShort()); break;
            case TYPE_CHAR: sink.writeChar(stream.readChar()); break;
            case TYPE_FLOAT: sink.writeFloat(stream.readFloat()); break;
            case TYPE_DOUBLE: sink.writeDouble(stream.readDouble()); break;
            case TYPE_INT: sink.writeInt(stream.readIntValue()); break;
            case TYPE_LONG: sink.writeLong(stream.readLongValue()); break;
            default: throw Logger.newInternalException();
        }
    }

    /**
     * Resets cached java class, if any.
     */
    public final void resetClass() {
        // The next getJavaClass() call looks the class up again through the store.
        javaClass = null;
    }

    public String getPackagePattern() {
        // For example, class "a.b.C" gives "a.b.*".
        return getJavaClass().getPackage().getName() + ".*";
    }

    public Object newInstanceFrom(String source) {
        if (source != null)
            try {
                // The String class is looked up once and kept in a static field.
                Class strClass = (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")); 
                // This tries a public constructor that takes one String. Any failure, including no
                // such constructor, falls through to the no-argument constructor.
                return getJavaClass().getConstructor(strClass).newInstance(new String[]{source});
            } catch(Exception e) {} // no usable String constructor
        try {
            // A null source goes straight to this path. The result is null when no no-argument
            // instance can be created either.
            return getJavaClass().newInstance();
        } catch(Exception e) {
            return null;
        }
    }
    static Class stringClass;

    public void addCompletions(String members, List completions,
                               String usage) {
        // With no member prefix, only operators are offered, and "==" and "!=" are left out when
        // usage is "ordering".
        if (members == null) {
            completions.add(new MemberItem(".", false));
            if (!("ordering".equals(usage)))
                completions.add(new MemberItem("==", true));
            if (!("ordering".equals(usage)))
                completions.add(new MemberItem("!=", true));
            return;
        }
        if (members != null) { // member access
            // Primitive or unresolved classes offer no members. Otherwise these are the public
            // methods, including inherited ones, whose names start with the prefix. An empty
            // prefix matches all of them.
            Class cls = getJavaClass();
            if ((cls != null) && !cls.isPrimitive()) {
                Method[] methods = cls.getMethods();
                // The loop runs backwards over getMethods(), which itself has no defined order,
                // and void methods are skipped.
                for (int i = methods.length; i-- > 0; ) {
                    Method method = methods[i];
                    if ((method.getReturnType() != void.class) &&
                        method.getName().startsWith(members))
                        completions.add(new MemberItem(methods[i]));
                }
            }
        }
    }

    /**
     * Adds comparison operators completions.
     */
    protected void addComparisonOperators(List list, String usage) {
        // In an ordering context, sort directions are offered instead of relational operators.
        if ("ordering".equals(usage)) {
            list.add(new MemberItem("ascending", true));
            list.add(new MemberItem("descending", true));
        } else {
            list.add(new MemberItem("<", true));
            list.add(new MemberItem("<=", true));
            list.add(new MemberItem(">", true));
            list.add(new MemberItem(">=", true));
        }
    }

    /**
     * Adds arithmetic operators completions.
     */
    protected void addArithmeticOperators(List list) {
        list.add(new MemberItem("+", true));
        list.add(new MemberItem("-", true));
        list.add(new MemberItem("*", true));
        list.add(new MemberItem("/", true));
        list.add(new MemberItem("%", true));
    }

    /**
     * Adds logical operators completions.
     */
    protected void addLogicalOperators(List list) {
        list.add(new MemberItem("&&", true));
        list.add(new MemberItem("||", true));
    }

    /**
     * Compares this ExpressionType with another ExpressionType.
     * @param type2 the compared ExpressionType
     * @return a negative number, zero or a positive number whether this
     * ExpressionType is 'less-than', 'equal' or 'bigger-then' than the
     * compared ExpressionType (based on their names).
     */
    public int compareTo(Object type2) {
        // Types are ordered by class name. An argument that is not an ExpressionType throws
        // ClassCastException.
        String name1 = this.getClassName();
        String name2 = ((ExpressionType) type2).getClassName();
        return name1.compareTo(name2);
    }

    /**
     * Returns a String representation of this type for debugging and logging
     * purposes.
     */
    public String toString() {
        return this.getDisplayName();
    }

    /**
     * Loads a class by name, rethrowing a missing class as an error.
     */
    static Class classForName(String name) {
        try {
            // The checked exception becomes an Error, so callers in static initialisers and field
            // caches need not declare it.
            return Class.forName(name);
        } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }

    }
}
