package com.fenvedex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The <b>TypeClassLoader</b> loads Java classes whose definitions are stored
 * within the database. Classes that do not implement PersistenceCapable are
 * rebuilt from the stored definitions and enhanced.
 */
public class TypeClassLoader extends ClassLoader {

    /** The map of cached active TypeClassLoaders */
    private static HashMap loaders = new HashMap();

    /**
     * Retrieves the single TypeClassLoader instance associated with the
     * database of the given store.
     */
    public static synchronized TypeClassLoader getInstance(
        ClassLoader parentLoader, DataStore2 store) {
        // One loader is cached per database name, and all access to the static map goes through
        // this synchronized method.
        String dbName = store.getDatabaseName();
        TypeClassLoader classLoader = (TypeClassLoader) loaders.get(dbName);
        // A cached loader is reused only when its parent is the requested parent, and it then
        // switches to the given store. Otherwise a new loader replaces it in the map, and classes
        // already defined by the old loader stay with that loader.
        if ((classLoader != null) &&
                (parentLoader == classLoader.getParent()))
            classLoader.storeManager = store;
        else {
            classLoader = new TypeClassLoader(parentLoader, dbName, store);
            loaders.put(dbName, classLoader);
        }
        return classLoader;
    }

    /** A reference to the internal binary files manager */
    public DataStore2 storeManager;

    /** Cache of defined classes */
    private HashMap classCache = new HashMap();

    /** Creates a TypeClassLoader. */
    private TypeClassLoader(ClassLoader parentLoader, String dbId,
                            DataStore2 pageStore) {
        super(parentLoader);
        this.storeManager = pageStore;
    }

