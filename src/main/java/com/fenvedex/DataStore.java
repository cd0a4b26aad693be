package com.fenvedex;

import com.fenvedex.jdo.QueryImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOException;

/**
 * One store is shared by every user of the same path through getInstance and counted in refCount.
 * Methods that touch the pages synchronize on this store, and the registry and counts are guarded
 * by the storeCloser monitor.
 */
public class DataStore implements DataStore2, FieldKinds {

    /** Identifier of this store instance */
    protected long storeId = storeCount++;

    /** The storage file and cache */
    protected PageStore storage;

    /** Path name for persistent storage */
    private String pathName;

    /** Reference to storage and in-memory class meta-data */
    private ClassRegistry schema;

    /**
     * Starts at 1 because the caller that creates the store is its first user, and getInstance
     * does not increment on creation.
     */
    protected int refCount = 1;

    // primary pages
    private BlobPage schemaInfo;
    private PageLocator objectLocator;
    private BTreeIndex index;

    private JournalPage objectStorage;

    // transaction info
    public HeaderPage headerInfo;

    /**
     * Field initializers run in textual order, so storeId is already assigned when the lock table
     * is built with it.
     */
    private LockTable lockManager = new LockTable(storeId);
    /**
     * Maps a name reserved by lockClass to the id that reserved it. It is emptied by flushCaches.
     */
    private HashMap uniqueKeys = new HashMap(101, 0.5f);
    /**
     * getTimestamp returns the current value and then advances it, so the first timestamp is 1.
     */
    private long tranId = 1;
    private int lockMode;
    /**
     * Default lock mode and source set by updateRecord and used by deleteObject. flush resets the
     * source to 0.
     */
    private long lockSrcId;
    /**
     * Retry count and pause in milliseconds for acquireLock. With the defaults of 40 retries and
     * 50 ms, a lock is waited for about 2000 ms after the first failed attempt.
     */
    private int lockRetry;
    private long lockRetryWait;
    private ArrayList listeners;

    private GarbageCollector gcTask;

    private ExtentBuilder extentBuilder;
    private IndexBuilder indexBuilder;

    private boolean reloadClasses;
    private boolean optimistic;

    // configuration settings
    private static boolean noCacheClose = Boolean.getBoolean("com.fenvedex.store.close.no-cache");

    // static instances registry
    private static HashMap instances = new HashMap(16, 0.5f);

    /**
     * Its monitor guards the instances map and every refCount change, in both getInstance and
     * dispose.
     */
    private static StoreCloser storeCloser = new StoreCloser();

    private static Logger log = Logger.getLogger("store.manager");

    /**
     * Static fields are set before any instance exists, so the first store gets id 1.
     */
    private static int storeCount = 1;

    /**
     * Returns the shared data store for a given path, creating it on first
     * use. Each call increases the reference count of an existing store.
     */
    public static DataStore getInstance(String pathName, String password,
                                        ClassLoader loader, boolean readOnly, boolean reloadClasses,
                                        boolean optimistic)
    {
        synchronized (storeCloser) {
            DataStore manager = (DataStore) instances.get(pathName);
            if (manager != null) {
                // A count of 0 means dispose has handed the store to storeCloser for closing. It
                // is taken back so that it is not closed while it is in use again.
                if (manager.refCount == 0) {
                    storeCloser.remove(manager);
                }
                manager.refCount++;
            }
            else {
                // A new store is registered under its path with refCount 1.
                manager = new DataStore(pathName, password, loader,
                                        readOnly, reloadClasses, optimistic);
                instances.put(pathName, manager);
            }
            return manager;
        }
    }

    public String getDatabaseName() {
        return pathName;
    }

