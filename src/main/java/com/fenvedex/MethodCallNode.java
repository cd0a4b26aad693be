package com.fenvedex;

import com.fenvedex.jdo.PMF;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Method call.
 */

public class MethodCallNode extends ContainerNode2 {

    // The reflection object.
    private transient Method method;
    
    // The value returned from the evaluation of the first operand.
    private Value target;
    
    // The values returned from the evaluation of the rest of the operands.
    private Value[] arguments;

    // A quick result when the target is null.
    private Object constantResult;
    
    // Cached java.lang.Object class.
    static Class objectClass;

    // Constructor.
    public MethodCallNode(String name, int column) {
        super(26, name, column);
    }
    
    // Initialize this node.
    public void init(QueryHandler context) {
        super.init(context);

        String name = this.text;
        
        // When PMF.ms_isInJDOTCK is set, only these four method names are accepted.
        if (PMF.ms_isInJDOTCK  &&  !"contains".equals(name)  &&  !"isEmpty".equals(name)   &&
          !"startsWith".equals(name)  &&  !"endsWith".equals(name)) {
            
            fail("Unsupported method '" + name + "'");
		}
        
        // Used when the target evaluates to null. Other methods have no constant, so a null target
        // reaches invoke.
        if (name.equals("contains")) {
            this.constantResult = Boolean.FALSE;
        } else if (name.equals("isEmpty")) {
            this.constantResult = Boolean.TRUE;
        } else if (name.equals("size")) {
            this.constantResult = new Integer(0);
        } 

        // Must come before rewriteAsExists and setType, which read the resolved method.
        resolveMethod();

        // validate runs only when neither rewrite applied.
        if (!rewriteAsExists()  &&  !foldContains()) {
            validate();
        }
        bindFlags();
        setType(this.method.getReturnType().getName());
    }

    // Fold a 'contains' call into an index based term, if possible.
    private boolean foldContains() {

        // Only 'contains()' calls are handled here.
        if (!"contains".equals(text)  ||  childCount != 2) {
            return false;
        }
        
        // Use the element index of the collection operand.
        if (children[0].nodeType == 2  &&  children[1].nodeType == 4) {
            ExprNode collection = children[0];

            nodeType = 9;
            // The collection's index must be a CollectionIndexNode; its element index is used.
            indexNode = ((NodeTypes.CollectionIndexNode)collection.indexNode).getElement();
            owner = collection.owner;
            return true;
        }
        // Use the index of the argument.
        if (children[0].nodeType == 4  &&  children[1].nodeType == 1) {
            nodeType = 10;
            indexNode = children[1].indexNode;
            owner = children[1].owner;
            return true;
        }
        return false;
    }
    
    // Bind the reflection method class.
    private void resolveMethod() {
        ExprNode object = getChild(0);
        Class cls = null;
        ExpressionType tm = object.getDataType();
        if (tm != null) {
            cls = tm.getJavaClass();
             
            if (cls == null) {
                fail("Unknown class '" + tm.getClassName() + "'");
            }
        } else {
            // With no data type the target names a class, looked up through the query's registry.
            cls = this.context.getSchema().findClass(object.text);
            
            if (cls == null) {
                fail("Unknown class '" + object.text + "'");
            }
        }
        
        int argsCount = getChildCount() - 1;
        Class[] types = new Class[argsCount];
        // An argument with no known Java class is matched as Object.
        for (int i=argsCount; i-->0;) {
            Class type = getChild(i + 1).getDataType().getJavaClass();
            if (type == null) {
                type = objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object"));
            }
            types[i] = type;
        }

        this.method = findMethod(cls, this.text, types);
        this.method.setAccessible(true);
    }

