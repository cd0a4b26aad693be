package com.fenvedex;

/**
 * Holds one named query read from a root-level query element of a JDO metadata file.
 */
public final class QueryMetadata extends NamedMetadata
{
    private static Logger logger = Logger.getLogger("metadata.query");

    //##########################################################################
    //##  private fields
    //##########################################################################

    private String language;
    private String text;
    private boolean unmodifiable;

    //##########################################################################
    //##  Construction Methods
    //##########################################################################

    /**
     * A QueryMetadata constructor that confirms to the JDO 2.0 definition:
     * <pre>
     * &lt;!ELEMENT query (#PCDATA)>
     * &lt;!ATTLIST query
     *     name CDATA #REQUIRED
     *     language CDATA #REQUIRED
     *     unmodifiable (true|false) "false"&gt;
     * </pre>
     * @param qmd a XmlElement
     */
    QueryMetadata(XmlElement qmd) 
    {
        name = qmd.getAttribute("name");
        if (logger.getLevel() <= 2)
            logger.logTrace("+QueryMetadata(\"" + name +
                            "\")");
        language = qmd.getAttribute("language");
        // The element's content is kept as the query text without being parsed here.
        text = qmd.getText();
        // Only "true", in any letter case, makes the query unmodifiable. An absent attribute or
        // any other value gives false.
        unmodifiable = "true".equalsIgnoreCase(qmd.getAttribute("unmodifiable"));
        if (logger.getLevel() <= 1)
            logger.logDebug("^QueryMetadata: " +
                            toString());
    }

    //##########################################################################
    //##  Public Methods
    //##########################################################################

    /**
     * Retrieves the query language of the JDO query definition represented by this object.
     * @return The query language of the <code>QueryMetadata</code> descriptor.
     */
    public String getLanguage()
    {
        return language;
    }
    /**
     * Retrieves the PCDATA between &lt;query&gt; tags.
     * @return The query string of the <code>QueryMetadata</code> descriptor.
     */
    public String getText() 
    {
        return text;
    }

    /**
     * Determines whether the underlying query is "unmodifiable" or not.
     * @return true if the Query can never be modified after it is compiled.
     */
    public boolean isUnmodifiable() 
    {
        return unmodifiable;
    }

}
