/*
 * Holds the class names, member names and type descriptors that the class-file code uses to make a
 * class JDO persistence capable, each as a ByteString constant. Every field of an interface is
 * implicitly public, static and final, so each constant is built once, when the interface is
 * initialized, and any class that implements JdoNames can use the names unqualified. Class names
 * use the internal form, with slashes for dots. Descriptors follow the JVM notation: a field type
 * is one letter, an L...; class reference or a [ array, and a method type lists its parameter
 * types in parentheses before its return type. A method name and its descriptor are separate
 * constants, and a caller pairs them.
 */
package com.fenvedex;

/**
 * Names and descriptors used by the enhancer, in the internal (slash separated) form of the class
 * file. They are ByteStrings because the class-file code compares them with ByteString.equals.
 */
public interface JdoNames {

    // JVM and JDK classes:
    ByteString OBJECT_CLASS                     = new ByteString("java/lang/Object");
    /**
     * An internal name has no leading L or trailing semicolon, so this differs byte for byte from
     * STRING_DESC, which names the same class as a field descriptor.
     */
    ByteString STRING_CLASS                     = new ByteString("java/lang/String");
    ByteString CLASS_CLASS                      = new ByteString("java/lang/Class");
    ByteString THROWABLE_CLASS                  = new ByteString("java/lang/Throwable");
    /**
     * Error and exception classes use the same internal form as any other class, e.g.
     * java/lang/NoClassDefFoundError rather than java.lang.NoClassDefFoundError.
     */
    ByteString NO_CLASS_DEF_ERROR_CLASS         = new ByteString("java/lang/NoClassDefFoundError");
    ByteString CLASS_NOT_FOUND_CLASS            = new ByteString("java/lang/ClassNotFoundException");
    ByteString CLONE_NOT_SUPPORTED_CLASS        = new ByteString("java/lang/CloneNotSupportedException");
    ByteString ILLEGAL_ARGUMENT_CLASS           = new ByteString("java/lang/IllegalArgumentException");
    /**
     * The java/io and java/util names carry their own package paths, yet still begin with
     * JAVA_PREFIX.
     */
    ByteString IO_EXCEPTION_CLASS               = new ByteString("java/io/IOException");
    ByteString OBJECT_OUTPUT_STREAM_CLASS       = new ByteString("java/io/ObjectOutputStream");
    ByteString COLLECTION_CLASS                 = new ByteString("java/util/Collection");
    ByteString LIST_CLASS                       = new ByteString("java/util/List");
    /** Prefix of the JDK class names; calls into other classes may touch any object. */
    ByteString JAVA_PREFIX                      = new ByteString("java/");

    // JVM and JDK member names:
    ByteString CONSTRUCTOR_NAME                 = new ByteString("<init>");
    /**
     * These are the JVM's special names with angle brackets, which no Java source identifier can
     * contain, so neither can be mistaken for an ordinary method.
     */
    ByteString STATIC_INIT_NAME                 = new ByteString("<clinit>");
    /**
     * TYPE is the static Class field of each primitive wrapper, such as java/lang/Integer.TYPE;
     * forName is the static Class lookup, whose descriptor is STRING_CLASS_DESC.
     */
    ByteString TYPE_NAME                        = new ByteString("TYPE");
    ByteString FOR_NAME                         = new ByteString("forName");
    ByteString GET_MESSAGE                      = new ByteString("getMessage");
    ByteString CLONE_METHOD                     = new ByteString("clone");
    /**
     * Java serialization reads this field as the class version; it is a long, so its descriptor is
     * LONG_DESC.
     */
    ByteString SERIAL_VERSION_UID_FIELD         = new ByteString("serialVersionUID");
    ByteString READ_OBJECT                      = new ByteString("readObject");
    /** A user method of this name and descriptor replaces the object on serialization. */
    ByteString WRITE_REPLACE                    = new ByteString("writeReplace");
    ByteString WRITE_OBJECT                     = new ByteString("()Ljava/lang/Object;");
    /** The generated serialization method (with OBJECT_OUTPUT_STREAM_DESC). */
    ByteString DEFAULT_WRITE_OBJECT             = new ByteString("writeObject");
    /** ObjectOutputStream method called by the generated writeObject. */
    ByteString IS_MANAGED_NAME                  = new ByteString("defaultWriteObject");
    /**
     * On Collection and List these take ITERATOR_NO_ARG_DESC and LIST_ITERATOR_NO_ARG_DESC, and
     * listIterator(int) takes INT_LIST_ITERATOR_DESC.
     */
    ByteString ITERATOR_NAME                    = new ByteString("iterator");
    ByteString LIST_ITERATOR_NAME               = new ByteString("listIterator");