    /**
     * Opens the storage and reads the system pages at fixed ids 1 to 4. These must be set before
     * readPage, the registry or the schema links are used below.
     */
    public DataStore(String pathName, String password, ClassLoader parent,
                     boolean readOnly, boolean reloadClasses, boolean optimistic)
    {
        this.pathName = pathName;
        // The storage must be opened first, since the header and all system pages are read from
        // it.
        this.storage = new PageStore(pathName, readOnly);
        this.headerInfo = storage.getHeader();
        this.reloadClasses = reloadClasses;
        this.optimistic = optimistic;

        // read base system pages
        schemaInfo = (BlobPage) storage.readPage(1);
        objectStorage = (JournalPage) storage.readPage(2);
        index = (BTreeIndex) storage.readPage(3);
        objectLocator = (PageLocator) storage.readPage(4);

        // counts the stored class data (the result is not used)
        if (log.getLevel() <= 1) {
            // readPage depends on schemaInfo and objectStorage, so this block must stay after the
            // page reads.
            int chunks = 0;
            ClassInfo[] tmp = schemaInfo.getClasses();
            for (int i = 0; i < tmp.length; i++) {
                byte[] data = readPage(tmp[i].getClassId());
                if (data != null)
                    chunks += data.length;
            }
        }

        // object reference support; with reloadClasses, classes missing from the class path are
        // rebuilt from their stored definitions
        schema = new ClassRegistry(this, reloadClasses ? TypeClassLoader.getInstance(parent, this) : parent);
        // The registry receives this store, so it is created only after the system pages are
        // loaded. It is then linked back into the schema page.
        schemaInfo.setRegistry(schema);
        objectStorage.setStore(this);

        // initialize transaction parameters
        lockRetry = Integer.getInteger("com.fenvedex.lock.retry.max", 40).intValue();
        // Read as an int system property, in milliseconds.
        lockRetryWait = Integer.getInteger("com.fenvedex.lock.retry.wait", 50).intValue();

        // trace start up
        if (log.getLevel() <= 2)
            log.logTrace("init<>(" + pathName + ")");
    }
    
    /**
     * Registers a listener that is notified when changes are merged,
     * flushed or rolled back.
     * 
     * @param writer packet generation class
     */
    public synchronized void addListener(PacketWriter writer) {
        // The list is created on first use. The loops over listeners elsewhere skip a null list.
        if (listeners == null)
            listeners = new ArrayList(4);
        listeners.add(writer);
    }

    public synchronized void removeListener(PacketWriter writer) {
        if (listeners == null)
            listeners = new ArrayList(4);
        listeners.remove(writer);
    }

    /**
     * Frees held resources at the end of an application-level session. The
     * internal reference count is lowered to account for one less active user.
     * If no other active users exist, the store is either closed at once or
     * handed to the storeCloser.
     */
    public void dispose() {
        // The decrement and the close-or-hand-off decision happen under the same lock that
        // getInstance uses. A store is therefore never reused and closed at the same time.
        if (log.getLevel() <= 2)
            log.logTrace("dispose()");

        synchronized (storeCloser) {
            if (--refCount > 0)
                return;

            // With the no-cache property set, the store closes at once while holding its own
            // monitor, so no synchronized store operation runs during close. Otherwise storeCloser
            // keeps it, and getInstance can reclaim it.
            if (noCacheClose) {
                synchronized (this) {
                    close();
                }
            }
            else {
                storeCloser.add(this);
            }
        }
    }

    /**
     * Closes all resources associated with this data store and removes
     * its registration for the corresponding path.
     */
    public void close() {
        if (log.getLevel() <= 2)
            log.logTrace("close()");

        // Clears the class loader's back-reference to this store.
        if (schema != null) {
            ClassLoader loader = schema.getClassLoader();
            if (loader instanceof TypeClassLoader)
                ((TypeClassLoader) loader).storeManager = null;
        }

        // Only this store's registration is removed: after a first close, a newer store may have
        // been opened on the same path.
        if (instances.get(pathName) == this)
            instances.remove(pathName);
        // storage is nulled after closing, so a second close skips the storage and schema steps.
        if (storage != null) {
            storage.close();
            schema.init();
            storage = null;
        }
    }

    public long getSize() {
        return storeId;
    }

    /**
     * Synchronized: concurrent callers share one counter.
     */
    public synchronized long getTimestamp() {
        return tranId++;
    }

    /**
     * The result has the same length as the input. Entries are null for names without the store
     * prefix, and the array is filled from last to first.
     */
    public String[] filterClassNames(String[] nodeNames) {
        int size = nodeNames.length;
        String[] idList = new String[size];
        while (size-- > 0) {
            idList[size] = getAttribute(nodeNames[size]);
        }
        return idList;
    }
    
