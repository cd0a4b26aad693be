/*
 * Acts as both the PersistenceManager and its Transaction. Each public call first checks this
 * manager's own state: closed is read from the session, and the active and rollback-only flags are
 * kept here. The call is then passed to the DatabaseSession that the constructor built over the
 * store that PMF opened. The bulk methods loop over the single-object ones, so every element goes
 * through the same checks. Call begin() before bind, unbind, makePersistent or deletePersistent,
 * and end the transaction with commit() or rollback() before close(). The static hooks and
 * HookIterator call DatabaseSession.prepareRead or prepareWrite before a java.util object is read
 * or changed.
 */
package com.fenvedex.jdo;

import com.fenvedex.DataStore2;
import com.fenvedex.DatabaseSession;
import com.fenvedex.IManaged;
import com.fenvedex.Logger;
import com.fenvedex.MetadataManager;
import com.fenvedex.QueryMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.JDOException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;
import javax.jdo.datastore.JDOConnection;
import javax.jdo.datastore.Sequence;
import javax.jdo.listener.InstanceLifecycleListener;
import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * The PersistenceManager, which is also its own Transaction. The objects, their states and the
 * commit are kept by the DatabaseSession behind it; the manager owns the data store it was
 * opened on and releases it when it is closed.
 * <p>
 * The static methods are the runtime hooks that enhanced classes call around their uses of
 * java.util objects.
 */
public class PMImpl implements PersistenceManager, Transaction {

    /**
     * Returned by getPersistenceManagerFactory; the constructor copies its optimistic, ignoreCache
     * and multithreaded values, so later changes on the factory do not reach this manager.
     */
    private final PMF pmf;

    /**
     * Owned by this manager: close() disposes it right after the session is closed.
     */
    private final DataStore2 store;

    private final DatabaseSession session;

    /**
     * Set by begin() only after session.begin returns; cleared in the finally blocks of commit()
     * and rollback(), so it is false after either call even when the session throws. close()
     * refuses to run while it is set.
     */
    private boolean active;
    /**
     * Cleared by begin(), set by setRollbackOnly() and read only by commit().
     */
    private boolean rollbackOnly;
    /**
     * Read only by begin(), which passes it to session.begin; for example, setOptimistic(true)
     * during a transaction first applies to the transaction after it.
     */
    private boolean optimistic;
    private boolean ignoreCache;
    private boolean multithreaded;

    /**
     * May be null, and every notification checks for that; it is notified only by commit() and
     * rollback().
     */
    private Synchronization synchronization;

    /**
     * The single user-object slot; the keyed variants below throw instead of using it.
     */
    private Object userObject;

    /**
     * The loader passed to the session is chosen now, from the context class loader of the thread
     * that opens the manager, or PMF's loader when the thread has none.
     */
    PMImpl(PMF pmf, DataStore2 store) {
        this.pmf = pmf;
        this.store = store;
        this.optimistic = pmf.getOptimistic();
        this.ignoreCache = pmf.getIgnoreCache();
        this.multithreaded = pmf.getMultithreaded();
        this.session = new DatabaseSession(this, store, pmf.getClassLoader());
    }

    // -- Non-JDO members:

    /**
     * The session that keeps this manager's objects.
     */
    public DatabaseSession getSession() {
        // Does not check whether the manager is closed, so it also returns the session after
        // close().
        return session;
    }

    /**
     * Binds a root name to an object, which becomes persistent.
     */
    public void bind(Object o, String name) {
        // Needs an open manager and an active transaction, like makePersistent.
        assertActiveTransaction();
        session.bind(o, name);
    }

    /**
     * Removes a root name; the object it named stays.
     */
    public void unbind(String name) {
        assertActiveTransaction();
        session.unbind(name);
    }

    /**
     * Throws a JDOUserException unless a transaction is active.
     */
    public void assertActiveTransaction() {
        // assertOpen runs first, so a closed manager gives the fatal exception rather than the "No
        // active transaction" user exception.
        assertOpen();
        if (!active)
            throw Logger.newUserException("No active transaction");
    }

    /**
     * Throws a JDOFatalUserException once the manager is closed.
     */
    void assertOpen() {
        // Being closed is the session's state, so it becomes true through session.close() in
        // close().
        if (isClosed())
            throw Logger.newFatalUserException("PersistenceManager is closed");
    }

    // -- Hooks for enhanced classes:

