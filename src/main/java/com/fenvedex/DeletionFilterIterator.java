package com.fenvedex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Filters deleted objects from an iterator.
 */
public final class DeletionFilterIterator extends ObjectIterator {

	private ObjectIterator source;	// Source object iterator
	private boolean sourceExhausted;	// True if source iterator is exhaused
	private Iterator addedIterator;	// Iterator of added entries
	private ObjectIdentity deleted[];	// Deleted object identities
	
	/**
	 * Constructs a filtering iterator out of a persistent source iterator, added iterator and a list of deleted identities.
	 * 
	 * @param source the source persistent iterator of object information
	 * @param addedItems the collection of added object identities (or null if none)
	 * @param deletedItems the collection of deleted object identities to filter (or null if none)
	 */
	public DeletionFilterIterator(ObjectIterator source, Collection addedItems, Collection deletedItems) {
		
		this.source = source;
		// An estimate of the size: source size plus added items minus deletions. Deleted ids need
		// not appear in the source.
		count = source.size();
		
		if (addedItems != null) {
			addedIterator = addedItems.iterator();
			count += addedItems.size();
		}
		else {
			addedIterator = new ArrayList().iterator();
		}
		
		if (deletedItems != null) {
			deleted = new ObjectIdentity[deletedItems.size()];
			deleted = (ObjectIdentity[])deletedItems.toArray(deleted);
			count -= deleted.length;
		}
	}

	/**
	 * Source entries come first, filtered against the deletions. Added entries follow and are not
	 * filtered.
	 */
	protected void loadNext() {

		// Load next source object, skipping deleted objects
		if (!sourceExhausted) {

			// Load next source object
			while (source.hasNext()) {

				current = source.fetch();

				// Filter deleted objects
				if (!isDeleted(current)) {
					return;
				}
			}
			
			// Prevents calling source.hasNext() again after it has reported the end.
			sourceExhausted = true;
		}

		// If source exhasuted, load next added object, if any
		if (addedIterator.hasNext()) {
			current = (ObjectIdentity)addedIterator.next();
		}
		else {
			current = null;
		}
	}

	/**
	 * Linear scan by object id, so the cost grows with the number of deletions.
	 */
	private boolean isDeleted(ObjectIdentity info) {

		if (deleted == null) {
			return false;
		}
		
		final long id = info.getObjectId();
		
		// Check if that object identity is deleted
		for (int i=deleted.length; i-- > 0 ;) {
			if (deleted[i].getObjectId() == id) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Skips entries, directly on the source iterator if nothing is filtered.
	 * 
	 * @param n the number of entries to skip
	 */
	public void fastSkip(int n) {
		
		// With no deletions and no added entries left, source entries pass through one to one,
		// so skipping on the source directly is equivalent while the source is not exhausted and
		// no entry is peeked.
		if (deleted == null && !addedIterator.hasNext() && !sourceExhausted && !isPeeked()) {
			source.skip(n);
		}
		else {
			super.skip(n);
		}
	}
	
	public void markDeleted(ObjectIdentity info) {

		// Each call copies the array into one that is one element longer.
		count--;
		
		if (deleted == null) {
			deleted = new ObjectIdentity[1];
			deleted[0] = info;
		}
		else {

			final int l = deleted.length;ObjectIdentity arr[];
			arr = new ObjectIdentity[l + 1];
			ObjectDbInfo.arraycopy(deleted, 0, arr, 0, l);
			arr[l] = info;
			deleted = arr;
		}
	}
	
	public ObjectIterator newInstance() {
		// The new instance keeps the deletions but not the added items.
		return new DeletionFilterIterator(source.newInstance(), null, deleted != null ? Arrays.asList(deleted) : null);
	}
}
