package com.fenvedex;

/**
 * Hash table indexing persistent instances by (garbage collectable) keys.
 */
public final class IdentityHashTable {

	private ObjectEntry table[];
	private int count;
	private int minCapacity;
	private int threshold;
	private int shrinkThreshold = -1;
	private float loadFactor;
	
	/**
	 * The initial capacity is the minimum. Shrinking stays disabled while threshold / 16 is below
	 * it.
	 */
	IdentityHashTable(int capacity, float loadFactor) {
		this.minCapacity = capacity;
		this.loadFactor = loadFactor;
		threshold = (int)(capacity * loadFactor);
		table = new ObjectEntry[capacity];
	}

	/**
	 * Adds a persistent instance and its entry to this table.
	 * 
	 * @param entry the object entry to add
	 */
	public synchronized void add(ObjectEntry entry) {

		// Same growth rule as the object id table: doubled plus one once count passes the
		// threshold.
		if (++count > threshold) {
			rehash((table.length << 1) + 1);
		}
		
		ObjectEntry tab[] = table;
		// The stored identity hash is already non-negative, so no mask is needed here.
		final int index = entry.getIdentityHash() % tab.length;
		entry.identityNext = tab[index];
		tab[index] = entry;
	}
	
	private void rehash(int newCapacity) {

		ObjectEntry oldTable[] = table;
		final int oldCapacity = oldTable.length;
		ObjectEntry newTable[] = table = new ObjectEntry[newCapacity];

		// Update the thresholds:
		threshold = (int)(newCapacity * loadFactor);
		shrinkThreshold = threshold / 16;
		if (shrinkThreshold < minCapacity) {
			shrinkThreshold = -1;
		}
			
		for (int i = oldCapacity; i-- > 0 ;) {
			
			ObjectEntry e = oldTable[i];
			while (e != null) {
				
				// Keep the entry while checking its value (GC may clear it):
				final ObjectEntry entry = e;
				e = e.identityNext;
				if (entry.getValue() != null) {
					
					// Uses the hash cached in the entry, so entries rehash correctly even without
					// recomputing from the value.
					final int index = entry.getIdentityHash() % newCapacity;
					entry.identityNext = newTable[index];
					newTable[index] = entry;
				}
				else {
					
					// Drop the entry whose value was collected:
					count--;
				}
			}
		}
	}

	/**
	 * Removes the specified object entry from this table.
	 * 
	 * @param entry the entry to remove from this hash table
	 */
	public synchronized void remove(ObjectEntry entry) {
		
		final ObjectEntry tab[] = table;
		final int index = entry.getIdentityHash() % tab.length;
		ObjectEntry e = tab[index];
		ObjectEntry prev = null;
		
		while (e != null) {
			
			if (e == entry) {
				
				count--;
				if (prev != null) {
					prev.identityNext = e.identityNext;
				}
				else {
					tab[index] = e.identityNext;
				}
				
				if (count < shrinkThreshold) {
					// For example, count 40 and load factor 0.75 give a new capacity of 106.
					rehash((int)(2 * count / loadFactor));
				}
				
				break;
			}

			prev = e;
			e = e.identityNext;
		}
	}

	int size() {
		return count;
	}
	
	/**
	 * Gets the object entry for the given key (which should be the persistent object itself), or null if the key does not exist in this table.
	 *  
	 * @param key the key to get its object entry or null if not found
	 * @return the object entry for the given key or null if the key does not exist in this table
	 */
	public synchronized ObjectEntry get(Object key) {
		
		final ObjectEntry tab[] = table;
		// Masked the same way as the hash cached by setValue, so the lookup hits the bucket add
		// used.
		final int index = (System.identityHashCode(key) & 0x7FFFFFFF) % tab.length;
		final ObjectEntry e = tab[index];

		for (ObjectEntry entry=e ; entry != null ; entry=entry.identityNext) {
			
			// Matching is by reference. An entry whose value was collected returns null here and
			// never matches.
			if (entry.getValue() == key) {
				return entry;
			}
		}
		
		return null;
	}
}