    // Find a specific method in a class.
    private Method findMethod(Class clazz, String name, Class[] types) {
        try {
            // An exact match is tried first in the class itself only, not in its superclasses.
            return clazz.getDeclaredMethod(name, types);

        } catch (NoSuchMethodException e) {
        }
            
        if ("contains".equals(name)  &&  types.length == 1  &&
            types[0] != (objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object")))) {
            
            // This overwrites the caller's types array.
            types[0] = objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object"));
            
            try {
                return clazz.getDeclaredMethod(name, types);
            } catch (NoSuchMethodException e) {
            }
        }
        List methods = new ArrayList();
        collectMethods(methods, clazz, name, types);

        int len = methods.size();        
        if (len == 0) {
            fail("'" + name + "' cannot be found in class '" + clazz.getName() + "'");
        }
        // Only the first two candidates found are named in the message.
        if (len > 1) {
            Method m1 = (Method)methods.get(0);
            Method m2 = (Method)methods.get(1);
        
            fail("Ambiguity between '" + describeMethod(m1) + "' and '" + describeMethod(m2) + "'");
        }
        return (Method)methods.get(0);
    }

    // Collect matched methods in a class.
    private static void collectMethods(List methods, Class clazz, String name, Class[] argTypes) {

        // The subclass is scanned before its superclass. A superclass method with the same
        // parameter list as one already collected is skipped, so overrides are not counted twice.
        // Interfaces are never scanned.
        Method[] mm = clazz.getDeclaredMethods();
        for (int i=mm.length; i-->0;) {
            Method m = mm[i];

            if (!name.equals(m.getName())) {
                continue;
            }
            Class[] paramTypes = m.getParameterTypes();
            if (paramTypes.length != argTypes.length) {
                continue;
            }
            boolean assignable = true;
            for (int j=paramTypes.length; j-->0;) {
                Class type = argTypes[j];
                if (!paramTypes[j].isAssignableFrom(type)) {
                    assignable = false;
                    break;
                }
            }
            if (!assignable) {
                continue;
            }
            Iterator i2 = methods.iterator();
            while (i2.hasNext()) {
                Method m2 = (Method)i2.next();
                Class[] pt2 = m2.getParameterTypes();
                if (sameParameterTypes(paramTypes, pt2)) {
                    assignable = false;
                    break;
                }
            }
            if (!assignable) {
                continue;
            }
            methods.add(m);
        }

        Class superClass = clazz.getSuperclass();
        if (superClass != null) {
            collectMethods(methods, superClass, name, argTypes);
        }
    }

    // Return whether two sets of parameter types are the same or not.
    private static boolean sameParameterTypes(Class[] a, Class[] b) {
        // Assumes both arrays have the same length; callers only compare methods of equal arity.
        for (int i=a.length; i-->0;) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }


    // Describe a method.
    private static String describeMethod(Method m) {
        // For example, "public boolean java.util.List.contains(java.lang.Object)" becomes
        // "java.util.List.contains(java.lang.Object)".
        String s = m.toString();
        int p = s.indexOf('(');
        if (p >= 0) {
            p = s.lastIndexOf(' ', p);
            if (p >= 0) {
                return s.substring(p + 1);
            }
        }
        return s;
    }
    
    // Bind the arguments.
    public void bindFlags() {
        // Child 0 is the target and children 1.. are the arguments. Rerun after any child is
        // replaced.
        this.target = getChild(0).value;
        int argsCount = getChildCount() - 1;
        Value[] args = new Value[argsCount];
        for (int i=argsCount; i-->0;) {
            args[i] = getChild(i + 1).value;
        }
        this.arguments = args;

    }

    // If possible re-write a method call as an exists node.
    public boolean rewriteAsExists() {
      
        // contains(VALUE) ==> exists(VALUE)
        
        // Only contains() of java.util classes is supported.
        if (!"contains".equals(this.text)  ||  getChildCount() != 2  ||  !this.method.getDeclaringClass().getName().startsWith("java.util.")) {
            return false;
        }
        
        ExprNode valueNode = getChild(1);
        if (!(valueNode instanceof VariableNode)) {
            return false;
        }
        ExecutionContext binding = ((VariableNode)valueNode).binding;
        if (!binding.isAlias) {
            return false;
        }
        
        if (this.parent.operator != 2) {
            return false;
        }
        
        AndNode parentAnd = (AndNode)this.parent;
        
        // Find the top-level AND node.
        AndNode toplevel = parentAnd; 
        while (toplevel.getParent().operator == 2) {
            toplevel = (AndNode)toplevel.getParent();
        }
        
        // The rewrite needs the number of bindings in the whole top-level AND to equal the
        // binding's position.
        if (toplevel.countBindings(this.context, binding) != binding.position) {
            return false;
        }
        
        QuantifierNode exists = new QuantifierNode("exists");
        
        // Passing this as top keeps the call itself in place while the other terms on the binding
        // are moved out.
        ExprNode node = toplevel.restrict(binding, this, null);
        
        valueNode.attachChild(exists);
        getChild(0).attachChild(exists);
        
        if (node != null) {
            node.attachChild(exists);
        } else {
            // No other term uses the variable: any element will do.
            new LiteralNode(new Token(27, -1, "true", Boolean.TRUE)).attachChild(exists);
        }
        
        this.parent.replaceChild(this, exists);
        exists.init(this.context);

        // The parent's operand changed, so its cached flags must be re-read.
        this.parent.bindFlags();
        this.context.registerBinding(binding);
        
        return true;
    }
     
    // Evaluate the node.
    public boolean evaluate() {
        // A child that fails to evaluate makes the call fail without invoking.
        if (!super.evaluate()) {
            return false;
        }
        try {
            // Determine the target of the method to run.
            Object object = null;
            if (this.target != null) {
                object = this.target.get();
                
                // A null target of 'contains', 'isEmpty' or 'size'
                // has a known result.
                
                if (object == null  &&  this.constantResult != null) {
                    this.value.set(this.constantResult);
                    return true;
                }
            }

            // Determine the parameters of the method to run.
            Value[] av = this.arguments;
            Object[] args = new Object[av.length];
            for (int i=args.length; i-->0;) {
                args[i] = av[i].get();
            }
            
            // Call the method and store the result in the this node value.
            this.value.set(this.method.invoke(object, args));
            
            return true;
            
        } catch (NullPointerException e) {  // If one of the object or an argument is null.
            // Do nothing.            
        } catch (IllegalArgumentException e) {
            // Reflection failures reach the user wrapped, with the original message.
            throw Logger.newUserException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw Logger.newUserException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw Logger.newUserException(e.getTargetException().getMessage(), e);
        }
        return false;
    }
    
    static Class classForName(String name) {

        try {
            // Turns the checked ClassNotFoundException into an error.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