    // Field descriptors:
    ByteString BOOLEAN_DESC                     = new ByteString("Z");
    ByteString BYTE_DESC                        = new ByteString("B");
    ByteString INT_DESC                         = new ByteString("I");
    ByteString LONG_DESC                        = new ByteString("J");
    /**
     * A class type wraps the internal name in L and ;, so java/lang/String becomes
     * Ljava/lang/String;.
     */
    ByteString STRING_DESC                      = new ByteString("Ljava/lang/String;");
    ByteString CLASS_DESC                       = new ByteString("Ljava/lang/Class;");
    /**
     * Each leading [ adds one array dimension to the type after it: [B is byte[] and
     * [Ljava/lang/String; is String[].
     */
    ByteString STRING_ARRAY_DESC                = new ByteString("[Ljava/lang/String;");
    ByteString CLASS_ARRAY_DESC                 = new ByteString("[Ljava/lang/Class;");
    ByteString BYTE_ARRAY_DESC                  = new ByteString("[B");
    ByteString STATE_MANAGER_DESC               = new ByteString("Ljavax/jdo/spi/StateManager;");

    // Method descriptors:
    ByteString VOID_NO_ARG_DESC                 = new ByteString("()V");
    /**
     * V stands for void in a return position: ()V takes nothing and returns nothing, and (I)V
     * takes one int.
     */
    ByteString BOOLEAN_NO_ARG_DESC              = new ByteString("()Z");
    ByteString INT_NO_ARG_DESC                  = new ByteString("()I");
    ByteString OBJECT_NO_ARG_DESC               = new ByteString("()Ljava/lang/Object;");
    ByteString STRING_NO_ARG_DESC               = new ByteString("()Ljava/lang/String;");
    ByteString INT_VOID_DESC                    = new ByteString("(I)V");
    /**
     * The [ sits inside the parentheses, so the single parameter is an int array and the method
     * still returns void.
     */
    ByteString INT_ARRAY_VOID_DESC              = new ByteString("([I)V");
    ByteString OBJECT_VOID_DESC                 = new ByteString("(Ljava/lang/Object;)V");
    ByteString STRING_VOID_DESC                 = new ByteString("(Ljava/lang/String;)V");
    ByteString STRING_OBJECT_DESC               = new ByteString("(Ljava/lang/String;)Ljava/lang/Object;");
    ByteString STRING_CLASS_DESC                = new ByteString("(Ljava/lang/String;)Ljava/lang/Class;");
    ByteString OBJECT_OUTPUT_STREAM_DESC        = new ByteString("(Ljava/io/ObjectOutputStream;)V");
    ByteString ITERATOR_NO_ARG_DESC             = new ByteString("()Ljava/util/Iterator;");
    ByteString LIST_ITERATOR_NO_ARG_DESC        = new ByteString("()Ljava/util/ListIterator;");
    ByteString INT_LIST_ITERATOR_DESC           = new ByteString("(I)Ljava/util/ListIterator;");
    /**
     * The collection is passed as an explicit first parameter here, which fits a static method:
     * LIST_INT_LIST_ITERATOR_DESC reads as (List, int) returning ListIterator.
     */
    ByteString COLLECTION_ITERATOR_DESC         = new ByteString("(Ljava/util/Collection;)Ljava/util/Iterator;");
    ByteString LIST_LIST_ITERATOR_DESC          = new ByteString("(Ljava/util/List;)Ljava/util/ListIterator;");
    ByteString LIST_INT_LIST_ITERATOR_DESC      = new ByteString("(Ljava/util/List;I)Ljava/util/ListIterator;");

