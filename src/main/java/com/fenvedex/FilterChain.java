/*
 * A source of object id sets, tagged with a class name that combined sources may leave null.
 */
package com.fenvedex;

public interface FilterChain {

	String getClassName();

	LongSet loadIds();

}
