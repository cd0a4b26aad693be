package com.fenvedex;

/**
 * The object location directory (page 4).
 */
public class PageLocator extends PageRecord {
}
