package com.fenvedex;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.WeakHashMap;

import javax.jdo.JDOUserException;

/**
 * <p>
 * Implements metadata access through package.jdo files found by the class
 * loader. Both positive and negative search results are cached.
 * 
 * <p>
 * During the metadata search for a class named com.acme.Customer the following
 * paths are searched by this implementation:
 * <ul>
 *     <li>META-INF/package.jdo
 *     <li>WEB-INF/package.jdo
 *     <li>package.jdo
 *     <li>com/package.jdo
 *     <li>com/acme/package.jdo
 *     <li>com/acme/Customer.jdo
 *     <li>com/acme.jdo
 * </ul>
 * 
 * <p>
 * Since all metadata files found in this search are parsed, it is best to minimize
 * the number of files found in this search.
 */
public class MetadataManager
{

    // static instance map
    private static WeakHashMap instances = new WeakHashMap();

    // static "constants"
    private static String dtd = FileUtil.readResource("com/fenvedex/jdo/jdo_2_0.dtd", null);
    private static Logger logger = Logger.getLogger("metadata.manager");

    // Class loader
    protected ClassLoader classLoader;

    // metadata source
    private MetadataSource resolver;

    /**
     * Returns a MetadataManager instance for the specified ClassLoader. The same
     * instance is returned for the same ClassLoader unless it was garbage collected.
     * 
     * @param cl the class loader to set for the <code>MetadataManager</code>.
     * @return  the <code>MetadataManager</code> instance for the specified class loader.
     */
    public static synchronized MetadataManager getInstance(ClassLoader cl)
    {
        // A class from the bootstrap loader gives a null loader, which WeakHashMap accepts as a
        // key. Instances created here have no MetadataSource.
        SoftReference ref = (SoftReference) instances.get(cl);
        MetadataManager instance = (ref == null) ? null : (MetadataManager) ref.get();
        if (instance == null)
        {
            instance = new MetadataManager(cl, null);
            instances.put(cl, new SoftReference(instance));
        }
        return instance;
    }

    /**
     * Obtain the <code>ClassMetadata</code> descriptor of a PersistenceCapable class.
     * @param cls the class for which metadata are required.
     * @return the <code>ClassMetadata</code> of the class
     */
    public static ClassMetadata getClassMetadataFor(Class cls) {
        return getInstance(cls.getClassLoader()).getClassMetadata(cls.getName());
    }

    // An internal map from classnames to ClassMetadata instances
    private HashMap classMetadataMap = new HashMap(31);

    // An internal set of class names of unsuccessful search attempts
    private HashSet missingClasses = new HashSet(5);

    // An internal map from query names to <code>QueryMetadata</code>
    private HashMap queryMetadataMap = new HashMap(11);

    // An internal map from sequence names to <code>SequenceMetadata</code>
    private HashMap sequenceMetadataMap = new HashMap(5);

    /**
     * Creates a <code>MetadataManager</code> associated with a class loader and 
     * an optional metadata source.
     * @param cl  A class loader used for fetching external metadata files.
     * @param ms  A metadata source used for fetching external metadata files.
     */
    public MetadataManager(ClassLoader cl, MetadataSource ms) 
    {
        this.classLoader = cl;
        this.resolver = ms;

        // Level 2 or below enables trace output, and 1 or below also enables debug output. The
        // checks keep message building off the normal path.
        if (logger.getLevel() <= 2)
        {
            if (logger.getLevel() <= 1)
            {
                logger.logDebug(instances.size() + " MetadataManager instances in cache");
            }
            logger.logTrace("+" + ObjectDbInfo.objectKey(this) + "(" + ObjectDbInfo.objectKey(cl) + ")");
        }
    }
    
    /**
     * Retrieves a <code>ClassMetadata</code> descriptor of the indicated class.
     * @param className the name of the class
     * @return the corresponding <code>ClassMetadata</code> descriptor
     */
    public final synchronized ClassMetadata getClassMetadata(String className) 
    {
        // The positive cache is checked before the negative set, so a class added later through
        // loadMetadata is still found after a failed search. A failed search is cached
        // permanently, and the files are not searched again for that name.
        if (logger.getLevel() <= 2)
        {
            logger.logTrace(">getClassMetadata(\"" + className + "\")");
        }

        // Try to find in the internal cache
        ClassMetadata cmd = (ClassMetadata)classMetadataMap.get(className);
        if (cmd != null)
        {
            if (logger.getLevel() <= 2)
            {
                logger.logTrace("^getClassMetadata: found in cache");
            }
            return cmd;
        }

        // Previous unsuccessful attempt?
        if (missingClasses.contains(className))
        {
            if (logger.getLevel() <= 2)
            {
                logger.logTrace("^getClassMetadata: cached as non exists");
            }
            return null;
        }

        // Look for metadata files and parse each one
        ArrayList paths = new ArrayList();
        paths.add("META-INF/package.jdo");
        paths.add("WEB-INF/package.jdo");
        paths.add("package.jdo");
        // Example for com.acme.Customer: the loop adds com/package.jdo and com/acme/package.jdo,
        // and then com/acme/Customer.jdo and com/acme.jdo follow. A class without a package gets
        // only the three fixed paths and Foo.jdo.
        String className2 = className.replace('.', '/');
        int i = -1;
        while ( (i = className2.indexOf('/', i + 1)) > 0)
        {
            paths.add(className2.substring(0, i) + "/package.jdo");
        }
        paths.add(className2 + ".jdo");
        i = className2.lastIndexOf('/');
        if (i > 0)
        {
            paths.add(className2.substring(0,i) + ".jdo");
        }
        // Each file found is parsed fully, and every class in it is cached even when it is not the
        // one sought. The search stops at the first file that defines the class. Existing entries
        // are never replaced, so the earliest path to define a class wins.
        for (Iterator iter = paths.iterator(); iter.hasNext();)
        {
            String path = (String)iter.next();
            if (logger.getLevel() <= 1)
            {
                logger.logDebug("Looking for metadata at '" + path + "'");
            }

            // Try external metadata resolver
            String metadataText = null;
            // For each path, the external source is asked first, and the class loader is used only
            // when the source returns null.
            if (resolver != null)
            {
                metadataText = resolver.findMetadata(path);
            }

            // Try using the class loader
            if (metadataText == null)
            {
                metadataText = FileUtil.readResource(path, classLoader);
                if (metadataText == null)
                {
                    continue;
                }
            }

            loadMetadata(metadataText, path);
            
            // Try to find again
            cmd = (ClassMetadata)classMetadataMap.get(className);
            if (cmd != null)
            {
                if (logger.getLevel() <= 2)
                {
                    logger.logTrace("^getClassMetadata: found at '" + path + "'");
                }
                return cmd;
            }
        }

        // Cache unsuccessful attempt
        missingClasses.add(className);
        if (logger.getLevel() <= 2)
        {
            logger.logTrace("^getClassMetadata: not found");
        }
        return null;
    }

