package com.fenvedex.jdo;

import com.fenvedex.DataStore;
import com.fenvedex.DataStore2;
import com.fenvedex.FileUtil;
import com.fenvedex.Logger;
import com.fenvedex.RemoteDatabase;
import com.fenvedex.ReplicaClient;
import com.fenvedex.SslConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.datastore.DataStoreCache;
import javax.jdo.listener.InstanceLifecycleListener;

/**
 * The PersistenceManagerFactory. It holds the connection settings and opens, for each
 * PersistenceManager, the data store that the connection URL names:
 * <ul>
 * <li>a server URL (scheme "...://host[:port]/path", plain or SSL) is served by RemoteDatabase;</li>
 * <li>a server URL followed by "#localFile" is served by ReplicaClient, which keeps a local
 *     replica in localFile;</li>
 * <li>anything else is a local database file path, served by DataStore.</li>
 * </ul>
 * Besides the javax.jdo.option keys, a configuration Map may hold the keys
 * "com.fenvedex.autoCreate" ("true" by default: a missing database is created) and
 * "com.fenvedex.reloadClasses" ("false" by default: when "true", classes that are not on the
 * class path are rebuilt from their stored definitions).
 */
public class PMF implements PersistenceManagerFactory {

    /**
     * When set, values are held strongly and queries accept only the methods contains, isEmpty,
     * startsWith and endsWith.
     */
    public static boolean ms_isInJDOTCK = false;

    /** The configuration key of the auto-create flag. */
    private static final String AUTO_CREATE = "com.fenvedex.autoCreate";

    /** The configuration key of the reload-classes flag. */
    private static final String RELOAD_CLASSES = "com.fenvedex.reloadClasses";

    /** The resource, next to this class, that holds the product properties. */
    private static final String PRODUCT_RESOURCE = "product.properties";

    private static Properties productProperties;

    /**
     * Every key given to the factory, also the ones it does not interpret (the SSL keys of
     * SslConfig among them).
     */
    private Properties configuration = new Properties();

    private String connectionURL;
    private String userName;
    private String password;

    private boolean optimistic;
    private boolean ignoreCache;
    private boolean multithreaded;
    private boolean autoCreate = true;
    private boolean reloadClasses;

    private boolean closed;

    public PMF() {
    }

    /**
     * The bootstrap method that JDOHelper.getPersistenceManagerFactory calls by reflection.
     */
    public static PersistenceManagerFactory getPersistenceManagerFactory(Map props) {
        PMF pmf = new PMF();
        for (Iterator i = props.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (e.getKey() instanceof String && e.getValue() != null) {
                pmf.setProperty((String) e.getKey(), e.getValue().toString());
            }
        }
        return pmf;
    }

    /**
     * Applies one configuration entry. Options this implementation does not support go through
     * their setters, which reject them.
     */
    private void setProperty(String key, String value) {
        configuration.setProperty(key, value);
        if (key.equals("javax.jdo.option.ConnectionURL"))
            setConnectionURL(value);
        else if (key.equals("javax.jdo.option.ConnectionUserName"))
            setConnectionUserName(value);
        else if (key.equals("javax.jdo.option.ConnectionPassword"))
            setConnectionPassword(value);
        else if (key.equals("javax.jdo.option.Optimistic"))
            setOptimistic(Boolean.valueOf(value).booleanValue());
        else if (key.equals("javax.jdo.option.IgnoreCache"))
            setIgnoreCache(Boolean.valueOf(value).booleanValue());
        else if (key.equals("javax.jdo.option.Multithreaded"))
            setMultithreaded(Boolean.valueOf(value).booleanValue());
        else if (key.equals("javax.jdo.option.RetainValues"))
            setRetainValues(Boolean.valueOf(value).booleanValue());
        else if (key.equals("javax.jdo.option.RestoreValues"))
            setRestoreValues(Boolean.valueOf(value).booleanValue());
        else if (key.equals("javax.jdo.option.NontransactionalRead"))
            setNontransactionalRead(Boolean.valueOf(value).booleanValue());
        else if (key.equals("javax.jdo.option.NontransactionalWrite"))
            setNontransactionalWrite(Boolean.valueOf(value).booleanValue());
        else if (key.equals("javax.jdo.option.DetachAllOnCommit"))
            setDetachAllOnCommit(Boolean.valueOf(value).booleanValue());
        else if (key.equals("javax.jdo.option.ConnectionDriverName"))
            setConnectionDriverName(value);
        else if (key.equals("javax.jdo.option.ConnectionFactoryName"))
            setConnectionFactoryName(value);
        else if (key.equals("javax.jdo.option.ConnectionFactory2Name"))
            setConnectionFactory2Name(value);
        else if (key.equals("javax.jdo.option.Mapping"))
            setMapping(value);
        else if (key.equals(AUTO_CREATE))
            autoCreate = Boolean.valueOf(value).booleanValue();
        else if (key.equals(RELOAD_CLASSES))
            reloadClasses = Boolean.valueOf(value).booleanValue();
    }

    /**
     * Returns the product properties (ProductEdition, EditionCode, VersionNumber, VendorName),
     * read once from the resource next to this class.
     */
    public static synchronized Properties getObjectDBProperties() throws IOException {
        if (productProperties == null) {
            InputStream in = PMF.class.getResourceAsStream(PRODUCT_RESOURCE);
            if (in == null)
                throw new IOException("Resource " + PRODUCT_RESOURCE + " is missing");
            try {
                Properties props = new Properties();
                props.load(in);
                productProperties = props;
            }
            finally {
                in.close();
            }
        }
        return productProperties;
    }

