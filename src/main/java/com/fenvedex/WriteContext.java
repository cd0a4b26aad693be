/*
 * Holds the mapping of one persistent field: its name, type, primitive code, persistence mode,
 * nullability and metadata-driven settings. A context is built either from the Java type plus a
 * matching FieldMetadata2 descriptor, or from a BinaryBuffer by readFrom, which mirrors writeTo.
 * matches compares a stored mapping with current metadata to detect a changed schema. compareTo
 * orders fields by a rank computed from mode, index, owner index names and type code. getValue and
 * setValue reach values through static accessors generated per declaring class, caching the method
 * that worked.
 */
package com.fenvedex;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.jdo.JDOException;
import javax.jdo.spi.PersistenceCapable;

/**
 * Describes the database mapping of a single field of a persistent class.
 */
public final class WriteContext implements Comparable {

	private static final int SIZE_LIMIT = 5;
	private ManagedClassMeta owner;
	private int index;
	private String name;

	private String typeName;
	private Class type;

	private int primitiveCode; // ObjectDbInfo code for primitive types

	private byte persistenceMode;
	private boolean exceptionGroup;
	private boolean defaultGroup;

	private boolean nullable;

	private Boolean nullableSetting; // explicit setting from the field metadata, or null

	/**
	 * dependent and cascadeDelete are tri-state like nullableSetting: null means unspecified, and
	 * the flags keep null distinct from false.
	 */
	private Boolean dependent;
	private String elementTypeName;
	private Class elementType;
	private String mappedBy;
	private Boolean cascadeDelete;

	/**
	 * Reflection handles are cached after their first successful lookup. cachedField is resolved
	 * again when an entity comes from a different class loader.
	 */
	private Field reflectField;
	private Method setterMethod;
	private Field cachedField;
	private Method getterMethod;

