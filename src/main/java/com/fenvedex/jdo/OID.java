package com.fenvedex.jdo;

import com.fenvedex.Logger;

import java.io.Serializable;

/**
 * The datastore identity of a persistent object: its numeric object id. Ids of 0 or below are
 * temporary ids of objects that are not stored yet. The text form is "#id", the form the
 * explorer shows; the constructor from a String also accepts the bare number.
 */
public final class OID implements Serializable {

    public long id;

    public OID(long id) {
        this.id = id;
    }

    /**
     * Reads "#id" or "id". Any other text gives a JDOUserException.
     */
    public OID(String text) {
        String digits = text.startsWith("#") ? text.substring(1) : text;
        try {
            this.id = Long.parseLong(digits.trim());
        }
        catch (NumberFormatException e) {
            throw Logger.newUserException("Invalid object id '" + text + "'");
        }
    }

    /**
     * The factory that enhanced classes call from jdoNewObjectIdInstance(String).
     */
    public static Object valueOf(String text) {
        return new OID(text);
    }

    public boolean equals(Object o) {
        return o instanceof OID && ((OID) o).id == id;
    }

    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    public String toString() {
        return "#" + id;
    }
}
