package com.fenvedex;

import com.fenvedex.jdo.OID;
import com.fenvedex.jdo.QueryImpl;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.Collection;

import javax.jdo.JDOObjectNotFoundException;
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

	/**
	 * A record read from the store starts with the 4-byte id of its page, then holds the object
	 * id, the type header and the fields.
	 */
	private static final int RECORD_OFFSET = 4;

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

	/**
	 * New objects deleted again before commit: nothing of them is written.
	 */
	private ObjectEntry cancelledList;

	/**
	 * The number of objects made persistent in the current transaction, which is the temporary
	 * index of the next one (the slot CommandBuffer gives it among the new objects).
	 */
	private int newCount;

	/**
	 * The root names that this transaction reserved in the store by bind and unbind.
	 */
	private final ArrayList reservedNames = new ArrayList();

	/**
	 * While the transaction's changes are applied in the store for a query, the classes that it
	 * stores for the first time (possibly none); otherwise null.
	 */
	private ArrayList appliedClasses;

	// ---- Transaction ----

	/**
	 * The owner id of the current transaction's locks and name reservations, taken from the
	 * store at begin.
	 */
	private long transactionId;
	private boolean active;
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
	 * The stack index of the object whose record the field being read belongs to: slot 0 of its
	 * back-references.
	 */
	private int recordBase;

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
	 * The override loader of the registry before the current schema update.
	 */
	private ClassLoader schemaLoader;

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
		if (entry == null || entry.getStateCode() < 3) {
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
		active = true;
	}

	/**
	 * Writes the changed, new and deleted objects and the root names of the transaction to the
	 * store. New objects reached from the written ones become persistent on the way and are
	 * written in the same pass. Afterwards the written objects are hollow (read again on their
	 * next use) and the deleted ones transient. On failure the caller rolls back.
	 */
	public void commit() {
		writeChanges();
		store.fetch(changeLog, commands, roots, transactionId);

		// The classes written for the first time now have their type codes.
		final ObjectIdentity[] metas = changeLog.getObjects();
		for (int i = 0; i < metas.length && metas[i] != null; i++) {
			registry.cacheScheme((ExpressionType) metas[i]);
		}
		registry.clearPending();
		for (ObjectEntry e = newList; e != null; e = e.linkNext) {
			objects.add(e);
		}
		makeHollow(newList);
		makeHollow(dirtyList);
		synchronized (entries) {
			forget(deletedList);
			forget(cancelledList);
		}
		endTransaction();
	}

	/**
	 * Writes the changed, new and deleted objects and the new classes into the change log and
	 * the command buffer, as the store takes them.
	 */
	private void writeChanges() {
		commands.writeAll(dirtyList);
		commands.writeReversed(newList);
		commands.enqueueAll(deletedList);
		registry.commitChanges(changeLog);
		commands.assignTempIds();
	}

	/**
	 * Undoes the transaction: changed and deleted objects get their stored state back, and new
	 * objects become transient again.
	 */
	public void rollback() {
		for (ObjectEntry e = dirtyList; e != null; e = e.linkNext) {
			e.rollback();
		}
		makeHollow(dirtyList);
		makeHollow(deletedList);
		synchronized (entries) {
			forget(newList);
			forget(cancelledList);
		}
		changeLog.rollback();
		registry.rollbackChanges();
		endTransaction();
	}

	/**
	 * Moves the entries of a list to hollow and unlinks them.
	 */
	private static void makeHollow(ObjectEntry list) {
		for (ObjectEntry e = list, next; e != null; e = next) {
			next = e.linkNext;
			e.linkPrev = e.linkNext = null;
			e.transitionState(4);
		}
	}

	/**
	 * Removes the entries of a list from both tables and makes their objects transient. The
	 * caller holds the lock of the entries table.
	 */
	private void forget(ObjectEntry list) {
		for (ObjectEntry e = list, next; e != null; e = next) {
			next = e.linkNext;
			e.linkPrev = e.linkNext = null;
			entries.remove(e);
			if (e.getObjectId() > 0 && objects.get(e.getObjectId()) == e) {
				objects.remove(e);
			}
			e.clear();
		}
	}

	/**
	 * Releases the locks and the root names of the transaction and empties its buffers.
	 */
	private void endTransaction() {
		active = false;
		store.deleteRecord(transactionId);
		for (int i = reservedNames.size(); i-- > 0;) {
			store.unlockClass((String) reservedNames.get(i), transactionId);
		}
		reservedNames.clear();
		changeLog.clear();
		commands.clear();
		roots.clear();
		dirtyList = newList = deletedList = cancelledList = null;
		newCount = 0;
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
		if (entry == null || entry.getStateCode() < 3) {
			return null;
		}
		return new OID(entry.getObjectId());
	}

	public ExpressionType typeOf(Object o) {
		return registry.getSchemeForObject(o);
	}

	/**
	 * Makes an object persistent-new, unless it is persistent already, and returns its entry. A
	 * persistence capable object gets an ObjectStateManager; another value that is stored on its
	 * own (a collection, map or date) gets a ManagedStateHolder.
	 */
	public ObjectEntry makePersistent(Object o) {
		ObjectEntry entry = entries.get(o);
		if (entry != null) {
			if (entry.getManager() != this) {
				throw Logger.newUserException("Object is managed by another PersistenceManager", o);
			}
			return entry;
		}
		final ExpressionType type = registry.getSchemeForObject(o);
		if (type == null || type instanceof OtherType) {
			throw Logger.newUserException("Instances of non persistent type '" + o.getClass().getName() + "' cannot be stored in the database", o);
		}
		if (o instanceof PersistenceCapable) {
			entry = new ObjectStateManager();
		}
		else {
			final ManagedStateHolder holder = new ManagedStateHolder();
			// A collection, map or date is handed out as a managed wrapper of the value.
			if (type instanceof AbstractComparableHandler) {
				holder.markSelfManaged();
			}
			entry = holder;
		}
		entry.initialize(o, 0, 3, this, type);
		entry.setState(newCount++);
		newList = link(entry, newList);
		synchronized (entries) {
			entries.add(entry);
		}
		return entry;
	}

	/**
	 * Deletes a persistent object at commit. A new object is only dropped.
	 */
	public void deletePersistent(Object o) {
		final ObjectEntry entry = findEntry(o);
		if (entry == null || entry.getStateCode() < 3) {
			throw Logger.newUserException("Object is not persistent", o);
		}
		switch (entry.getStateCode()) {
			case 3:
				newList = unlink(entry, newList);
				entry.transitionState(9);
				cancelledList = link(entry, cancelledList);
				break;
			case 6:
				dirtyList = unlink(entry, dirtyList);
				// falls through
			case 4:
			case 5:
			case 7:
				lock(entry);
				entry.transitionState(8);
				deletedList = link(entry, deletedList);
				break;
			default:
				// Deleted already.
				break;
		}
	}

	/**
	 * Moves an entry to persistent-dirty before a change: it is loaded first if it is hollow or
	 * nontransactional, locked for writing unless the transaction is optimistic, and kept for
	 * rollback. New and dirty entries stay as they are, and transient ones report to no one.
	 */
	public void makeDirty(ObjectEntry entry) {
		switch (entry.getStateCode()) {
			case 4:
			case 7:
			case 5:
				break;
			case 8:
			case 9:
				throw Logger.newUserException("Deleted object cannot be modified", entry.getValue());
			default:
				return;
		}
		if (!active) {
			throw Logger.newUserException("Persistent object cannot be modified outside a transaction", entry.getValue());
		}
		loadEntry(entry, false);
		lock(entry);
		entry.saveSnapshot(false);
		entry.transitionState(6);
		dirtyList = link(entry, dirtyList);
	}

	/**
	 * Takes the write lock of a stored object for the transaction, unless it is optimistic.
	 */
	private void lock(ObjectEntry entry) {
		if (!optimistic) {
			store.writeObject(entry.getObjectId(), 2, transactionId);
		}
	}

	/**
	 * Adds an entry at the head of a list and returns the new head. The old head links back to
	 * it, so that CommandBuffer.writeReversed, walking back from the tail, also reaches entries
	 * added while it writes.
	 */
	private static ObjectEntry link(ObjectEntry entry, ObjectEntry head) {
		entry.linkPrev = null;
		entry.linkNext = head;
		if (head != null) {
			head.linkPrev = entry;
		}
		return entry;
	}

	private static ObjectEntry unlink(ObjectEntry entry, ObjectEntry head) {
		if (entry.linkPrev != null) {
			entry.linkPrev.linkNext = entry.linkNext;
		}
		else {
			head = entry.linkNext;
		}
		if (entry.linkNext != null) {
			entry.linkNext.linkPrev = entry.linkPrev;
		}
		entry.linkPrev = entry.linkNext = null;
		return head;
	}

	/**
	 * Reads the record of an entry that needs it: a hollow one, and a nontransactional one when
	 * a transaction is active or its fields were dropped. It then is persistent-clean inside a
	 * transaction and persistent-nontransactional outside.
	 */
	public void loadEntry(ObjectEntry entry, boolean lock) {
		final int code = entry.getStateCode();
		if (code == 4 || code == 7 && (active || entry instanceof ObjectStateManager && ((ObjectStateManager) entry).getSerialized() == null)) {
			reloadEntry(entry, null, active ? 5 : 7, lock && !optimistic ? 1 : 0);
		}
	}

	/**
	 * Reads the record of an entry again into its object (or into the given value), with the
	 * given lock mode (none when negative). A state of zero or more becomes the entry's state
	 * code.
	 */
	public void reloadEntry(ObjectEntry entry, Object value, int state, int lock) {
		final byte[] bytes = store.readObjectData(entry.getObjectId(), entry.getState(), lock < 0 ? 0 : lock, transactionId);
		if (bytes == null) {
			throw new JDOObjectNotFoundException("Object #" + entry.getObjectId() + " is not found");
		}
		if (value != null) {
			entry.setValue(value);
		}
		if (state >= 0) {
			entry.setStateCode(state);
		}
		final BinaryBuffer buffer = new BinaryBuffer(bytes, RECORD_OFFSET);
		buffer.skipLong();
		readRecord(entry, registry.getSchemeById(buffer.readTypeId()), buffer);
	}

	/**
	 * Reads the fields of a record, positioned after its type header, into the entry's object,
	 * which is created when the entry has none.
	 */
	private Object readRecord(ObjectEntry entry, ExpressionType type, BinaryBuffer buffer) {
		final int savedEnd = endPosition;
		endPosition = buffer.getBytes().length;
		try {
			return type.readValue(entry, buffer, this, null, 0);
		}
		finally {
			endPosition = savedEnd;
		}
	}

	// ==================== Objects by id and by name ====================

	/**
	 * Returns the object of a stored id: the one this session holds, or else the one its record
	 * gives. state is the hint of the result entry that named the id.
	 */
	public Object getObjectByIdentity(long oid, int state, Object hint) {
		return loadObject(oid, state, null);
	}

	/**
	 * Takes "#id" or a root name. A missing object gives a JDOObjectNotFoundException.
	 */
	public Object getObjectById(String name, boolean validate) {
		if (name.startsWith("#")) {
			return getObjectByIdentity(new OID(name).id, 0, null);
		}
		final ObjectIdentity bound = roots.getPut(name);
		if (bound != null) {
			return ((ObjectEntry) bound).getValue();
		}
		final byte[] bytes = roots.hasRemove(name) ? null : store.readObjectDataByName(name, 0, transactionId);
		if (bytes == null) {
			throw new JDOObjectNotFoundException("Root '" + name + "' is not found");
		}
		final BinaryBuffer buffer = new BinaryBuffer(bytes, RECORD_OFFSET);
		return loadObject(buffer.readLong(), 0, buffer);
	}

	/**
	 * Returns the object of a record; the buffer holds the record when it was read already. A
	 * new entry is persistent-clean inside a transaction and nontransactional outside.
	 */
	public Object loadObject(long oid, int state, BinaryBuffer buffer) {
		purge();
		ObjectEntry entry = objects.get(oid);
		if (entry != null) {
			final Object value = entry.getValue();
			if (value != null) {
				return value;
			}
			// The value was collected: the entry is read again as a new one.
			objects.remove(entry);
			synchronized (entries) {
				entries.remove(entry);
			}
		}
		final byte[] bytes = buffer != null ? buffer.getBytes() : store.readObjectData(oid, state, 0, transactionId);
		if (bytes == null) {
			throw new JDOObjectNotFoundException("Object #" + oid + " is not found");
		}
		final BinaryBuffer in = new BinaryBuffer(bytes, RECORD_OFFSET);
		in.skipLong();
		final ExpressionType type = registry.getSchemeById(in.readTypeId());
		entry = type instanceof ManagedClassMeta ? (ObjectEntry) new ObjectStateManager() : new ManagedStateHolder();
		entry.reinitialize(oid, state, active ? 5 : 7, this, type);
		// The entry is found by its id while its record is read, so a reference back to it, which
		// a fetch group loads at once, gets the instance being read.
		objects.add(entry);
		final Object value;
		try {
			value = readRecord(entry, type, in);
		}
		catch (RuntimeException e) {
			objects.remove(entry);
			throw e;
		}
		entry.setValue(value);
		if (value instanceof IManaged) {
			((IManaged) value).setOwner(entry);
			((IManaged) value).setFieldIx(-1);
		}
		synchronized (entries) {
			entries.add(entry);
		}
		return value;
	}

	/**
	 * Drops the entries whose values were collected, as their references come off the queue.
	 */
	private void purge() {
		Reference ref;
		while ((ref = referenceQueue.poll()) != null) {
			final ObjectEntry entry = ((SoftEntryRef) ref).getEntry();
			if (entry.getValue() == null) {
				if (objects.get(entry.getObjectId()) == entry) {
					objects.remove(entry);
				}
				synchronized (entries) {
					entries.remove(entry);
				}
			}
		}
	}

	/**
	 * Binds a root name to an object, which becomes persistent. The name is reserved in the
	 * store until the transaction ends.
	 */
	public void bind(Object o, String name) {
		checkActive();
		// A name unbound in this transaction is still in the store's index.
		if (roots.hasPut(name) || !store.lockClass(name, roots.hasRemove(name), transactionId)) {
			throw Logger.newUserException("Root name '" + name + "' is already bound");
		}
		reservedNames.add(name);
		roots.addPut(name, makePersistent(o));
	}

	/**
	 * Removes a root name at commit; the object stays.
	 */
	public void unbind(String name) {
		checkActive();
		if (roots.removePut(name)) {
			return;
		}
		if (roots.hasRemove(name) || !store.lockClass(name, true, transactionId)) {
			throw Logger.newUserException("Root name '" + name + "' is not bound");
		}
		reservedNames.add(name);
		roots.addRemove(name);
	}

	private void checkActive() {
		if (!active) {
			throw Logger.newUserException("No active transaction");
		}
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

	// ==================== Cache and state changes asked by the application ====================

	/**
	 * Makes a clean object hollow, so that its fields are read again on their next use.
	 */
	public void evict(Object o) {
		final ObjectEntry entry = findEntry(o);
		if (entry != null && (entry.getStateCode() == 5 || entry.getStateCode() == 7)) {
			entry.transitionState(4);
		}
	}

	/**
	 * Makes every clean object of the session hollow.
	 */
	public void evictAll() {
		final ObjectEntry[] table = objects.table;
		for (int i = table.length; i-- > 0;) {
			for (ObjectEntry e = table[i]; e != null; e = e.hashNext) {
				if (e.getStateCode() == 5 || e.getStateCode() == 7) {
					e.transitionState(4);
				}
			}
		}
	}

	/**
	 * Reads the stored state of a stored object again; its changes in the transaction are
	 * dropped.
	 */
	public void refresh(Object o) {
		final ObjectEntry entry = findEntry(o);
		if (entry != null) {
			refresh(entry);
		}
	}

	/**
	 * Refreshes every clean and dirty object of the session.
	 */
	public void refreshAll() {
		final ObjectEntry[] table = objects.table;
		for (int i = table.length; i-- > 0;) {
			for (ObjectEntry e = table[i]; e != null; e = e.hashNext) {
				if (e.getStateCode() == 5 || e.getStateCode() == 6) {
					refresh(e);
				}
			}
		}
	}

	private void refresh(ObjectEntry entry) {
		final int code = entry.getStateCode();
		if (code < 5 || code > 7) {
			return;
		}
		if (code == 6) {
			dirtyList = unlink(entry, dirtyList);
		}
		reloadEntry(entry, null, active ? 5 : 7, 0);
	}

	/**
	 * Loads every field of a persistent object.
	 */
	public void retrieve(Object o) {
		final ObjectEntry entry = findEntry(o);
		if (entry != null) {
			loadEntry(entry, false);
			if (entry instanceof ObjectStateManager) {
				((ObjectStateManager) entry).loadUnloadedFields((PersistenceCapable) o);
			}
		}
	}

	/**
	 * Detaches a clean or hollow object from the session; it keeps the values of its loaded
	 * fields, and with load all its fields are loaded first. A new, dirty or deleted object
	 * cannot be made transient.
	 */
	public void makeTransient(Object o, boolean load) {
		final ObjectEntry entry = findEntry(o);
		if (entry == null) {
			return;
		}
		final int code = entry.getStateCode();
		if (code == 3 || code == 6 || code == 8 || code == 9) {
			throw Logger.newUserException("A new, changed or deleted object cannot be made transient", o);
		}
		if (load) {
			retrieve(o);
		}
		objects.remove(entry);
		synchronized (entries) {
			entries.remove(entry);
		}
		entry.clear();
	}

	/**
	 * Moves a persistent object into or out of the transaction: with transactional, a hollow or
	 * nontransactional object is read in the active transaction (persistent-clean); without, a
	 * clean object becomes nontransactional, and its fields are read again on their next use.
	 */
	public void setTransactional(Object o, boolean transactional) {
		final ObjectEntry entry = findEntry(o);
		if (entry == null) {
			if (transactional) {
				throw Logger.newUnsupportedOptionException("TransientTransactional");
			}
			return;
		}
		final int code = entry.getStateCode();
		if (transactional) {
			checkActive();
			loadEntry(entry, false);
		}
		else if (code == 3 || code == 6) {
			throw Logger.newUserException("A new or changed object cannot be made nontransactional", o);
		}
		else if (code == 5) {
			entry.transitionState(7);
		}
	}

	// ==================== Extents, queries and schema ====================

	public ObjectIterator openCursor(String className, boolean subclasses) {
		final ObjectIterator it = store.openCursor(this, className, subclasses);
		it.setManager(this);
		return it;
	}

	/**
	 * Runs a query. Unless it ignores the cache, the changes of the transaction are applied in
	 * the store for the duration of the query (DataStore.executeQuery), written as commit writes
	 * them. Afterwards the buffers are emptied, and the new classes and objects give back the ids
	 * that the store gave them, so that commit writes everything anew.
	 */
	public Collection executeQuery(QueryImpl query, Object parameters) {
		if (query.getIgnoreCache() || !(store instanceof DataStore) || dirtyList == null && newList == null && deletedList == null) {
			return store.executeQuery(this, query, parameters);
		}
		synchronized (store) {
			final ArrayList newClasses = new ArrayList();
			try {
				writeChanges();
				final ObjectIdentity[] metas = changeLog.getObjects();
				for (int i = 0; i < metas.length && metas[i] != null; i++) {
					if (((ExpressionType) metas[i]).getTypeCode() == 0) {
						newClasses.add(metas[i]);
					}
				}
				appliedClasses = newClasses;
				return ((DataStore) store).executeQuery(this, query, parameters, changeLog, commands, roots);
			}
			finally {
				appliedClasses = null;
				// The classes stored for the first time give back their type codes and are
				// attached to the log again at commit.
				final ObjectIdentity[] metas = changeLog.getObjects();
				for (int i = 0; i < metas.length && metas[i] != null; i++) {
					final ManagedClassMeta meta = (ManagedClassMeta) metas[i];
					if (meta.getTypeCode() == 0 || newClasses.contains(meta)) {
						registry.uncacheScheme(meta);
						meta.setTypeCode(0);
						meta.setDefined(true);
					}
				}
				for (ObjectEntry e = newList; e != null; e = e.linkNext) {
					e.setObjectId(0);
				}
				changeLog.clear();
				commands.clear();
			}
		}
	}

	/**
	 * Runs a query on the store. While the transaction's changes are applied, the new classes
	 * and objects are found by the ids that the store gave them, as after commit, and the results
	 * are read at once: those ids hold only until the store rolls the changes back.
	 */
	public Collection runQuery(QueryImpl query, Object parameters) {
		if (appliedClasses == null) {
			return query.getQueryHandler().execute(this, query, parameters);
		}
		for (int i = appliedClasses.size(); i-- > 0;) {
			registry.cacheScheme((ExpressionType) appliedClasses.get(i));
		}
		for (ObjectEntry e = newList; e != null; e = e.linkNext) {
			objects.add(e);
		}
		try {
			final ResultList result = (ResultList) query.getQueryHandler().execute(this, query, parameters);
			final ArrayList list = new ArrayList();
			for (ObjectIterator it = result.getSource(); it.hasNext();) {
				final ObjectIdentity info = it.fetch();
				list.add(getObjectByIdentity(info.getObjectId(), info.getState(), null));
			}
			result.close();
			return list;
		}
		finally {
			for (ObjectEntry e = newList; e != null; e = e.linkNext) {
				objects.remove(e);
			}
		}
	}

	/**
	 * Starts a change of the schema: until endSchemaUpdate, class names also resolve to classes
	 * that only the database defines (rebuilt from their stored definitions), so that a class
	 * whose Java class was renamed or removed can still be found. With stored false the
	 * registry's loaders are used as they are.
	 */
	public void beginSchemaUpdate(boolean stored) {
		schemaLoader = registry.setOverrideLoader(stored ? TypeClassLoader.getInstance(registry.getClassLoader(), store) : null);
	}

	public void endSchemaUpdate() {
		registry.setOverrideLoader(schemaLoader);
		schemaLoader = null;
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
		final byte code = buffer.readByte();
		if (code == 0) {
			return null;
		}
		if (code == 127) {
			// A value stored on its own: its reference, and its holder's managed wrapper.
			final long id = buffer.readLong();
			final Object value = getObjectByIdentity(id, 0, null);
			final IManaged managed = objects.get(id).getManagedObject();
			return managed != null ? managed : value;
		}
		if (code > 0) {
			// A reference: the type id, then the id of the object.
			buffer.readNumber(code);
			return getObjectByIdentity(buffer.lastNumber(), 0, null);
		}
		if (code == -1) {
			// A back-reference to a container being read, by its slot from the record's object.
			return objectStack[recordBase + (buffer.readByte() & 0xFF)];
		}
		final ExpressionType type = registry.getSchemeById(buffer.readNumber(~code));
		return type.readValue(null, buffer, this, set, depth);
	}

	/**
	 * Reads the value of an object field of a persistent object. A top-level field of a stored
	 * object has a slot header: null, the id of a referenced object, or the length of a value
	 * stored inline. The fields of an embedded object (read through the shared state manager)
	 * are plain entries. A collection, map or date read here is bound to the field, so that its
	 * changes are reported.
	 */
	public Object resolveField(BinaryBuffer buffer, ObjectStateManager owner, int fieldNumber) {
		if (owner == sharedManager) {
			return bindManaged(readElement(buffer, readOwner, readFieldNumber, fieldSet, fieldSetDepth), readOwner, readFieldNumber);
		}
		final int length = buffer.readLength();
		if (length == 0) {
			return null;
		}
		if (length < 0) {
			return getObjectByIdentity(buffer.readLong(), 0, null);
		}
		final ObjectEntry savedOwner = readOwner;
		final int savedField = readFieldNumber;
		final int savedBase = recordBase;
		readOwner = owner;
		readFieldNumber = fieldNumber;
		// The object whose field is read was pushed last.
		recordBase = stackSize > 0 ? stackSize - 1 : 0;
		try {
			return bindManaged(readElement(buffer, owner, fieldNumber, fieldSet, fieldSetDepth), owner, fieldNumber);
		}
		finally {
			readOwner = savedOwner;
			readFieldNumber = savedField;
			recordBase = savedBase;
		}
	}

	/**
	 * Binds a managed wrapper that has no owner yet to a field of an entry.
	 */
	private static Object bindManaged(Object value, ObjectEntry owner, int fieldNumber) {
		if (value instanceof IManaged && ((IManaged) value).getOwner() == null && owner != null) {
			((IManaged) value).setOwner(owner);
			((IManaged) value).setFieldIx(fieldNumber);
		}
		return value;
	}

	/**
	 * Fetches a referenced object that the fetch group names, while the record that refers to it
	 * is read.
	 */
	public void scheduleFetch(long refId, long ownerId, PathTree set, int depth) {
		getObjectByIdentity(refId, 0, null);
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
		final ObjectEntry entry = entries.get(pc);
		if (entry instanceof ObjectStateManager) {
			return entry;
		}
		final WriteContext field = serializer.getCurrentField();
		return new FieldStateManager(serializer.getCurrentEntry(), field != null ? field.getIndex() : -1, (ManagedClassMeta) registry.getSchemeForObject(pc));
	}
}
