/*
 * Builds the metadata of one persistent class or interface from its XML descriptor element in a
 * single constructor pass, then serves it through read-only accessors. Attribute flags and
 * identity settings are read first. The nested field or property, index, query and fetch-group
 * elements then become arrays that nothing here changes afterwards. Indexes from three kinds of
 * declaration land in one array, and getIndexedFieldNames merges them with the per-field index
 * flags into a sorted name list. The by-name lookups scan from the end, so when two entries share
 * a name the later one is returned.
 */
package com.fenvedex;

import java.util.ArrayList;
import java.util.Arrays;

public final class ClassMetadata extends NamedMetadata {

    /**
     * Trace output is built only when the logger level is 2 or lower and debug output only at 1 or
     * lower, so the message strings are skipped at higher levels.
     */
    private static Logger LOG =
        Logger.getLogger("metadata.class");

    private boolean isInterface;

    private boolean requiresExtent;

    private boolean detachable;

    private boolean embeddedOnly;

    private String persistenceModifier;

    private String identityType;

    private String identityStrategy;

    private String identitySequence;

    private String[] interfaceNames;

    private FieldMetadata2[] fields;

    private IndexMetadata[] indexes;

    private QueryMetadata[] queries;

    private FetchMetadata[] fetchGroups;

    public ClassMetadata(String name, XmlElement data) {
        if (LOG.getLevel() <= 2) {
            LOG.logTrace("+ClassMetadata(\"" + name + "\")");
        }

        this.name = name;

        identityType = data.getAttribute("identity-type");
        // requires-extent defaults to true: only an explicit "false" (any case) turns it off,
        // whereas detachable and embedded-only below are on only for an explicit "true".
        requiresExtent = !"false".equalsIgnoreCase(
            data.getAttribute("requires-extent"));
        detachable = "true".equalsIgnoreCase(
            data.getAttribute("detachable"));
        embeddedOnly = "true".equalsIgnoreCase(
            data.getAttribute("embedded-only"));
        persistenceModifier = data.getAttribute("persistence-modifier");

        // The element's own tag decides the kind, and an interface element lists its members as
        // property children instead of field children.
        isInterface = "interface".equalsIgnoreCase(data.getName());

        // Strategy and sequence stay null when no datastore-identity child is present.
        XmlElement oid = data.getChild("datastore-identity");
        if (oid != null) {
            identityStrategy = oid.getAttribute("strategy");
            identitySequence = oid.getAttribute("sequence");
        }

        interfaceNames = data.getChildAttributes("implements", "name");

        // Fields:
        XmlElement[] children = data
            .getChildren(isInterface ? "property" : "field");
        fields = new FieldMetadata2[children.length];
        for (int i = 0; i < children.length; i++) {
            fields[i] = new FieldMetadata2(children[i]);
        }

        // Indexes:
        ArrayList list = new ArrayList();
        children = data.getChildren("index");
        for (int i = 0; i < children.length; i++) {
            IndexMetadata index = new IndexMetadata(
                children[i].getAttribute("name"),
                children[i].getChildAttributes("field", "name"),
                "true".equalsIgnoreCase(children[i].getAttribute("unique")));
            list.add(index);
        }

        // Unique indexes:
        children = data.getChildren("unique");
        for (int i = 0; i < children.length; i++) {
            IndexMetadata index = new IndexMetadata(
                children[i].getAttribute("name"),
                children[i].getChildAttributes("field", "name"), true);
            list.add(index);
        }

        // Fast index:
        XmlElement[] exts = data.getChildren("extension");
        for (int i = 0; i < exts.length; i++) {
            XmlElement ext = exts[i];
            // Only extensions whose vendor-name equals the string checked here count, and keys
            // other than index and unique-index are ignored; each match adds an index built from
            // the extension's value alone.
            if ("objectdb".equals(ext.getAttribute("vendor-name"))) {
                String key = ext.getAttribute("key");
                String value = ext.getAttribute("value");
                if ("index".equals(key)) {
                    list.add(new IndexMetadata(value, false));
                } else if ("unique-index".equals(key)) {
                    list.add(new IndexMetadata(value, true));
                }
            }
        }

        indexes = (IndexMetadata[]) list.toArray(new IndexMetadata[list
            .size()]);

        children = data.getChildren("query");
        queries = new QueryMetadata[children.length];
        for (int i = 0; i < children.length; i++) {
            queries[i] = new QueryMetadata(children[i]);
        }

        children = data.getChildren("fetch-group");
        fetchGroups = new FetchMetadata[children.length];
        for (int i = 0; i < children.length; i++) {
            fetchGroups[i] = new FetchMetadata(children[i]);
        }

        if (LOG.getLevel() <= 1) {
            LOG.logDebug("^ClassMetadata: " + toString());
        }
    }

