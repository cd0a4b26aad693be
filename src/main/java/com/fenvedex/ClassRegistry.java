package com.fenvedex;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Registry of type schemes, keyed by scheme id, Java class and class name.
 * Schema changes (class additions, removals and renames, and field renames)
 * are kept as pending records until they are committed or rolled back.
 * 
 * @see TypeMapping
 * @see ManagedClassMeta
 */
public final class ClassRegistry implements TypeCodes2, TypeCodes {
	/**
	 * The data store that holds the stored class schemes.
	 */
	private DataStore2 dataStore;

	/**
	 * The class loader used as the loader of last resort for loading classes.
	 */
	private ClassLoader classLoader;

	/**
	 * An optional override loader.
	 */
	private ClassLoader overrideLoader;

	/**
	 * Registry maps scheme ids to the corresponding scheme objects.
	 */
	private IntCache schemeById = new IntCache(101, 0.5f);

	/**
	 * Registry maps Java classes to the corresponding scheme objects.
	 */
	private HashMap schemeByClass = new HashMap(101, 0.5f);

	/**
	 * Registry maps class names to the corresponding scheme objects.
	 */
	private HashMap schemeByName = new HashMap(101, 0.5f);

	/**
	 * A special scheme used for strings that pass the BinaryBuffer check.
	 */
	private ExpressionType stringScheme;

	/**
	 * A special scheme used for the other strings.
	 */
	private ExpressionType objectScheme;

	/**
	 * Buffer instance (not used by this class).
	 */
	private BinaryBuffer buffer = new BinaryBuffer();

	/**
	 * Holds the schema changes pending since the last commit or rollback.
	 */
	private ArrayList pendingChanges = new ArrayList(8);

	/**
	 * True if a custom class loader was set with setCustomLoader.
	 */
	private boolean customLoaderSet;

	/**
	 * Caches class lookups to speed up searching for the same class names.
	 */
	private HashMap classLookupCache = new HashMap(101);

	/**
	 * The managed interface.
	 */
	private static final Class managedInterface = (ClassRegistry.managedInterfaceClass == null ? (ClassRegistry.managedInterfaceClass = classForName("com.fenvedex.IManaged")) : ClassRegistry.managedInterfaceClass);

	/**
	 * Cached class object of the managed interface.
	 */
	static Class managedInterfaceClass;

	/**
	 * Test mode: forces new schemes and logs all managed schemes on commit.
	 */
	private static boolean debug = false;

	/**
	 * Constructs a ClassRegistry object and registers built-in schemes.
	 * 
	 * @param dataStore
	 *            A reference to the DataStore.
	 * @param classLoader
	 *            An optional class loader for use when class definitions cannot
	 *            be otherwise resolved (the context class loader will be
	 *            checked first)
	 */
	public ClassRegistry(DataStore2 dataStore, ClassLoader classLoader) {
		this.dataStore = dataStore;
		setClassLoader(classLoader);

		// Create special schemes for strings
		stringScheme = new EditableType(this, 9);
		// These two instances are kept outside the registries, so clearCaches does not replace
		// them.
		objectScheme = new EditableType(this, 10);
	}

	/**
	 * Initialization hook (does nothing).
	 */
	public void init() {
	}

	/**
	 * Returns the data store.
	 */
	public DataStore2 getDataStore() {
		return dataStore;
	}

	/**
	 * Sets the class loader used to load persistence-capable classes.
	 */
	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * Retrieves the class loader used to load user classes.
	 */
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	/**
	 * Changes the class loader used to load persistence-capable classes (when
	 * set it overrides all other loaders).
	 * 
	 * @param overrideLoader
	 *            An external class loader used to override all other loaders.
	 * @return The existing override loader (if any).
	 */
	public ClassLoader setOverrideLoader(ClassLoader overrideLoader) {
		// The previous loader is returned so callers can restore it afterwards.
		ClassLoader prev = this.overrideLoader;
		this.overrideLoader = overrideLoader;
		return prev;
	}

	/**
	 * Undoes the effect of the setOverrideLoader method (if it was called).
	 */
	public void clearOverrideLoader() {
		overrideLoader = null;
	}

	/**
	 * Retrieves the Class object for a class, trying the override loader, the
	 * context class loader, the configured loader and this class's loader.
	 * 
	 * @param className
	 *            The dot-delimited name of the class to load.
	 * @return The requested class, or null if the class cannot be resolved.
	 */
	public Class loadClassByName(String className) {

		// Loaders are tried in a fixed order: override, context, configured, then this class's own
		// loader. Each miss is logged, and null comes only after all four fail.
		if (overrideLoader != null) {
			try {
				return Class.forName(className, true, overrideLoader);
			} catch (ClassNotFoundException cnfe) {
				Logger.getRoot().logError(cnfe);
			}
		}

		try {
			return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException cnfe) {
			Logger.getRoot().logError(cnfe);
		}

		try {
			return Class.forName(className, true, classLoader);
		} catch (ClassNotFoundException cnfe) {
			Logger.getRoot().logError(cnfe);
		}

		try {
			return Class.forName(className, true, this.getClass().getClassLoader());
		} catch (ClassNotFoundException cnfe) {
			Logger.getRoot().logError(cnfe);
			return null;
		}
	}

	// ========== Reading of fields ========== //

