/*
 * Declares a comparable cursor that yields long IDs and must be closed.
 */
package com.fenvedex;

public interface IdCursor extends Comparable {

	boolean hasNext();

	long nextId();

	long getObjectId();
	
	void close();
	
}
