package com.fenvedex;

/**
 * A set of object ids ordered by sort keys. Each added id takes a copy of the current values of
 * the key holders, and the iterator returns the ids in key order (each key ascending or
 * descending as given; ties by id), as Entry cursors that also give the keys.
 */
public class ObjectCursor extends LongSet {

	private final Value[] keyHolders;
	private final boolean[] descending;

	private long[] ids = new long[16];
	private int[] states = new int[16];
	private Value[][] keys = new Value[16][];
	private int count;
	private boolean sorted = true;

	/**
	 * @param keys the key holders, read at each add
	 * @param descending per key, true to sort that key descending (null: all ascending)
	 * @param presorted true if entries are added in the order they are to be returned; they
	 *            are sorted all the same
	 */
	public ObjectCursor(Value[] keys, boolean[] descending, boolean presorted) {
		super(false, true);
		this.keyHolders = keys;
		this.descending = descending;
	}

	/**
	 * Adds an id and its int with a copy of the current key values.
	 */
	public synchronized void add(long id, int value) {
		if (count == ids.length) {
			copyArrays(count << 1);
		}
		Value[] holders = keyHolders;
		Value[] copy = new Value[holders.length];
		for (int i = holders.length; i-- > 0;) {
			copy[i] = holders[i].newInstance();
			copy[i].set(holders[i].get());
		}
		ids[count] = id;
		states[count] = value;
		keys[count] = copy;
		count++;
		sorted = false;
	}

	public boolean isEmpty() {
		return count == 0;
	}

	public long getSize() {
		return count;
	}

	public synchronized IdCursor iterator() {
		if (!sorted) {
			// The sort works on copies, so running cursors keep their arrays.
			copyArrays(ids.length);
			new KeySorter().sort();
			sorted = true;
		}
		return new Entry(ids, states, keys, count);
	}

	/**
	 * Replaces the arrays by copies of the given capacity.
	 */
	private void copyArrays(int capacity) {
		long[] newIds = new long[capacity];
		int[] newStates = new int[capacity];
		Value[][] newKeys = new Value[capacity][];
		System.arraycopy(ids, 0, newIds, 0, count);
		System.arraycopy(states, 0, newStates, 0, count);
		System.arraycopy(keys, 0, newKeys, 0, count);
		ids = newIds;
		states = newStates;
		keys = newKeys;
	}

	public synchronized void close() {
		ids = new long[16];
		states = new int[16];
		keys = new Value[16][];
		count = 0;
		sorted = true;
	}

	/**
	 * Compares entry i with entry j: keys first, then ids.
	 */
	private int compare(int i, int j) {
		Value[] k1 = keys[i];
		Value[] k2 = keys[j];
		for (int n = 0; n < k1.length; n++) {
			int cmp = k1[n].test(8, k2[n]) ? -1 : k1[n].test(10, k2[n]) ? 1 : 0;
			if (cmp != 0) {
				return (descending != null && descending[n]) ? -cmp : cmp;
			}
		}
		return ids[i] < ids[j] ? -1 : ids[i] == ids[j] ? 0 : 1;
	}

	private final class KeySorter extends AbstractSorter {

		protected int size() {
			return count;
		}

		protected boolean inOrder(int i, int j) {
			return compare(i, j) < 0;
		}

		protected void swap(int i, int j) {
			long id = ids[i];
			ids[i] = ids[j];
			ids[j] = id;
			int state = states[i];
			states[i] = states[j];
			states[j] = state;
			Value[] key = keys[i];
			keys[i] = keys[j];
			keys[j] = key;
		}

		protected void moveItem(int i, int j) {
			long id = ids[i];
			int state = states[i];
			Value[] key = keys[i];
			System.arraycopy(ids, j, ids, j + 1, i - j);
			System.arraycopy(states, j, states, j + 1, i - j);
			System.arraycopy(keys, j, keys, j + 1, i - j);
			ids[j] = id;
			states[j] = state;
			keys[j] = key;
		}
	}

	/**
	 * The cursor of an ObjectCursor: the current id, its int as the state, and its keys.
	 */
	public static final class Entry extends LongSet.Cursor {

		private Value[][] keys;
		private Value[] current;

		Entry(long[] ids, int[] states, Value[][] keys, int count) {
			super(ids, states, count);
			this.keys = keys;
		}

		public long nextId() {
			current = hasNext() ? keys[index] : null;
			return super.nextId();
		}

		/**
		 * The key values of the current entry.
		 */
		public Value[] getKeys() {
			return current;
		}
	}

}