	/**
	 * Skips a field entry in the given buffer, leaving the buffer position at
	 * the next entry.
	 * 
	 * @param objectDataBlob
	 *            The buffer from which the data is read.
	 */
	public void readObject(BinaryBuffer objectDataBlob) {

		byte currentEntryTypeCode;

		// Non-negative codes give the byte length of a reference number, and zero marks an empty
		// entry. Negative codes are handled below; for example, -3 complements to an id length of
		// 2.
		if ((currentEntryTypeCode = objectDataBlob.readByte()) >= 0) {

			if (currentEntryTypeCode == 0) {
				return;
			}
			// Marker 127 (a value stored on its own) is followed by the id alone.
			if (currentEntryTypeCode != 127) {
				objectDataBlob.readNumber(currentEntryTypeCode);
			}
			objectDataBlob.skipEntry();

		} else {
			if (currentEntryTypeCode == -1) {
				objectDataBlob.skip(1);
			}
			// Negative codes hold the complemented length of the scheme id
			int typeId = objectDataBlob.readNumber(~currentEntryTypeCode);
			// An id of zero carries no value, so there is nothing to skip.
			if (typeId != 0) {
				// read and discard field value from the given buffer
				getSchemeById(typeId).skipValue(objectDataBlob);
			}
		}

	}

	/**
	 * Clears internal states of schemes corresponding to managed classes.
	 */
	public void clearStates() {
		// Only managed schemes reachable by name are cleared; schemes registered only by id or
		// class keep their state.
		for (Object value : schemeByName.values()) {
			if (value instanceof ManagedClassMeta) {
				((ManagedClassMeta) value).hookRegistry = null;
			}
		}
	}

	// ========== Management of scheme registries ========== //

	/**
	 * Returns the scheme with the specified id, loading and caching it if it
	 * is not cached yet.
	 * 
	 * @param typeId
	 *            The full id of the scheme (the low 4 bits hold the array
	 *            dimension).
	 * @return A built-in scheme, or a ManagedClassMeta for user classes.
	 */
	public ExpressionType getSchemeById(int typeId) {
		// All registry access locks on the data store monitor. Java monitors are reentrant, so the
		// recursive calls here and in getSchemeByClass do not deadlock on themselves.
		synchronized (dataStore) {
			// Get a cached TypeMapping
			ExpressionType typeMapping = (ExpressionType) schemeById.get(typeId);
			if (typeMapping != null) {
				return typeMapping;
			}

			// Filter the low 4 bits indicating the array nesting level
			int schemeId = typeId >> 4;

			// Non-zero low 4 bits indicate an array whose base scheme is
			// previous
			if ((typeId & 0xF) != 0) {
				// The low 4 bits count array nesting, so each level recurses one step down. For
				// example, typeId 0x52 (scheme 5, two levels) resolves 0x51 and then 0x50, and
				// wraps the base scheme twice with getArrayType.
				return getSchemeById(typeId - 1).getArrayType();
			}

			// User class schemes are stored in the data store
			if (isUserSchemeId(typeId)) {
				// Fetch the serialised scheme metadata bytes from the data
				// store
				BinaryBuffer schemeDataBlob;
				byte[] schemeBytes = dataStore.readPage(schemeId);
				if (schemeBytes == null) {
					throw Logger.newDataStoreException("Class scheme #" + schemeId + " cannot be found.");
				} else {
					schemeDataBlob = new BinaryBuffer(schemeBytes, 0);
				}

				// Create the ManagedClassMeta from the serialised scheme
				// metadata bytes
				typeMapping = new ManagedClassMeta(schemeDataBlob, this, false);
			} else {
				// Create a new instance of the given system type directly from
				// the entries of the built-in types list
				typeMapping = createPredefinedScheme(schemeId);
				if (typeMapping == null) {
					throw Logger.newInternalException();
				}
			}
			cacheScheme(typeMapping);
			return typeMapping;
		}
	}

	/**
	 * Loads up a type scheme given an instance of the type.
	 */
	public ExpressionType getSchemeForObject(Object object) {
		if (object instanceof String) {
			// Strings pick one of two schemes depending on the BinaryBuffer check. A null object
			// throws NullPointerException at getClass.
			return BinaryBuffer.isPlainString((String) object) ? stringScheme : objectScheme;
		} else {
			return getSchemeByClass(object.getClass(), true);
		}
	}

