/*
 * Iterates a set of identities through its cursor: while nextId returns a positive value, the
 * cursor itself, cast to ObjectIdentity, becomes the current element. cancel releases only the
 * cursor, while close releases both the cursor and the set.
 */
package com.fenvedex;

/**
 * Object identity iterator wrapping a collection of identities.
 */
public final class CollectionSource extends ObjectIterator {

	private LongSet source;
	private IdCursor cursor;
	
	public CollectionSource(LongSet oids) {
		source = oids;
		count = (int)oids.getSize();
		cursor = oids.iterator();
	}

	public ObjectIterator newInstance() {
		return new CollectionSource(source);
	}
	
	protected void loadNext() {
		if (cursor.nextId() > 0) {
			current = (ObjectIdentity)cursor;
		}
		else {
			current = null;
		}
	}

	public void cancel() {
		cursor.close();
	}

	public void close() {
		cursor.close();
		source.close();
	}
}