    /**
     * Called before a java.util object or an array is read.
     */
    public static void makeReady(Object o) {
        // Static, so enhanced code can call it without holding a manager; finding the session for
        // the object is left to DatabaseSession.
        DatabaseSession.prepareRead(o);
    }

    /**
     * Called before a java.util object or an array is changed.
     */
    public static void makeDirty(Object o) {
        DatabaseSession.prepareWrite(o);
    }

    /**
     * Replaces Collection.iterator(). The managed collections report their own changes; any
     * other collection is made ready here and is marked dirty by the iterator's remove().
     */
    public static Iterator iterator(Collection c) {
        // For example, a plain ArrayList field is made ready and then wrapped, while a managed
        // collection gets its own iterator unwrapped and untouched.
        if (c instanceof IManaged)
            return c.iterator();
        // Made ready before the iterator is created, so the iterator walks contents that are
        // already prepared for reading.
        DatabaseSession.prepareRead(c);
        // The collection itself is the owner, so a later remove() through the iterator marks the
        // collection, not the iterator.
        return new HookIterator(c, c.iterator());
    }

    /**
     * Replaces List.listIterator().
     */
    public static ListIterator listIterator(List list) {
        if (list instanceof IManaged)
            return list.listIterator();
        DatabaseSession.prepareRead(list);
        return new HookIterator(list, list.listIterator());
    }

    /**
     * Replaces List.listIterator(int).
     */
    public static ListIterator listIterator(List list, int index) {
        if (list instanceof IManaged)
            return list.listIterator(index);
        DatabaseSession.prepareRead(list);
        // The index goes to the list unchanged; an index out of range throws from
        // list.listIterator(index), after the list has already been made ready.
        return new HookIterator(list, list.listIterator(index));
    }

    /**
     * An iterator over a collection that is not managed: a change through the iterator marks
     * the collection dirty first. The ListIterator methods are used only when the iterator
     * wrapped is a ListIterator.
     */
    private static final class HookIterator implements ListIterator {

        /**
         * The object passed to prepareWrite before every change made through this iterator.
         */
        private final Object owner;
        /**
         * A plain Iterator when built by iterator(Collection); the ListIterator methods cast it,
         * and the listIterator hooks are the ones that supply a ListIterator.
         */
        private final Iterator it;

        HookIterator(Object owner, Iterator it) {
            this.owner = owner;
            this.it = it;
        }

        public boolean hasNext() {
            // Reads go straight to the wrapped iterator, since the owner was made ready when the
            // iterator was created.
            return it.hasNext();
        }

        public Object next() {
            return it.next();
        }

        public boolean hasPrevious() {
            return ((ListIterator) it).hasPrevious();
        }

        public Object previous() {
            return ((ListIterator) it).previous();
        }

        public int nextIndex() {
            return ((ListIterator) it).nextIndex();
        }

        public int previousIndex() {
            return ((ListIterator) it).previousIndex();
        }

        public void remove() {
            // The owner is marked before the wrapped call, so the mark stays even if the wrapped
            // remove() then throws, for instance when next() has not been called.
            DatabaseSession.prepareWrite(owner);
            it.remove();
        }

        public void set(Object o) {
            DatabaseSession.prepareWrite(owner);
            ((ListIterator) it).set(o);
        }

        public void add(Object o) {
            DatabaseSession.prepareWrite(owner);
            ((ListIterator) it).add(o);
        }
    }

    // -- PersistenceManager: life cycle

    public boolean isClosed() {
        return session.isClosed();
    }

    /**
     * A manager with an active transaction cannot be closed. Closing releases the data store.
     */
    public void close() {
        // A second close() throws the fatal exception here. The active check comes before anything
        // is released, so a refused close leaves both the session and the store usable.
        assertOpen();
        if (active)
            throw Logger.newUserException("Transaction is still active");
        // The session is closed before its store is disposed.
        session.close();
        store.dispose();
    }

    public Transaction currentTransaction() {
        assertOpen();
        return this;
    }

    public PersistenceManagerFactory getPersistenceManagerFactory() {
        return pmf;
    }

    // -- PersistenceManager: queries and extents

    public Query newQuery() {
        assertOpen();
        return new QueryImpl(this);
    }

    /**
     * Copies the elements of another query of this implementation.
     */
    public Query newQuery(Object compiled) {
        assertOpen();
        // A null argument also fails the instanceof test and gets this user exception.
        if (!(compiled instanceof QueryImpl))
            throw Logger.newUserException("Not a query of this implementation: " + compiled);
        return new QueryImpl(this, (QueryImpl) compiled);
    }