    // JDO classes:
    ByteString PERSISTENCE_CAPABLE_CLASS        = new ByteString("javax/jdo/spi/PersistenceCapable");
    /**
     * The SPI types live in javax/jdo/spi, while the exception class sits one level up in
     * javax/jdo.
     */
    ByteString STATE_MANAGER_CLASS              = new ByteString("javax/jdo/spi/StateManager");
    ByteString JDO_IMPL_HELPER_CLASS            = new ByteString("javax/jdo/spi/JDOImplHelper");
    ByteString JDO_FATAL_USER_EXCEPTION_CLASS   = new ByteString("javax/jdo/JDOFatalUserException");

    // Fields added to a persistence capable class:
    ByteString JDO_STATE_MANAGER_FIELD          = new ByteString("jdoStateManager");
    /**
     * Every added field name starts with jdo, as does every PersistenceCapable method name below.
     */
    ByteString JDO_FLAGS_FIELD                  = new ByteString("jdoFlags");
    ByteString JDO_INHERITED_FIELD_COUNT_FIELD  = new ByteString("jdoInheritedFieldCount");
    ByteString JDO_FIELD_NAMES_FIELD            = new ByteString("jdoFieldNames");
    ByteString JDO_FIELD_TYPES_FIELD            = new ByteString("jdoFieldTypes");
    ByteString JDO_FIELD_FLAGS_FIELD            = new ByteString("jdoFieldFlags");
    ByteString JDO_PC_SUPERCLASS_FIELD          = new ByteString("jdoPersistenceCapableSuperclass");

    // PersistenceCapable methods:
    ByteString JDO_GET_MANAGED_FIELD_COUNT      = new ByteString("jdoGetManagedFieldCount");
    /**
     * jdoCopyFields pairs with JDO_COPY_FIELDS_DESC, which reads as (Object, int[]) returning
     * void.
     */
    ByteString JDO_NEW_INSTANCE                 = new ByteString("jdoNewInstance");
    ByteString JDO_COPY_FIELDS                  = new ByteString("jdoCopyFields");
    ByteString JDO_COPY_FIELD                   = new ByteString("jdoCopyField");
    ByteString JDO_NEW_OBJECT_ID_INSTANCE       = new ByteString("jdoNewObjectIdInstance");
    /**
     * The supplier and consumer forms of these two methods take OBJECT_ID_SUPPLIER_DESC and
     * OBJECT_ID_CONSUMER_DESC.
     */
    ByteString JDO_COPY_KEY_FIELDS_TO_OBJECT_ID = new ByteString("jdoCopyKeyFieldsToObjectId");
    ByteString JDO_COPY_KEY_FIELDS_FROM_OBJECT_ID = new ByteString("jdoCopyKeyFieldsFromObjectId");
    ByteString JDO_IS_PERSISTENT                = new ByteString("jdoIsPersistent");
    ByteString JDO_IS_TRANSACTIONAL             = new ByteString("jdoIsTransactional");
    ByteString JDO_IS_NEW                       = new ByteString("jdoIsNew");
    ByteString JDO_IS_DIRTY                     = new ByteString("jdoIsDirty");
    ByteString JDO_IS_DELETED                   = new ByteString("jdoIsDeleted");
    ByteString JDO_GET_OBJECT_ID                = new ByteString("jdoGetObjectId");
    ByteString JDO_GET_TRANSACTIONAL_OBJECT_ID  = new ByteString("jdoGetTransactionalObjectId");
    ByteString JDO_GET_PERSISTENCE_MANAGER      = new ByteString("jdoGetPersistenceManager");
    ByteString JDO_REPLACE_STATE_MANAGER        = new ByteString("jdoReplaceStateManager");
    ByteString JDO_REPLACE_FLAGS                = new ByteString("jdoReplaceFlags");
    ByteString JDO_MAKE_DIRTY                   = new ByteString("jdoMakeDirty");
    ByteString JDO_PRE_SERIALIZE                = new ByteString("jdoPreSerialize");
    ByteString JDO_REPLACE_FIELD                = new ByteString("jdoReplaceField");
    ByteString JDO_REPLACE_FIELDS               = new ByteString("jdoReplaceFields");
    ByteString JDO_PROVIDE_FIELD                = new ByteString("jdoProvideField");
    ByteString JDO_PROVIDE_FIELDS               = new ByteString("jdoProvideFields");