    /**
     * Loads a Java class into the JVM.
     */
    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Normal parent delegation runs first. A user class that does not directly implement
        // PersistenceCapable is then defined again from its stored definition.
        Class cls = super.loadClass(name, resolve);
        if (isUserClass(name) && !implementsPersistenceCapable(cls))
            try {
                // Check it out of binary files:
                cls = findClass(name);
            } catch (Throwable t) {
                // If the stored definition fails, the failure is only logged, and the class found
                // by delegation is returned.
                Logger logger = Logger.getRoot();
                logger.logFatal(t); // log exception
            }
        if (cls == null)
            throw new ClassNotFoundException(name);
        if (resolve)
            resolveClass(cls);
        return cls;
    }

    /**
     * Checks whether the given class name is a name of a user class and not a JRE class name.
     */
    private static boolean isUserClass(String name) {
        // Array names, which start with '[', and platform packages are never redefined.
        return (name.charAt(0) != '[') &&
               !name.startsWith("java.") &&
               !name.startsWith("javax.") &&
               !name.startsWith("sun.") &&
               !name.startsWith("com.sun.");
    }

    /**
     * Checks whether the given class implements the PersistenceCapable interface.
     */
    private static boolean implementsPersistenceCapable(Class cls) {
        Class[] interfaces;
        if ((interfaces = cls.getInterfaces()) != null) {
            // Only directly declared interfaces are checked. The PersistenceCapable class is
            // looked up once and kept in a static field.
            for (int i = interfaces.length; i-- > 0; )
                if (interfaces[i] == ((persistenceCapableClass != null) ? persistenceCapableClass
                        : (persistenceCapableClass = classForName("javax.jdo.spi.PersistenceCapable"))))
                    return true;
        }
        return false;
    }
    static Class persistenceCapableClass;

    /**
     * Finds the Java class of a given name.
     */
    protected synchronized Class findClass(String name) throws ClassNotFoundException {
        // Check the local cache of defined classes:
        Class cls = (Class) classCache.get(name);
        // The cache matters because defining the same name twice in one loader throws
        // LinkageError.
        if (cls != null)
            return cls;
        try {
            // With true, the rebuilt class is enhanced before it is defined.
            ClassFile classFile = loadClassInfo(name, true);
            // Not stored in the database:
            if (classFile == null)
                return super.findClass(name);
            // Output serialized bytes as a classFile:
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            classFile.write(buffer);
            byte[] bytes = buffer.toByteArray();
            buffer.close();
            // Define the class:
            cls = defineClass(null, bytes, 0, bytes.length);
            // The class is cached under the requested name. The name is not passed to defineClass,
            // so the JVM takes it from the class bytes.
            classCache.put(name, cls);
            return cls;
        } catch (ClassNotFoundException cnfe) {
            // ClassNotFoundException passes through unchanged so that loadClass keeps its
            // contract, and any other failure is wrapped.
            throw cnfe;
        } catch (Exception e) {
            throw Logger.newDataStoreException(
                "Error finding class'" + name + "'", e);
        }
    }

    /**
     * Writes the stored, non-enhanced class file of the given ".class"
     * resource name into a temporary file and returns its URL.
     * @return the URL of the temporary file, or <tt>null</tt> if the name is
     * not a class file name or the class cannot be written
     */
     public URL getClassFileUrl(String name){
        if (!name.endsWith(".class"))
            return null;

        try {
            // This turns a resource path into a class name, for example "a/b/C.class" into
            // "a.b.C", by dropping the six characters of ".class". The class file is not enhanced.
            // If no class is stored under that name, the resulting failure is caught below and
            // null is returned.
            ClassFile classFile = loadClassInfo(name.replace('/', '.').substring(0, name.length() - 6), false);

            File file = File.createTempFile("objectdb_tmpClass", ".class");
            // The temporary file is deleted when the JVM exits.
            file.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(file);
            classFile.write(fos);
            fos.close();
            return file != null ? file.toURL() : null;
        }catch(Exception e) {
            Logger logger = Logger.getRoot();
            logger.logFatal(e); // log exception
            return null;
        }
    }

    /**
     * Loads the class info from the internal binary files, and returns a
     * ClassFile instance built from it.
     *
     * @param className - the name of the class to load
     * @param transformClass - Whether to apply the enhancement on the loaded classes.
     * @return the class file, or <tt>null</tt> if the class is not stored
     */
    private ClassFile loadClassInfo(String className, boolean transformClass) {

        if (storeManager == null){
            throw Logger.newInternalException("storeManager is null in TypeClassLoader");
        }
            // All page reads for one class are made while holding the store manager's lock, so the
            // chain is read as one unit.
            synchronized (storeManager) {
                byte[] bytes = storeManager.readPageByName(className);
                if (bytes == null) {
                    return null;
                }
                BinaryBuffer stream = new BinaryBuffer(bytes, 0);
                // These skips follow the stored page layout in order; changing one of them
                // misreads every later value.
                // The 4-byte page id of the entry, then the entry header (id 0 and the class id).
                stream.skipBytes(4);
                stream.skipHeader();
                int nextPage = stream.readInt();
                stream.skipVarInt();
                stream.skipString();
                stream.skipString();
                stream.skipString();
                String fullName = "";
                String name = "";
                // Chained pages are followed until a next-page value of 0. fullName keeps the
                // string from the first chained page, and name ends with the string from the last
                // one. With no chained pages both stay empty.
                if (nextPage != 0) {
                    do {
                        byte[] pageBytes = storeManager.readPage(nextPage);
                        BinaryBuffer pageStream = new BinaryBuffer(pageBytes, 0);
                        pageStream.skipBytes(4);
                        pageStream.skipHeader();
                        nextPage = pageStream.readInt();
                        pageStream.skipVarInt();

                        name = pageStream.readString();
                        if (fullName.length() == 0){
                            fullName = name;
                        }
                    } while (nextPage != 0);
                }
                // Create a ClassFile:
                ByteString superName = new ByteString(className.replace('.', '/'));
                ByteString className2 = new ByteString(fullName.replace('.', '/'));
                // The requested name becomes the superclass, fullName becomes the defined class,
                // and the last chained string becomes the interface. An empty string means no
                // interface.
                ByteString interfaceName = new ByteString(name.replace('.', '/'));
                if (interfaceName.length() == 0){
                    interfaceName = null;
                }
                boolean isEnum = stream.readBoolean();
                // The second flag is read only to advance the stream to the field count.
                stream.readBoolean();

                ClassFile classFile = new ClassFile(superName, className2,
                    isEnum);

                ConstantPool cpool = classFile.getConstantPool();

                // Add fields to the class file:
                int fieldCount = stream.readCompactInt();
                ArrayList fields = new ArrayList(fieldCount);
                while (fieldCount-- > 0) {
                    WriteContext fieldScheme = new WriteContext(0, stream, null);
                    String notGeneralizedFieldSig = fieldScheme.getSignature();
                    // Single-character signatures, which are primitives, are kept. Every object
                    // type except String becomes Object, so the rebuilt class refers to no other
                    // user class.
                    if (notGeneralizedFieldSig.length() > 1){
                        // Generalize field signature
                        // String doesn't need to be generalized as it is final
                        if (!notGeneralizedFieldSig.equals("Ljava/lang/String;")){
                            notGeneralizedFieldSig = "Ljava/lang/Object;";
                        }
                    }
                    ByteString fieldSig = new ByteString(notGeneralizedFieldSig);
                    ByteString fieldName = new ByteString(fieldScheme.getName());

                    // Every rebuilt field is declared public.
                    classFile.addField(new FieldInfo(
                            cpool, Modifier.PUBLIC, fieldName, fieldSig));

                    // Remember the field so it can be enhanced later:
                    fields.add(new FieldMetadata(
                            null, superName, fieldName, fieldSig, false, 0, 
                                fieldScheme.isPersistent()?"persistent":"transactional", fieldScheme.isTransactional()));
                }

                // Enhance the class:
                if (transformClass) {
                    // The field list gathered above drives the enhancement; nothing is enhanced
                    // when transformClass is false.
                    ClassEnhancer enhancer =
                        new ClassEnhancer(new BytecodeAnalyzer());

                    enhancer.enhance(classFile, className2, interfaceName,
                                     fields, Collections.EMPTY_LIST, false, 0L);
                }

                return classFile;
        }
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }

    }
}
