package com.fenvedex;

import com.fenvedex.jdo.PMF;
import com.fenvedex.jdo.PMImpl;

import java.io.File;

import javax.jdo.PersistenceManager;

/**
 * Provides ObjectDB specific utilities and basic operations that are not
 * part of the JDO specification.
 */
public final class Utilities {

    /**
     *  Creates a PersistenceManager by a given connection string
     *  without using a Factory instance.
     */
    public static
    PersistenceManager getPersistenceManager(String connString) {
        // Each call creates its own factory, so nothing is shared between returned managers.
        PMF pmf = new PMF();

        pmf.setConnectionURL(connString);

        return pmf.getPersistenceManager();
    }

    /**
     *  Connect to ObjectDB server using given host and port and returns ObjectDB file system.
     *
     */
    public static
    File getServerFileSystem(String hostname, int port, String user, String pass, boolean ssl) {
        // Uses the server root path "/".
        return Utilities.getServerFileSystem(hostname, port, user, pass, "/", ssl);
    }

    /**
     *  Connect to ObjectDB server using given host and port and returns
     *  the ObjectDB file system at the given path.
     */
    public static
    File getServerFileSystem(String hostname, int port, String user, String pass, String path, boolean ssl) {
        // SSL settings are read from system properties only when ssl is true; with none set, the
        // default JSSE managers are used, as PMF does. Otherwise null is passed.
        SslConfig config = ssl ? SslConfig.newInstance(System.getProperties()) : null;
        if (ssl && config == null) {
            config = new SslConfig();
        }
        RemoteFileSystem remoteFs = new RemoteFileSystem(hostname, String.valueOf(port), user, pass, config);

        try {
            return remoteFs.loadRoot(path);
        }
        finally {
            // The connection is closed whether loadRoot returns or throws.
            remoteFs.close();
        }
    }

    /**
     *  Returns an array of the class names known to the data store
     *  of the given persistence manager.
     */
    public static
    String[] getClassNames(PersistenceManager pm) {
        // The manager must be a PMImpl, otherwise the cast throws ClassCastException. The same
        // holds for every method here that takes a PersistenceManager.
        DatabaseSession session = ((PMImpl) pm).getSession();
        return session.getDataStore().getClassNames();
    }

    /**
     *  Checks whether the named field of a persistent object is dirty.
     */
    public static
    boolean isDirty(Object obj, String name) {
        // Objects with no entry, or with an entry that is not an ObjectStateManager, report false.
        ObjectEntry entry = DatabaseSession.entries.get(obj);

        if (entry instanceof ObjectStateManager) {
            return ((ObjectStateManager) entry).isDirty(name);
        }

        return false;
    }

    /**
     *  Binds an object to a root name.
     */
    public static
    void bind(PersistenceManager pm, Object o, String root) {
        ((PMImpl) pm).bind(o, root);
    }

    /**
     *  Removes the binding of a root name.
     */
    public static
    void unbind(PersistenceManager pm, String root) {
        ((PMImpl) pm).unbind(root);
    }

    /**
     *  Starts a tool thread that builds the extent of a given class.
     */
    public static
    Thread startExtentBuilder(PersistenceManager pm, String className) {
        DataStore2 manager = getToolManager(pm);

        return manager.runTool("ExtentBuilder", new String[]{className});
    }

    /**
     *  Starts a tool thread that exports data to a given location.
     */
    public static
    Thread startExport(PersistenceManager pm, String packageUrl) {
        DataStore2 manager = getToolManager(pm);

        return manager.runTool("Exporter", new String[]{packageUrl});
    }

    /**
     *  Starts a tool thread that builds an index for a given class and property.
     */
    public static
    Thread startIndexBuilder(PersistenceManager pm, String className, String propertyName) {
        // Access DataStore2 for Tool methods access
        DataStore2 manager = getToolManager(pm);

        return manager.runTool("IndexBuilder", new String[]{className, propertyName});
    }

    /**
     *  Starts a tool thread that garbage collects the database.
     */
    public static
    Thread startGarbageCollector(PersistenceManager pm) {
        DataStore2 manager = getToolManager(pm);

        // The garbage collector takes no arguments, so null is passed.
        return manager.runTool("GarbageCollector", null);
    }

    /**
     *  Return the underlying ObjectDB DataStore instance that has
     *  methods that are used to manipulate tool threads.
     */
    private static
    DataStore2 getToolManager(PersistenceManager pm) {
        // Access DataStore2 for Tool methods access
        DatabaseSession session = ((PMImpl) pm).getSession();
        return session.getDataStore();
    }

    /**
     * Renames a persistent class named oldName to newName.
     */
    public static
    void renameClass(PersistenceManager pm, String oldName, String newName) {
        ((PMImpl) pm).assertActiveTransaction();

        DatabaseSession session = ((PMImpl) pm).getSession();

        ClassRegistry classRegistry = session.getClassRegistry();

        // Lookup happens inside a schema update, which ends also when the lookup fails.
        session.beginSchemaUpdate(true);

        ManagedClassMeta meta;
        try {
            meta = (ManagedClassMeta) classRegistry.getSchemeByName(oldName, true);
        } finally {
            session.endSchemaUpdate();
        }
        if (meta == null) {
            String msg = "Class '" + oldName + "' is not persistent";
            throw Logger.newUserException(msg);
        }

        // The rename runs after the schema update has ended, within the transaction checked above.
        meta.renameClass(newName);
    }

    private Utilities() {
        // Prevent utility class to be instantiated
    }
}