    // InstanceCallbacks methods (their code is left as it is):
    ByteString JDO_POST_LOAD                    = new ByteString("jdoPostLoad");
    /**
     * Only names are listed; these InstanceCallbacks methods take no arguments and return void,
     * the shape of VOID_NO_ARG_DESC.
     */
    ByteString JDO_PRE_CLEAR                    = new ByteString("jdoPreClear");

    // JDO descriptors:
    ByteString PM_NO_ARG_DESC                   = new ByteString("()Ljavax/jdo/PersistenceManager;");
    ByteString STATE_MANAGER_VOID_DESC          = new ByteString("(Ljavax/jdo/spi/StateManager;)V");
    /**
     * The two jdoNewInstance forms, (StateManager) and (StateManager, Object), both return
     * PersistenceCapable.
     */
    ByteString STATE_MANAGER_PC_DESC            = new ByteString("(Ljavax/jdo/spi/StateManager;)Ljavax/jdo/spi/PersistenceCapable;");
    ByteString STATE_MANAGER_OBJECT_PC_DESC     = new ByteString("(Ljavax/jdo/spi/StateManager;Ljava/lang/Object;)Ljavax/jdo/spi/PersistenceCapable;");
    ByteString JDO_COPY_FIELDS_DESC             = new ByteString("(Ljava/lang/Object;[I)V");
    /**
     * $ separates a nested type from its outer class in an internal name, so this is the interface
     * ObjectIdFieldSupplier nested in PersistenceCapable.
     */
    ByteString OBJECT_ID_SUPPLIER_DESC          = new ByteString("(Ljavax/jdo/spi/PersistenceCapable$ObjectIdFieldSupplier;Ljava/lang/Object;)V");
    ByteString OBJECT_ID_CONSUMER_DESC          = new ByteString("(Ljavax/jdo/spi/PersistenceCapable$ObjectIdFieldConsumer;Ljava/lang/Object;)V");
    ByteString REGISTER_CLASS                   = new ByteString("registerClass");
    /**
     * Read left to right, this is registerClass(Class, String[], Class[], byte[], Class,
     * PersistenceCapable) returning void; its three arrays have the types of STRING_ARRAY_DESC,
     * CLASS_ARRAY_DESC and BYTE_ARRAY_DESC.
     */
    ByteString REGISTER_CLASS_DESC              = new ByteString("(Ljava/lang/Class;[Ljava/lang/String;[Ljava/lang/Class;[BLjava/lang/Class;Ljavax/jdo/spi/PersistenceCapable;)V");