    private String getAttribute(String nodeName)
    {
        // The prefix is stripped before the lookup. For example, "com.fenvedex.store2.x" reads
        // storage attribute "x".
        String prefix = "com.fenvedex.store2.";
        if (!nodeName.startsWith(prefix)) {
            return null;
        }
        return storage.getAttribute(nodeName.substring(prefix.length()));
    }

    /**
     * Provides internal schema information to allow class resolution. 
     */
    public ClassRegistry getSchema() {
        return schema;
    }

    /**
     * Provides the page that holds the stored class information.
     */
    public BlobPage getSchema2() {
        return schemaInfo;
    }

    /**
     * Provides the underlying page storage.
     */
    public PageStore getStorage() {
        return storage;
    }

    public boolean isOpen() {
        return false;
    }

    /**
     * Reads the stored data bytes for a given id.
     */
    public synchronized byte[] readPage(int id) {
        // A data size of 0 means no stored data, and null is returned instead of an empty array.
        int size = schemaInfo.getDataSize(id);
        return size == 0 ? null : objectStorage.readData(id, size);
    }

    public synchronized byte[] readPageByName(String entry) {
        ClassInfo info = schemaInfo.getClassInfo(entry);
        return info == null ? null :
                objectStorage.readData(info.getClassId(), info.getDataSize());
    }
    
    public synchronized int getClassId(String name) {
        ClassInfo info = schemaInfo.getClassInfo(name);
        return info == null ? 0 : info.getClassId();
    }

    /**
     * A lock is requested only when the low four bits of lock are non-zero. The page cache is
     * cleared whether the read succeeds or locking fails.
     */
    public synchronized byte[] readObjectData(
            long id, int state, int lock, long transactionId)
    {
        try {
            if ((lock & 0xf) != 0)
                acquireLock(id, lock, transactionId);
            return objectStorage.readObject(
                    id, 0, objectLocator, schema);
        }
        finally {
            storage.clearCache();
        }
    }

    /**
     * Concatenates the data of all objects into one array. Each read locks the store separately,
     * so other threads may run between two objects.
     */
    public byte[] readObjectsByIds(long[] ids, int mode, long id) {
        BinaryBuffer buffer = new BinaryBuffer(4096);
        for (int i = 0; i < ids.length; i++)
            buffer.writeBytes(readObjectData(ids[i], 0, mode, id));
        return buffer.toByteArray();
    }

    public synchronized byte[] readObjectDataByName(
            String name, int lock, long transactionId)
    {
        // Looks the name up in the index. Null is returned when the name is not present.
        StringValue hint = (StringValue) index.createKey();
        hint.set(name);
        ObjectIdValue value = (ObjectIdValue)
                index.find(hint, true);
        if (value == null)
            return null;
        ObjectIdentity identity = (ObjectIdentity) value.get();
        return readObjectData(identity.getObjectId(),
                              identity.getState(), lock, transactionId);
    }

    /**
     * Provides access to information regarding the location of
     * objects within the storage resource.
     */
    public synchronized int getLocation(long objectId) {
        return objectLocator.getLocation(objectId);
    }

    public ObjectCursor createObjectSet(LongSet set) {
        return objectLocator.groupObjectsByPage(set);
    }