    public boolean isInterface() {
        return isInterface;
    }

    public boolean requiresExtent() {
        return requiresExtent;
    }

    public boolean isDetachable() {
        return detachable;
    }

    public boolean isEmbeddedOnly() {
        return embeddedOnly;
    }

    /**
     * True when no persistence-modifier was given or it is exactly "persistence-capable"; any
     * other value, including "persistence-aware", makes it false.
     */
    public boolean isPersistenceCapable() {
        return persistenceModifier == null ||
            persistenceModifier.equals("persistence-capable");
    }

    public boolean isPersistenceAware() {
        return "persistence-aware".equals(persistenceModifier);
    }

    public String getIdentityType() {
        return identityType;
    }

    public String getIdentityStrategy() {
        return identityStrategy;
    }

    public String getIdentitySequence() {
        return identitySequence;
    }

    public String[] getInterfaces() {
        return interfaceNames;
    }

    public FieldMetadata2[] getFields() {
        return fields;
    }

    /**
     * name must not be null, since equals is called on it; returns null when no field matches.
     */
    public FieldMetadata2 getField(String name) {
        for (int i = fields.length; i-- > 0;) {
            if (name.equals(fields[i].getName())) {
                return fields[i];
            }
        }
        return null;
    }

    public IndexMetadata[] getIndexes() {
        return indexes;
    }

    /**
     * Returns all index names in one sorted list where the place of '*' marks uniqueness: a unique
     * declared index on "a" gives "a*", a unique indexed field "b" gives "*b", and since '*' sorts
     * before letters "*b" comes first. Names are not merged, so a field both flagged and listed in
     * an index appears twice.
     */
    public String[] getIndexedFieldNames() {
        ArrayList names = new ArrayList();
        for (int i = indexes.length; i-- > 0;) {
            IndexMetadata index = indexes[i];
            String[] ns = indexes[i].getFieldNames();
            // Only single-field indexes fit this format; an index with zero or several field names
            // aborts with an internal exception.
            if (ns.length != 1) {
                throw Logger.newInternalException();
            }
            String n = ns[0];
            if (index.isUnique()) {
                n = n + '*';
            }
            names.add(n);
        }
        for (int i = fields.length; i-- > 0;) {
            FieldMetadata2 field = fields[i];
            if (!field.isIndexed()) {
                continue;
            }
            String n = field.getName();
            if (field.isUnique()) {
                n = '*' + n;
            }
            names.add(n);
        }
        String[] array = (String[]) names.toArray(new String[names.size()]);
        Arrays.sort(array);
        return array;
    }

    public QueryMetadata[] getQueries() {
        return queries;
    }

    public QueryMetadata getQuery(String name) {
        for (int i = queries.length; i-- > 0;) {
            if (name.equals(queries[i].getName())) {
                return queries[i];
            }
        }
        return null;
    }

    public FetchMetadata[] getFetchGroups() {
        return fetchGroups;
    }

    public FetchMetadata getFetchGroup(String name) {
        for (int i = fetchGroups.length; i-- > 0;) {
            if (name.equals(fetchGroups[i].getName())) {
                return fetchGroups[i];
            }
        }
        return null;
    }

}
