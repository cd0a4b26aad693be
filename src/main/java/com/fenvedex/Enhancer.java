/*
 * Static entry points delegating to Enhancer2: main forwards arguments, and enhance runs Enhancer2
 * with a class loader and a ClassFilter built from the name.
 */
package com.fenvedex;

public
class Enhancer {

    /// Interface Methods

    public static
    void main(String[] args) {
        Enhancer2.main(args);
    }

    public static
    void enhance(String name, ClassLoader loader) {
        try {
            // Enhance classes that match a given filter    
            Enhancer2 enhancer = new Enhancer2();
            enhancer.setClassLoader(loader);
            enhancer.enhance(new ClassFilter(name), null, false);
        }
        catch (RuntimeException re) {
            // onError itself throws for the listed JDO types and returns every other exception for
            // this throw.
            throw Logger.onError(re);
        }
    }

    public static
    void enhance(String name) {
        enhance(name, null);
    }
    
}