    /**
     * Returns an empty iterator for unknown classes, for classes without an extent, and when no
     * selected class has instances. One extent yields its own iterator, and several are combined.
     */
    public synchronized ObjectIterator openCursor(DatabaseSession session,
                                                  String cName, boolean subClasses) {
        ClassInfo info = getSchema2().getClassInfo(cName);
        if (info == null || info.getExtent() == null)
            return new EmptyIterator();

        // Collects the class itself if it has instances, plus every subclass that is persistent,
        // has instances and is not hidden.
        if (subClasses && info.getSubclasses().length != 0) {
            ArrayList set = new ArrayList();
            if (info.getInstanceCount() > 0)
                set.add(new ExtentIterator(this, info));
            ClassInfo[] list = info.getSubclasses();
            int size = list.length;
            while (size-- > 0) {
                info = list[size];
                if (info.isPersistent() && info.getInstanceCount() > 0)
                    if (!info.isHidden())
                    set.add(new ExtentIterator(this, info));
            }
            // The composite wrapper is built only when two or more extents remain.
            switch (set.size()) {
                case 0: return new EmptyIterator();
                case 1: return (ObjectIterator) set.get(0);
                default:
                    CompositeIterator iterator = new CompositeIterator();
                    size = set.size();
                    while (size-- > 0)
                        iterator.add((ObjectIterator) set.get(size));
                    return iterator;
            }
        }
        else if (info.getInstanceCount() == 0) {
            return new EmptyIterator();
        }
        else {
            return new ExtentIterator(this, info);
        }
    }

    /**
     * Attaches a handler on first use. Its timestamp is taken from the header so the query runs
     * against the current committed state.
     */
    public synchronized Collection executeQuery(DatabaseSession se,
                                                 QueryImpl query,
                                                 Object parameters)
    {
        QueryHandler handler = query.getQueryHandler();
        if (handler == null) {
            query.setQueryHandler(handler = new QueryHandler());
        }
        handler.timestamp = headerInfo.getTimestamp();
        return se.runQuery(query, parameters);
    }

    /**
     * Applies the session's pending changes only for the duration of the query. The finally block
     * always rolls them back and clears the cache, so nothing is persisted.
     */
    public synchronized Collection executeQuery(DatabaseSession session,
                                   QueryImpl query,
                                   Object parameters,
                                   ChangeLog log,
                                   CommandBuffer buffer,
                                   PendingChanges changes)
    {
        try {
            QueryHandler handler = query.getQueryHandler();
            if (handler == null) {
                query.setQueryHandler(handler = new QueryHandler());
            }
            handler.timestamp = headerInfo.getTimestamp();
            prepareChanges(log, buffer, changes, session.getTransactionId());
            return session.runQuery(query, parameters);
        }
        finally
        {
            rollback();
            storage.clearCache();
        }
    }

    /**
     * Only managed class metadata has stored class info. The lookup result, possibly null, is kept
     * in hookRegistry.
     */
    public ClassInfo getClassInfo(ExpressionType mapping) {
        if (!(mapping instanceof ManagedClassMeta))
            return null;
        ClassInfo info = schemaInfo.getClassInfo(mapping.getTypeMask());
        ((ManagedClassMeta) mapping).hookRegistry = info;
        return info;
    }

    /**
     * Applies the pending changes of a transaction to the data store and
     * flushes them. On failure the pending changes are rolled back.
     */
    public synchronized void fetch(ChangeLog log, CommandBuffer buffer,
                                   PendingChanges changes, long transactionId) {
        // Order matters: changes are applied, then flushed, and classes are reloaded only after a
        // successful flush.
        try {
            prepareChanges(log, buffer, changes, transactionId);
            flushCaches();
            // Classes are reloaded only when reloading is enabled and the change log is not empty.
            // A new registry is built over a TypeClassLoader for the current context loader.
            if (reloadClasses && !log.isEmpty()) {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                loader = TypeClassLoader.getInstance(loader, this);
                schema = new ClassRegistry(this, loader);
            }
        }
        catch (RuntimeException ex) {
            // JDO exceptions are user-visible failures and are rethrown without fatal logging. Any
            // other exception or error is logged as fatal. Every failure discards the applied
            // changes before rethrowing.
            if (!(ex instanceof JDOException))
                Logger.getRoot().logFatal(ex);
            rollback();
            throw ex;
        }
        catch (Error ex) {
            Logger.getRoot().logFatal(ex);
            rollback();
            throw ex;
        }
        finally
        {
            storage.clearCache();
        }
    }

    /**
     * Writes pending changes to the storage, clears the reserved unique
     * keys and flushes the listener buffers.
     */
    public void flushCaches() {
        // Storage is written first. Name reservations and listener buffers are released only after
        // the changes are on storage.
        storage.flush(objectStorage);
        if (!uniqueKeys.isEmpty())
            uniqueKeys.clear();
        if (listeners != null) {
            int size = listeners.size();
            while (size-- > 0)
                ((PacketWriter) listeners.get(size)).flushBuffer(true);
        }
    }

