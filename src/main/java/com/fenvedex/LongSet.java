package com.fenvedex;

import java.util.Arrays;

/**
 * A set of object ids in memory, optionally with an int per id (a state or a page hint). Its
 * iterators return the ids in ascending order. Each iterator works on the content of the set
 * when it was created, so several iterators may run at once, and ids may be added meanwhile.
 */
public class LongSet {

	private long[] ids = new long[16];
	private int[] ints;
	private int count;

	// True while ids[0..count) is ascending and without duplicates.
	private boolean normalized = true;

	/**
	 * @param unsorted true if ids may be added in any order (false when they come ascending, as
	 *            from a MergeIterator); either way the set is sorted on demand when needed
	 * @param withInts true to keep an int with each id
	 */
	public LongSet(boolean unsorted, boolean withInts) {
		if (withInts) {
			ints = new int[16];
		}
	}

	public void add(long id) {
		add(id, 0);
	}

	/**
	 * Adds an id with its int; the int is dropped by a set without ints. When an id is added
	 * twice in a row, the first int is kept.
	 */
	public synchronized void add(long id, int value) {
		if (count > 0) {
			long last = ids[count - 1];
			if (id == last) {
				return;
			}
			if (id < last) {
				normalized = false;
			}
		}
		if (count == ids.length) {
			grow(count << 1);
		}
		ids[count] = id;
		if (ints != null) {
			ints[count] = value;
		}
		count++;
	}

	/**
	 * Adds the current id (and state) of an identity, such as a MergeIterator.
	 */
	public void add(ObjectIdentity identity) {
		add(identity.getObjectId(), identity.getState());
	}

	public boolean isEmpty() {
		return count == 0;
	}

	public synchronized long getSize() {
		normalize();
		return count;
	}

	/**
	 * Returns a cursor over the ids in ascending order, with each stored int as its state.
	 */
	public synchronized IdCursor iterator() {
		normalize();
		return new Cursor(ids, ints, count);
	}

	/**
	 * Releases the storage of this set; it is empty afterwards.
	 */
	public synchronized void close() {
		ids = new long[16];
		if (ints != null) {
			ints = new int[16];
		}
		count = 0;
		normalized = true;
	}

	private void grow(int capacity) {
		long[] newIds = new long[capacity];
		System.arraycopy(ids, 0, newIds, 0, count);
		ids = newIds;
		if (ints != null) {
			int[] newInts = new int[capacity];
			System.arraycopy(ints, 0, newInts, 0, count);
			ints = newInts;
		}
	}

	/**
	 * Sorts the ids and drops duplicates. The sort works on copies, so running cursors keep the
	 * arrays they were given.
	 */
	private void normalize() {
		if (normalized) {
			return;
		}
		long[] sortedIds = new long[Math.max(16, count)];
		System.arraycopy(ids, 0, sortedIds, 0, count);
		int[] sortedInts = null;
		if (ints == null) {
			Arrays.sort(sortedIds, 0, count);
		} else {
			sortedInts = new int[sortedIds.length];
			System.arraycopy(ints, 0, sortedInts, 0, count);
			new PairSorter(sortedIds, sortedInts, count).sort();
		}
		int n = 0;
		for (int i = 0; i < count; i++) {
			if (n == 0 || sortedIds[i] != sortedIds[n - 1]) {
				sortedIds[n] = sortedIds[i];
				if (sortedInts != null) {
					sortedInts[n] = sortedInts[i];
				}
				n++;
			}
		}
		ids = sortedIds;
		ints = sortedInts;
		count = n;
		normalized = true;
	}

	/**
	 * Sorts ids with their ints by id.
	 */
	private static final class PairSorter extends AbstractSorter {

		private final long[] ids;
		private final int[] ints;
		private final int count;

		PairSorter(long[] ids, int[] ints, int count) {
			this.ids = ids;
			this.ints = ints;
			this.count = count;
		}

		protected int size() {
			return count;
		}

		protected boolean inOrder(int i, int j) {
			return ids[i] < ids[j];
		}

		protected void swap(int i, int j) {
			long id = ids[i];
			ids[i] = ids[j];
			ids[j] = id;
			int value = ints[i];
			ints[i] = ints[j];
			ints[j] = value;
		}

		protected void moveItem(int i, int j) {
			long id = ids[i];
			int value = ints[i];
			System.arraycopy(ids, j, ids, j + 1, i - j);
			System.arraycopy(ints, j, ints, j + 1, i - j);
			ids[j] = id;
			ints[j] = value;
		}
	}

	/**
	 * Iterates ids in ascending order. nextId() returns -1 at the end, and the cursor then keeps
	 * -1 as its current id.
	 */
	static class Cursor extends ObjectIdentity implements IdCursor {

		private long[] ids;
		private int[] ints;
		private int count;
		// Read by ObjectCursor.Entry, which takes the keys of the same position.
		int index;

		Cursor(long[] ids, int[] ints, int count) {
			this.ids = ids;
			this.ints = ints;
			this.count = count;
		}

		public boolean hasNext() {
			return index < count;
		}

		public long nextId() {
			if (index < count) {
				objectId = ids[index];
				state = ints != null ? ints[index] : 0;
				index++;
			} else {
				objectId = -1;
				state = 0;
			}
			return objectId;
		}

		public void close() {
			index = count;
		}
	}

}
