/*
 * Declares an empty class with no members of its own.
 */
package com.fenvedex;

public class Placeholder {
}