    // StateManager methods and descriptors:
    ByteString IS_PERSISTENT                    = new ByteString("isPersistent");
    /**
     * Each StateManager query takes the instance as first argument; isLoaded also takes a field
     * number, hence PC_INT_BOOLEAN_DESC, (PersistenceCapable, int) returning boolean.
     */
    ByteString IS_TRANSACTIONAL                 = new ByteString("isTransactional");
    ByteString IS_NEW                           = new ByteString("isNew");
    ByteString IS_DIRTY                         = new ByteString("isDirty");
    ByteString IS_DELETED                       = new ByteString("isDeleted");
    ByteString IS_LOADED                        = new ByteString("isLoaded");
    ByteString GET_OBJECT_ID                    = new ByteString("getObjectId");
    ByteString GET_TRANSACTIONAL_OBJECT_ID      = new ByteString("getTransactionalObjectId");
    ByteString GET_PERSISTENCE_MANAGER          = new ByteString("getPersistenceManager");
    /**
     * replacingStateManager takes the instance and a manager and returns a manager
     * (PC_STATE_MANAGER_DESC); replacingFlags returns a byte (PC_BYTE_DESC).
     */
    ByteString REPLACING_STATE_MANAGER          = new ByteString("replacingStateManager");
    ByteString REPLACING_FLAGS                  = new ByteString("replacingFlags");
    /** StateManager.makeDirty(PersistenceCapable, String), and the runtime hook makeDirty(Object). */
    ByteString MAKE_DIRTY                       = new ByteString("makeDirty");
    ByteString PRE_SERIALIZE                    = new ByteString("preSerialize");
    ByteString PC_BOOLEAN_DESC                  = new ByteString("(Ljavax/jdo/spi/PersistenceCapable;)Z");
    ByteString PC_INT_BOOLEAN_DESC              = new ByteString("(Ljavax/jdo/spi/PersistenceCapable;I)Z");
    ByteString PC_BYTE_DESC                     = new ByteString("(Ljavax/jdo/spi/PersistenceCapable;)B");
    ByteString PC_OBJECT_DESC                   = new ByteString("(Ljavax/jdo/spi/PersistenceCapable;)Ljava/lang/Object;");
    ByteString PC_VOID_DESC                     = new ByteString("(Ljavax/jdo/spi/PersistenceCapable;)V");
    ByteString PC_STRING_VOID_DESC              = new ByteString("(Ljavax/jdo/spi/PersistenceCapable;Ljava/lang/String;)V");
    /**
     * The parameter type is in javax/jdo/spi but the returned PersistenceManager is in javax/jdo.
     */
    ByteString PC_PM_DESC                       = new ByteString("(Ljavax/jdo/spi/PersistenceCapable;)Ljavax/jdo/PersistenceManager;");
    ByteString PC_STATE_MANAGER_DESC            = new ByteString("(Ljavax/jdo/spi/PersistenceCapable;Ljavax/jdo/spi/StateManager;)Ljavax/jdo/spi/StateManager;");

    // Runtime of this product, called by enhanced classes:
    /** Holds the static hooks makeReady(Object), makeDirty(Object), iterator(Collection) and listIterator(List[, int]). */
    ByteString PM_IMPL_CLASS                    = new ByteString("com/fenvedex/jdo/PMImpl");
    ByteString MAKE_READY                       = new ByteString("makeReady");
    /** Holds the static factory VALUE_OF with STRING_OBJECT_DESC. */
    ByteString OID_CLASS                        = new ByteString("com/fenvedex/jdo/OID");
    /**
     * The name alone also matches JDK methods such as Integer.valueOf; the owner OID_CLASS and
     * STRING_OBJECT_DESC are needed to single out the runtime factory.
     */
    ByteString VALUE_OF                         = new ByteString("valueOf");

    // Private static members generated into enhanced classes:
    ByteString MAKE_READY_HOOK                  = new ByteString("jdoMakeReadyHook");
    /**
     * Each of the four hook names differs from every PersistenceCapable method name above, e.g.
     * jdoMakeDirtyHook against jdoMakeDirty.
     */
    ByteString MAKE_DIRTY_HOOK                  = new ByteString("jdoMakeDirtyHook");
    ByteString ITERATOR_HOOK                    = new ByteString("jdoIteratorHook");
    ByteString LIST_ITERATOR_HOOK               = new ByteString("jdoListIteratorHook");
    /** Set when a hook finds the runtime missing, so that later calls skip it. */
    ByteString SKIP_SAFE_CALL_FIELD             = new ByteString("jdoRuntimeMissing");
}