    public Query newQuery(String query) {
        throw Logger.newUnsupportedOptionException("Single-string queries");
    }

    public Query newQuery(String language, Object query) {
        // The language must equal Query.JDOQL exactly; a null language is rejected as well.
        if (!Query.JDOQL.equals(language))
            throw Logger.newUnsupportedOptionException("Query language " + language);
        // A String goes to the single-string overload, which always throws, so only a QueryImpl
        // argument gives a query here.
        if (query instanceof String)
            return newQuery((String) query);
        return newQuery(query);
    }

    public Query newQuery(Class cls) {
        // Each builder overload starts from a simpler overload, so the open check runs once, in
        // newQuery().
        Query q = newQuery();
        q.setClass(cls);
        return q;
    }

    public Query newQuery(Extent extent) {
        Query q = newQuery();
        q.setCandidates(extent);
        return q;
    }

    public Query newQuery(Class cls, Collection candidates) {
        Query q = newQuery(cls);
        q.setCandidates(candidates);
        return q;
    }

    public Query newQuery(Class cls, String filter) {
        Query q = newQuery(cls);
        q.setFilter(filter);
        return q;
    }

    public Query newQuery(Class cls, Collection candidates, String filter) {
        Query q = newQuery(cls, candidates);
        q.setFilter(filter);
        return q;
    }

    public Query newQuery(Extent extent, String filter) {
        Query q = newQuery(extent);
        q.setFilter(filter);
        return q;
    }

    /**
     * A named query of the JDO metadata. The query text is taken as the filter on the given
     * class, since queries run from their separate clauses.
     */
    public Query newNamedQuery(Class cls, String name) {
        assertOpen();
        // The metadata is looked up through the class's own loader.
        MetadataManager mm = MetadataManager.getInstance(cls.getClassLoader());
        // Loads the metadata files that belong to the class, and with them their queries.
        mm.getClassMetadata(cls.getName());
        QueryMetadata qm = mm.getQueryMetadata(name);
        if (qm == null)
            throw Logger.newUserException("Query '" + name + "' is not found in the metadata");
        // A query with no language in the metadata is taken as JDOQL.
        if (qm.getLanguage() != null && !Query.JDOQL.equals(qm.getLanguage()))
            throw Logger.newUnsupportedOptionException("Query language " + qm.getLanguage());
        return newQuery(cls, qm.getText());
    }

    public Extent getExtent(Class cls, boolean subclasses) {
        assertOpen();
        // The extent is a QueryImpl over the class, which also takes in subclasses when the flag
        // is true.
        return new QueryImpl(this, cls, subclasses);
    }

    public Extent getExtent(Class cls) {
        // Subclasses are included by default.
        return getExtent(cls, true);
    }

    // -- PersistenceManager: identity

    /**
     * Takes an OID, or a String: the text form "#id" of an OID, or a root name.
     */
    public Object getObjectById(Object oid, boolean validate) {
        assertOpen();
        // Both forms reach the session as text: OID(5) becomes "#5", while a String such as "#5"
        // or a root name passes unchanged. Any other type, null included, gets the user exception.
        if (oid instanceof OID || oid instanceof String)
            return session.getObjectById(oid.toString(), validate);
        throw Logger.newUserException("Invalid object id: " + oid);
    }

    public Object getObjectById(Class cls, Object key) {
        // The class is not used. A key of 42 becomes OID(42) and then "#42", and text that is not
        // a number throws from the OID constructor.
        return getObjectById(newObjectIdInstance(cls, key), true);
    }

    public Object getObjectById(Object oid) {
        return getObjectById(oid, true);
    }

    public Object getObjectId(Object pc) {
        assertOpen();
        return session.getObjectId(pc);
    }

    /**
     * Datastore identity does not change within a transaction, so this is the object id.
     */
    public Object getTransactionalObjectId(Object pc) {
        return getObjectId(pc);
    }

    /**
     * The key is the text form of an OID ("#id" or the number alone).
     */
    public Object newObjectIdInstance(Class cls, Object key) {
        // String.valueOf turns a null key into "null", which fails to parse and gives the
        // JDOUserException of OID.
        return new OID(String.valueOf(key));
    }

