package com.fenvedex;

import com.fenvedex.jdo.OID;
import com.fenvedex.jdo.QueryImpl;

import java.lang.ref.ReferenceQueue;
import java.util.Collection;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * The object layer of one persistence manager. It keeps the entries of the objects the manager
 * handles, reads their records through the type mappings and writes them back at commit through
 * its serializer, change log and command buffer.
 * <p>
 * The state codes of the entries are used by their behaviour (the names in LifeCycleStates
 * differ): 0 transient, 1 transient-clean, 2 transient-dirty, 3 persistent-new, 4 hollow,
 * 5 persistent-clean, 6 persistent-dirty, 7 persistent-nontransactional, 8 persistent-deleted,
 * 9 persistent-new-deleted.
 */
public class DatabaseSession {

	/**
	 * The entries of all managed objects and values of every session, looked up by the object
	 * itself.
	 */
	public static final IdentityHashTable entries = new IdentityHashTable(101, 0.75F);

	/**
	 * When positive, the most entries that one CommandBuffer.writeAll call writes. Zero or below
	 * writes the whole list.
	 */
	static int batchLimit;

	/**
	 * The number of result ids that a remote result set receives per batch.
	 */
	private static final int RESULT_BATCH_SIZE = 64;

	/**
	 * The fetch group that reads use, as ManagedClassMeta names its field sets.
	 */
	private static final String DEFAULT_FETCH_GROUP = "default";
	private static final String[] FETCH_GROUP_NAMES = {DEFAULT_FETCH_GROUP};

	private final PersistenceManager pm;
	private final DataStore2 store;
	private final ClassRegistry registry;

	/**
	 * This session's entries by object id.
	 */
	private final ObjectIdHashTable objects = new ObjectIdHashTable(101, 0.75F);

	/**
	 * Receives the soft references of entries whose values were collected.
	 */
	private final ReferenceQueue referenceQueue = new ReferenceQueue();

	// ---- Commit: the serializer writes each entry through the command buffer ----

	private final ObjectSerializer serializer;
	private final ChangeLog changeLog = new ChangeLog();
	private final CommandBuffer commands;

	/**
	 * Root names bound and unbound in the current transaction.
	 */
	private final PendingChanges roots = new PendingChanges();

	/**
	 * The entries to write at commit, linked through linkPrev/linkNext: changed stored objects
	 * (CommandBuffer.writeAll), new objects (writeReversed) and deleted objects (enqueueAll).
	 */
	private ObjectEntry dirtyList;
	private ObjectEntry newList;
	private ObjectEntry deletedList;

	// ---- Transaction ----

	/**
	 * The owner id of the current transaction's locks and name reservations, taken from the
	 * store at begin.
	 */
	private long transactionId;
	private boolean optimistic;
	private boolean closed;

	// ---- Reading: the state that the type mappings and state managers share with the session ----

	/**
	 * The record that field replacement reads next. ManagedClassMeta sets it before each field,
	 * and ObjectStateManager reads it; an object field consumes it.
	 */
	BinaryBuffer pendingBuffer;

	/**
	 * The end of the record being read: the bytes after the eager fields up to here are kept for
	 * lazy loading.
	 */
	int endPosition;

	/**
	 * The fetch group subtree and depth of the field being read.
	 */
	private PathTree fieldSet;
	private int fieldSetDepth;

	/**
	 * A managed wrapper on its way into a field, returned by replacingObjectField.
	 */
	private IManaged currentManaged;

	/**
	 * The containers being read, outermost first. Slot 0 is the object whose record is read, as
	 * in ObjectSerializer's stack, so a back-reference (-1, slot) names the slot.
	 */
	private Object[] objectStack = new Object[16];
	private int stackSize;

	/**
	 * The entry and field number whose value is being read, for the state managers of embedded
	 * objects.
	 */
	private ObjectEntry readOwner;
	private int readFieldNumber = -1;

	/**
	 * The state manager shared by the embedded objects while their fields are replaced or
	 * provided.
	 */
	private final ObjectStateManager sharedManager = new ObjectStateManager();

	/**
	 * Opens a session on a data store. A store that keeps no class registry of its own (a remote
	 * database) gets one here.
	 */
	public DatabaseSession(PersistenceManager pm, DataStore2 store, ClassLoader loader) {
		this.pm = pm;
		this.store = store;
		ClassRegistry schema = store.getSchema();
		if (schema == null) {
			schema = new ClassRegistry(store, loader);
			schema.init();
		}
		this.registry = schema;
		sharedManager.setManager(this);
		serializer = new ObjectSerializer(this);
		commands = new CommandBuffer(serializer, changeLog);
		serializer.setContext(changeLog, commands);
		// Written collections, maps and dates come back as wrappers bound to their field, so
		// later changes to them are reported.
		serializer.setManagedMode(true);
	}

	// ==================== Static checks for wrappers and enhanced classes ====================

