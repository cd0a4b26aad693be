package com.fenvedex;

/**
 * The object storage page (page 2).
 */
public class JournalPage extends PageRecord {
}
