package com.fenvedex;

/**
 * A B-tree index page.
 */
public class BTreeIndex extends PageRecord {
}