    /**
     * Listeners receive the packet before anything is applied. Then the log, the commands and the
     * index are applied in that order, and the index step receives the same command buffer.
     */
    private void prepareChanges(ChangeLog log, CommandBuffer buffer,
                                PendingChanges changes, long transactionId) {
        // notifying listeners
        if (listeners != null) {
            int size = listeners.size();
            while (size-- > 0)
                ((PacketWriter) listeners.get(size)).writePacket(log, buffer, changes);
        }
        // applying pending changes
        log.applyChanges(objectStorage, schemaInfo);
        // applying pending commands
        buffer.flushCommands(this, transactionId,
                objectStorage, headerInfo, objectLocator);
        // applying changes to the index
        changes.applyTo(this, this.index, buffer);
    }

    /**
     * The stream starts with the type header of the record (BinaryBuffer.writeMetadata). Reading
     * it advances the stream, so the class info sees only the field data.
     */
    public void loadFields(ObjectIdentity sd, BinaryBuffer stream) {
        int cmId = stream.readTypeId();
        ClassInfo info = getClassInfoForObject(sd, cmId);
        if (info != null)
            info.loadFields(sd, stream, cmId);
    }

    /**
     * Both leading ids are consumed. The class info is chosen by the new id, and each id is still
     * passed on.
     */
    public void updateFields(ObjectIdentity sd, BinaryBuffer oldData,
                             BinaryBuffer newData)
    {
        int oldCmId = oldData.readTypeId();
        int newCmId = newData.readTypeId();
        ClassInfo info = getClassInfoForObject(sd, newCmId);
        if (info != null)
            info.updateFields(sd, oldData, oldCmId, newData, newCmId);
    }

    /**
     * Returns the class id read from the stream even when no class info is found.
     */
    public int writeFields(ObjectIdentity sd, BinaryBuffer stream) {
        int cmId = stream.readTypeId();
        ClassInfo info = getClassInfoForObject(sd, cmId);
        if (info != null)
            info.writeFields(sd, stream, cmId);
        return cmId;
    }
    
    /**
     * Prefers the class info of an ObjectEntry, falling back on a lookup by id.
     */
    private ClassInfo getClassInfoForObject(ObjectIdentity sd, int cmId) {
        if (sd instanceof ObjectEntry) {
            ClassInfo info = getClassInfo(((ObjectEntry) sd).getInfo());
            if (info != null)
                return info;
        }
        return getClassInfoById(cmId);
    }

    /**
     * Ids that are not user scheme ids, and array type ids, have no class info and give null.
     * The catalogue is asked directly, so the Java class need not be loadable here. A record of
     * an earlier version of its class gets the class info of the current version under its name,
     * as an ObjectEntry of the session does.
     */
    private ClassInfo getClassInfoById(int cmId) {
        if (!ClassRegistry.isUserSchemeId(cmId) || (cmId & 0xF) != 0)
            return null;
        ClassInfo info = schemaInfo.getClassInfo(cmId);
        ClassInfo current = info == null ? null : schemaInfo.getClassInfo(info.getClassName());
        return current != null ? current : info;
    }

    /**
     * Discards uncommitted changes in the storage, the primary pages and
     * the schema, and clears the listener buffers.
     */
    private void rollback() {
        // Dirty storage pages are dropped first. Then each system page and the schema discard
        // their own pending state, and listeners drop their buffers instead of sending them.
        storage.discardDirty();

        // restore registry
        schemaInfo.discardChanges();
        objectLocator.discardChanges();
        index.discardChanges();
        objectStorage.discardChanges();
        schema.clearStates();

        // clearing listener buffers
        if (listeners != null) {
            int size = listeners.size();
            while (size-- > 0)
                ((PacketWriter) listeners.get(size)).flushBuffer(false);
        }
    }

    /**
     * Only acquires the lock. The write itself is applied when changes are fetched.
     */
    public synchronized void writeObject(long id, int lock, long transactionId) {
        acquireLock(id, lock, transactionId);
    }

