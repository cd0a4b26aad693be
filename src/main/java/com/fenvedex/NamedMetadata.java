package com.fenvedex;

/**
 * Base of the JDO metadata descriptors that carry a name (class, field, query, sequence).
 */
public class NamedMetadata {

    /** The name, assigned by the subclass constructors */
    protected String name;

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
