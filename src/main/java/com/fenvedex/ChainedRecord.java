package com.fenvedex;

/**
 * A continuation page of a record larger than a page.
 */
public class ChainedRecord extends PageRecord {
}