    public Class getObjectIdClass(Class cls) {
        return OID.class;
    }

    public Collection getObjectsById(Collection oids, boolean validate) {
        // Results keep the order of the ids; the first id that fails throws, and the ids after it
        // are not looked up.
        ArrayList result = new ArrayList(oids.size());
        for (Iterator i = oids.iterator(); i.hasNext();)
            result.add(getObjectById(i.next(), validate));
        return result;
    }

    public Collection getObjectsById(Collection oids) {
        return getObjectsById(oids, true);
    }

    public Object[] getObjectsById(Object[] oids, boolean validate) {
        Object[] result = new Object[oids.length];
        for (int i = 0; i < oids.length; i++)
            result[i] = getObjectById(oids[i], validate);
        return result;
    }

    public Object[] getObjectsById(Object[] oids) {
        return getObjectsById(oids, true);
    }

    // -- PersistenceManager: persistence

    public Object makePersistent(Object pc) {
        assertActiveTransaction();
        session.makePersistent(pc);
        return pc;
    }

    public Object[] makePersistentAll(Object[] pcs) {
        // Each element is checked on its own call, so a failure in the middle leaves the earlier
        // elements already persistent in the session.
        for (int i = 0; i < pcs.length; i++)
            makePersistent(pcs[i]);
        return pcs;
    }

    public Collection makePersistentAll(Collection pcs) {
        for (Iterator i = pcs.iterator(); i.hasNext();)
            makePersistent(i.next());
        // Returns the same collection it was given.
        return pcs;
    }

    public void deletePersistent(Object pc) {
        assertActiveTransaction();
        session.deletePersistent(pc);
    }

    public void deletePersistentAll(Object[] pcs) {
        for (int i = 0; i < pcs.length; i++)
            deletePersistent(pcs[i]);
    }

    public void deletePersistentAll(Collection pcs) {
        for (Iterator i = pcs.iterator(); i.hasNext();)
            deletePersistent(i.next());
    }

    // -- PersistenceManager: cache and state management

    public void evict(Object pc) {
        // Needs only an open manager, not an active transaction; the same holds for refresh,
        // makeTransient, makeTransactional and retrieve.
        assertOpen();
        session.evict(pc);
    }

    public void evictAll(Object[] pcs) {
        for (int i = 0; i < pcs.length; i++)
            evict(pcs[i]);
    }

    public void evictAll(Collection pcs) {
        for (Iterator i = pcs.iterator(); i.hasNext();)
            evict(i.next());
    }

    public void evictAll() {
        assertOpen();
        session.evictAll();
    }

    public void refresh(Object pc) {
        assertOpen();
        session.refresh(pc);
    }

    public void refreshAll(Object[] pcs) {
        for (int i = 0; i < pcs.length; i++)
            refresh(pcs[i]);
    }

    public void refreshAll(Collection pcs) {
        for (Iterator i = pcs.iterator(); i.hasNext();)
            refresh(i.next());
    }

    public void refreshAll() {
        assertOpen();
        session.refreshAll();
    }

    /**
     * Refreshes the failed objects of the exception and of its nested exceptions.
     */
    public void refreshAll(JDOException e) {
        // The failed object is refreshed first. Nested JDOExceptions are then handled recursively,
        // depth first, and nested throwables of any other type are skipped.
        Object failed = e.getFailedObject();
        if (failed != null)
            refresh(failed);
        Throwable[] nested = e.getNestedExceptions();
        if (nested != null) {
            for (int i = 0; i < nested.length; i++) {
                if (nested[i] instanceof JDOException)
                    refreshAll((JDOException) nested[i]);
            }
        }
    }

    public void makeTransient(Object pc) {
        // Without the fetch plan, the fields are not loaded first.
        makeTransient(pc, false);
    }

    public void makeTransientAll(Object[] pcs) {
        for (int i = 0; i < pcs.length; i++)
            makeTransient(pcs[i]);
    }

    public void makeTransientAll(Collection pcs) {
        for (Iterator i = pcs.iterator(); i.hasNext();)
            makeTransient(i.next());
    }

    /**
     * With useFetchPlan, the fields are loaded first.
     */
    public void makeTransient(Object pc, boolean useFetchPlan) {
        assertOpen();
        session.makeTransient(pc, useFetchPlan);
    }

    public void makeTransientAll(Object[] pcs, boolean useFetchPlan) {
        for (int i = 0; i < pcs.length; i++)
            makeTransient(pcs[i], useFetchPlan);
    }

