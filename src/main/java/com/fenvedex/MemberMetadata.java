/*
 * Reads a member's embedded and dependent flags from data, using attribute names extended by
 * postfix, and its index flags from a separate, optional index element.
 */
package com.fenvedex;

import java.util.Arrays;

public class MemberMetadata extends NamedMetadata {

    private Boolean embedded;

    private boolean dependent;

    private boolean indexed;

    private boolean unique;

    MemberMetadata(XmlElement index, XmlElement data, String postfix) {

        embedded = data.getBooleanAttribute("embedded" + postfix);
        // dependent needs exactly lowercase "true", since equals here is case-sensitive.
        dependent = "true".equals(data.getAttribute("dependent" + postfix));

        // With no index element both flags stay false. Any of the four unique markers also sets
        // indexed, so unique never holds without indexed.
        if (index != null) {
            indexed = index.getChild("index") != null ||
                "true".equals(index.getAttribute("indexed"));
            if ("true".equals(index.getAttribute("unique")) ||
                Arrays.asList(index.getChildAttributes("index", "unique")).contains("true") ||
                "unique".equals(index.getAttribute("indexed")) ||
                index.getChild("unique") != null) {
                unique = true;
                indexed = true;
            }
        }

    }

    public Boolean getEmbedded() {
        return embedded;
    }

    public boolean isDependent() {
        return dependent;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public boolean isUnique() {
        return unique;
    }
}