    /**
     * Sets the lock mode and source later used by deleteObject.
     */
    public void updateRecord(int lock, long transactionId) {
        lockMode = lock;
        lockSrcId = transactionId;
    }

    public synchronized void deleteObject(long id) {
        acquireLock(id, lockMode, lockSrcId);
    }

    public void flush() {
        // clears the default lock source
        lockSrcId = 0;
    }

    /**
     * Releases the given lock of the transaction on the object.
     */
    public synchronized void writeRecord(long id, int lock, long transactionId) {
        lockManager.unlock(id, lock, transactionId);
    }

    /**
     * First tries once, then retries up to lockRetry times, pausing lockRetryWait ms each time.
     * wait releases this store's monitor during the pause so that other threads can unlock. The
     * caller must hold that monitor.
     */
    private void acquireLock(long id, int lock, long transactionId) {
        // attempt to achieve transaction lock
        if (lockManager.lock(id, lock, transactionId))
            return;

        // enter retry loop
        int count = lockRetry;
        while (count-- > 0) {
            try {
                // An interrupt only ends the current pause early. The retry count continues.
                wait(lockRetryWait);
            }
            catch (InterruptedException e) {
                // interruption is ignored
            }
            // retry lock
            if (lockManager.lock(id, lock, transactionId))
                return;
        }

        // lock acquisition failure
        StringBuffer buffer = new StringBuffer(64);
        // Lock 1 is reported as a read lock, lock 2 as a write lock, and any other value
        // generically. For example: "Write lock on object #12 cannot be granted".
        switch (lock) {
            case 1:
                buffer.append("Read lock");
                break;
            case 2:
                buffer.append("Write lock");
                break;
            default:
                buffer.append("Lock");
                break;
        }
        buffer.append(" on object #");
        buffer.append(id);
        buffer.append(" cannot be granted");
        throw Logger.newUserException(buffer.toString());
    }

    /**
     * Unlocks only the first count ids, from last to first. count may be smaller than ids.length.
     */
    public synchronized void writeRecords(long[] ids, int count, int lock, long transactionId) {
        LockTable manager = this.lockManager;
        while (count-- > 0)
            manager.unlock(ids[count], lock, transactionId);
    }

    /**
     * Releases every lock held by the given owner (the protocol's "unlock all objects" of an
     * owner id).
     */
    public void deleteRecord(long id) {
        lockManager.unlockAll(id);
    }

    /**
     * With the optimistic flag set, this returns at once. Otherwise the lock must be upgradable
     * for the transaction, or a user exception is thrown.
     */
    public void checkOptimisticLock(long id, long transactionId) {
        if (this.optimistic)
            return; // OK

        if (lockManager.upgrade(id, transactionId))
            return; // OK
        
        throw Logger.newUserException(
                "Optimistic transaction lock for object #" + id + " failed");
    }

    /**
     * Succeeds only when the name's presence in the index matches exists, and no other id has
     * reserved the name. The same id may reserve it again.
     */
    public synchronized boolean lockClass(String name, boolean exists, long id) {
        StringValue hint = (StringValue) index.createKey();
        hint.set(name);
        boolean success = index.find(hint, true) != null;
        if (success != exists)
            return false;
        Long key = (Long) uniqueKeys.get(name);
        if (key != null && key.longValue() != id)
            return false;
        uniqueKeys.put(name, new Long(id));
        return true;
    }

    public synchronized void unlockClass(String name, long transactionId) {
        uniqueKeys.remove(name);
    }

    /**
     * Starts the named tool in a new thread.
     */
    public synchronized ToolThread runTool(String toolId, String[] toolArgs) {
        // Threads are named "ODB-" plus the tool id, for example "ODB-GarbageCollector". If
        // createTool throws, no thread is started.
        StoreToolThread thread = new StoreToolThread();
        thread.setName("ODB-" + toolId);
        thread.start(createTool(toolId, toolArgs));
        return thread;
    }
    