	/**
	 * Retrieves the scheme corresponding to the specified Java class.
	 * 
	 * @param javaClass
	 *            The Java class.
	 * @param createIfNeeded
	 *            True to create a new scheme if no compatible scheme exists.
	 * @return A new or existing TypeMapping object representing the scheme.
	 */
	public ExpressionType getSchemeByClass(Class javaClass, boolean createIfNeeded) {
		synchronized (dataStore) {
			// [1] Check caches for the requested scheme

			// Get actual or intended class name
			String className = javaClass.getName();

			// Look for a recent change pending for commit
			if (pendingChanges != null && !pendingChanges.isEmpty()) {
				// The scan runs newest first, so the latest change for a name wins. A pending
				// removal stops the scan and falls back to the cached registries instead of
				// returning the removed scheme.
				for (int i = pendingChanges.size(); i-- > 0;) {
					SchemeChange change = (SchemeChange) pendingChanges.get(i);
					if (className.equals(change instanceof ClassRegistry.SchemeRemoval ? change.oldName : change.newName)) {
						if (!(change instanceof ClassRegistry.SchemeRemoval)) {
							return change.scheme;
						}
						break;
					}
				}
			}

			// If a scheme is found in the cached registry, use it
			ExpressionType typeMapping = (ExpressionType) schemeByClass.get(javaClass);
			if (typeMapping != null) {
				return typeMapping;
			}

			// [2] If this is a Java array

			if (javaClass.isArray()) {
				// Get the underlying type component
				Class compClass = javaClass.getComponentType();

				// Create a scheme from the previous component type
				ExpressionType schemeOfCompClass = getSchemeByClass(compClass, createIfNeeded);
				// A component type with no scheme gets an OtherType given the type code of the
				// java.lang.Object built-in, so arrays of it can still be described.
				if (schemeOfCompClass == null) {
					schemeOfCompClass = new OtherType(this, compClass, 0);
					cacheScheme(schemeOfCompClass);
					schemeOfCompClass.setTypeCode(36);
				}

				// Create the scheme from the underlying component's typeId
				return schemeOfCompClass.getArrayType();
			}

			// [3] If this is a system/primitive type

			if (javaClass.isPrimitive() || className.startsWith("java.")) { // System-defined

				// Check list of built-in types for a compatible type
				typeMapping = createPredefinedSchemeFor(javaClass, className);
				if (typeMapping == null) {
					return null;
				}

				// If found in the list of built-in types add scheme to cache
				cacheScheme(typeMapping);

			} else { // [4] Otherwise, user defined types

				// Enhanced classes use the scheme of their superclass
				if (managedInterface.isAssignableFrom(javaClass)) {
					return getSchemeByClass(javaClass.getSuperclass(), createIfNeeded);
				}

				// Try to load scheme from storage
				typeMapping = loadSchemeBytes(className);

				// If the available scheme is not compatible with the expected
				// type
				if (typeMapping == null || !typeMapping.isSimple() || debug) {
					if (!createIfNeeded && !debug) {
						return null;
					}
					// Create new scheme compatible with newest type definition
					typeMapping = new ManagedClassMeta(this, javaClass, className, (ManagedClassMeta) typeMapping);
				}

				// Add to cached registry
				cacheScheme(typeMapping);
			}
			return typeMapping;
		}
	}

	/**
	 * Returns the scheme corresponding to the specified class name.
	 */
	public ExpressionType getSchemeByName(String className, boolean createIfNeeded) {
		synchronized (dataStore) {
			// Check caches for the requested type
			if (className.length() == 0) {
				return null;
			}
			ExpressionType typeMapping = (ExpressionType) schemeByName.get(className);
			if (typeMapping != null) {
				return typeMapping;
			} else {
				int typeCode = ObjectDbInfo.forName(className, false);
				// A nonzero code from ObjectDbInfo.forName resolves the name as a primitive class,
				// with no loader involved.
				if (typeCode != 0) {
					return getSchemeByClass(ObjectDbInfo.primitiveClass(typeCode), createIfNeeded);
				} else {
					// Try to load the class
					Class javaClass = findClass(className);
					if (javaClass != null) {
						try {
							return getSchemeByClass(javaClass, createIfNeeded);
						} catch (RuntimeException re) {
							if (debug) {
								re.printStackTrace();
							}
							// A class whose scheme cannot be built is reported as having none,
							// instead of failing the caller.
							return null; // skip class we cannot handle
						}
					}
				}
				return null;
			}
		}
	}

	public ManagedClassMeta getManagedScheme(String className) {
		ExpressionType type = getSchemeByName(className, true);
		// Built-in schemes and missing classes both give null here.
		return type instanceof ManagedClassMeta ? (ManagedClassMeta) type : null;
	}

	/**
	 * Loads a stored scheme from the data store.
	 * 
	 * @param className
	 *            Name of the target scheme.
	 * @return The scheme stored for className, or null if none is stored.
	 */
	private ManagedClassMeta loadSchemeBytes(String className) {

		byte[] schemeBytes = dataStore.readPageByName(className);
		if (schemeBytes == null) {
			// Scheme not found within data store
			return null;
		}

		BinaryBuffer schemeDataBlob = new BinaryBuffer(schemeBytes, 0);
		ManagedClassMeta typeMapping = new ManagedClassMeta(schemeDataBlob, this, false);
		return typeMapping;
	}

	/**
	 * Checks if the specified identifier is a valid user scheme id.
	 */
	public static boolean isUserSchemeId(int typeId) {
		// 1040 is 65 << 4, so this accepts full ids whose scheme part is 65 or more. Built-in
		// scheme ids stay at 36 or below.
		return typeId > 1039;
	}

	/**
	 * Registers a managed class scheme in the id registry.
	 */
	public ManagedClassMeta addScheme(ObjectIdentity typeMapping, byte[] schemeData, int typeCodeMask) {

		// Copy the scheme data after a 4-byte header
		byte[] supportBuffer = new byte[schemeData.length + 4];
		// The copy leaves the first 4 bytes of the buffer zero.
		ObjectDbInfo.arraycopy(schemeData, 0, supportBuffer, 4, schemeData.length);

		// the scheme to be added is a ManagedClassMeta object
		ManagedClassMeta managedClassMeta = (ManagedClassMeta) typeMapping;

		// Add the Managed class scheme object using its id in the registry
		schemeById.put(managedClassMeta.getTypeMask(), managedClassMeta);

		// return the Managed class scheme object
		return managedClassMeta;
	}

	/**
	 * Registers a scheme in the lookup tables.
	 */
	void cacheScheme(ExpressionType typeMapping) {

		// Only simple schemes are reachable by name and class. A scheme with type code 0 is left
		// out of the id registry and can only be found through the other two.
		if (typeMapping.isSimple()) {
			// Add the scheme object to the table using its name as its key
			schemeByName.put(typeMapping.getClassName(), typeMapping);
			// Add the scheme object to the table using its Java class as its
			// key
			schemeByClass.put(typeMapping.getJavaClass(), typeMapping);
		}

		// if the scheme type code is not zero
		if (typeMapping.getTypeCode() != 0) {
			// Add the scheme object to the table using its id as its key
			schemeById.put(typeMapping.getTypeMask(), typeMapping);
		}
	}

