package com.fenvedex;

/**
 * An internal structure holding the information defining a sequence. 
 */
public final class SequenceMetadata extends NamedMetadata 
{
    private static Logger logger = Logger.getLogger("metadata.sequence");

    //##########################################################################
    //##  private fields
    //##########################################################################

    private String factoryClass;
    private String strategy; // one of nontransactional, contiguous, or noncontiguous

    //##########################################################################
    //##  Construction Methods
    //##########################################################################

    /**
     * A SequenceMetadata constructor that confirms to the JDO 2.0 definition:
     * <pre>
     * &lt;!ELEMENT sequence-metadata EMPTY&gt;
     * &lt;!ATTLIST sequence-metadata
     * name CDATA #REQUIRED
     * factory-class CDATA #REQUIRED
     * strategy (nontransactional|contiguous|noncontiguous) "noncontiguous"&gt;
     * </pre>
     */
    SequenceMetadata(XmlElement seq) {

        // Attributes are stored as given, and strategy is not checked here against the three
        // allowed values. Only the DTD validation in MetadataManager restricts them, and it runs
        // only when the DTD resource was found.
        name = seq.getAttribute("name");
        if (logger.getLevel() <= 2)
            logger.logTrace("+SequenceMetadata(\"" + name +
                            "\")");
        factoryClass = seq.getAttribute("factory-class");
        strategy = seq.getAttribute("strategy");
        // toString is built only when debug logging is enabled.
        if (logger.getLevel() <= 1)
            logger.logDebug("^SequenceMetadata: " +
                            toString());
    }

    //##########################################################################
    //##  Public Methods
    //##########################################################################

    /**
     * Returns the JDO factory class for this sequence.
     * @return the factory class as a fully-qualified name of the class. 
     */
    public String getFactoryClass() 
    {
        return factoryClass;
    }

    /**
     * Returns the strategy of this sequence.
     * @return a <code>String</code> that indicates the strategy for this sequence.
     * Possible values are "nontransactional", "contiguous", and "noncontiguous".
     */
    public String getStrategy() 
    {
        return strategy;
    }
}
