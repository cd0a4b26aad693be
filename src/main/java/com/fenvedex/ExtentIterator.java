package com.fenvedex;

/**
 * Iterates the ids of the stored instances of one class, from its extent. Closing the iterator
 * leaves the extent alone.
 */
public class ExtentIterator extends ObjectIterator {

	private final DataStore store;
	private final ClassInfo info;
	private final IdCursor cursor;

	public ExtentIterator(DataStore store, ClassInfo info) {
		this.store = store;
		this.info = info;
		LongSet extent = info.getExtent();
		count = (int)extent.getSize();
		cursor = extent.iterator();
	}

	public ObjectIterator newInstance() {
		return new ExtentIterator(store, info);
	}

	protected void loadNext() {
		// The cursor is the current identity; an id of zero or below ends the iteration.
		if (cursor.nextId() > 0) {
			current = (ObjectIdentity)cursor;
		} else {
			current = null;
		}
	}

	public void cancel() {
		cursor.close();
	}

	public void close() {
		cursor.close();
		super.close();
	}
}