	/**
	 * Drops a scheme from the id registry, before it gives back its type code.
	 */
	void uncacheScheme(ExpressionType typeMapping) {
		schemeById.remove(typeMapping.getTypeMask());
	}

	/**
	 * Creates the scheme of a built-in type by its id.
	 */
	private ExpressionType createPredefinedScheme(int typeId) {
		switch (typeId) {
			case 1: return new PrimitiveMapping(this, 12, typeId);
			case 2: return new PrimitiveMapping(this, 1, typeId);
			case 3: return new PrimitiveMapping(this, 2, typeId);
			case 4: return new PrimitiveMapping(this, 3, typeId);
			case 5: return new PrimitiveMapping(this, 4, typeId);
			case 6: return new PrimitiveMapping(this, 5, typeId);
			case 7: return new PrimitiveMapping(this, 6, typeId);
			case 8: return new PrimitiveMapping(this, 7, typeId);
			// Ids 9 and 10 return the shared string schemes made in the constructor. Every other
			// id gets a new instance, and unlisted ids give null.
			case 9: return stringScheme;
			case 10: return objectScheme;
			case 11: return new LocaleHandler(this);
			case 12: return new DateMapping(this, "java.util.Date", typeId);
			case 13: return new DateMapping(this, "java.sql.Date", typeId);
			case 14: return new DateMapping(this, "java.sql.Time", typeId);
			case 15: return new DateMapping(this, "java.sql.Timestamp", typeId);
			case 16: return new BigNumberHandler(this, "java.math.BigInteger", typeId);
			case 17: return new BigNumberHandler(this, "java.math.BigDecimal", typeId);
			case 18: return new PrimitiveArrayHandler(this, 12, typeId);
			case 19: return new PrimitiveArrayHandler(this, 1, typeId);
			case 20: return new PrimitiveArrayHandler(this, 2, typeId);
			case 21: return new PrimitiveArrayHandler(this, 3, typeId);
			case 22: return new PrimitiveArrayHandler(this, 4, typeId);
			case 23: return new PrimitiveArrayHandler(this, 5, typeId);
			case 24: return new PrimitiveArrayHandler(this, 6, typeId);
			case 25: return new PrimitiveArrayHandler(this, 7, typeId);
			case 26: return new CollectionType(this, "java.util.Vector", typeId);
			case 27: return new CollectionType(this, "java.util.ArrayList", typeId);
			case 28: return new CollectionType(this, "java.util.LinkedList", typeId);
			case 29: return new CollectionType(this, "java.util.HashSet", typeId);
			case 30: return new CollectionType(this, "java.util.TreeSet", typeId);
			case 31: return new MapHandler(this, "java.util.Hashtable", typeId);
			case 32: return new MapHandler(this, "java.util.HashMap", typeId);
			case 33: return new MapHandler(this, "java.util.TreeMap", typeId);
			case 36: return new OtherType(this, "java.lang.Object", typeId);
			default: return null;
		}
	}

	/**
	 * Returns the built-in scheme for a primitive or system class, or null.
	 */
	private ExpressionType createPredefinedSchemeFor(Class javaClass, String className) {

		if (javaClass.isPrimitive()) {
			if (javaClass == Boolean.TYPE) {
				return createPredefinedScheme(18);
			}
			if (javaClass == Byte.TYPE) {
				return createPredefinedScheme(19);
			}
			if (javaClass == Character.TYPE) {
				return createPredefinedScheme(20);
			}
			if (javaClass == Short.TYPE) {
				return createPredefinedScheme(21);
			}
			if (javaClass == Integer.TYPE) {
				return createPredefinedScheme(22);
			}
			if (javaClass == Long.TYPE) {
				return createPredefinedScheme(23);
			}
			if (javaClass == Float.TYPE) {
				return createPredefinedScheme(24);
			}
			if (javaClass == Double.TYPE) {
				return createPredefinedScheme(25);
			}
		} else if (className.startsWith("java.lang.")) {
			if (className.equals("java.lang.Boolean")) {
				return createPredefinedScheme(1);
			}
			if (className.equals("java.lang.Byte")) {
				return createPredefinedScheme(2);
			}
			if (className.equals("java.lang.Character")) {
				return createPredefinedScheme(3);
			}
			if (className.equals("java.lang.Short")) {
				return createPredefinedScheme(4);
			}
			if (className.equals("java.lang.Integer")) {
				return createPredefinedScheme(5);
			}
			if (className.equals("java.lang.Long")) {
				return createPredefinedScheme(6);
			}
			if (className.equals("java.lang.Float")) {
				return createPredefinedScheme(7);
			}
			if (className.equals("java.lang.Double")) {
				return createPredefinedScheme(8);
			}
			if (className.equals("java.lang.Object")) {
				return createPredefinedScheme(36);
			}
			if (className.equals("java.lang.String")) {
				return createPredefinedScheme(9);
			}
			if (className.equals("java.lang.Locale")) {
				return createPredefinedScheme(11);
			}
		} else if (className.startsWith("java.util.")) {
			if (className.equals("java.util.Date")) {
				return createPredefinedScheme(12);
			}
			if (className.equals("java.util.Locale")) {
				return createPredefinedScheme(11);
			}
			if (className.equals("java.util.Vector")) {
				return createPredefinedScheme(26);
			}
			if (className.equals("java.util.ArrayList")) {
				return createPredefinedScheme(27);
			}
			if (className.equals("java.util.Arrays$ArrayList")) {
				// Lists from Arrays.asList share the ArrayList scheme.
				return createPredefinedScheme(27); // Arrays.asList()
			}
			if (className.equals("java.util.LinkedList")) {
				return createPredefinedScheme(28);
			}
			if (className.equals("java.util.HashSet")) {
				return createPredefinedScheme(29);
			}
			if (className.equals("java.util.TreeSet")) {
				return createPredefinedScheme(30);
			}
			if (className.equals("java.util.Hashtable")) {
				return createPredefinedScheme(31);
			}
			if (className.equals("java.util.HashMap")) {
				return createPredefinedScheme(32);
			}
			if (className.equals("java.util.TreeMap")) {
				return createPredefinedScheme(33);
			}
		} else if (className.startsWith("java.math.")) {
			if (className.equals("java.math.BigInteger")) {
				return createPredefinedScheme(16);
			}
			if (className.equals("java.math.BigDecimal")) {
				return createPredefinedScheme(17);
			}
		} else if (className.startsWith("java.sql.")) {
			if (className.equals("java.sql.Date")) {
				return createPredefinedScheme(13);
			}
			if (className.equals("java.sql.Time")) {
				return createPredefinedScheme(14);
			}
			if (className.equals("java.sql.Timestamp")) {
				return createPredefinedScheme(15);
			}
		}
		return null;
	}