    /**
     * The garbage collector, extent builder and index builder may each run only once at a time.
     * Exports are not restricted. Any other id is an internal error.
     */
    public BackgroundTask createTool(String toolId, String[] toolArgs) {
        if ("GarbageCollector".equals(toolId)) {
            if (gcTask != null && gcTask.getThread() != null && gcTask.getThread().isRunning())
                throw Logger.newUserException("Garbage Collector is already running");
            gcTask = new GarbageCollector(this);
            return gcTask;
        }
        else if ("ExtentBuilder".equals(toolId)) {
            if (extentBuilder != null && extentBuilder.getThread() != null && extentBuilder.getThread().isRunning())
                throw Logger.newUserException("Extent Builder is already running");
            // toolArgs must not be null for this tool. When it is empty, the class name is null.
            String className = toolArgs.length > 0 ? toolArgs[0] : null;
            extentBuilder = new ExtentBuilder(this, className);
            return extentBuilder;
        }
        else if ("Exporter".equals(toolId)) {
            String className = toolArgs.length > 0 ? toolArgs[0] : null;
            return new DatabaseExport(this, className);
        }
        else if ("IndexBuilder".equals(toolId)) {
            String className = toolArgs.length > 0 ? toolArgs[0] : null;
            String fieldName = toolArgs.length > 1 ? toolArgs[1] : null;
            if (indexBuilder != null && indexBuilder.getThread() != null && indexBuilder.getThread().isRunning())
                throw Logger.newUserException("Index Builder is already running");
            indexBuilder = new IndexBuilder(this, className, fieldName);
            return indexBuilder;
        }
        else {
            throw Logger.newInternalException();
        }
    }

    /**
     * Writes a copy of the database, as of the last commit, to the given path.
     */
    public synchronized void backup(String path) {
        try {
            storage.copyTo(path);
        }
        catch (IOException ex) {
            throw Logger.newDataStoreException(path, ex);
        }
    }

    /**
     * Computes all reachable objects by tracing through references.
     */
    public void markReachableObjects(GarbageCollector gc)
            throws IOException, InterruptedException
    {
        // Every stored object starts out as garbage. Roots come from the schema page and the
        // index, then references are traced. The pages are read under the store monitor, as
        // commits write them under it.
        LongSet unreachable = gc.getGarbage();
        LongSet resultSet = gc.getReachable();

        EventSink reftree = gc.getVisited();

        synchronized (this) {
            objectLocator.findAllObjects(unreachable, this, gc);

            // collect the roots
            schemaInfo.addRoots(resultSet, this, gc);
            index.addRoots(resultSet, this, gc);
        }

        gc.setMessage("Total number of roots: " + resultSet.getSize());

        findReferences(reftree, gc);

        synchronized (this) {
            gc.completeMarking();
        }
    }

    /**
     * Scans the tree pages of the storage and collects the object
     * references they hold into the given sink.
     */
    private void findReferences(EventSink gcTree, BackgroundTask gc)
            throws IOException, InterruptedException
    {
        // Keeps the registry current at the start, since fetch may replace this.schema while the
        // scan runs.
        ClassRegistry schema = this.schema;

        int count = 0;
        int type;

        // initialize references scanner
        ReferenceScanner scanner = new ReferenceScanner(storage);

        PageRecord page;

        gc.addMessage("Starting looking for references");

        // enumerate each tree page
        synchronized (this) {
            while ((page = scanner.next()) != null) {
                type = page.getType();
                // ReferenceScanner already returns only these page types: object pages (10)
                // and the head pages of records larger than a page (9).
                if (type == 9 || type == 10)
                    ((PageOps) page).visitChildren(schema, gcTree);
                // check for aborts
                if (++count % 50 == 0) {
                    gc.setMessage("Looking for references: " + gcTree.getSize() + " found");
                    this.wait(1);
                    gc.checkInterrupted();
                }
            }
        }

        gc.setMessage("Total number of references: " + gcTree.getSize());
    }

    /**
     * While a collection is running, the given objects are added to both of its id sets. This does
     * nothing when no collection runs.
     */
    public void addRootsToGc(int size, ObjectIdentity[] sds) {
        try {
            if (gcTask != null && gcTask.isRunning()) {
                LongSet unvisited = gcTask.getReachable();
                LongSet unreferenced = gcTask.getGarbage();
                while (size-- > 0) {
                    long id = sds[size].getObjectId();
                    unvisited.add(id);
                    unreferenced.add(id);
                }
            }
        }
        catch (JDODataStoreException e) {
            gcTask.reportError(e);
        }
    }
    
