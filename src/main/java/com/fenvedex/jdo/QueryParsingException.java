package com.fenvedex.jdo;

import javax.jdo.JDOUserException;

/**
 * Reports an error in a JDOQL query clause. The message names the clause (such as "filter") and,
 * when known, the position of the error within that clause.
 */
public class QueryParsingException extends JDOUserException {

    /**
     * A position below 0 means that the position is unknown, and it is left out of the message.
     */
    public QueryParsingException(String message, int position, String clause) {
        super(message + " (" + clause + (position >= 0 ? ", position " + position : "") + ")");
    }
}
