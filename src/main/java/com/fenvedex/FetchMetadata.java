package com.fenvedex;

/**
 * A fetch-group element of the JDO metadata of a class: its name, the fields it names, and the
 * fetch groups it includes.
 * <pre>
 * &lt;!ELEMENT fetch-group (extension*, (fetch-group|field|property)*, extension*)&gt;
 * </pre>
 */
public final class FetchMetadata {

    private String name;

    private String[] fieldNames;

    private String[] fetchGroupNames;

    FetchMetadata(XmlElement group) {
        name = group.getAttribute("name");
        // Interfaces name their members in property elements:
        String[] fields = group.getChildAttributes("field", "name");
        String[] properties = group.getChildAttributes("property", "name");
        fieldNames = new String[fields.length + properties.length];
        ObjectDbInfo.arraycopy(fields, 0, fieldNames, 0, fields.length);
        ObjectDbInfo.arraycopy(properties, 0, fieldNames, fields.length, properties.length);
        fetchGroupNames = group.getChildAttributes("fetch-group", "name");
    }

    public String getName() {
        return name;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    public String[] getFetchGroupNames() {
        return fetchGroupNames;
    }
}
