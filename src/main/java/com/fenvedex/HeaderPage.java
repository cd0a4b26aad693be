package com.fenvedex;

/**
 * The header page (page 0).
 */
public class HeaderPage extends PageRecord {
}
