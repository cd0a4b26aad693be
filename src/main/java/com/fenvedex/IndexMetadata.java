package com.fenvedex;

/**
 * An index of a persistent class, from an index or unique element of the JDO metadata or from an
 * index extension.
 */
public final class IndexMetadata {

    private String[] fieldNames;

    private boolean unique;

    /**
     * An index element and the names of its fields. The index name is not kept: an index is known
     * by its fields.
     */
    IndexMetadata(String name, String[] fieldNames, boolean unique) {
        this.fieldNames = fieldNames;
        this.unique = unique;
    }

    /**
     * An index extension, which names a single field.
     */
    IndexMetadata(String fieldName, boolean unique) {
        this(null, new String[] { fieldName }, unique);
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    public boolean isUnique() {
        return unique;
    }
}
