package com.fenvedex;

/**
 * One field element (or property element of an interface) of the JDO metadata of a class, as
 * read from the XML. Absent attributes give null.
 * <pre>
 * &lt;field name="..." persistence-modifier="persistent|transactional|none"
 *        default-fetch-group="true|false" primary-key="true|false"
 *        null-value="exception|default|none" mapped-by="..." ...&gt;
 *     &lt;collection element-type="..." dependent-element="true|false"/&gt;
 *     &lt;map dependent-key="true|false"/&gt;
 * &lt;/field&gt;
 * </pre>
 */
public final class FieldMetadata2 extends MemberMetadata {

    private String persistenceModifier;

    private Boolean defaultFetchGroup;

    private boolean primaryKey;

    private String nullValue;

    private String mappedBy;

    private String elementType;

    private Boolean dependentElement;

    private Boolean dependentKey;

    FieldMetadata2(XmlElement field) {
        super(field, field, "");
        name = field.getAttribute("name");
        persistenceModifier = field.getAttribute("persistence-modifier");
        defaultFetchGroup = field.getBooleanAttribute("default-fetch-group");
        primaryKey = "true".equalsIgnoreCase(field.getAttribute("primary-key"));
        nullValue = field.getAttribute("null-value");
        mappedBy = field.getAttribute("mapped-by");

        // The element settings of a collection, or else of an array:
        XmlElement elements = field.getChild("collection");
        if (elements == null) {
            elements = field.getChild("array");
        }
        if (elements != null) {
            elementType = elements.getAttribute("element-type");
            dependentElement = elements.getBooleanAttribute("dependent-element");
        }
        XmlElement map = field.getChild("map");
        if (map != null) {
            dependentKey = map.getBooleanAttribute("dependent-key");
        }
    }

    /**
     * Returns "persistent", "transactional" or "none", or null when the field does not say.
     */
    public String getPersistenceModifier() {
        return persistenceModifier;
    }

    /**
     * Returns the default-fetch-group setting, or null when the field does not say.
     */
    public Boolean getDefaultFetchGroup() {
        return defaultFetchGroup;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    /**
     * No JDO metadata attribute sets whether a field may hold null, so this is always null (the
     * type decides).
     */
    public Boolean getNullable() {
        return null;
    }

    /**
     * Returns the dependent-element setting of the collection or array, kept as the field's
     * dependent flag.
     */
    public Boolean getElementDefaultFetchGroup() {
        return dependentElement;
    }

    /**
     * Returns the dependent-key setting of the map, kept as the field's cascade-delete flag.
     */
    public Boolean getKeyDefaultFetchGroup() {
        return dependentKey;
    }

    /**
     * Returns the element type of the collection or array, as a class name.
     */
    public String getElementType() {
        return elementType;
    }

    /**
     * Returns the mapped-by field name.
     */
    public String getKeyType() {
        return mappedBy;
    }

    /**
     * Returns "exception", "default" or "none".
     */
    public String getNullValue() {
        return nullValue;
    }
}
