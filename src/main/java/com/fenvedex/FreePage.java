package com.fenvedex;

/**
 * A page allocation bitmap page.
 */
public class FreePage extends PageRecord {
}
