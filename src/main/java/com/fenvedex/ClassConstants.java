/*
 * Shared message text for malformed class file input errors.
 */
package com.fenvedex;

public interface ClassConstants {
    public String BAD_FORMAT_MESSAGE = "Bad class file format.";  
}