	/**
	 * Locates a Class object by the dot-delimited Java name.
	 */
	public Class findClass(String javaName) {

		// Look for a cached class object
		Object value = classLookupCache.get(javaName);
		if (value != null) {
			// A failed lookup is cached as the name string itself, so any non-Class value means
			// the class was already known to be unavailable.
			return value instanceof Class ? (Class) value : null;
		}

		// Try the various class loaders
		try {
			// Load system classes using our class loader
			Class javaClass;
			// java.* names go only through the configured loader. A null loader in Class.forName
			// means the bootstrap loader.
			if (javaName.startsWith("java.")) {
				javaClass = Class.forName(javaName, true, classLoader);
			} else {
				// Load others using override, context and other loaders
				javaClass = loadClassByName(javaName);
			}

			// Put the class in the cache
			classLookupCache.put(javaName, javaClass);
			return javaClass;

		} catch (Throwable throwable) {
			// Remember the class is unavailable to avoid
			// repeating this lookup
			classLookupCache.put(javaName, javaName);
			return null;
		}
	}

	// ========== Reading of fields ========== //

	/**
	 * Reads a number of consecutive entries from a specified buffer.
	 */
	public final void readRepeated(long nextSlot, BinaryBuffer objectDataBlob, int fieldCount, EventSink xdbe) throws IOException {

		// A zero or negative count reads nothing.
		while (fieldCount-- > 0) {
			readElement(nextSlot, objectDataBlob, xdbe);
		}
	}

	/**
	 * Reads a single entry from a buffer and passes it to the fetch context.
	 */
	public void readElement(long hostId, BinaryBuffer objectDataBlob, EventSink xdbe) throws IOException {

		byte currentTypeCode;

		// Get the type code associated with the next field entry
		currentTypeCode = objectDataBlob.readByte();

		// A zero code reads nothing here, unlike readFields, which reports it with visitEmpty.
		if (currentTypeCode > 0) {
			// Restore a single field; marker 127 (a value stored on its own) has no type id.
			if (currentTypeCode != 127) {
				objectDataBlob.readNumber(currentTypeCode);
			}
			xdbe.addReference(hostId, objectDataBlob.lastNumber());
		} else if (currentTypeCode == -1) {
			objectDataBlob.skip(1);
		} else if (currentTypeCode < -1) {
			// Get the field's scheme from the complemented id length
			ExpressionType scheme = getSchemeById(objectDataBlob.readNumber(~currentTypeCode));

			// Restore a nested field
			scheme.readField(hostId, objectDataBlob, false, xdbe);
		}
	}

	/**
	 * Reads the next field entry from a field buffer and feeds the appropriate
	 * visitor methods.
	 * 
	 * @param objectDataBlob
	 *            The buffer with available bytes.
	 * @param using
	 *            A visitor that receives the field values.
	 * @param ownerScheme
	 *            The scheme of the parent scheme (if nested record).
	 */
	public void readFields(BinaryBuffer objectDataBlob, FieldSink using, ExpressionType ownerScheme) {

		byte currentTypeCode;

		// Get the type code associated with the next field entry
		currentTypeCode = objectDataBlob.readByte();

		if (currentTypeCode > 0) {
			// Restore a single field; marker 127 (a value stored on its own) has no type id.
			if (currentTypeCode != 127) {
				objectDataBlob.readNumber(currentTypeCode);
			}
			using.writeReference(objectDataBlob.lastNumber());
		} else if (currentTypeCode == 0) {
			using.writeNull();
		} else if (currentTypeCode < -1) {
			// Get the field's scheme from the complemented id length
			ExpressionType scheme = getSchemeById(objectDataBlob.readNumber(~currentTypeCode));
			// Begin of next field entry
			using.startTypeChange(scheme, ownerScheme);
			// Restore a nested field
			scheme.writeFieldData(objectDataBlob, using);
			// End of next field entry
			using.endTypeChange(scheme, ownerScheme);
		} else if (currentTypeCode == -1) {
			// The byte after a -1 code is skipped and no visitor method is called.
			objectDataBlob.skip(1);
		}
	}

