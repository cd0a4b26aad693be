package com.fenvedex;

/**
 * Growable long list with public fields. Only the first count entries of values are valid.
 */
public final class LongList {
	public long[] values;
	public int count;
	
	/**
	 * Creates a new list of longs.
	 */
	public LongList() {
		this(1024);
	}

	/**
	 * Creates a new LongList with the specified initial capacity.
	 */
	public LongList(int capacity) {
		values = new long[capacity];
	}

	/**
	 * Creates a copy of another LongList.
	 */
	public LongList(LongList list) {
		count = list.count;
		// The copy is trimmed to exactly count entries.
		values = new long[count];
		ObjectDbInfo.arraycopy(list.values, 0, values, 0, count);
	}
	/**
	 * Adds an long at the end of list.
	 */
	public void add(long i) {
		// Math.max lets a list created with capacity 0 grow to 1.
		if (count == values.length) ensureCapacity(Math.max(1, 2 * count));
		values[count++] = i;
	}
	
	/**
	 * Increases the capacity to ensure that it can hold at least the number
	 * of longs specified by the minimum capacity argument. 
	 */
	public void ensureCapacity(int minCapacity) {
		// The request is compared with count, not capacity, so a smaller request shrinks the array
		// to minCapacity.
		if (minCapacity > this.count) {
			long[] oldValues = this.values;
			long[] newValues = new long[minCapacity];
			ObjectDbInfo.arraycopy(oldValues, 0, newValues, 0, count);
			this.values = newValues;
		}
	}

	/**
	 * Removes all objects from this list and sets the size to zero.
	 */
	public void clear() {
		count = 0;
	}
	
	/**
	 * Returns the number of elements in the list.
	 */
	public int size() {
		 return count;
	}

	/**
	 * Returns the element at the specified position in this list.
	 */
	public long get(int index) {
		// The index is checked against the array length only, not against count.
		return values[index];
	}
	
}