	/**
	 * Makes an object ready to be read: a managed wrapper asks its owner to load it, and a value
	 * that has its own entry is loaded through it. Other objects need nothing.
	 */
	public static void prepareRead(Object o) {
		if (o instanceof IManaged) {
			((IManaged) o).makeReady();
		}
		else if (o != null) {
			final ObjectEntry entry = entries.get(o);
			if (entry != null) {
				entry.makeReady(-1);
			}
		}
	}

	/**
	 * Called before an object is changed: a managed wrapper marks its field dirty in its owner,
	 * and a value that has its own entry is marked dirty through it.
	 */
	public static void prepareWrite(Object o) {
		if (o instanceof IManaged) {
			((IManaged) o).makeDirty();
		}
		else if (o != null) {
			final ObjectEntry entry = entries.get(o);
			if (entry != null) {
				entry.makeDirty(-1);
			}
		}
	}

	/**
	 * Loads a field of a persistent object before it is read by reflection.
	 */
	public static void checkFieldIndex(Object o, int fieldNumber) {
		final ObjectEntry entry = entries.get(o);
		if (entry instanceof ObjectStateManager) {
			((ObjectStateManager) entry).isLoaded((PersistenceCapable) o, fieldNumber);
		}
	}

	/**
	 * Returns the stored id of a persistent object, or 0 for an object that has none yet.
	 */
	public static long objectIdOf(Object o) {
		final ObjectEntry entry = entries.get(o);
		if (entry == null || entry.getState2() < 3) {
			return 0;
		}
		final long id = entry.getObjectId();
		return id > 0 ? id : 0;
	}

	// ==================== What the session holds ====================

	public PersistenceManager getPersistenceManager() {
		return pm;
	}

	public DataStore2 getDataStore() {
		return store;
	}

	public ClassRegistry getClassRegistry() {
		return registry;
	}

	public ReferenceQueue getReferenceQueue() {
		return referenceQueue;
	}

	public ObjectSerializer getStateWriter() {
		return serializer;
	}

	/**
	 * The state manager that embedded objects share while their fields are replaced or provided.
	 */
	public ObjectStateManager getStateManager() {
		return sharedManager;
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Detaches every object of this session. The objects keep their field values.
	 */
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		final ObjectEntry[] table = objects.table;
		synchronized (entries) {
			for (int i = table.length; i-- > 0;) {
				for (ObjectEntry e = table[i]; e != null; e = e.hashNext) {
					entries.remove(e);
					e.clear();
				}
			}
		}
	}

	// ==================== Transaction ====================

	/**
	 * Starts a transaction under a new owner id.
	 */
	public void begin(boolean optimistic) {
		this.optimistic = optimistic;
		commands.setOptimistic(optimistic);
		transactionId = store.getTimestamp();
	}

	public void commit() {
		throw new UnsupportedOperationException("not yet");
	}

	public void rollback() {
		throw new UnsupportedOperationException("not yet");
	}

	/**
	 * The owner id of the current transaction's locks.
	 */
	public long getTransactionId() {
		return transactionId;
	}

	/**
	 * The owner id that object reads pass to the data store.
	 */
	public long getReadContext() {
		return transactionId;
	}

	// ==================== Remote result sets ====================

	/**
	 * The number of result ids per batch of a remote result set.
	 */
	public int getFieldCount() {
		return RESULT_BATCH_SIZE;
	}

	/**
	 * The number of results whose object data a remote result set entry carries along with the
	 * id: none, the objects are read when they are reached.
	 */
	public int getMaxResults() {
		return 0;
	}

	/**
	 * The owner id under which the server keeps this session's result sets and locks.
	 */
	public long getSize() {
		return transactionId;
	}

	/**
	 * Reads one result entry of a remote result set: the object id and its state.
	 */
	public ObjectIdentity readObject(BinaryBuffer buffer, int length, Object owner, int depth) {
		final long id = buffer.readLong();
		return new ObjectIdentity(id, buffer.readInt());
	}

	// ==================== Entries and identity ====================

	/**
	 * Returns this session's entry of a stored object, or null.
	 */
	public ObjectEntry findHolder(long oid) {
		return objects.get(oid);
	}

	/**
	 * Returns this session's entry of an object, or null.
	 */
	public ObjectEntry findEntry(Object o) {
		final ObjectEntry entry = entries.get(o);
		return entry != null && entry.getManager() == this ? entry : null;
	}

	/**
	 * The JDO identity of a persistent object, or null for an object that is not persistent.
	 */
	public Object getObjectId(Object pc) {
		final ObjectEntry entry = entries.get(pc);
		if (entry == null || entry.getState2() < 3) {
			return null;
		}
		return new OID(entry.getObjectId());
	}

	public ExpressionType typeOf(Object o) {
		return registry.getSchemeForObject(o);
	}

	public ObjectEntry makePersistent(Object o) {
		throw new UnsupportedOperationException("not yet");
	}

	public void deletePersistent(Object o) {
		throw new UnsupportedOperationException("not yet");
	}