    public void makeTransientAll(Collection pcs, boolean useFetchPlan) {
        for (Iterator i = pcs.iterator(); i.hasNext();)
            makeTransient(i.next(), useFetchPlan);
    }

    public void makeTransactional(Object pc) {
        assertOpen();
        // The same session call serves makeNontransactional, with false as the flag.
        session.setTransactional(pc, true);
    }

    public void makeTransactionalAll(Object[] pcs) {
        for (int i = 0; i < pcs.length; i++)
            makeTransactional(pcs[i]);
    }

    public void makeTransactionalAll(Collection pcs) {
        for (Iterator i = pcs.iterator(); i.hasNext();)
            makeTransactional(i.next());
    }

    public void makeNontransactional(Object pc) {
        assertOpen();
        session.setTransactional(pc, false);
    }

    public void makeNontransactionalAll(Object[] pcs) {
        for (int i = 0; i < pcs.length; i++)
            makeNontransactional(pcs[i]);
    }

    public void makeNontransactionalAll(Collection pcs) {
        for (Iterator i = pcs.iterator(); i.hasNext();)
            makeNontransactional(i.next());
    }

    public void retrieve(Object pc) {
        assertOpen();
        session.retrieve(pc);
    }

    public void retrieve(Object pc, boolean useFetchPlan) {
        // The fetch-plan flag is ignored here, so this equals retrieve(pc); the retrieveAll
        // variants that take the flag behave the same way.
        retrieve(pc);
    }

    public void retrieveAll(Collection pcs) {
        for (Iterator i = pcs.iterator(); i.hasNext();)
            retrieve(i.next());
    }

    public void retrieveAll(Collection pcs, boolean useFetchPlan) {
        retrieveAll(pcs);
    }

    public void retrieveAll(Object[] pcs) {
        for (int i = 0; i < pcs.length; i++)
            retrieve(pcs[i]);
    }

    public void retrieveAll(Object[] pcs, boolean useFetchPlan) {
        retrieveAll(pcs);
    }

    // -- PersistenceManager: settings

    public void setUserObject(Object o) {
        // Replaces the single slot; any object, null included, is kept as given.
        userObject = o;
    }

    public Object getUserObject() {
        return userObject;
    }

    /**
     * Iterators and state managers always synchronize on the manager, so the flag changes
     * nothing but its value.
     */
    public void setMultithreaded(boolean flag) {
        // Stored and reported back only.
        multithreaded = flag;
    }

    public boolean getMultithreaded() {
        return multithreaded;
    }

    /**
     * The default of the queries created afterwards.
     */
    public void setIgnoreCache(boolean flag) {
        // Stored here only; the factory's value, copied at construction, stays as it was.
        ignoreCache = flag;
    }

    public boolean getIgnoreCache() {
        return ignoreCache;
    }

    // -- PersistenceManager: JDO 2.0 members without support

    public boolean getDetachAllOnCommit() {
        throw Logger.newUnsupportedOptionException("DetachAllOnCommit");
    }

    public void setDetachAllOnCommit(boolean flag) {
        throw Logger.newUnsupportedOptionException("DetachAllOnCommit");
    }

    public Object detachCopy(Object pc) {
        throw Logger.newUnsupportedOptionException("detachCopy");
    }

    public Collection detachCopyAll(Collection pcs) {
        throw Logger.newUnsupportedOptionException("detachCopyAll");
    }

    public Object[] detachCopyAll(Object[] pcs) {
        throw Logger.newUnsupportedOptionException("detachCopyAll");
    }

    /**
     * The keyed user-object members all throw; only setUserObject and getUserObject() with no
     * argument work.
     */
    public Object putUserObject(Object key, Object value) {
        throw Logger.newUnsupportedOptionException("putUserObject");
    }

    public Object getUserObject(Object key) {
        throw Logger.newUnsupportedOptionException("getUserObject");
    }

    public Object removeUserObject(Object key) {
        throw Logger.newUnsupportedOptionException("removeUserObject");
    }

    public void flush() {
        throw Logger.newUnsupportedOptionException("flush");
    }

    public void checkConsistency() {
        throw Logger.newUnsupportedOptionException("checkConsistency");
    }

    public FetchPlan getFetchPlan() {
        throw Logger.newUnsupportedOptionException("FetchPlan");
    }