	// ========== Class loader configuration ========== //

	/**
	 * Specifies a custom class loader.
	 */
	public void setCustomLoader(ClassLoader customLoader) {
		// The flag is never cleared once set, even by a later setClassLoader.
		customLoaderSet = true;
		setClassLoader(customLoader);
	}

	/**
	 * Reports if customized class loader was set.
	 */
	public boolean isCustomLoader() {
		return customLoaderSet;
	}

	// ========== Transactional schema changes ========== //

	/**
	 * Clears metadata object caches and mappings (but not pending changes).
	 */
	public void clearCaches() {
		// Pending changes survive; cleared schemes are rebuilt from the data store on the next
		// lookup.
		schemeById.clear();
		schemeByClass.clear();
		schemeByName.clear();
		classLookupCache.clear();
	}

	/**
	 * Maps a pending new class name back to the original class name.
	 */
	public String mapToOriginalName(String newName) {

		if (pendingChanges != null && !pendingChanges.isEmpty()) {
			// Walking newest to oldest follows chained renames back to the start. With A renamed
			// to B and then B to C, the name C maps to B and then to A.
			for (int i = pendingChanges.size(); i-- > 0;) {
				if (pendingChanges.get(i) instanceof NameAlias) {
					NameAlias renaming = (NameAlias) pendingChanges.get(i);
					if (newName.equals(renaming.newName)) {
						newName = renaming.oldName;
					}
				}
			}
		}
		return newName;
	}

	/**
	 * Maps an original class name to its pending new class name.
	 */
	public String mapToCurrentName(String oldName) {

		if (pendingChanges != null && !pendingChanges.isEmpty()) {
			// Walking oldest to newest follows chained renames forward. With A renamed to B and
			// then B to C, the name A maps to B and then to C.
			for (int i = 0, j = pendingChanges.size(); i < j; i++) {
				if (pendingChanges.get(i) instanceof NameAlias) {
					NameAlias renaming = (NameAlias) pendingChanges.get(i);
					if (oldName.equals(renaming.oldName)) {
						oldName = renaming.newName;
					}
				}
			}
		}
		return oldName;
	}

	/**
	 * Retrieves the set of all available schemes currently in use.
	 * 
	 * @param allKinds
	 *            True to add the schemes of built-in types as well.
	 */
	public ExpressionType[] getAllSchemes(boolean allKinds) {

		// Get the list of persistence-capable classes
		String[] classNames = dataStore.getClassNames();

		ArrayList list = new ArrayList();

		// Add the schemes of the stored classes
		for (int i = classNames.length; i-- > 0;) {
			// createIfNeeded is true, so a stored class whose scheme is not simple gets a new
			// scheme built here.
			ExpressionType scheme = getSchemeByName(classNames[i], true);
			if (scheme != null) {
				list.add(scheme);
			}
		}

		// Apply pending changes to the list
		if (pendingChanges != null && !pendingChanges.isEmpty()) {
			for (Iterator i = pendingChanges.iterator(); i.hasNext();) {
				((SchemeChange) i.next()).adjustList(list);
			}
		}

		// Sort the list and add (if requested) static types as well
		Collections.sort(list);
		if (allKinds) {
			// Built-in schemes are appended after sorting, so they stay in the fixed order below.
			addBuiltinSchemes(list);
		}

		// Finally, convert the ArrayList to an array
		return (ExpressionType[]) list.toArray(new ExpressionType[list.size()]);
	}

	/**
	 * Adds the schemes of the built-in types to the list.
	 */
	private void addBuiltinSchemes(ArrayList list) {
		// Simple scalar values
		addSchemeById(list, 1);
		addSchemeById(list, 2);
		addSchemeById(list, 3);
		addSchemeById(list, 4);
		addSchemeById(list, 5);
		addSchemeById(list, 6);
		addSchemeById(list, 7);
		addSchemeById(list, 8);
		addSchemeById(list, 9);
		addSchemeById(list, 12);
		addSchemeById(list, 11);
		// Simple collections
		addSchemeById(list, 26);
		addSchemeById(list, 27);
		addSchemeById(list, 28);
		addSchemeById(list, 29);
		addSchemeById(list, 30);
		addSchemeById(list, 31);
		addSchemeById(list, 32);
		addSchemeById(list, 33);
		// Big numbers
		addSchemeById(list, 16);
		addSchemeById(list, 17);
		// Builtin arrays
		addSchemeById(list, 18);
		addSchemeById(list, 19);
		addSchemeById(list, 20);
		addSchemeById(list, 21);
		addSchemeById(list, 22);
		addSchemeById(list, 23);
		addSchemeById(list, 24);
		addSchemeById(list, 25);
		// Misc
		addSchemeById(list, 36);
	}

	/**
	 * Adds the scheme of a built-in type id to the list.
	 */
	private void addSchemeById(ArrayList list, int typeId) {
		// Built-in ids are scheme ids, so they are shifted to full type ids with no array bits.
		// For example, 5 becomes 80.
		list.add(getSchemeById(typeId << 4));
	}

	/**
	 * Tests if there are pending schema changes (always true in debug mode).
	 */
	public boolean hasPendingChanges() {
		// Debug mode forces true, so commitChanges always runs and logs every managed scheme.
		return pendingChanges != null && !pendingChanges.isEmpty() || debug;
	}

