package com.fenvedex;

/**
 * Stored information about one class.
 */
public class ClassInfo {
}