    /**
     * Parses a metadata document, reporting parse errors together with the
     * path from which the document was loaded.
     */
    public void loadMetadata(String text, String path)
    {
        // Only a JDOUserException is rewrapped, keeping its message with the path added. Other
        // exceptions pass through unchanged.
        try
        {
            if (logger.getLevel() <= 1)
            {
                logger.logDebug("Metadata found at '" + path + "'");
            }
            parseMetadata(text);
        }
        catch(JDOUserException e)
        {
            throw new JDOUserException("Metadata error at " + path + ": " + e.getMessage());
        }
    }

    /**
     * Creates one <code>ClassMetadata</code> structure for each class and interface
     * reported in <code>xml</code>, as well as sequence and query descriptors.
     * Existing descriptors are not overwritten.
     */
    private void parseMetadata(String xml)
    {
        // Parse the xml document
        XmlElement root = new XmlTreeParser(true, false).parseDocument(xml);
        // Validation is skipped when the DTD resource could not be read.
        if (dtd != null) 
        {
            // Validate against the JDO DTD
            new DtdParser(dtd).validate(root);
        }

        // Create each one of the class metadata structures
        XmlElement[] packs = root.getChildren("package");
        for (int i=0; i < packs.length; i++) 
        {
            // The package name
            XmlElement pack = packs[i];
            String packageName = pack.getAttribute("name");

            // The contained class definitions
            XmlElement[] classes = pack.getChildren("class");
            for (int j=0; j < classes.length; j++) 
            {
                String className = classes[j].getAttribute("name");
                // Class and interface names are qualified with the package name unless it is
                // missing or empty. Sequence names are not qualified, so equal names in different
                // packages share one entry. In every map, the first definition read is kept.
                if (packageName != null && packageName.length() > 0)
                {
                    className = packageName + '.' + className;
                }

                // Already defined?
                if (classMetadataMap.get(className) == null) 
                {
                    ClassMetadata cm = new ClassMetadata(className, classes[j]);
                    classMetadataMap.put(className, cm);
                }
            }

            // The contained interface definitions
            XmlElement[] interfaces = pack.getChildren("interface");
            for (int j=0; j < interfaces.length; j++) 
            {
                String className = interfaces[j].getAttribute("name");
                if (packageName != null && packageName.length() > 0)
                {
                    className = packageName + '.' + className;
                }

                // Already defined?
                if (classMetadataMap.get(className) == null) 
                {
                    ClassMetadata cm = new ClassMetadata(className, interfaces[j]);
                    classMetadataMap.put(className, cm);
                }
            }

            // The contained sequence definitions
            XmlElement[] sequences = pack.getChildren("sequence");
            for (int j=0; j < sequences.length; j++) 
            {
                String sequenceName = sequences[j].getAttribute("name");

                // Keep an existing sequence definition
                if (sequenceMetadataMap.get(sequenceName) == null) 
                {
                    SequenceMetadata sm = new SequenceMetadata(sequences[j]);
                    sequenceMetadataMap.put(sequenceName, sm);
                }
            }
        }

        // create QueryMetadata instances
        XmlElement[] queries = root.getChildren("query");
        // Queries are read only as direct children of the root, not from inside package elements.
        for (int i = 0; i < queries.length; i++)
        {
            String name = queries[i].getAttribute("name");
            if (queryMetadataMap.get(name) == null)
            {
                queryMetadataMap.put(name, new QueryMetadata(queries[i]));
            }
        }
    }

    /**
     * Returns an internal java.util.Collection with all loaded 
     * ClassMetadata instances.
     * @return  a <code>java.util.Collection</code> of loaded <code>ClassMetadata</code> objects in the <code>MetadatManager</code>.
     */
    public Collection getAllClassMetadata()
    {
        // The returned collection is the live values view of the cache, so it grows as later
        // searches load more files.
        return classMetadataMap.values();
    }

    /**
     * Returns the meta data of a named query. 
     * @param name the name of the Query
     * @return the corresponding <code>QueryMetadata</code> descriptor
     */
    public final QueryMetadata getQueryMetadata(String name)
    {
        return (queryMetadataMap == null) ? null : (QueryMetadata) queryMetadataMap.get(name);
    }
    
    /**
     * Returns the meta data of a named sequence. 
     * @param name the name of the sequence
     * @return the corresponding <code>SequenceMetadata</code> descriptor
     */
    public final SequenceMetadata getSequenceMetadata(String name)
    {
        return (SequenceMetadata) sequenceMetadataMap.get(name);
    }
}
