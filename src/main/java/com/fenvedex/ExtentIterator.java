package com.fenvedex;

/**
 * Iterates over the extent of one class.
 */
public class ExtentIterator extends ObjectIterator {
}