	/**
	 * Registers new versions of the specified classes as pending additions.
	 * 
	 * @param registeredNames
	 *            A list of class names.
	 */
	public void addManagedClasses(String[] registeredNames) throws ClassNotFoundException {

		for (int i = 0; i < registeredNames.length; i++) {

			String className = registeredNames[i];

			// Look for an older scheme
			ManagedClassMeta oldScheme = (ManagedClassMeta) getSchemeByName(className, false);
			// An earlier scheme for the name is marked not enhanced before the new version
			// replaces it. The cast above throws if the name maps to a scheme that is not
			// ManagedClassMeta.
			if (oldScheme != null) {
				oldScheme.setEnhanced(false);
			}

			// Load the new version of the class
			Class javaClass = classLoader.loadClass(className);

			// Invoke the jdoGetManagedFieldCount method of the class
			try {
				// The method is static, so it is invoked with a null target. Any failure is logged
				// as fatal, and the loop still registers the scheme.
				Method method = javaClass.getDeclaredMethod("jdoGetManagedFieldCount");
				method.setAccessible(true);
				method.invoke(null);
			} catch (Throwable ex) {
				Logger.getRoot().logFatal(ex);
			}

			// Register a new scheme for the new version of the class
			ManagedClassMeta scheme = new ManagedClassMeta(this, javaClass, className, oldScheme);

			// Cancel removal (if needed)
			cancelRemoval(className);

			// Add new scheme to the list of pending registry changes
			pendingChanges.add(new SchemeAddition(scheme));
		}
	}

	/**
	 * Mark class definitions as removed. A later call to addManagedClasses for
	 * the same class name cancels the removal.
	 * 
	 * @param schemes
	 *            A list of schemes that should be removed.
	 */
	public void markClassesRemoved(ManagedClassMeta[] schemes) {
		// Iterate through the list of metadata to remove
		for (int i = schemes.length; i-- > 0;) {
			// Mark the removals explicitly
			pendingChanges.add(new SchemeRemoval(schemes[i]));
		}
	}

	/**
	 * Records a pending rename of a class.
	 * 
	 * @param classScheme
	 *            The scheme of the class to rename.
	 * @param newClassName
	 *            The dot-delimited new name of the class
	 */
	public void renameClass(ManagedClassMeta classScheme, String newClassName) {
		// Make sure the class is not being removed
		cancelRemoval(newClassName);
		// Check previous renames
		for (int i = pendingChanges.size(); i-- > 0;) {
			// A second rename of the same scheme only retargets the existing record. Its oldName
			// still holds the name from before the first rename, and undo restores that one.
			if (pendingChanges.get(i) instanceof NameAlias) {
				NameAlias renaming = (NameAlias) pendingChanges.get(i);
				if (classScheme == renaming.scheme) {
					// The record's target name changes, and the schemeByName entry set up when
					// the record was created moves to the new target name.
					if (schemeByName.remove(renaming.newName) != null) {
						schemeByName.put(newClassName, classScheme);
					}
					renaming.newName = newClassName;
					return;
				}
			}
		}
		// Add a new interim name-alias record
		pendingChanges.add(new NameAlias(classScheme, newClassName));
	}

	/**
	 * Records a pending rename of a field in a class scheme.
	 * 
	 * @param systemTable
	 *            The scheme of the class that owns the field.
	 * @param oldName
	 *            The current name of the field.
	 * @param newName
	 *            The new name of the field.
	 */
	public void addRelocation(ManagedClassMeta systemTable, String oldName, String newName) {
		// Add a change for renaming the member
		pendingChanges.add(new SchemeRename(systemTable, oldName, newName));
	}

	/**
	 * Erases a scheme removal request for an existing class name (when the
	 * class is redefined over itself).
	 */
	void cancelRemoval(String name) {
		// Check all pending changes
		Iterator i = pendingChanges.iterator();
		// The iterator's remove is used because removing from the list directly while iterating it
		// would throw ConcurrentModificationException. Every removal matching the name is dropped.
		while (i.hasNext()) {
			SchemeChange change = (SchemeChange) i.next();
			// Remove scheme removal (if needed) by discarding the record
			if (change instanceof ClassRegistry.SchemeRemoval && change.oldName.equals(name)) {
				i.remove();
			}
		}
	}

	/**
	 * Writes the pending changes of class metadata to the change log.
	 * 
	 * @param cklog
	 *            The change log to write to.
	 */
	public void commitChanges(ChangeLog cklog) {
		// Commit each change
		for (Iterator i = pendingChanges.iterator(); i.hasNext();) {
			((SchemeChange) i.next()).commit(cklog);
		}
		// List all classes if in debug mode
		if (debug) {
			// In debug mode every managed scheme cached by class is attached to the log as well.
			for (Iterator i = schemeByClass.values().iterator(); i.hasNext();) {
				ExpressionType s = (ExpressionType) i.next();
				if (s instanceof ManagedClassMeta) {
					cklog.attachTo((ManagedClassMeta) s);
				}
			}
		}
	}

	/**
	 * Discards all pending schema changes.
	 */
	public void clearPending() {
		pendingChanges.clear();
	}

	/**
	 * Reverses all pending schema changes.
	 */
	public void rollbackChanges() {
		// Reset the classes of all cached schemes
		for (Iterator i = schemeByClass.values().iterator(); i.hasNext();) {
			((ExpressionType) i.next()).resetClass();
		}
		// Undo modifications made to the registries
		for (int i = pendingChanges.size(); i-- > 0;) {
			((SchemeChange) pendingChanges.get(i)).undo();
		}
		// Clear the pending change list
		pendingChanges.clear();
	}

