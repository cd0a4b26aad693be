package com.fenvedex;

import java.util.ArrayList;

/**
 * Iterators combination object iterator that can be used to iterate over two or more iterators.
 */
public class CompositeIterator extends ObjectIterator {

	private MinHeap iterators = new MinHeap(8);	// The collection of source iterators
	private ArrayList sources = new ArrayList();	// Every added source, for newInstance()
	
	public CompositeIterator() {
		// Starts at 0 and becomes Integer.MAX_VALUE, permanently, once any added source cannot
		// tell its size.
		count = 0;
	}
	
	/**
	 * Adds the given iterator to this composite iterator.
	 * 
	 * @param iter the iterator to add
	 */
	public void add(ObjectIterator iter) {
		sources.add(iter);
		// Empty sources are never added. Each added source has already peeked its first entry.
		if (iter.hasNext()) {
			iterators.add(iter);
			if (count != Integer.MAX_VALUE) {
				final long size = iter.size();
				if (size == Integer.MAX_VALUE) {
					count = Integer.MAX_VALUE;
				}
				else {
					count += (int)size;
				}
			}
		}
	}

	/**
	 * Creates a new composite iterator over new instances of the sources.
	 */
	public ObjectIterator newInstance() {
		CompositeIterator iterator = new CompositeIterator();
		for (int i = 0; i < sources.size(); i++) {
			iterator.add(((ObjectIterator)sources.get(i)).newInstance());
		}
		return iterator;
	}

	protected void loadNext() {
		
		// Peek the iterator with the minimal current value
		final MinHeap iters = iterators;
		ObjectIterator iter = (ObjectIterator)iters.peek();

		// The top source is no longer peeked when its entry was consumed by the previous fetch. It
		// is then advanced and either reordered in the heap or dropped.
		if (iter != null && !iter.isPeeked()) {
			
			// Current object of this iterator was iterated
			// Get the next object from this iterator
			if (iter.hasNext()) {
				iters.siftDown();
			}
			else {
				iters.removeMin();
			}
			iter = (ObjectIterator)iters.peek();
		}
		
		// Check if we have another iterator that can give us a value
		if (iters.isEmpty()) {
			current = null;
		}
		else {
			// fetch() clears the source's peeked flag, so the next call advances this source.
			current = iter.fetch();
		}
	}

	public void cancel() {
		while (!iterators.isEmpty()) {
			final ObjectIterator iter = (ObjectIterator)iterators.peek();
			iter.cancel();
			iterators.removeMin();
		}
	}

	public void close() {
		// Closes and removes every source, leaving the heap empty.
		for (int i = 0; i < sources.size(); i++) {
			final ObjectIterator iter = (ObjectIterator)sources.get(i);
			iter.close();
		}
		while (!iterators.isEmpty()) {
			iterators.removeMin();
		}
		closed = true;
	}
}
