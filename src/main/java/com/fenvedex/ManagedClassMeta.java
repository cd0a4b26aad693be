/*
 * Builds, stores and uses the persistence metadata of one JDO persistence-capable class. A meta is
 * built either from the loaded class through JDOImplHelper and its ClassMetadata, or from a stored
 * binary record through readMetadata; writeMetadata writes the header, declared fields and slot
 * tables. Inherited fields are copied from the super meta into the front of the fields array, so a
 * field number means the same thing in a class and its subclasses. readValue decodes stored
 * objects: the first eagerCount load slots go straight into the object, and the remaining bytes
 * are kept as serialized data. writeValue later copies the unchanged parts of that data back and
 * provides only the dirty fields. Fetch groups are held as PathTree sets that decide which nested
 * fields are loaded or scheduled for fetching.
 */
package com.fenvedex;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.jdo.InstanceCallbacks;
import javax.jdo.JDOFatalUserException;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * ManagedClassMeta is the meta info of a managed scheme.
 */
public final class ManagedClassMeta extends ExpressionType {

	/**
	 * Meta of the persistence-capable superclass, or null for a root class; its fields array is
	 * the prefix of this one's.
	 */
	private ManagedClassMeta superMeta;
	/**
	 * Type code of the parent meta; getParentClass resolves it through the store, and 0 means no
	 * parent.
	 */
	private int superId;
    /**
     * Instance made with a null state manager. New objects are cloned from it with jdoNewInstance,
     * and copyDefaultFields copies its field values; it stays null for abstract classes.
     */
    private PersistenceCapable prototype;
    /**
     * Rebuilt in readValue whenever the loaded Java class differs from helperClass, which records
     * the class it was built for.
     */
    private ClassTranslator translator;
    private Class helperClass;
    /**
     * When false, readValue goes through the translator and writeValue refuses the value.
     */
    private boolean enhanced;
	private boolean defined;
	private boolean abstractFlag;
    private boolean detachable;
    private String[] indexNames;
    /**
     * Every field of the class, inherited first; a field's position in this array is its field
     * number.
     */
    private WriteContext[] fields;
    /**
     * Field numbers of the persistent fields in the order their slots are stored; its length is
     * the number of stored slots.
     */
    private int[] loadFieldIndexes;
    /**
     * Number of leading entries of loadFieldIndexes that are read into the object at load time;
     * the rest stay in the serialized bytes.
     */
    private int eagerCount;
    /**
     * Slot size code per stored slot, parallel to loadFieldIndexes, passed to skipField; -4 marks
     * an object slot and -3 a string slot.
     */
    private byte[] fieldFlags;
    /**
     * Maps a field number to its position in loadFieldIndexes. Entries for fields that are not
     * stored keep the default 0.
     */
    private int[] fieldIndexMap;
    private boolean hasTransient;
    /**
     * Bit n is set when field number n is below 64 and is transactional or not persistent.
     */
    private long fieldMask;
    public ClassInfo hookRegistry;
    /**
     * Fetch group name to PathTree, holding both declared groups and unions built on demand for a
     * session's group list.
     */
    private HashMap fieldSetsByName = new HashMap();
    /**
     * One-entry cache for resolveFieldSet, keyed by the identity of the group name string.
     */
    private String lastFieldName;
    private PathTree lastFieldSet;
    /**
     * Maps each PathTree to the equal instance already held, so equal sets share one indexed
     * object.
     */
    private HashMap fieldSetIndex = new HashMap();
    /**
     * One-entry cache for resolveChildFieldSet; both fields hold the set returned last.
     */
    private PathTree lastChildSet;
    private PathTree cachedChildSet;
    /**
     * Lazily built list 0..n-1 of every field number, used to copy all fields at once.
     */
    private int[] identityIndexes;
    
