package com.fenvedex;

/**
 * An object that "merges" other iterators. 
 */
public final class MergeIterator extends ObjectIdentity implements IdCursor {

	private IdCursor it1;
	private IdCursor it2;
	private int mode;
	private boolean fetched;
	private boolean hasIt1 = true;
	private boolean hasIt2 = true;
	
	/**
	 * Creates a new merge iterator
	 */
	public MergeIterator(IdCursor it1, IdCursor it2, int mode) {
		this.it1 = it1;
		this.it2 = it2;
		this.mode = mode;
	}

	/**
	 * Creates a new merge iterator from two sets
	 */
	public MergeIterator(LongSet ids1, LongSet ids2, int mode) {
		this(ids1.iterator(), ids2.iterator(), mode);
	}

	/**
	 * Returns whether more objects exist in this iterator.
	 */
	public boolean hasNext() {
		if(!fetched) {
			fetch();
		}
		return hasIt1 || hasIt2;
	}

	/**
	 * Returns the ID of the next object in this iterator.
	 */
	public long nextId() {
		if(!fetched) {
			fetch();
		}
		// When both cursors are on the same ID, it1's copy is returned and both advance on the
		// next fetch, so the ID appears once.
		objectId = hasIt1 ? it1.getObjectId() :
			hasIt2 ? it2.getObjectId() : -1;
		fetched = false;
		return objectId;
	}

	// Mode 1 is union, 2 is intersection and 3 is difference
	private void fetch() {
		// Both cursors must yield ascending IDs and a negative value at their end.
		fetched = true;
		for(;;) {
			// A cursor whose current ID was not consumed keeps it. For example, a union of {1,3}
			// and {2} returns 1, then reuses 2 against 3.
			long r1 = hasIt1 ? it1.nextId() : it1.getObjectId();
			long r2 = hasIt2 ? it2.nextId() : it2.getObjectId();
			if(r1<0) {
				hasIt1 = false;
				hasIt2 = mode == 1 && r2 >= 0;
				break;
			}
			if(r2<0) {
				hasIt2 = false;
				hasIt1 = mode != 2 && r1 >= 0;
				break;
			}
			if(r1==r2) { 
				hasIt2 = true;
				hasIt1 = true;
				// Difference (mode 3) drops IDs found in both cursors.
				if(mode != 3) {
					break;
				}
			} else if(r1<r2) {
				hasIt1 = true;
				hasIt2 = false;
				// Intersection (mode 2) skips an ID found only in it1.
				if(mode != 2) {
					break;
				}
			} else {
				hasIt1 = false;
				hasIt2 = true;
				if(mode == 1) {
					break;
				}
			}
		}
	}

	/**
	 * Closes this iterator and releases allocated resources associated with it.
	 */
	public void close() {
		it1.close();
		it2.close();
	}

}
