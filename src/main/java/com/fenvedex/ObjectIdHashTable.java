/*
 * Keeps object entries in a chained hash table keyed by object id, linking each bucket through the
 * entries' hashNext fields. Once the count passes capacity times loadFactor, the table grows to
 * 2n+1 buckets. It can shrink on removal, and every rehash drops entries whose value has been
 * cleared.
 */
package com.fenvedex;

final class ObjectIdHashTable {

	ObjectEntry table[];
	private int count;
	private int minCapacity;
	private int threshold;
	private int shrinkThreshold = -1;
	private float loadFactor;
	
	ObjectIdHashTable(int capacity, float loadFactor) {
		this.loadFactor = loadFactor;
		threshold = (int)(capacity * loadFactor);
		table = new ObjectEntry[capacity];
	}

	void add(ObjectEntry entry) {

		if (++count > threshold) {
			rehash((table.length << 1) + 1);
		}
		
		ObjectEntry tab[] = table;
		// The cast keeps the low 32 bits and the mask clears the sign, so the index is never
		// negative. There is no duplicate check: the new entry simply becomes the bucket head.
		final int index = ((int)entry.getObjectId() & 0x7FFFFFFF) % tab.length;
		entry.hashNext = tab[index];
		tab[index] = entry;
	}
	
	private void rehash(int newCapacity) {
		
		ObjectEntry oldTable[] = table;
		final int oldCapacity = oldTable.length;
		ObjectEntry newTable[] = table = new ObjectEntry[newCapacity];

		// Update the thresholds:
		threshold = (int)(newCapacity * loadFactor);
		// For example, growing from 101 buckets at 0.75 gives 203 buckets, threshold 152 and
		// shrinkThreshold 9.
		shrinkThreshold = threshold / 16;
		if (shrinkThreshold < minCapacity) {
			shrinkThreshold = -1;
		}
			
		for (int i = oldCapacity; i-- > 0 ;) {
			
			for (ObjectEntry e = oldTable[i] ; e != null ;) {
				
				// Keep the entry while checking whether its value is still there (GC may clear it):
				final ObjectEntry entry = e;
				e = e.hashNext;
				if (entry.getValue() != null) {
					
					final int index = ((int)entry.getObjectId() & 0x7FFFFFFF) % newCapacity;
					entry.hashNext = newTable[index];
					newTable[index] = entry;
				}
				else {
					
					// Drop the entry whose value was collected:
					count--;
				}
			}
		}
	}

	void remove(ObjectEntry entry) {
		
		final ObjectEntry tab[] = table;
		final int index = ((int)entry.getObjectId() & 0x7FFFFFFF) % tab.length;
		
		for (ObjectEntry e = tab[index], prev = null ; e != null ; prev=e, e=e.hashNext) {
			
			if (e == entry) {
				
				count--;
				if (prev != null) {
					prev.hashNext = e.hashNext;
				}
				else {
					tab[index] = e.hashNext;
				}
				
				if (count < shrinkThreshold) {
					// With count 8 at 0.75, this gives max(22, 101) = 101, which is below 203, so
					// the table shrinks. Otherwise, doubling shrinkThreshold avoids retrying on
					// every later removal.
					final int newCapacity = Math.max((int)(count * 2 / loadFactor) + 1, 101);
					if (newCapacity < table.length) {
						rehash(newCapacity);
					}
					else {
						shrinkThreshold *= 2;
					}
				}
				
				return;
			}
		}
	}

	int size() {
		return count;
	}
	
	ObjectEntry get(long id) {
		
		final ObjectEntry tab[] = table;
		// Ids that share their low 32 bits share a bucket, so the full long is compared. The first
		// match is returned even if its value has been cleared.
		for (ObjectEntry e = tab[((int)id & 0x7FFFFFFF) % tab.length] ; e != null ; e=e.hashNext) {
			if (e.getObjectId() == id) {
				return e;
			}
		}
		
		return null;
	}
}
