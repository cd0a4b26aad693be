/*
 * Presents a query's ObjectIterator as a read-only-style List. iterator hands out fresh copies
 * bound to the session. get walks one reusable cursor forward and restarts it when asked for an
 * earlier index. remove hides entries by wrapping the source in a DeletionFilterIterator. close
 * cancels the cursor and closes the source, after which size and iterator fail.
 */
package com.fenvedex;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ResultList extends AbstractList {

	private DatabaseSession manager;

	private ObjectIterator source;

	private ObjectIterator cursor;

	private int position;

	public ResultList(final ObjectIterator objectIterator) {
		source = objectIterator;
		manager = objectIterator.manager;
	}

	public synchronized void close() {
		if (source != null) {
			if (cursor != null) {
				cursor.cancel();
			}
			source.close();
			source = null;
			manager = null;
		}
	}

	public ObjectIterator getSource() {
		return source;
	}

	public int size() {
		if (source == null) {
			throw Logger.newUserException("Result collection has been closed");
		}
		// Integer.MAX_VALUE from the source means the size is unknown, so it is counted by
		// iterating the whole result.
		long size = source.size();
		if (size == Integer.MAX_VALUE) {
			size = 0;
			for (Iterator e = this.iterator(); e.hasNext();) {
				size++;
				e.next();
			}
		}
		return (int) size;
	}

	public Iterator iterator() {
		if (source == null) {
			throw Logger.newUserException("Result collection has been closed");
		}
		final ObjectIterator iterator = source.newInstance();
		iterator.manager = manager;
		return iterator;
	}

	/**
	 * Example: after get(1), position is 2. get(3) skips one element, sets position to 3 and
	 * returns the next element, leaving position at 4. get(0) afterwards cancels the cursor and
	 * starts a new one from 0.
	 */
	public Object get(final int index) {
		if (index < 0 || index >= size()) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
		}
		if (cursor == null) {
			cursor = (ObjectIterator) iterator();
		}
		if (index < position) {
			if (cursor != null) {
				cursor.cancel();
			}
			cursor = (ObjectIterator) iterator();
			position = 0;
		}
		if (index > position) {
			cursor.skip(index - position);
			position = index;
		}
		position++;
		return cursor.next();
	}

	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Collection)) {
			return false;
		}
		// A Collection that is not a List is compared by its own equals.
		if (!(obj instanceof ResultList) && !(obj instanceof List)) {
			return obj.equals(this);
		}
		final Iterator e1 = this.iterator();
		final Iterator e2 = ((Collection) obj).iterator();
		while (e1.hasNext() && e2.hasNext()) {
			final Object o1 = e1.next();
			final Object o2 = e2.next();
			if (!(o1 == null ? o2 == null : o1.equals(o2))) {
				return false;
			}
		}
		return !(e1.hasNext() || e2.hasNext());
	}

	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * The source is wrapped only once, and later removals reuse that wrapper. The method returns
	 * true without checking membership.
	 */
	public boolean remove(final Object obj) {
		final ObjectEntry entry = manager.findEntry(obj);
		if (!(source instanceof DeletionFilterIterator)) {
			source = new DeletionFilterIterator(source, null, null);
		}
		((DeletionFilterIterator) source).markDeleted(entry);
		return true;
	}

}