    // -- Opening managers:

    public PersistenceManager getPersistenceManager() {
        return getPersistenceManager(userName, password);
    }

    public PersistenceManager getPersistenceManager(String user, String pass) {
        if (closed)
            throw Logger.newUserException("PersistenceManagerFactory is closed");
        return new PMImpl(this, openStore(user, pass));
    }

    /**
     * Opens (or takes from the pool) the data store that the connection URL names. A null URL is
     * taken as an empty path, so that it fails as the store reports an empty path.
     */
    private DataStore2 openStore(String user, String pass) {
        String url = connectionURL == null ? "" : connectionURL;
        ClassLoader loader = getClassLoader();
        if (url.indexOf("://") > 0) {
            // The scheme itself is checked by RemoteDatabase and ReplicaClient.
            if (url.indexOf('#') >= 0)
                return ReplicaClient.getInstance(url, user, pass, this, loader);
            return RemoteDatabase.getInstance(url, user, pass, this);
        }
        return DataStore.getInstance(FileUtil.resolvePath(url), pass, loader,
                                     isAutoDatabaseCreationEnabled(), reloadClasses, optimistic);
    }

    /**
     * The class loader of the calling thread, or the loader of this class when there is none.
     */
    ClassLoader getClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : PMF.class.getClassLoader();
    }

    /**
     * Whether a missing database is created when it is opened.
     */
    public boolean isAutoDatabaseCreationEnabled() {
        return autoCreate;
    }

    /**
     * The SSL settings for the SSL server scheme: the key and trust stores that the configuration
     * or the system properties name, or the default JSSE managers when neither names any.
     */
    public SslConfig getSocketFactory() {
        Properties props = new Properties(System.getProperties());
        props.putAll(configuration);
        SslConfig config = SslConfig.newInstance(props);
        return config != null ? config : new SslConfig();
    }

    // -- Life cycle:

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    // -- Connection settings:

    public void setConnectionUserName(String userName) {
        this.userName = userName;
    }

    public String getConnectionUserName() {
        return userName;
    }

    public void setConnectionPassword(String password) {
        this.password = password;
    }

    public void setConnectionURL(String url) {
        this.connectionURL = url;
    }

    public String getConnectionURL() {
        return connectionURL;
    }

    public void setOptimistic(boolean flag) {
        optimistic = flag;
    }

    public boolean getOptimistic() {
        return optimistic;
    }

    public void setIgnoreCache(boolean flag) {
        ignoreCache = flag;
    }

    public boolean getIgnoreCache() {
        return ignoreCache;
    }

    /**
     * Managers always synchronize on themselves, so the flag changes nothing but its value.
     */
    public void setMultithreaded(boolean flag) {
        multithreaded = flag;
    }

    public boolean getMultithreaded() {
        return multithreaded;
    }

    /**
     * The product properties (VendorName and VersionNumber among them), as a copy.
     */
    public Properties getProperties() {
        try {
            return (Properties) getObjectDBProperties().clone();
        }
        catch (IOException e) {
            throw Logger.newInternalException(e);
        }
    }

    // -- Options without support:

    public void setConnectionDriverName(String name) {
        throw Logger.newUnsupportedOptionException("ConnectionDriverName");
    }

    public String getConnectionDriverName() {
        throw Logger.newUnsupportedOptionException("ConnectionDriverName");
    }

    public void setConnectionFactoryName(String name) {
        throw Logger.newUnsupportedOptionException("ConnectionFactoryName");
    }

    public String getConnectionFactoryName() {
        throw Logger.newUnsupportedOptionException("ConnectionFactoryName");
    }

    public void setConnectionFactory(Object factory) {
        throw Logger.newUnsupportedOptionException("ConnectionFactory");
    }

    public Object getConnectionFactory() {
        throw Logger.newUnsupportedOptionException("ConnectionFactory");
    }

    public void setConnectionFactory2Name(String name) {
        throw Logger.newUnsupportedOptionException("ConnectionFactory2Name");
    }

    public String getConnectionFactory2Name() {
        throw Logger.newUnsupportedOptionException("ConnectionFactory2Name");
    }

    public void setConnectionFactory2(Object factory) {
        throw Logger.newUnsupportedOptionException("ConnectionFactory2");
    }

    public Object getConnectionFactory2() {
        throw Logger.newUnsupportedOptionException("ConnectionFactory2");
    }

    public void setMapping(String mapping) {
        throw Logger.newUnsupportedOptionException("Mapping");
    }

    public String getMapping() {
        throw Logger.newUnsupportedOptionException("Mapping");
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

    public boolean getDetachAllOnCommit() {
        throw Logger.newUnsupportedOptionException("DetachAllOnCommit");
    }

    public void setDetachAllOnCommit(boolean flag) {
        throw Logger.newUnsupportedOptionException("DetachAllOnCommit");
    }

    public Collection supportedOptions() {
        throw Logger.newUnsupportedOptionException("supportedOptions");
    }

    public DataStoreCache getDataStoreCache() {
        throw Logger.newUnsupportedOptionException("DataStoreCache");
    }

    public void addInstanceLifecycleListener(InstanceLifecycleListener listener, Class[] classes) {
        throw Logger.newUnsupportedOptionException("InstanceLifecycleListener");
    }

    public void removeInstanceLifecycleListener(InstanceLifecycleListener listener) {
        throw Logger.newUnsupportedOptionException("InstanceLifecycleListener");
    }
}
