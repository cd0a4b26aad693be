package com.fenvedex;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Resolves the constants of a class being enhanced for MethodEnhancer: a class to its enhancement
 * task, a field ref to the managed field it reaches, and a method ref to the hook that the call
 * needs.
 * <p>
 * Hook policy. The tracked types are the classes and interfaces of the java.util package (not its
 * subpackages); arrays are tracked too. A call on a tracked object is a write when the method name
 * starts with add, remove, set, put, clear, retain, insert, push, pop or sort, and a read
 * otherwise. A read is preceded by the makeReady hook and a write by the makeDirty hook; tracked
 * objects and arrays passed as arguments get the makeReady hook, except the first one of a static
 * write method (such as Collections.sort), which gets the makeDirty hook. iterator() and
 * listIterator() on a java.util collection interface are replaced by calls of the runtime's
 * iterators. When dynamic checks are off (-x), calls get none of these hooks (MethodEnhancer
 * still hooks array element accesses, which do not come here).
 */
final class TypeResolver implements SymbolResolver, JdoNames {

    private static final ByteString JAVA_UTIL_PREFIX = new ByteString("java/util/");

    /** The name prefixes of the methods that change a tracked object */
    private static final String[] WRITE_PREFIXES = {
        "add", "remove", "set", "put", "clear", "retain", "insert", "push", "pop", "sort"
    };

    private ClassPathLoader registry;

    private boolean dynamicChecks;

    /** The java.util classes looked up so far, by internal name (null for a missing class) */
    private HashMap utilClasses = new HashMap();

    TypeResolver(ClassPathLoader registry, boolean dynamicChecks) {
        this.registry = registry;
        this.dynamicChecks = dynamicChecks;
    }

    /**
     * Returns the enhancement task of a loaded class, or null.
     */
    public Object resolveClass(ByteString className) {
        return registry.getEntry(className);
    }

    /**
     * Returns the FieldMetadata of the managed field that a field ref reaches, or null. The field
     * is looked up as the JVM does, from the owner class up through its superclasses.
     */
    public Object resolveMemberOf(Object owner, ByteString className, ByteString name, ByteString type) {
        ClassEnhancerTask task = (ClassEnhancerTask) owner;
        while (task != null) {
            ClassFile classFile = task.getClassFile();
            if (classFile.getField(name) != null) {
                List fields = task.getFields();
                if (fields != null) {
                    for (int i = fields.size(); i-- > 0;) {
                        FieldMetadata field = (FieldMetadata) fields.get(i);
                        if (field.getFieldName().equals(name) && field.getTypeName().equals(type)) {
                            return field;
                        }
                    }
                }
                // Declared here but not managed:
                return null;
            }
            task = registry.getEntry(classFile.getSuperName());
        }
        return null;
    }

    /**
     * Returns what a method ref needs: one of MethodEnhancer.KIND_ONE/KIND_TWO/KIND_THREE to replace
     * an iterator() or listIterator() call, "clone" for a clone() call, a TypeSignature of the
     * references to hook, or null.
     */
    public Object resolveMember(ByteString className, ByteString name, ByteString type) {
        boolean tracked = (className.charAt(0) == '[') || isTrackedName(className);
        if (!tracked && name.equals(CLONE_METHOD) && type.equals(OBJECT_NO_ARG_DESC)) {
            return "clone";
        }
        if (!dynamicChecks) {
            return null;
        }
        // The object of a constructor call is not initialized yet, so only its arguments are
        // hooked:
        if (!tracked || name.equals(CONSTRUCTOR_NAME)) {
            return TypeSignature.create(this, false, type);
        }

        // A super call from a subclass of a java.util class must keep its target, and a constant
        // does not tell it apart, so only calls on the interfaces are replaced:
        Class cls = getUtilClass(className);
        if (cls != null && cls.isInterface()) {
            if (name.equals(ITERATOR_NAME) && type.equals(ITERATOR_NO_ARG_DESC) && Collection.class.isAssignableFrom(cls)) {
                return MethodEnhancer.KIND_ONE;
            }
            if (name.equals(LIST_ITERATOR_NAME) && List.class.isAssignableFrom(cls)) {
                if (type.equals(LIST_ITERATOR_NO_ARG_DESC)) {
                    return MethodEnhancer.KIND_TWO;
                }
                if (type.equals(INT_LIST_ITERATOR_DESC)) {
                    return MethodEnhancer.KIND_THREE;
                }
            }
        }

        TypeSignature signature = TypeSignature.create(this, true, type);
        if (isWriteMethod(name)) {
            if (cls != null && isStaticMethod(cls, name.toString())) {
                // The first tracked argument is the object written:
                TypeSignature argument = signature.getParent();
                if (argument != null) {
                    argument.markDirty();
                }
            } else {
                signature.markDirty();
            }
        }
        return signature;
    }

    /**
     * Tells whether the class named by the descriptor at pos (an 'L') is a tracked type.
     */
    boolean isJavaUtilTypeAt(ByteString descriptor, int pos) {
        int end = descriptor.indexOf(';', pos + 1);
        return isTrackedName(descriptor.substring(pos + 1, end));
    }

    /**
     * Tells whether an internal class name belongs to the java.util package.
     */
    private static boolean isTrackedName(ByteString className) {
        return className.startsWith(JAVA_UTIL_PREFIX) &&
            className.indexOf('/', JAVA_UTIL_PREFIX.length()) < 0;
    }

    private static boolean isWriteMethod(ByteString name) {
        String text = name.toString();
        for (int i = WRITE_PREFIXES.length; i-- > 0;) {
            if (text.startsWith(WRITE_PREFIXES[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether the public methods of that name are static, as those of Collections and
     * Arrays are.
     */
    private static boolean isStaticMethod(Class cls, String name) {
        Method[] methods = cls.getMethods();
        for (int i = methods.length; i-- > 0;) {
            if (methods[i].getName().equals(name) && Modifier.isStatic(methods[i].getModifiers())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the JDK class of a java.util name, or null if the running JDK has none.
     */
    private Class getUtilClass(ByteString className) {
        if (utilClasses.containsKey(className)) {
            return (Class) utilClasses.get(className);
        }
        Class cls;
        try {
            cls = Class.forName(className.toString().replace('/', '.'), false, null);
        } catch (ClassNotFoundException e) {
            cls = null;
        } catch (LinkageError e) {
            cls = null;
        }
        utilClasses.put(className, cls);
        return cls;
    }
}