	/**
	 * Moves an entry to persistent-dirty before a change.
	 */
	public void makeDirty(ObjectEntry entry) {
		throw new UnsupportedOperationException("not yet");
	}

	/**
	 * Loads the record of a hollow or nontransactional entry.
	 */
	public void ensureLoaded(ObjectEntry entry, boolean lock) {
		throw new UnsupportedOperationException("not yet");
	}

	public void loadEntry(ObjectEntry entry, boolean lock) {
		throw new UnsupportedOperationException("not yet");
	}

	public void reloadEntry(ObjectEntry entry, Object value, int state, int lock) {
		throw new UnsupportedOperationException("not yet");
	}

	// ==================== Objects by id and by name ====================

	public Object getObjectByIdentity(long oid, int state, Object hint) {
		throw new UnsupportedOperationException("not yet");
	}

	/**
	 * Takes "#id" or a root name.
	 */
	public Object getObjectById(String name, boolean validate) {
		throw new UnsupportedOperationException("not yet");
	}

	/**
	 * Returns the object of a record; the buffer holds the record when it was read already.
	 */
	public Object loadObject(long oid, int state, BinaryBuffer buffer) {
		throw new UnsupportedOperationException("not yet");
	}

	public void bind(Object o, String name) {
		throw new UnsupportedOperationException("not yet");
	}

	public void unbind(String name) {
		throw new UnsupportedOperationException("not yet");
	}

	/**
	 * The stored root names with this transaction's binds and unbinds applied, sorted.
	 */
	public String[] listRootNames() {
		final String[] names = roots.mergeKeys(store.getIndexNames());
		int count = names.length;
		while (count > 0 && names[count - 1] == null) {
			count--;
		}
		if (count == names.length) {
			return names;
		}
		final String[] result = new String[count];
		ObjectDbInfo.arraycopy(names, 0, result, 0, count);
		return result;
	}

	// ==================== Extents, queries and schema ====================

	public ObjectIterator openCursor(String className, boolean subclasses) {
		final ObjectIterator it = store.openCursor(this, className, subclasses);
		it.setManager(this);
		return it;
	}

	public Collection runQuery(QueryImpl query, Object parameters) {
		throw new UnsupportedOperationException("not yet");
	}

	public void beginSchemaUpdate(boolean exclusive) {
		throw new UnsupportedOperationException("not yet");
	}

	public void endSchemaUpdate() {
		throw new UnsupportedOperationException("not yet");
	}

	// ==================== Reading fields ====================

	public int getEndPosition() {
		return endPosition;
	}

	public BinaryBuffer wrapBuffer(byte[] bytes) {
		return new BinaryBuffer(bytes, 0);
	}

	public String getFetchGroupName() {
		return DEFAULT_FETCH_GROUP;
	}

	public String[] getFetchGroupNames() {
		return FETCH_GROUP_NAMES;
	}

	/**
	 * Sets the fetch group subtree and depth of the field read next; null clears it.
	 */
	public void setFieldSet(PathTree set, int depth) {
		fieldSet = set;
		fieldSetDepth = depth;
	}

	public IManaged getCurrentManaged() {
		return currentManaged;
	}

	public void setCurrentManaged(IManaged managed) {
		currentManaged = managed;
	}

	/**
	 * Enters an object, array, collection or map whose contents are read next.
	 */
	public void pushObject(Object o) {
		if (stackSize >= objectStack.length) {
			objectStack = (Object[]) ArrayUtils.growArray(objectStack);
		}
		objectStack[stackSize++] = o;
	}

	public void popObject() {
		objectStack[--stackSize] = null;
	}

	/**
	 * Reads one entry of a field, element, key or value (format of ObjectSerializer.writeValue):
	 * null, a back-reference to an enclosing container, an inline value or a reference.
	 */
	public Object readElement(BinaryBuffer buffer, ObjectEntry owner, int fieldNumber, PathTree set, int depth) {
		throw new UnsupportedOperationException("not yet");
	}

	/**
	 * Reads the value of an object field of a persistent object.
	 */
	public Object resolveField(BinaryBuffer buffer, ObjectStateManager owner, int fieldNumber) {
		throw new UnsupportedOperationException("not yet");
	}

	/**
	 * Fetches a referenced object that the fetch group names, after the current record.
	 */
	public void scheduleFetch(long refId, long ownerId, PathTree set, int depth) {
		throw new UnsupportedOperationException("not yet");
	}

	/**
	 * The state manager of an embedded object just read: it reports changes to the field of the
	 * entry that holds the object.
	 */
	public StateManager createStateManager(ManagedClassMeta meta) {
		return new FieldStateManager(readOwner, readFieldNumber, meta);
	}

	/**
	 * The state manager that an embedded object gets back after its fields were provided.
	 */
	public Object getStateManagerOf(PersistenceCapable pc) {
		throw new UnsupportedOperationException("not yet");
	}
}