	// ========== Helper classes ========== //

	/**
	 * An abstract change record.
	 */
	abstract class SchemeChange {
		/**
		 * The affected class scheme.
		 */
		ManagedClassMeta scheme;

		/**
		 * The old name (of a class or field).
		 */
		String oldName;

		/**
		 * The new name (of a class or field).
		 */
		String newName;

		/**
		 * Creates a change record.
		 * 
		 * @param cs
		 *            The affected scheme.
		 * @param oldName
		 *            The old name.
		 * @param newName
		 *            The new name.
		 */
		SchemeChange(ManagedClassMeta cs, String oldName, String newName) {
			this.scheme = cs;
			this.oldName = oldName;
			this.newName = newName;
		}

		/**
		 * Applies the change to the specified list of schemes.
		 */
		abstract void adjustList(List classNames);

		/**
		 * Write commit log for a pending change.
		 */
		abstract void commit(ChangeLog cklog);

		/**
		 * Rollback the change that was made to a scheme.
		 */
		abstract void undo();

	}

	/**
	 * A class addition record.
	 */
	class SchemeAddition extends SchemeChange {

		/**
		 * Creates a scheme-addition record.
		 */
		SchemeAddition(ManagedClassMeta added) {
			// Generic constructor
			super(added, null, added.getClassName());
			// Add the new scheme name-mapping
			schemeByName.put(newName, added);
		}

		void adjustList(List classNames) {
			// Find a record in the list with the same name
			for (ListIterator i = classNames.listIterator(); i.hasNext();) {
				// Only the first scheme with this name is replaced. If none is found, the new
				// scheme is appended.
				if (((ExpressionType) i.next()).getClassName().equals(newName)) {
					i.set(scheme); // ..and replace it with the new scheme
					return;
				}
			}
			// If an existing entry is not found, add a new entry to it
			classNames.add(scheme);
		}

		void commit(ChangeLog cklog) {
			cklog.attachTo(scheme);
		}

		void undo() {
			this.scheme.setEnhanced(false);
			// Remove the scheme name-mapping
			schemeByName.remove(newName);
		}

	}

	/**
	 * A class-removal record.
	 */
	class SchemeRemoval extends SchemeChange {

		/**
		 * Creates a scheme-removal record.
		 */
		SchemeRemoval(ManagedClassMeta removed) {
			// Generic constructor
			super(removed, removed.getClassName(), null);
			// Remove the class from the top-level registry
			schemeByName.remove(oldName);
		}

		void adjustList(List classNames) {
			// Find a record in the list with the same name
			for (ListIterator i = classNames.listIterator(); i.hasNext();) {
				// The loop does not stop at the first match, so every scheme with the removed name
				// is dropped.
				if (((ExpressionType) i.next()).getClassName().equals(this.oldName)) {
					i.remove(); // ..and remove it
				}
			}
		}

		void commit(ChangeLog cklog) {
			cklog.addRemovedName(oldName);
		}

		void undo() {
			// Add old scheme to the top-level registry
			schemeByName.put(oldName, scheme);
		}

	}

	/**
	 * A class renaming record.
	 */
	class NameAlias extends SchemeChange {

		/**
		 * Creates an alias mapping for an existing class.
		 */
		NameAlias(ManagedClassMeta renamed, String newName) {
			// Generic constructor
			super(renamed, renamed.getClassName(), newName);
			// Map the new name to the scheme instead of the old name
			if (schemeByName.remove(oldName) != null) {
				// ..if the old name was mapped to that class
				schemeByName.put(newName, renamed);
			}
		}

		void adjustList(List schemas) {
			// Update the corresponding entry in the list
			for (ListIterator i = schemas.listIterator(); i.hasNext();) {
				ManagedClassMeta s = (ManagedClassMeta) i.next();
				if (s.getClassName().equals(oldName)) {
					s.setClassName(newName);
				}
			}
		}

		void commit(ChangeLog cklog) {
			// The class record is written again, so that it holds the new name.
			cklog.attachTo(scheme);
			cklog.addRename(oldName, newName);
		}

		void undo() {
			// Restore the old alias to the scheme
			if (schemeByName.remove(newName) != null) {
				schemeByName.put(oldName, scheme);
			}
			// Restore the old name along the chain of parent schemes
			ManagedClassMeta cs = scheme;
			// Every scheme in the parent chain gets the old name back, not just the renamed one.
			while (cs != null) {
				cs.setClassName(oldName);
				cs = cs.getParentClass();
			}
		}

	}

	/**
	 * A member renaming record.
	 */
	class SchemeRename extends SchemeChange {

		/**
		 * Registers a rename of a field in a class scheme.
		 */
		SchemeRename(ManagedClassMeta target, String oldMemberName, String newMemberName) {
			// Generic constructor
			super(target, oldMemberName, newMemberName);
		}

		void adjustList(List schemas) {
			// Field renames do not change the list
		}

		void commit(ChangeLog cklog) {
			cklog.attachTo(scheme);
		}

		void undo() {
			// If no field carries the new name any more, the rename is left as it is.
			WriteContext field = scheme.getField(newName);
			if (field != null) {
				field.setName(oldName);
			}
		}
	}

	/**
	 * The checked exception becomes NoClassDefFoundError so this can run in a static field
	 * initializer. When managedInterface is initialised, managedInterfaceClass is still null,
	 * because it is declared later, so the class is always loaded here.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