    /**
     * Builds the meta from a loaded class. Any throwable raised on the way is rethrown unchanged
     * through rethrowUnchecked, so checked exceptions pass through without wrapping.
     */
    ManagedClassMeta(ClassRegistry store, Class cls, String superName, ManagedClassMeta superMeta) {
        super(store, cls, superName, 0);
        try {
            ClassMetadata cmd = MetadataManager.getClassMetadataFor(cls);
            // Without metadata, the message tells an enhanced class with no metadata apart from a
            // class that is not persistence capable at all.
            if (cmd == null) {
                // The PersistenceCapable Class object is looked up once and kept in the static
                // field.
                Class pcc = persistenceCapableClass == null ? persistenceCapableClass = classForName("javax.jdo.spi.PersistenceCapable") : persistenceCapableClass;
                if (pcc.isAssignableFrom(cls)) {
                    throw Logger.newUserException("Metadata for class '" + getClassName() + "' cannot be found.");
                }
                throw Logger.newUserException("Class '" + getClassName() + "' is not persistence capable.");
            }
            if (superMeta != null) {
                this.superId = superMeta.getTypeCode();
            }
            // Must run before getInheritedFieldCount below, which reads superMeta; the field comes
            // from the JDO superclass, not from the superMeta argument.
            this.superMeta = findSuperMeta();
            this.indexNames = cmd.getIndexedFieldNames();
            this.defined = true;

            this.enhanced = true;
            this.abstractFlag = Modifier.isAbstract(cls.getModifiers());
            // Abstract classes get no prototype, so newPersistenceCapable cannot be used for them.
            if (!this.abstractFlag) {
                createInstance();
            }
            this.detachable = cmd.requiresExtent();

            JDOImplHelper helper = JDOImplHelper.getInstance();
            String[] names = helper.getFieldNames(cls);
            Class[] types = helper.getFieldTypes(cls);
            byte[] flags = helper.getFieldFlags(cls);
            int myCount = names.length;
            // The three helper arrays describe the same declared fields position by position; a
            // length mismatch is treated as an internal error.
            if (myCount != types.length || myCount != flags.length) {
                throw Logger.newInternalException();
            }

            // Example: a super meta with 3 fields and a class declaring 2 give totalCount 5, and
            // the new fields get numbers 3 and 4.
            int inheritCount = getInheritedFieldCount();
            int totalCount = inheritCount + myCount;
            fields = new WriteContext[totalCount];
            int loadCount = 0;
            if (inheritCount > 0) {
                // Mask, transient flag, stored-slot count and eager count start from the
                // superclass values and are then extended by the declared fields.
                this.fieldMask = this.superMeta.fieldMask;
                this.hasTransient = this.superMeta.hasTransient;
                loadCount = this.superMeta.loadFieldIndexes.length;
                this.eagerCount = this.superMeta.eagerCount;
                ObjectDbInfo.arraycopy(this.superMeta.fields, 0, this.fields, 0, inheritCount);
            }
            
            ArrayList cmds = null;
            // The metadata field list is copied into a mutable list and passed to each
            // WriteContext; entries still in it after the loop are reported below.
            if (cmd.getFields() != null) {
                cmds = new ArrayList(Arrays.asList(cmd.getFields()));
            }
            int num = inheritCount;
            for (int i = 0; i < myCount; i++) {
                byte flag = flags[i];
                WriteContext field = new WriteContext(num, types[i], names[i], flag, this, cmds);
                // A long has 64 bits, so field numbers 64 and above get no mask bit. Example: num
                // 3, transactional, sets bit value 8.
                if (num < 64 && (field.isTransactional() || !field.isPersistent())) {
                    this.fieldMask |= 1L << num;
                }
                if (field.isPersistent()) {
                    loadCount++;
                    // This tests the overall number num, matching the fieldMask limit.
                    if (field.isTransactional() || num >= 64) {
                        // Transactional fields, and any persistent field past the mask limit,
                        // count as eager.
                        this.eagerCount++;
                    }
                } else {
                    this.hasTransient = true;
                }
                this.fields[num++] = field;
            }
            if (cmds != null) {
                // Remaining metadata entries whose persistence modifier is not "none" are reported
                // as warnings rather than failing the build.
                for (int i = cmds.size(); i-- > 0;) {
                    FieldMetadata2 fcmd = (FieldMetadata2) cmds.get(i);
                    if (!"none".equalsIgnoreCase(fcmd.getPersistenceModifier())) {
                        String fName = fcmd.getName();
                        System.err.println("Warning: Invalid field '" + fName + "' in XML metadata of class '" + getClassName() + "'");
                    }
                }
            }
            // A clone is sorted so that fields keeps field-number order while the sorted copy sets
            // the stored slot order, using the natural ordering of WriteContext.
            WriteContext[] sortedFields = (WriteContext[]) this.fields.clone();
            Arrays.sort(sortedFields, 0, totalCount);
            this.loadFieldIndexes = new int[loadCount];
            this.fieldFlags = new byte[loadCount];
            this.fieldIndexMap = new int[this.fields.length];
            // The first loadCount entries of the sorted copy become the stored slots;
            // fieldIndexMap records the reverse mapping from field number to slot.
            for (int i = 0; i < loadCount; i++) {
                WriteContext field = (WriteContext) sortedFields[i];
                int n = field.getIndex();
                this.loadFieldIndexes[i] = n;
                this.fieldIndexMap[n] = i;
                this.fieldFlags[i] = field.getSlotSize();
            }
            // Runs last because indexing the fetch group sets uses this meta's finished fields and
            // superMeta.
            initFieldSets(cmd);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Creates the prototype through JDOImplHelper with a null state manager. If that throws a
     * RuntimeException, the public no-argument constructor is used instead. A ClassCastException
     * there means the class is not persistence capable. A checked exception from the fallback is
     * logged together with the first failure, and the first failure is rethrown.
     */
    private void createInstance() {
        final Class cls = getJavaClass();
        try {
            this.prototype = JDOImplHelper.getInstance().newInstance(cls, null);
        } catch (RuntimeException e) {
            try {
                // Fall back to the default constructor.
                this.prototype = (PersistenceCapable) cls.newInstance();
            } catch (ClassCastException e2) {
                throw Logger.newUserException("Class '" + getClassName() + "' is not persistence capable.", e2);
            } catch (RuntimeException e2) {
                throw e2;
            } catch (Error e2) {
                throw e2;
            } catch (Exception e2) {
                Logger.getRoot().logFatal(e);
                Logger.getRoot().logFatal(e2);
                throw e;
            }
        }
    }

    /**
     * Builds the meta from a stored record. When enhanced is passed as true, the stored layout is
     * taken as current, and no prototype or fetch groups are set up here. Otherwise the class must
     * be persistence capable: enhanced is set by comparing the record with the class, a prototype
     * is made for concrete classes, and fetch groups are read from the class metadata.
     */
    ManagedClassMeta(BinaryBuffer buffer, ClassRegistry store, boolean enhanced) {
        super(store, (String) null, 0);
        readMetadata(buffer);
        if (enhanced) {
            this.enhanced = true;
        } else {
            Class cls = getJavaClass();
            Class pcc = persistenceCapableClass == null ? persistenceCapableClass = classForName("javax.jdo.spi.PersistenceCapable") : persistenceCapableClass;
            if (cls != null && pcc.isAssignableFrom(cls)) {
                try {
                	this.enhanced = matchesMetadata();
                    if (!this.abstractFlag) {
                    	this.prototype = JDOImplHelper.getInstance().newInstance(cls, null);
                    }
                } catch (RuntimeException e) {
                    Logger.getRoot().logFatal(e);
                    throw e;
                }
                ClassMetadata cmd = MetadataManager.getClassMetadataFor(cls);
                initFieldSets(cmd);
            } else {
                throw Logger.newUserException("Class '" + getClassName() + "' is not persistence capable.");
            }
        }
    }
    
    /**
     * Returns true only when the stored layout still matches the loaded class, stopping at the
     * first difference. It checks abstractness, the extent requirement, the superclass meta and
     * its enhanced flag, the declared fields and the index names.
     */
    private boolean matchesMetadata() {
        Class cls = getJavaClass();
        if (cls == null) {
        	return false;
        }
        ClassMetadata cmd = MetadataManager.getClassMetadataFor(cls);
    	if (cmd == null) {
            // With no class metadata, the result depends only on whether the data store's id for
            // this class name equals this meta's type code.
            return this.store.getDataStore().getClassId(getClassName()) == getTypeCode();
    	}
    	if (this.abstractFlag != Modifier.isAbstract(cls.getModifiers())) {
    		return false;
    	}
    	if (this.detachable != cmd.requiresExtent()) {
    		return false;
    	}
    	if (this.superMeta != findSuperMeta()) {
    		return false;
    	}
    	if (this.superMeta != null && !this.superMeta.enhanced) {
    		return false;
    	}
        JDOImplHelper helper = JDOImplHelper.getInstance();
        String[] names = helper.getFieldNames(cls);
        Class[] types = helper.getFieldTypes(cls);
        byte[] flags = helper.getFieldFlags(cls);
        int myCount = names.length;
        if (myCount != types.length || myCount != flags.length) {
            throw Logger.newInternalException();
        }
        if (getDeclaredFieldCount() != myCount) {
        	return false;
        }
        WriteContext[] fields = this.fields;
        int count = myCount;
        // Declared fields are compared from the end: i walks fields and count walks the helper
        // arrays. Example: 5 fields with 2 declared compare fields[4] with entry 1 and fields[3]
        // with entry 0.
        for (int i = fields.length - 1; count-- > 0; i--) {
        	FieldMetadata2 fcmd = cmd.getField(fields[i].getName());
        	if (!fields[i].matches(fcmd, types[count], names[count], flags[count])) {
        		return false;
        	}
        }
        
        String[] indexNames = this.indexNames;
        String[] indexNames2 = cmd.getIndexedFieldNames();
        if (indexNames.length != indexNames2.length) {
        	return false;
        }
        // Index names must match in the same order, not just as a set.
        for (int count2 = indexNames2.length; count2-- > 0;) {
        	if (!indexNames[count2].equals(indexNames2[count2])) {
        		return false;
        	}
        }
        return true;
    }

    /**
     * Finds the meta of the nearest persistence-capable superclass through JDOImplHelper and
     * registers or looks it up in the store; it returns null when there is none.
     */
    private ManagedClassMeta findSuperMeta() {
        try {
            try {
                // Creating an instance makes the class run its static initialization, where an
                // enhanced class registers itself with JDOImplHelper; any failure here is ignored
                // because only that side effect is needed.
                this.getJavaClass().newInstance();
            } catch (Exception e) {
                // ignore
            }
            Class superCls = JDOImplHelper.getInstance().getPersistenceCapableSuperclass(getJavaClass());
            if (superCls == null) {
                return null;
            }
            return (ManagedClassMeta) this.store.getSchemeByClass(superCls, true);
        } catch (JDOFatalUserException e) {
            throw Logger.newUserException("Class '" + getClassName() + "' is not persistence capable.", e);
        }
    }

    /**
     * Builds the fetch group sets in three passes. The first turns each group's field paths into a
     * PathTree and merges the superclass group of the same name. The second merges each group
     * listed by name as an include. The third indexes every set against this class. Does nothing
     * when there is no metadata.
     */
    private void initFieldSets(ClassMetadata cmd) {
        if (cmd == null) {
            return;
        }
        FetchMetadata[] groups = cmd.getFetchGroups();
        for (int i = 0; i < groups.length; i++) {
            FetchMetadata group = groups[i];
            String name = group.getName();
            String[] paths = group.getFieldNames();
            PathTree set = new PathTree();
            for (int j = 0; j < paths.length; j++) {
                set.addPath(paths[j]);
            }
            fieldSetsByName.put(name, set);
            fieldSetIndex.put(set, set);
            if (superMeta != null) {
                PathTree superSet = (PathTree) superMeta.fieldSetsByName.get(name);
                if (superSet != null) {
                    // Merging after the put is fine because the map holds the same object that
                    // gets extended.
                    set.mergeFrom(superSet);
                }
            }
        }
        for (int i = 0; i < groups.length; i++) {
            FetchMetadata group = groups[i];
            String[] groupNames = group.getFetchGroupNames();
            if (groupNames != null && groupNames.length > 0) {
                PathTree set = (PathTree) fieldSetsByName.get(group.getName());
                for (int j = 0; j < groupNames.length; j++) {
                    PathTree groupSet = (PathTree) fieldSetsByName.get(groupNames[j]);
                    // Included group names that this class does not define are skipped.
                    if (groupSet != null) {
                        set.mergeFrom(groupSet);
                    }
                }
            }
        }
        for (Iterator i = fieldSetsByName.values().iterator(); i.hasNext();) {
            PathTree set = (PathTree) i.next();
            set.indexChildren(this);
        }
    }

    public WriteContext[] getFields() {
        return this.fields;
    }
    
    public int getDeclaredFieldCount() {
    	// Example: 5 fields with 3 inherited give 2 declared fields.
    	return this.fields.length - getInheritedFieldCount();
    }
    
    public int getInheritedFieldCount() {
    	if (this.superMeta == null) {
    		return 0;
    	}
    	return this.superMeta.fields.length;
    }
    
    public ManagedClassMeta getSuperMeta() {
        return this.superMeta;
    }

    public boolean isPrimitive() {
        return this.defined;
    }
 
    public void setDefined(boolean flag) {
        this.defined = flag;
    }
 
    public boolean isSimple() {
        return this.enhanced;
    }
    
    public void setEnhanced(boolean flag) {
        this.enhanced = flag;
    }

    public boolean isAbstract() {
    	return this.abstractFlag;
    }
    
    public boolean isDetachable() {
    	return this.detachable;
    }
    
    protected int getBaseFlags() {
    	return 0;
    }
    
    public boolean isReference() {
    	return true;
    }

    public String[] getIndexNames() {
        return this.indexNames;
    }

    /**
     * Loads the class through the store the first time it is needed. A load that returns null is
     * tried again on the next call.
     */
    public Class getJavaClass() {
        if (this.javaClass == null) {
            this.javaClass = this.store.loadClassByName(getClassName());
            if (this.javaClass != null) {
                try {
                    // Calling the static jdoGetManagedFieldCount makes an enhanced class
                    // initialize; reflection failures are only logged.
                    Method method = this.javaClass.getDeclaredMethod("jdoGetManagedFieldCount");
                    method.setAccessible(true);
                    method.invoke(null);
                } catch (Throwable t) {
                    Logger.getRoot().logError(t);
                }
            }
        }
        return this.javaClass;
    }

    /**
     * Writes the class record. Only the declared fields are written, because inherited fields are
     * taken from the super meta when the record is read back.
     */
    public void writeMetadata(BinaryBuffer buffer, ChangeLog log) {
        buffer.writeLong(0L);  // Version
        buffer.skip(4);
        if (this.superMeta != null) {
            int id = this.superMeta.getTypeCode();
            // A super meta without a type code yet is recorded in the change log as an object
            // reference, and 0 is written as its id.
            if (id == 0) {
                log.record(ChangeLog.OBJECT_REFERENCE, this.superMeta.getState());
            }
            buffer.writeInt(id);
        } else {
            buffer.writeInt(0);
        }
        buffer.writeVarInt(this.superId);
        buffer.writeString(getClassName());
        buffer.writeString("");
        buffer.writeString("");
        buffer.writeBoolean(this.abstractFlag);
        buffer.writeBoolean(this.detachable);
        int total = this.fields.length;
        int fixed = getInheritedFieldCount();
        // The declared count is written; the reader adds the inherited count to get the full array
        // size.
        buffer.writeVarInt(total - fixed);
        for (int i = fixed; i < total; i++) {
            this.fields[i].writeTo(buffer);
        }
        buffer.writeIntArray(this.loadFieldIndexes);
        buffer.writeVarInt(this.eagerCount);
        buffer.writeIntArray(this.fieldIndexMap);
        buffer.writeBytes(this.fieldFlags);
        buffer.writeLong(this.fieldMask);
        buffer.writeBoolean(this.hasTransient);
        buffer.writeStringArray(this.indexNames);
        // Eight zero values close the record after the index names.
        for (int i = 0; i < 8; i++) {
            buffer.writeVarInt(0);
        }
    }
    
    /**
     * Reads a record in this order: version, type code, parent id, parent type code, class name,
     * two skipped strings, flags, declared fields and then the slot tables. A non-zero version is
     * rejected.
     */
    private void readMetadata(BinaryBuffer buffer) {
        buffer.skip(4);
        if (buffer.readLong() != 0L) {
            throw Logger.newDataStoreException("Bad version buffer format");
        }
        setTypeCode(buffer.readInt());
        int superId = buffer.readInt();
        if (superId != 0) {
            // The position is saved before the super meta lookup and restored after it, so reading
            // continues at the same place in this record.
            int pos = buffer.getPosition();
            // The stored id is shifted left by four bits before it is looked up, as getParentClass
            // also does.
            this.superMeta = (ManagedClassMeta) this.store.getSchemeById(superId << 4);
            buffer.setPosition(pos);
        }
        this.superId = buffer.readVarInt();
        setClassName(buffer.readString());
        buffer.skipString();
        buffer.skipString();
        this.abstractFlag = buffer.readBoolean();
        this.detachable = buffer.readBoolean();
        int myCount = buffer.readVarInt();
        int fixed = getInheritedFieldCount();
        int total = myCount + fixed;
        this.fields = new WriteContext[total];
        if (fixed > 0) {
            // Inherited WriteContext objects are shared with the super meta rather than rebuilt.
            ObjectDbInfo.arraycopy(this.superMeta.fields, 0, this.fields, 0, fixed);
        }
        for (int i = fixed; i < total; i++) {
            this.fields[i] = new WriteContext(i, buffer, this);
        }
        this.loadFieldIndexes = buffer.readIntArray();
        this.eagerCount = buffer.readVarInt();
        this.fieldIndexMap = buffer.readIntArray();
        this.fieldFlags = buffer.readBytes();
        this.fieldMask = buffer.readLong();
        this.hasTransient = buffer.readBoolean();
        this.indexNames = buffer.readStringArray();
        buffer.skip(8);
    }
    
    /**
     * Accepts a plain name or one qualified by the class name. Example: in class "a.B", "a.B.x"
     * has its dot at 3, equal to the length of "a.B", so it is cut to "x"; "a.A.y" is passed to
     * the super meta. Returns -1 when no field is found.
     */
    public int getFieldNumber(String field) {
        int index = field.lastIndexOf('.');
        if (index >= 0) {
            if (index != getClassName().length() || !getClassName().regionMatches(0, field, 0, index)) {
            	if (this.superMeta == null) {
            		return -1;
            	}
            	return this.superMeta.getFieldNumber(field);
            }
            field = field.substring(index + 1);
        }
        WriteContext[] fields = this.fields;
        // Searching from the end finds a declared field before an inherited field of the same
        // name.
        for (int i = fields.length; i-- > 0;) {
            if (fields[i].getName().equals(field)) {
                return i;
            }
        }
        return -1;
    }
    
    public WriteContext getField(String field) {
        int n = getFieldNumber(field);
        if (n < 0) {
            return null;
        }
        return this.fields[n];
    }
    
    public long getFieldMask() {
        return this.fieldMask;
    }

    /**
     * Decodes one stored object. A class that is not enhanced is read through the translator.
     * Otherwise the fetch group set comes from the parent set for nested objects or from the
     * session for top-level ones. An entry holder means a managed object with kept serialized
     * data; without one, a detached instance is built.
     */
    public Object readValue(ObjectEntry holder, BinaryBuffer buffer, DatabaseSession context, PathTree parentSet, int num) {
        if (!this.enhanced) {
            Class cls = getJavaClass();
            if (translator == null || helperClass != cls) {
                translator = new ClassTranslator(this);
                helperClass = cls;
            }
            // A class whose stored layout no longer matches is read by rewriting the bytes into
            // the layout of targetType and delegating to it. The translator is rebuilt whenever
            // the loaded Java class changes.
            buffer = this.translator.rewrite(buffer, holder != null);
            // The end of the rewritten bytes is recorded in the session, and reading restarts at 0
            // of the new buffer.
            context.endPosition = buffer.getPosition();
            buffer.setPosition(0);
            if (holder != null) {
                holder.setInfo(this.translator.targetType);
            }
            // Delegating to itself would come back into this same branch again and again, so a
            // translator whose target is this meta is an internal error.
            if (this.translator.targetType == this) {
                // Something is wrong
                throw Logger.newInternalException();
            }
            return this.translator.targetType.readValue(holder, buffer, context, parentSet, num);
        }
        PathTree fieldSet;
        if (parentSet != null) {
            fieldSet = resolveChildFieldSet(parentSet);
        } else {
            fieldSet = resolveFieldSet(context);
        }
    	PersistenceCapable pc;
        if (holder != null) {
        	pc = loadFieldsWithState(holder, buffer, context, fieldSet, num);
        } else {
        	pc = loadFieldsWithoutState(holder, buffer, context, fieldSet, num);
        }
        return pc;
    }
    
    /**
     * Returns the set for the session's fetch group name. The cache hit uses ==, so only the same
     * String instance reuses lastFieldSet. An unknown name gets the union of the session's group
     * names, indexed and stored under that name. Example: name "g" with groups "default" and
     * "detail" gets both sets merged.
     */
    private PathTree resolveFieldSet(DatabaseSession context) {
        String fetchGroupName = context.getFetchGroupName();
        if (lastFieldName == fetchGroupName) {
            return lastFieldSet;
        }
        PathTree set = (PathTree) fieldSetsByName.get(fetchGroupName);
        if (set == null) {
            set = new PathTree();
            String[] names = context.getFetchGroupNames();
            for (int i = 0; i < names.length; i++) {
                PathTree child = (PathTree) fieldSetsByName.get(names[i]);
                if (child != null) {
                    set.mergeFrom(child);
                }
            }
            set.indexChildren(this);
            fieldSetsByName.put(fetchGroupName, set);
            fieldSetIndex.put(set, set);
        }
        lastFieldName = fetchGroupName;
        lastFieldSet = set;
        return set;
    }
    
    /**
     * Returns the set for objects reached from a parent set. The cache hits only when parent is
     * the very instance returned last. Otherwise an equal indexed set is reused from
     * fieldSetIndex, or a new set is derived from the parent, indexed for this class and stored.
     */
    private PathTree resolveChildFieldSet(PathTree parent) {
        if (parent == lastChildSet) {
            return cachedChildSet;
        }
        lastChildSet = (PathTree) fieldSetIndex.get(parent);
        if (lastChildSet == null) {
            lastChildSet = new PathTree(parent);
            lastChildSet.indexChildren(this);
            fieldSetIndex.put(lastChildSet, lastChildSet);
        }
        cachedChildSet = lastChildSet;
        return lastChildSet;
    }
    
    /**
     * Fills a managed object: it reuses the holder's object or creates one from the prototype. The
     * eager slots are read through the state manager, and the rest of the record is kept as
     * serialized bytes. When a fetch group applies, object slots it includes are loaded or
     * scheduled too.
     */
    private PersistenceCapable loadFieldsWithState(ObjectEntry holder, BinaryBuffer buffer, DatabaseSession context, PathTree fieldSet, int num) {
        int limit = context.getEndPosition();
        ObjectStateManager osm = (ObjectStateManager) holder;
        PersistenceCapable pc = (PersistenceCapable) osm.getValue();
        if (pc == null) {
            pc = newPersistenceCapable(osm);
            osm.setValue(pc);
        }
        try {
        	for (int i = 0; i < this.eagerCount; i++) {
        		// pendingBuffer is set before every replaceField and cleared in the finally block,
        		// so it is not left on the session after this call.
        		context.pendingBuffer = buffer;
        		int fieldNum = this.loadFieldIndexes[i];
        		if (this.fields[fieldNum].isNullable()) {
        			try {
        				// For nullable fields the object is pushed as the current object while its
        				// field is replaced, and popped even when the replace fails.
        				context.pushObject(pc);
        				PathTree child;
        				if (fieldSet != null && (child = fieldSet.getChild(fieldNum)) != null) {
        					try {
        						// The child set is active only during this replaceField and is
        						// reset even on failure, so later fields don't inherit it.
        						context.setFieldSet(child, num);
        						osm.replaceField(pc, fieldNum);
        					} finally {
        						context.setFieldSet((PathTree) null, 0);
        					}
        				} else {
        					osm.replaceField(pc, fieldNum);
        				}
        			} finally {
        				context.popObject();
        			}
        		} else {
    				PathTree child;
        			if (fieldSet != null && (child = fieldSet.getChild(fieldNum)) != null) {
        				try {
        					context.setFieldSet(child, num);
        					osm.replaceField(pc, fieldNum);
        				} finally {
        					context.setFieldSet((PathTree) null, 0);
        				}
        			} else {
        				osm.replaceField(pc, fieldNum);
        			}
    			}
        	}
            pc.jdoReplaceFlags();
        } finally {
        	context.pendingBuffer = null;
        }
        // The bytes from here to the record end are kept for writeValue to copy back; the count is
        // clamped to 0 if the buffer is already past the end.
        int remaining = limit - buffer.getPosition();
        if (remaining < 0) {
            remaining = 0;
        }
        byte[] serialized = new byte[remaining];
        ObjectDbInfo.arraycopy(buffer.getBytes(), buffer.getPosition(), serialized, 0, remaining);
        osm.setSerialized(serialized);
        osm.resetLoadedFields();

        if (fieldSet != null) {
            byte[] flags = this.fieldFlags;
            int limit2 = flags.length;
            // Walks the lazy slots in stored order so the buffer stays aligned: each slot is
            // either skipped or read.
            for (int i = this.eagerCount; i < limit2; i++) {
                // Only object slots (-4) carry a slot header; the others are skipped as they are.
                if (flags[i] != -4) {
                    buffer.skipField(flags[i]);
                    continue;
                }
                int fieldNum = this.loadFieldIndexes[i];
                PathTree child;
                child = fieldSet.getChild(fieldNum);
                int pos = buffer.getPosition();
                int size = buffer.readLength();
                // Length 0 means a null reference and needs nothing. A negative length is followed
                // by a long object id, which is scheduled for fetching when the fetch group
                // includes the field, and skipped otherwise.
                if (size <= 0) {
                	if (size < 0) {
                		if (child != null) {
                			context.scheduleFetch(buffer.readLong(), holder.getObjectId(), child, num);
                		} else {
                			buffer.skipLong();
                		}
                	}
                    continue;
                }
                // A positive length means inline data, so the position goes back to the length so
                // that the field read starts at the slot.
                buffer.setPosition(pos);
                if (child != null) {
                    try {
                        context.pushObject(pc);
        				if (child != null) {
        					try {
        						context.setFieldSet(child, num);
        						osm.replaceField(pc, fieldNum);
        					} finally {
        						context.setFieldSet((PathTree) null, 0);
        					}
        				} else {
        					osm.replaceField(pc, fieldNum);
        				}
                    } finally {
                        context.popObject();
                    }
                }
                buffer.skipField(flags[i]);
            }
        }
        return pc;
    }
    
    /**
     * Builds an instance with no managed entry. The session's shared state manager is pointed at
     * this meta while every stored slot is read, and not only the eager ones. The finally block
     * then attaches a new state manager of its own and restores the previous meta, even on
     * failure.
     */
    private PersistenceCapable loadFieldsWithoutState(ObjectEntry holder, BinaryBuffer buffer, DatabaseSession context, PathTree fieldSet, int num) {
        ObjectStateManager manager = context.getStateManager();
        ExpressionType prevInfo = manager.getInfo();
        manager.setInfo(this);
        PersistenceCapable pc = newPersistenceCapable(manager);
        try {
            context.pushObject(pc);
            for (int i = 0; i < this.loadFieldIndexes.length; i++) {
            	context.pendingBuffer = buffer;
                int fieldNum = this.loadFieldIndexes[i];
                PathTree child;
    			if (fieldSet != null && (child = fieldSet.getChild(fieldNum)) != null) {
    				try {
    					context.setFieldSet(child, num);
    					manager.replaceField(pc, fieldNum);
    				} finally {
    					context.setFieldSet((PathTree) null, 0);
    				}
    			} else {
    				manager.replaceField(pc, fieldNum);
    			}
            }
        } finally {
        	context.pendingBuffer = null;
            context.popObject();
            pc.jdoReplaceStateManager(context.createStateManager(this));
            manager.setInfo(prevInfo);
        }
        return pc;
    }

    /**
     * Moves the buffer past one stored object: object slots are consumed by reading the nested
     * object, the rest by size.
     */
    public void skipValue(BinaryBuffer buffer) {
        ClassRegistry store = this.store;
        byte[] flags = this.fieldFlags;
        for (int i = 0; i < flags.length; i++) {
            byte flag;
            if ((flag = flags[i]) != -4) {
                buffer.skipField(flag);
            } else {
                store.readObject(buffer);
            }
        }
    }

    /**
     * Requires a prototype, so it is not usable on abstract classes.
     */
    public PersistenceCapable newPersistenceCapable(ObjectStateManager context) {
        return this.prototype.jdoNewInstance(context);
    }
    
    /**
     * Moves the buffer past the lazy slots that come before the given field's slot. Example:
     * eagerCount 2 and fieldIndexMap[7] = 5 skip slots 2, 3 and 4.
     */
    public BinaryBuffer writeFieldsUpTo(BinaryBuffer resultBuffer, int number) {
        byte[] loadFlags = this.fieldFlags;
        int endIndex = this.fieldIndexMap[number];
        for (int i = this.eagerCount; i < endIndex; i++) {
            resultBuffer.skipField(loadFlags[i]);
        }
        return resultBuffer;
    }

    /**
     * Writes an object. jdoPreStore runs first. A managed object without kept bytes provides every
     * stored field. With kept bytes it provides the eager fields, copies the unchanged runs of
     * lazy slots, and provides only the dirty ones.
     */
    public void writeValue(Object value, ObjectEntry holder, ObjectSerializer writer) {
        if (!this.enhanced || value == null) {
            throw Logger.newInternalException();
        }
        if (value instanceof InstanceCallbacks) {
            ((InstanceCallbacks) value).jdoPreStore();
        }
        PersistenceCapable pc = (PersistenceCapable) value;
        DatabaseSession context;
        if (holder != null) {
            ObjectStateManager manager = (ObjectStateManager) holder;
            if (manager.getSerialized() == null) {
                pc.jdoProvideFields(this.loadFieldIndexes);
            } else {
                for (int i = 0; i < this.eagerCount; i++) {
                    pc.jdoProvideField(this.loadFieldIndexes[i]);
                }
                BinaryBuffer buffer = holder.getManager().wrapBuffer(manager.getSerialized());
                int[] indexes = this.loadFieldIndexes;
                int limit = indexes.length;
                byte[] flags = this.fieldFlags;
                int startSerialized = 0;
                // Example with lazy slots A, B, C and only B dirty: at B the bytes of A are
                // flushed, B is skipped and start moves past it, B is provided, C is skipped, and
                // the final flush copies C.
                for (int i = this.eagerCount; i < limit; i++) {
                    int fieldNum = indexes[i];
                    if (manager.isDirtyField(fieldNum)) {
                        flushBuffer(buffer, startSerialized, writer);
                        buffer.skipField(flags[i]);
                        startSerialized = buffer.getPosition();
                        pc.jdoProvideField(fieldNum);
                    } else {
                        buffer.skipField(flags[i]);
                    }
                }
                flushBuffer(buffer, startSerialized, writer);
            }
            return;
        } else {
            context = writer.getManager();
        }
        // An unmanaged object gets the session's state manager, set to this meta, just for
        // jdoProvideFields. Then its own state manager and the previous meta are put back.
        ObjectStateManager manager = context.getStateManager();
        ExpressionType prevInfo = manager.getInfo();
        manager.setInfo(this);
        pc.jdoReplaceStateManager(manager);
        pc.jdoProvideFields(this.loadFieldIndexes);
        pc.jdoReplaceStateManager((StateManager) context.getStateManagerOf(pc));
        manager.setInfo(prevInfo);
    }
    
    /**
     * Copies the unchanged bytes from unmodifiedPos to the current position into the writer, if
     * there are any. On an index error it prints both positions and lengths, then rethrows.
     */
    private void flushBuffer(BinaryBuffer originalBuffer, int unmodifiedPos, ObjectSerializer writerBuffer) {
        try {
            if (unmodifiedPos < originalBuffer.getPosition()) {
                writerBuffer.writeBytes(originalBuffer.getBytes(), unmodifiedPos, originalBuffer.getPosition() - unmodifiedPos);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("*** writeUC, getClassName() = " + getClassName());
            System.out.println("*** writeUC, unmodifiedPos = " + unmodifiedPos);
            System.out.println("*** writeUC, originalBuffer.m_reqIx = " + originalBuffer.getPosition());
            System.out.println("*** writeUC, originalBuffer.m_buffer.length = " + originalBuffer.getLength());
            System.out.println("*** writeUC, writerBuffer.m_reqIx = " + writerBuffer.getPosition());
            System.out.println("*** writeUC, writerBuffer.m_buffer.length = " + writerBuffer.getLength());
            throw e;
        }
    }
    
    /**
     * Gives pc the prototype's field values, the defaults of a new instance, after attaching the
     * manager to the prototype.
     */
    public void copyDefaultFields(ObjectStateManager manager, PersistenceCapable pc) {
        this.prototype.jdoReplaceStateManager(manager);
        pc.jdoCopyFields(this.prototype, getIdentityIndexes());
    }
    
    /**
     * Returns null when no copy is asked for and the class has no transient fields. Otherwise it
     * returns a new instance on the same state manager with every field copied.
     */
    public Object readNullable(ObjectEntry holder, boolean copy) {
        if (!copy && !this.hasTransient) {
            // There is no need to clone this value
            return null;
        }
        PersistenceCapable pc = (PersistenceCapable) holder.getValue();
        PersistenceCapable npc = pc.jdoNewInstance((ObjectStateManager) holder);
        npc.jdoCopyFields(pc, getIdentityIndexes());
        return npc;
    }
    
    /**
     * Restores every field of the dirty object from the clean one.
     */
    public void rollback(Object dirty, Object clean) {
        PersistenceCapable dpc = (PersistenceCapable) dirty;
        dpc.jdoCopyFields(clean, getIdentityIndexes());
    }

    private int[] getIdentityIndexes() {
        if (this.identityIndexes == null) {
            int[] is = new int[this.fields.length];
            this.identityIndexes = is;
            for (int i = is.length; i-- > 0;) {
                is[i] = i;
            }
        }
        return this.identityIndexes;
    }
    
    /**
     * True for the same meta or the same class name. If either Java class is not loaded, the
     * scheme's superclass chain is walked by meta until it matches or runs out. Otherwise the Java
     * class check of the base type decides.
     */
    public boolean isAssignableFrom(ExpressionType scheme) {
        if (scheme == null) {
            return false;
        }
        if (scheme != this && !scheme.getClassName().equals(getClassName())) {
            if (this.javaClass == null || scheme.javaClass == null) {
                if (!(scheme instanceof ManagedClassMeta)) {
                    return false;
                }
                return isAssignableFrom(((ManagedClassMeta) scheme).getSuperMeta());
            }
            return super.isAssignableFrom(scheme);
        }
        return true;
    }
    
    /**
     * Builds the translator on first use but, unlike readValue, does not rebuild it when the
     * loaded class changes.
     */
    public ManagedClassMeta getEnhancedClass() {
        if (this.enhanced) {
            return this;
        }
        if (this.translator == null) {
            this.translator = new ClassTranslator(this);
        }
        return this.translator.targetType;
    }

    public int[] getLoadFieldIndexes() {
        return this.loadFieldIndexes;
    }
    
    public int[] getFieldIndexMap() {
        return this.fieldIndexMap;
    }

    public byte[] getFieldFlags() {
        return this.fieldFlags;
    }
    
    /**
     * Walks one stored object slot by slot and hands nested elements to the sink. In compacted
     * form a non-positive length is a null or, when negative, a reference id reported to the sink.
     */
    public void readField(long index, BinaryBuffer buffer, boolean compacted, EventSink fc) throws IOException {
        byte[] flags = this.fieldFlags;
        for (byte flag : flags) {
            if (flag == -4) {
            	int size;
            	if (compacted && (size = buffer.readLength()) <= 0) {
            		if (size < 0) {
            			fc.addReference(index, buffer.readLong());
            		}
            	} else {
            		this.store.readElement(index, buffer, fc);
            	}
            } else {
                buffer.skipField(flag);
            }
        }
    }
    
    public void writeField(long index, BinaryBuffer buffer, FieldSink visitor) {
        visitor.startObject(index, this);
        writeFieldData(buffer, true, visitor);
        visitor.endObject(index, this);
    }
    
    public void writeFieldData(BinaryBuffer buffer, FieldSink visitor) {
        writeFieldData(buffer, false, visitor);
    }
    
    /**
     * Reports each stored slot to the visitor in stored order, between startField and endField
     * calls. Object slots become a null, a reference id or nested fields read with the field
     * type's scheme. Slots marked -3 are strings, and all others are read as primitives by the
     * field's primitive code.
     */
    public void writeFieldData(BinaryBuffer buffer, boolean compacted, FieldSink visitor) {
        byte[] flags = this.fieldFlags;
        int length = flags.length;
        visitor.startFields(this);
        for (int i = 0; i < length; i++) {
            WriteContext field = this.fields[this.loadFieldIndexes[i]];
            visitor.startField(field);
            byte flag;
            if ((flag = flags[i]) == -4) {
            	int size;
            	if (compacted && (size = buffer.readLength()) <= 0) {
            		if (size == 0) {
            			visitor.writeNull();
            		} else {
            			visitor.writeReference(buffer.readLong());
            		}
            	} else {
            		this.store.readFields(buffer, visitor, this.store.getSchemeByClass(field.getFieldType(), true));
            	}
            } else if (flag == -3) {
                visitor.writeString(buffer.readString());
            } else {
                // Primitive value
                ExpressionType.writeByType(buffer, field.getPrimitiveCode(), visitor);
            }
            visitor.endField(field);
        }
        visitor.endFields(this);
    }

    /**
     * Writes one element per class, holding its declared field names and its index names.
     */
    public void writeSchema(SchemaWriter writer, boolean force) {
        String name = getClassName();
        writer.startElement(name);
        writer.startElement("fields");
        for (int n = getInheritedFieldCount(); n < this.fields.length; n++) {
            writer.startElement(this.fields[n].getName());
            writer.endElement(fields[n].getName());
        }
        writer.endElement("fields");
        writer.startElement("indexes");
        for (int n = 0; n < this.indexNames.length; n++) {
            writer.startElement(this.indexNames[n]);
            writer.endElement(this.indexNames[n]);
        }
        writer.endElement("indexes");
        writer.endElement(name);
    }

    public String getPackagePattern() {
        return "User Defined";
    }
    
    /**
     * The number counts declared fields only. Example: with 3 inherited fields, 0 returns
     * fields[3].
     */
    public WriteContext getFieldAt(int number) {
        return this.fields[number + getInheritedFieldCount()];
    }
    
    /**
     * The string is ignored; the result is a prototype copy with no state manager.
     */
    public Object newInstanceFrom(String stringValue) {
        return newPersistenceCapable(null);
    }
    
    /**
     * Renames through the store first, then sets the new name on this meta and on every meta
     * reached through getParentClass.
     */
    public void renameClass(String newName) {
    	this.store.renameClass(this, newName);
        ManagedClassMeta meta = this;
        do {
        	meta.setClassName(newName);
            meta = meta.getParentClass();
        } while (meta != null);
        resetClass();
        // Objects are built from the prototype, so it is rebuilt from the renamed class.
        if (this.prototype != null) {
            createInstance();
        }
    }
    
    public void renameField(String oldName, String newName) {
        ManagedClassMeta meta = this;
        do {
            // getField also finds inherited fields, so each level up the chain whose fields
            // contain the old name gets a relocation entry and the rename.
            WriteContext fd = meta.getField(oldName);
            if (fd != null) {
            	this.store.addRelocation(meta, oldName, newName);
                fd.setName(newName);
            }
            meta = meta.getParentClass();
        } while (meta != null);
    }
    
    /**
     * Resolves the parent from superId, using the same shift as readMetadata; 0 means no parent.
     */
    ManagedClassMeta getParentClass() {
        if (this.superId == 0) {
            return null;
        }
		return (ManagedClassMeta) this.store.getSchemeById(this.superId << 4);
    }

    /**
     * Clears the translator so the next readValue or getEnhancedClass builds it again.
     */
    void resetCache() {
        this.translator = null;
    }

    /**
     * Lists every field, inherited ones included, that can be sorted on. Primitive fields and
     * editable or primitive-mapped types are listed by name, and collections as "name.size()".
     * Other fields are left out, and the result is sorted alphabetically.
     */
    public String[] getSortableFieldNames() {
        ArrayList sorted = new ArrayList();
        WriteContext[] declaredFields = this.fields;
        for (int i = 0; i < declaredFields.length; i++) {
            WriteContext field = declaredFields[i];
            if (field.getPrimitiveCode() != 0) {
                sorted.add(field.getName());
            } else {
                ExpressionType type = getStore().getSchemeByClass(field.getFieldType(), true);
                if (type instanceof EditableType || type instanceof PrimitiveMapping) {
                    sorted.add(field.getName());
                } else if (type instanceof CollectionType) {
                    sorted.add(field.getName() + ".size()");
                }
            }
        }
        Collections.sort(sorted);
        return (String[]) (String[]) sorted.toArray(new String[sorted.size()]);
    }
    
    public void addCompletions(String prefix, List items, String operator) {
        // With a prefix, non-void declared methods that match it, except those starting with
        // "jdo", and matching fields are offered. A null prefix is handled by the base type.
        if (prefix != null) {
            Method[] methods = this.getJavaClass().getDeclaredMethods();
            for (int i = methods.length; i-- > 0;) {
                Method method = methods[i];
                String name = method.getName();
                if (method.getReturnType() != Void.TYPE && name.startsWith(prefix) && !name.startsWith("jdo")) {
                    items.add(new MemberItem(methods[i]));
                }
            }
            WriteContext[] fds = this.fields;
            for (int i = fds.length; i-- > 0;) {
                if (prefix == null || fds[i].getName().startsWith(prefix)) {
                    items.add(new MemberItem(fds[i]));
                }
            }
        } else {
            super.addCompletions(prefix, items, operator);
        }
    }

    /**
     * Filled in lazily by the constructors.
     */
    static Class persistenceCapableClass;
    
	/**
	 * A missing class becomes a NoClassDefFoundError, so callers need not handle the checked
	 * exception.
	 */
	static Class classForName(String name) {
    	try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
	  		throw new NoClassDefFoundError(e.getMessage());
		}
	}

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked throwable escape without a throws clause. The
        // RuntimeException return type lets callers write "throw" so the compiler sees the path
        // end.
        throw (T) thrown;
    }
	
}
