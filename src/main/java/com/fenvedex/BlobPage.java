package com.fenvedex;

/**
 * The class catalogue page (page 1).
 */
public class BlobPage extends PageRecord {
}
