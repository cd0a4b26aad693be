/*
 * Maps int keys to objects through an array of singly linked chains, picking the chain from the
 * non-negative key modulo the table length. put prepends without looking for an existing key, so a
 * key put twice holds two entries, and get or remove acts on whichever comes first in its chain.
 * Once count reaches threshold (capacity times loadFactor), put grows the table to 2n+1 and
 * relinks every entry into it.
 */
package com.fenvedex;

/**
 * Hash table with int keys that uses a single chained IntCache.Entry
 * object per entry.
 */
public final class IntCache {
	Entry[] table;
	private int count;
	private int threshold;
	private float loadFactor;
	
	public IntCache(int initialCapacity, float loadFactor) {
		this.loadFactor = loadFactor;
		// For example, capacity 16 with load factor 0.75 gives a threshold of 12.
		this.threshold = (int) (initialCapacity * loadFactor);
		table = new Entry[initialCapacity];
	}
	
	public void put(int id, Object value) {
		if (count >= threshold) {
			rehash(2 * table.length + 1); // rehash to a larger capacity
			// The retry checks the raised threshold again, so a very small load factor can grow
			// the table more than once before the insert happens.
			put(id, value);  // retry with larger capacity
		} else {			
			// The mask clears the sign bit, so -1 becomes 2147483647 and the index is never
			// negative.
			int index = (id & 0x7FFFFFFF) % table.length;
			Entry entry = new Entry(id, value);
			entry.next = table[index];
			table[index] = entry;
			this.count++;
		}
	}

	private void rehash(int newCapacity) {
		Entry[] table = this.table;
		int capacity = table.length;
		Entry[] newTable = new Entry[newCapacity];
		threshold = (int) (newCapacity * loadFactor);

		// Rehash entries to new table
		for (int i = capacity; i-- > 0; ) {
			for (Entry entry = table[i]; entry != null; ) {
				Entry e2 = entry;
				// The next link is saved first, because relinking e2 into the new table overwrites
				// it.
				entry = entry.next;
				int index = (e2.key & 0x7FFFFFFF) % newCapacity;
				e2.next = newTable[index];
				newTable[index] = e2;
			}
		}
		
		this.table = newTable;
	}

	public boolean remove(int id) {
		Entry[] table = this.table;
		int index = (id & 0x7FFFFFFF) % table.length;
		// previous trails one node behind, so a match can be unlinked from its predecessor or, at
		// the chain head, from the table slot.
		for (Entry previous = null, entry = table[index]; entry != null; previous=entry, entry=entry.next) {
			if (entry.key == id) {
				count--;
				if (previous != null) {
					previous.next = entry.next;
				} else {
					table[index] = entry.next;
				}
				return true;
			}
		}
		return false;
	}

	public void clear() {
		// The table keeps its current length; only the slots are emptied.
		if (count > 0) {
			Entry[] table = this.table;
			for (int i = table.length; --i >= 0; ) {
				table[i] = null;
			} 
			count = 0;
		}
	}
	
	public Object get(int id) {
		Entry[] tab = table;
		int i = (id & 0x7FFFFFFF) % tab.length;
		for (Entry e = tab[i] ; e != null ; e = e.next) {
			if (e.key == id) {
				return e.value;
			}
		}
		return null;
	}
	
	public int size() {
		return count;
	}

	private static final class Entry {
		int key;
		Object value;
		Entry next;

		Entry(int key, Object value) {
			this.key = key;
			this.value = value;
		}
	}	
	
}