    public Object newInstance(Class cls) {
        throw Logger.newUnsupportedOptionException("newInstance");
    }

    public Sequence getSequence(String name) {
        throw Logger.newUnsupportedOptionException("Sequence");
    }

    public JDOConnection getDataStoreConnection() {
        throw Logger.newUnsupportedOptionException("DataStoreConnection");
    }

    public void addInstanceLifecycleListener(InstanceLifecycleListener listener, Class[] classes) {
        throw Logger.newUnsupportedOptionException("InstanceLifecycleListener");
    }

    public void removeInstanceLifecycleListener(InstanceLifecycleListener listener) {
        throw Logger.newUnsupportedOptionException("InstanceLifecycleListener");
    }

    // -- Transaction

    public void begin() {
        // A second begin() without commit or rollback throws; active is set only once
        // session.begin has returned, so a begin that fails leaves no transaction active.
        assertOpen();
        if (active)
            throw Logger.newUserException("Transaction is already active");
        session.begin(optimistic);
        active = true;
        // Cleared here so a mark from an earlier transaction, or one set before begin(), does not
        // carry over.
        rollbackOnly = false;
    }

    /**
     * A transaction marked rollback-only is rolled back, and the commit fails. A commit that
     * fails rolls the transaction back.
     */
    public void commit() {
        assertActiveTransaction();
        // rollback() clears active and reports STATUS_ROLLEDBACK to the synchronization before the
        // exception is thrown; beforeCompletion is not called on this path.
        if (rollbackOnly) {
            rollback();
            throw Logger.newFatalDataStoreException("Transaction is marked rollback-only");
        }
        // Called before the try block, ahead of session.commit.
        if (synchronization != null)
            synchronization.beforeCompletion();
        // Lets the finally block tell a commit that returned from one that threw; an exception
        // from session.commit still propagates after the rollback.
        boolean committed = false;
        try {
            session.commit();
            committed = true;
        }
        finally {
            // On failure the session is rolled back first, then active is cleared and the
            // synchronization is told which of the two outcomes happened.
            if (!committed)
                session.rollback();
            active = false;
            if (synchronization != null)
                synchronization.afterCompletion(
                        committed ? Status.STATUS_COMMITTED : Status.STATUS_ROLLEDBACK);
        }
    }

    public void rollback() {
        assertActiveTransaction();
        // Even if session.rollback throws, active is cleared and afterCompletion is still called
        // with STATUS_ROLLEDBACK.
        try {
            session.rollback();
        }
        finally {
            active = false;
            if (synchronization != null)
                synchronization.afterCompletion(Status.STATUS_ROLLEDBACK);
        }
    }

    public boolean isActive() {
        return active;
    }

    public boolean getRollbackOnly() {
        return rollbackOnly;
    }

    public void setRollbackOnly() {
        // Does not check for an active transaction; the mark matters only to the next commit(),
        // and begin() clears it.
        rollbackOnly = true;
    }

    /**
     * Takes effect at the next begin().
     */
    public void setOptimistic(boolean flag) {
        optimistic = flag;
    }

    public boolean getOptimistic() {
        return optimistic;
    }

    public void setSynchronization(Synchronization sync) {
        // Passing null stops the notifications.
        synchronization = sync;
    }

    public Synchronization getSynchronization() {
        return synchronization;
    }

    public PersistenceManager getPersistenceManager() {
        // The manager is its own transaction, so it returns itself.
        return this;
    }

    public void setNontransactionalRead(boolean flag) {
        throw Logger.newUnsupportedOptionException("NontransactionalRead");
    }

    public boolean getNontransactionalRead() {
        throw Logger.newUnsupportedOptionException("NontransactionalRead");
    }

    public void setNontransactionalWrite(boolean flag) {
        throw Logger.newUnsupportedOptionException("NontransactionalWrite");
    }

    public boolean getNontransactionalWrite() {
        throw Logger.newUnsupportedOptionException("NontransactionalWrite");
    }

    public void setRetainValues(boolean flag) {
        throw Logger.newUnsupportedOptionException("RetainValues");
    }

    public boolean getRetainValues() {
        throw Logger.newUnsupportedOptionException("RetainValues");
    }

    public void setRestoreValues(boolean flag) {
        throw Logger.newUnsupportedOptionException("RestoreValues");
    }

    public boolean getRestoreValues() {
        throw Logger.newUnsupportedOptionException("RestoreValues");
    }
}