	WriteContext(int index, Class type, String name, byte persistenceModifier, ManagedClassMeta owner, List descriptors) {

		this.owner = owner;
		this.index = index;

		// A primitive field gets a nonzero code and is marked nullable here. applyNullDefault then
		// does not run for it, and a descriptor cannot change its nullable value.
		if (type.isPrimitive()) {
			primitiveCode = ObjectDbInfo.forName(type.getName(), false);
			nullable = true;
		}

		typeName = type.getName();
		this.type = type;
		this.name = name;
		persistenceMode = persistenceModifier;

		ClassRegistry registry = owner.getStore();

		// Set default settings:
		if (primitiveCode == 0) {
			applyNullDefault(registry);
		}

		// Look for metadata record of the field and load settings:
		if (descriptors != null) {
			// Descriptors are searched from the end and only the first match is used. The matched
			// descriptor is removed from the caller's list, so each descriptor is consumed by at
			// most one field.
			for (int i = descriptors.size(); i-- > 0;) {
				FieldMetadata2 fm = (FieldMetadata2)descriptors.get(i);
				if (name.equals(fm.getName())) {
					applyDescriptor(fm, registry);
					descriptors.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Only the stored values are restored. The Class object and the reflection caches stay unset
	 * on this path.
	 */
	WriteContext(int index, BinaryBuffer input, ManagedClassMeta owner) {
		this.owner = owner;
		this.index = index;
		readFrom(input);
	}

	private void applyDescriptor(FieldMetadata2 fm, ClassRegistry registry) {
		nullableSetting = fm.getNullable();
		dependent = fm.getElementDefaultFetchGroup();
		cascadeDelete = fm.getKeyDefaultFetchGroup();
		if (primitiveCode == 0) {
			if (nullableSetting != null) {
				nullable = nullableSetting;
			}
		}
		elementTypeName = fm.getElementType();
		if (elementTypeName != null) {

			// An element type with a primitive code resolves to its wrapper class. Any other name
			// is loaded through the class registry.
			int elementCode = ObjectDbInfo.forName(elementTypeName, true);
			if (elementCode != 0) {
				elementType = ObjectDbInfo.wrapperClass(elementCode);
			} else {
				elementType = owner.getStore().loadClassByName(elementTypeName);
			}
		}
		mappedBy = fm.getKeyType();
		// The comparison ignores case. Any value other than these two, including a missing one,
		// leaves both group flags false.
		if ("exception".equalsIgnoreCase(fm.getNullValue())) {
			exceptionGroup = true;
		} else if ("default".equalsIgnoreCase(fm.getNullValue())) { // ignore explicit 'none' setting
			defaultGroup = true;
		}
	}

	void applyNullDefault(ClassRegistry registry) {
		// Arrays and java.* types other than Object become nullable. Other reference types stay
		// non-nullable unless the descriptor applied later says otherwise.
		if (primitiveCode != 0 || type.isArray()) {
			nullable = true;
		} else {
			if (typeName.startsWith("java.")) {
				if (type != Object.class) {
					nullable = true;
				}
			}
		}
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return typeName;
	}

	public String getSignature() {
		String signature = typeName;
		// A primitive yields its descriptor character. An array keeps its own name, and any other
		// class is wrapped as L...; before dots become slashes. For example, java.lang.String
		// becomes Ljava/lang/String; and [Ljava.lang.Object; becomes [Ljava/lang/Object;.
		if (primitiveCode != 0) {
			return String.valueOf(ObjectDbInfo.descriptorChar(primitiveCode));
		}
		if (signature.charAt(0) != '[') { // Array?
			signature = "L" + signature + ";";
		}
		return signature.replace('.', '/');
	}

	public int getPrimitiveCode() {
		return primitiveCode;
	}

	public boolean isSimpleType() {
		return primitiveCode != 0 || "java.lang.String".equals(typeName);
	}

	public byte getPersistenceMode() {
		return persistenceMode;
	}

	public boolean isPersistent() {
		return persistenceMode != 4;
	}

	public boolean isTransactional() {
		return persistenceMode == 5;
	}

	public boolean isExceptionGroup() {
		return exceptionGroup;
	}

	public boolean isDefaultGroup() {
		return defaultGroup;
	}

	public boolean isNullable() {
		return nullable;
	}

	public Boolean getDependent() {
		return dependent;
	}

	public String getElementTypeName() {
		return elementTypeName;
	}

	public Class getElementType() {
		return elementType;
	}

	public Boolean getCascadeDelete() {
		return cascadeDelete;
	}

	/**
	 * Returns the reference type of the field.
	 */
	public Class getFieldType() {
		if (primitiveCode != 0) {
			return ObjectDbInfo.primitiveClass(primitiveCode);
		}
		// Non-primitive types are resolved by name through the class registry. An unknown name
		// raises NoClassDefFoundError rather than returning null.
		Class type = owner.getStore().findClass(typeName);
		if (type == null) {
			throw new NoClassDefFoundError(typeName);
		}
		return type;
	}

	/**
	 * Finds the corresponding reflective field object.
	 */
	public Field getReflectField() {
		// The field is looked up once on the owner's Java class and made accessible. Any failure
		// is logged as fatal and null is returned, so callers must handle null.
		try {
			if (reflectField == null) {
				reflectField = owner.getJavaClass().getDeclaredField(name);
				reflectField.setAccessible(true);
			}
			return reflectField;
		} catch (Exception x) {
			Logger.getRoot().logFatal(x);
			return null;
		}
	}

	/**
	 * Contexts are compared by their sort rank and then by their index.
	 */
	public int compareTo(Object obj) {
		WriteContext bd = (WriteContext)obj;
		// Rank decides first, and equal ranks fall back to the field index, which gives a
		// deterministic order.
		int r = computeSortRank() - bd.computeSortRank();
		if (r != 0) {
			return r;
		}
		return index - bd.index;
	}

	private int computeSortRank() {
		// A lower rank sorts first. A persistent field starts at 7. It loses 4 if transactional or
		// if its index is 64 or more, 2 if any owner index name matches it, and 1 for type code
		// 13. For example, an indexed transactional field of type code 13 gets 7 - 4 - 2 - 1 = 0.
		// A non-persistent field gets 8 and sorts last.
		if (isPersistent()) {
			int rank = 7;
			if (isTransactional() || index >= 64) {
				rank -= 4;
			}
			String[] indexNames = owner.getIndexNames();
			for (int i = indexNames.length; i-- > 0;) {
				if (matchesPattern(indexNames[i])) {
					rank -= 2;
					break;
				}
			}
			if (ObjectDbInfo.typeCodeOfName(typeName) == 13) {
				--rank;
			}
			return rank;
		}
		return 8;
	}

	public boolean matchesPattern(String pattern) {
		// A pattern matches when it equals the name or continues with '.' or '*' right after the
		// name. For field 'a', the patterns 'a', 'a.b' and 'a*' match, but 'ab' does not.
		if (pattern.startsWith(name)) {
			int len = name.length();
			if (pattern.length() == len) {
				return true;
			}
			char c = pattern.charAt(len);
			if (c == '.' || c == '*') {
				return true;
			}
		}
		return false;
	}

	void writeTo(BinaryBuffer output) {
		// The order and widths must mirror readFrom: four strings, the mode byte, the flags int,
		// then four reserved packed zeros.
		output.writeString(name);
		output.writeString(typeName);
		output.writeString(elementTypeName);
		output.writeString(mappedBy);
		output.writeByte(persistenceMode);
		output.writeInt(getFlags());
		for (int i = 4; i-- > 0;) {
			output.writePackedInt(0);
		}
	}

	private int getFlags() {
		// Each tri-state Boolean uses two bits, the first meaning null and the second meaning
		// true; neither bit means false. For example, a nullable non-primitive with
		// nullableSetting FALSE, dependent null and cascadeDelete TRUE gives 0x200 | 0x1000 |
		// 0x4000 | 0x8000 = 0xD200.
		int flags = 0;
		if (primitiveCode != 0) {
			flags |= 0x100;
		}
		if (nullable) {
			flags |= 0x200;
		}
		if (nullableSetting == null) {
			flags |= 0x400;
		} else if (nullableSetting.booleanValue()) {
			flags |= 0x800;
		}
		if (dependent == null) {
			flags |= 0x1000;
		} else if (dependent.booleanValue()) {
			flags |= 0x2000;
		}
		if (cascadeDelete == null) {
			flags |= 0x4000;
		} else if (cascadeDelete.booleanValue()) {
			flags |= 0x8000;
		}
		if (exceptionGroup) {
			flags |= 0x01;
		}
		if (defaultGroup) {
			flags |= 0x02;
		}
		return flags;
	}

	void readFrom(BinaryBuffer input) {
		name = input.readString();
		typeName = input.readString();
		elementTypeName = input.readString();
		mappedBy = input.readString();
		persistenceMode = input.readByte();
		applyFlags(input.readInt());
		input.skipReserved(4);
	}

	private void applyFlags(int flags) {
		// The primitive code itself is not stored. It is recomputed from the type name when bit
		// 0x100 is set.
		if ((flags & 0x100) != 0) {
			primitiveCode = ObjectDbInfo.forName(typeName, false);
		}
		nullable = (flags & 0x200) != 0;
		nullableSetting = ((flags & 0x400) != 0) ? null : (((flags & 0x800) != 0) ? Boolean.TRUE : Boolean.FALSE);
		dependent = ((flags & 0x1000) != 0) ? null : (((flags & 0x2000) != 0) ? Boolean.TRUE : Boolean.FALSE);
		cascadeDelete = ((flags & 0x4000) != 0) ? null : (((flags & 0x8000) != 0) ? Boolean.TRUE : Boolean.FALSE);
		exceptionGroup = (flags & 0x01) != 0;
		defaultGroup = (flags & 0x02) != 0;
	}

	/**
	 * Returns 'false' when there is a difference in the database mapping of this field and the specified field.
	 */
	boolean matches(FieldMetadata2 fm, Class type, String name, byte persistenceMode) {

		// A difference in name, type name, element type, null-value groups, key type, persistence
		// mode or any of the three tri-state settings returns false. Without a descriptor, every
		// descriptor-derived value must be unset.
		if (!this.name.equals(name)) {
			return false;
		}
		if (!typeName.equals(type.getName())) {
			return false;
		}

		if (fm != null) {
			if (!equalsNullable(fm.getElementType(), elementTypeName)) {
				return false;
			}
			boolean exGroup = "exception".equalsIgnoreCase(fm.getNullValue());
			if (exceptionGroup != exGroup) {
				return false;
			}
			boolean defGroup = "default".equalsIgnoreCase(fm.getNullValue());
			if (defaultGroup != defGroup) {
				return false;
			}
			if (!equalsNullable(fm.getKeyType(), mappedBy)) {
				return false;
			}
		} else {
			if (elementTypeName != null) {
				return false;
			}
			if (mappedBy != null) {
				return false;
			}
		}

		if (this.persistenceMode != persistenceMode) {
			return false;
		}

		if (fm != null) {
			if (nullableSetting != fm.getNullable()) {
				return false;
			}
			if (dependent != fm.getElementDefaultFetchGroup()) {
				return false;
			}
			if (cascadeDelete != fm.getKeyDefaultFetchGroup()) {
				return false;
			}
		} else {
			if (nullableSetting != null) {
				return false;
			}
			if (dependent != null) {
				return false;
			}
			if (cascadeDelete != null) {
				return false;
			}
		}

		return true;
	}

	private static boolean equalsNullable(String s1, String s2) {
		if (s1 == null) {
			return s2 == null;
		}
		return s1.equals(s2);
	}

	/**
	 * Returns the byte size of the field, or a negative value for other types: -3 for strings and -4 for other reference types.
	 */
	byte getSlotSize() {
		// A primitive with a positive size returns that size. Otherwise, codes 4 and 5 map to -1
		// and -2, and any other sizeless primitive raises an internal exception.
		if (primitiveCode != 0) {
			int size = ObjectDbInfo.getSize(primitiveCode);
			if (size > 0) {
				return (byte)size;
			}
			if (primitiveCode == 4) {
				return -1;
			}
			if (primitiveCode == 5) {
				return -2;
			}
			throw Logger.newInternalException();
		}
		if ("java.lang.String".equals(typeName)) {
			return -3;
		}
		return -4;
	}

	/**
	 * Uses reflection to modify the field of an entity instance.
	 */
	public void setValue(Object entity, Object value) {

		// The cached static setter is tried first; any failure falls through to a fresh search.
		// The search starts at the entity's class and tries the field type, then Object, as the
		// second parameter type. If the invoke fails, the entity is marked dirty and the field is
		// set by reflection. If no class below Object has the setter, the error is logged and
		// shown in a dialog instead of being thrown.
		Object[] args = { entity, value };

		if (setterMethod != null) {
			try {
				setterMethod.invoke(null, args);
				return;
			} catch (Exception x) {
				// fall back to looking up the setter again
			}
		}

		Class type = entity.getClass();
		do {
			// The enhancer names each accessor after its declaring class (FieldMetadata).
			String methodName = ClassEnhancerTask.jdoSetterName(new ByteString(type.getName().replace('.', '/'))) + name;
			try {
				try {
					setterMethod = type.getDeclaredMethod(methodName, type, getFieldType());
				} catch (Exception nsm) {
					setterMethod = type.getDeclaredMethod(methodName, type, Object.class);
				}

				try {
					setterMethod.setAccessible(true);
					setterMethod.invoke(null, args);
				} catch (Exception e) {
					ObjectStateManager state = (ObjectStateManager)DatabaseSession.entries.get(entity);
					state.makeDirty((PersistenceCapable)entity, name);
					getReflectFieldFor(entity).set(entity, value);
				}

				break;
			} catch (Exception x) {
				type = type.getSuperclass();
				if (type == Object.class) {
					Logger.getRoot().logFatal(x);
					MainWindow.showMessageDialog("Object Modification Error", x);
					break;
				}
			}
		} while (true);
	}

	private Field getReflectFieldFor(Object entity) {
		try {
			// When the class loaders differ, the owner class is loaded through the entity's loader
			// so that set() accepts this entity.
			if (cachedField == null || entity.getClass().getClassLoader() != cachedField.getDeclaringClass().getClassLoader()) {
				cachedField = Class.forName(owner.getClassName(), true, entity.getClass().getClassLoader()).getDeclaredField(name);
				cachedField.setAccessible(true);
			}
			return cachedField;
		} catch (Exception x) {
			Logger.getRoot().logFatal(x);
			return null;
		}
	}

	/**
	 * Follows the same lookup as setValue. A JDOException thrown by the getter is rethrown
	 * unwrapped from InvocationTargetException. Other failures continue up the superclass chain,
	 * and if no class below Object has the getter, a user exception is thrown.
	 */
	public java.lang.Object getValue(Object entity) {

		Object[] args = { entity };

		if (getterMethod != null) {
			try {
				return getterMethod.invoke(null, args);
			} catch (Throwable x) {
				if (x instanceof InvocationTargetException) {
					x = ((InvocationTargetException)x).getTargetException();
				}
				if (x instanceof JDOException) {
					throw (JDOException)x;
				}
			}
		}

		Class type = entity.getClass();
		do {
			// The enhancer names each accessor after its declaring class (FieldMetadata).
			String methodName = ClassEnhancerTask.jdoGetterName(new ByteString(type.getName().replace('.', '/'))) + name;
			try {
				getterMethod = type.getDeclaredMethod(methodName, type);
				getterMethod.setAccessible(true);
				return getterMethod.invoke(null, args);
			} catch (Throwable x) {
				if (x instanceof InvocationTargetException) {
					x = ((InvocationTargetException)x).getTargetException();
				}
				if (x instanceof JDOException) {
					throw (JDOException)x;
				}
				type = type.getSuperclass();
				if (type == Object.class) {
					throw Logger.newUserException("Error reading field", x);
				}
			}
		} while (true);
	}

	/**
	 * Returns the owner managed class.
	 */
	public ManagedClassMeta getOwner() {
		return owner;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Callback that writes to a binary buffer.
	 */
	public static interface FieldWriter {
		void write(BinaryBuffer output);
	}

	/**
	 * Converts the JVM class name to Java class name (e.g. '[Z' -> 'boolean[]', '[[S' -> 'short[][]', '[Ljava.lang.Object;' -> 'java.lang.Object[]').
	 */
	public static String toJavaTypeName(String type) {
		if (type.charAt(0) != '[') {
			return type;
		}
		// The number of '[' characters sets the number of bracket pairs. For '[[S', the last '['
		// is at 1, so len is 2, which gives two pairs, and 'S' maps to code 3. For an 'L' element,
		// the leading 'L' and the trailing ';' are cut off.
		int len = type.lastIndexOf('[') + 1;
		String brackets = "[]";
		int depth = len;
		while (--depth > 0) {
			brackets += "[]";
		}
		char c = type.charAt(len);
		if (c == 'L') { // class -> 'java.lang.Object[]'
			return type.substring(len + 1, type.length() - 1) + brackets;
		}
		int primitiveCode = 0;
		switch (c) {
			case 'Z':
				primitiveCode = 12;
				break;
			case 'B':
				primitiveCode = 1;
				break;
			case 'C':
				primitiveCode = 2;
				break;
			case 'S':
				primitiveCode = 3;
				break;
			case 'I':
				primitiveCode = 4;
				break;
			case 'J':
				primitiveCode = 5;
				break;
			case 'F':
				primitiveCode = 6;
				break;
			case 'D':
				primitiveCode = 7;
				break;
			default:
				break;
		}
		String typeName = ObjectDbInfo.primitiveClass(primitiveCode).getName();
		return typeName + brackets;
	}
}
