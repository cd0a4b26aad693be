package com.fenvedex;

/**
 * The enhancer's view of one field of a persistence capable class: how it is managed, and the
 * static accessors that stand for its reads and writes in enhanced code. The accessors belong to
 * the declaring class: the getter has descriptor (L&lt;owner&gt;;)T and the setter
 * (L&lt;owner&gt;;T)V, named by ClassEnhancerTask.jdoGetterName/jdoSetterName of the owner plus
 * the field name. Instances sort by field name, which sets the JDO field numbers.
 */
public final class FieldMetadata implements Comparable {

    /** ACC_SYNTHETIC, which ClassFile does not name */
    private static final int ACC_SYNTHETIC = 0x1000;

    /** The field type descriptors that belong to the default fetch group unless the metadata says otherwise */
    private static final String[] DEFAULT_FETCH_GROUP_TYPES = {
        "Ljava/lang/String;", "Ljava/lang/Boolean;", "Ljava/lang/Character;", "Ljava/lang/Byte;",
        "Ljava/lang/Short;", "Ljava/lang/Integer;", "Ljava/lang/Long;", "Ljava/lang/Float;",
        "Ljava/lang/Double;", "Ljava/lang/Number;", "Ljava/math/BigDecimal;", "Ljava/math/BigInteger;",
        "Ljava/util/Date;", "Ljava/util/Locale;", "Ljava/util/Currency;",
    };

    private ClassEnhancerTask task;
    private ByteString ownerName;
    private ByteString fieldName;
    private ByteString typeName;
    private boolean primaryKey;
    private int modifiers;
    private String persistenceModifier;
    private boolean defaultFetchGroup;

    private PrimitiveType typeCategory;
    private ByteString getterName;
    private ByteString getterDesc;
    private ByteString setterName;
    private ByteString setterDesc;

    /**
     * @param task the task of the declaring class, or null when the class is built from a stored
     *        schema
     * @param ownerName the internal name of the declaring class
     * @param fieldName the field name
     * @param typeName the field descriptor
     * @param primaryKey whether the field is part of the primary key
     * @param modifiers the access flags of the field
     * @param persistenceModifier "persistent", "transactional" or "none"
     * @param defaultFetchGroup whether the field is in the default fetch group
     */
    FieldMetadata(ClassEnhancerTask task, ByteString ownerName, ByteString fieldName, ByteString typeName,
            boolean primaryKey, int modifiers, String persistenceModifier, boolean defaultFetchGroup) {
        this.task = task;
        this.ownerName = ownerName;
        this.fieldName = fieldName;
        this.typeName = typeName;
        this.primaryKey = primaryKey;
        this.modifiers = modifiers;
        this.persistenceModifier = persistenceModifier;
        this.defaultFetchGroup = defaultFetchGroup;
    }

    /**
     * Describes a field of a class file. Returns null for a field that can never be managed: a
     * static, final or synthetic one. Otherwise the metadata decides, and by default a transient
     * field is not managed and any other field is persistent.
     *
     * @param field the field in the class file
     * @param task the task of the declaring class
     * @param xml the field's JDO metadata, or null
     * @param resolver the resolver of the enhancement run; a field is described without it
     */
    static FieldMetadata create(FieldInfo field, ClassEnhancerTask task, FieldMetadata2 xml, TypeResolver resolver) {
        int flags = field.getModifiers();
        String modifier = (xml != null) ? xml.getPersistenceModifier() : null;
        if ((flags & (ClassFile.ACC_STATIC | ClassFile.ACC_FINAL | ACC_SYNTHETIC)) != 0) {
            if (modifier != null && !"none".equals(modifier) && !Enhancer2.noWarn) {
                System.err.println("Warning: Field '" + field.getName() + "' of class '" +
                    task.getClassFile().getClassName() + "' is static or final and cannot be " + modifier + ".");
            }
            return null;
        }
        if (modifier == null) {
            modifier = ((flags & ClassFile.ACC_TRANSIENT) != 0) ? "none" : "persistent";
        }
        Boolean fetch = (xml != null) ? xml.getDefaultFetchGroup() : null;
        boolean defaultFetchGroup = (fetch != null) ? fetch.booleanValue() : isDefaultFetchGroupType(field.getType());
        boolean primaryKey = (xml != null) && xml.isPrimaryKey();
        return new FieldMetadata(task, task.getClassFile().getInternalName(), field.getName(), field.getType(),
            primaryKey, flags, modifier, defaultFetchGroup);
    }

    /**
     * Primitive fields and fields of the simple value types are in the default fetch group.
     */
    private static boolean isDefaultFetchGroupType(ByteString descriptor) {
        if (descriptor.length() == 1) {
            return true;
        }
        String name = descriptor.toString();
        for (int i = DEFAULT_FETCH_GROUP_TYPES.length; i-- > 0;) {
            if (DEFAULT_FETCH_GROUP_TYPES[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the field is persistent or transactional, so that its accesses go through the
     * accessors.
     */
    boolean isManaged() {
        return isPersistent() || isTransactional();
    }

    boolean isPersistent() {
        return "persistent".equals(persistenceModifier);
    }

    boolean isTransactional() {
        return "transactional".equals(persistenceModifier);
    }

    /**
     * Whether the field is persistent and in the default fetch group: it is read directly while the
     * object's flags allow.
     */
    boolean isDefaultPersistent() {
        return isPersistent() && defaultFetchGroup;
    }

    /**
     * Whether the field is a persistent primary key field, whose writes always go through the
     * state manager.
     */
    boolean isProxy() {
        return isPersistent() && primaryKey;
    }

    ByteString getFieldName() {
        return fieldName;
    }

    /**
     * Returns the field descriptor.
     */
    ByteString getTypeName() {
        return typeName;
    }

    PrimitiveType getTypeCategory() {
        if (typeCategory == null) {
            typeCategory = PrimitiveType.forDescriptor(typeName);
        }
        return typeCategory;
    }

    /**
     * Returns the access bits of the field (public, private, protected), which the accessors
     * share.
     */
    int getModifiers() {
        return modifiers & (ClassFile.ACC_PUBLIC | ClassFile.ACC_PRIVATE | ClassFile.ACC_PROTECTED);
    }

    ByteString getGetterName() {
        if (getterName == null) {
            String prefix = (task != null) ? task.getGetterName() : ClassEnhancerTask.jdoGetterName(ownerName);
            getterName = new ByteString(prefix + fieldName);
        }
        return getterName;
    }

    ByteString getGetterDesc() {
        if (getterDesc == null) {
            getterDesc = new ByteString("(L" + ownerName + ";)" + typeName);
        }
        return getterDesc;
    }

    ByteString getSetterName() {
        if (setterName == null) {
            String prefix = (task != null) ? task.getSetterName() : ClassEnhancerTask.jdoSetterName(ownerName);
            setterName = new ByteString(prefix + fieldName);
        }
        return setterName;
    }

    ByteString getSetterDesc() {
        if (setterDesc == null) {
            setterDesc = new ByteString("(L" + ownerName + ";" + typeName + ")V");
        }
        return setterDesc;
    }

    /**
     * Returns the method ref of the getter in the given pool.
     */
    int getReaderIndex(ConstantPool constantPool) {
        return constantPool.addMethodRef(ownerName, getGetterName(), getGetterDesc());
    }

    /**
     * Returns the method ref of the setter in the given pool.
     */
    int getWriterIndex(ConstantPool constantPool) {
        return constantPool.addMethodRef(ownerName, getSetterName(), getSetterDesc());
    }

    public int compareTo(Object obj) {
        return fieldName.compareTo(((FieldMetadata) obj).fieldName);
    }
}