    /**
     * The buffer holds the object id and the type header of the record, followed by field data.
     * The position is reset so it is read from the start.
     */
    public void addReferenceToGc(BinaryBuffer buffer) {
        try {
            if (gcTask != null && gcTask.isRunning()) {
                buffer.setPosition(0);
                long id = buffer.readLong();
                int schemeId = buffer.readTypeId();
                ExpressionType scheme = schema.getSchemeById(schemeId);
                scheme.readField(id, buffer, true, gcTask.getVisited());
            }
        }
        catch (IOException e) {
            gcTask.reportError(e);
        }
    }

    /**
     * Deletes objects using the deleted and undeleted sets, counts deletions per class display
     * name, and logs those counts sorted by name.
     */
    public synchronized void deleteUnreachable(GarbageCollector gc, LongSet deleted,
                                               LongSet undeleted)
            throws IOException, InterruptedException
    {
        ClassRegistry schema = this.schema;
        JournalPage storage = this.objectStorage;
        PageLocator locator = this.objectLocator;

        // type info mapped by counters
        HashMap map = new HashMap(101, 0.5f);
        TypeCounter counter;

        int objectsDeleted = 0;
        int classId;
        String wrapper;

        gc.addMessage("Starting deleting unreachable objects");

        MergeIterator iterator = new MergeIterator(deleted, undeleted, 3);
        
        while (iterator.nextId() >= 0)
        {
            try {
                classId = storage.deleteNext(
                        iterator, locator);
                // Only a positive class id counts as a deletion.
                if (classId > 0) {
                    wrapper = schema.getSchemeById(classId).getDisplayName();
                    counter = (TypeCounter) map.get(wrapper);
                    // found another type
                    if (counter == null)
                        map.put(wrapper, counter = new TypeCounter());
                    counter.increment();
                    // total number of deletions
                    objectsDeleted++;
                    // After every 1000 deletions the changes are flushed, an abort is checked
                    // and the status is reported. The 1 ms wait releases the monitor.
                    if (objectsDeleted % 1000 == 0) {
                        flushCaches();
                        gc.checkInterrupted();
                        gc.setMessage(objectsDeleted + " objects have been deleted.");
                        this.wait(1);
                    }
                }
            }
            catch (RuntimeException e) {
                // The failure is logged and the loop moves on to the next id.
                Logger.getRoot().logFatal(e);
            }
        }

        // The header is marked modified so that the final flush writes the recorded total.
        headerInfo.recordDeletions(objectsDeleted);
        this.storage.getHeader().markDirty();

        flushCaches();

        gc.setMessage(objectsDeleted + " objects have been deleted.");

        // show collected info
        Iterator entries = new TreeMap(map).entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            counter = (TypeCounter) entry.getValue();
            gc.addMessage("  " + counter.intValue() + " => " + entry.getKey());
        }
    }

    public synchronized int renameClass(String originalName,
                                         String newName) {
        // The rename is flushed to storage immediately.
        int count = schemaInfo.renameClass(originalName, newName);
        flushCaches();
        return count;
    }

    /**
     * The buffer starts with the object id followed by the type header of the record.
     */
    public void applyObjectUpdate(BinaryBuffer buffer) {
        long id = buffer.readLong();
        int cmId = buffer.readTypeId();
        ClassInfo info = getClassInfoById(cmId);
        if (info != null)
            info.applyUpdate(id, buffer, cmId);
    }

    public synchronized void renameSchemaEntry(String oldName,
                                                String displayName) {
        schemaInfo.renameEntry(oldName, displayName);
        flushCaches();
    }

    public synchronized String[] getClassNames() {
        return schemaInfo.getClassNames();
    }

    public synchronized String[] getIndexNames() {
        return index.getNames();
    }

    public synchronized String getPath() {
        return pathName;
    }

    public PageLocator getObjectLocator() {
        return objectLocator;
    }
}
