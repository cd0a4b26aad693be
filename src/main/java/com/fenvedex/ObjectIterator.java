package com.fenvedex;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Abstract object iterator that can be used as {@link Iterator} of query results, class extents and relationships.
 *  
 */
public abstract class ObjectIterator implements Iterator, Comparable {

	protected DatabaseSession manager;
	
	protected int count = Integer.MAX_VALUE;	// Number of objects or Integer.MAX_VALUE if number cannot be determined
	protected ClassLoader loader;	// The class loader to use for loading classes of query results or null to use the default class loader
	protected ObjectIdentity current;	// The object identity (information) for the current iterated entry
	/**
	 * True while hasNext() has loaded current and fetch() has not consumed it yet.
	 */
	protected boolean peeked;
	protected boolean closed;
	
	/**
	 * Creates a new instance of this iterator class.
	 * 
	 * @return a new iterator
	 */
	public ObjectIterator newInstance() {
		throw Logger.newInternalException();
	}

	/**
	 * Sets the manager of this object iterator.
	 * 
	 * @param manager the manager to set
	 */
	public void setManager(DatabaseSession manager) {
		this.manager = manager;
	}
	
	/**
	 * Sets the class loader to use when loading classes of query results.
	 * The given class loader is installed in the class registry during next().
	 * Passing a null value as class loader means that the default class loader should be used.
	 * 
	 * @param loader the class loader to use instead of the default class loader or null to use the default class loader
	 */
	public void setLoader(ClassLoader loader) {
		this.loader = loader;
	}
	
	/**
	 * This method is called to cancel the iteration.
	 */
	public void cancel() {
	}
	
	/**
	 * This method is called to close the iterator.
	 */
	public void close() {
		closed = true;
		manager = null;
	}

	/**
	 * Fetches the next object identity.
	 * 
	 * @return the next object identity in this iteration
	 */
	public final ObjectIdentity fetch() {
		
		// Check if calling hasNext() before
		if (peeked) {
			peeked = false;
			return current;
		}
		
		// Load next object
		loadNext();
		// loadNext() leaves current null when the iteration is exhausted.
		if (current != null) {
			return current;
		}
		
		// If object not found, exception should be thrown
		throw new NoSuchElementException();
	}
	
	/**
	 * Called internally to load the next iterated value.
	 */
	protected abstract void loadNext();

	protected final boolean isPeeked() {
		return peeked;
	}
	
	/**
	 * Loads at most once per element, so repeated calls give the same answer until fetch() or
	 * next() consumes it. A closed iterator reports false without loading.
	 */
	public final boolean hasNext() {
		
		if (closed) {
			return false;
		}
		else if (!peeked) {
			loadNext();
			peeked = true;
		}
		
		return current != null;
	}

	public final Object next() {
		
		// Manager should be set
		if (manager == null) {
			throw new NoSuchElementException("PersistenceManager is closed");
		}
		
		// The override loader and the object lookup run under the persistence manager's lock, like
		// other code synchronized on it.
		synchronized (manager.getPersistenceManager()) {
		
			if (closed || manager.isClosed()) {
				throw new NoSuchElementException("PersistenceManager is closed");
			}
		
			final ClassRegistry cr = manager.getClassRegistry();
				
			// Install the class loader for class loading
			final ClassLoader oldLoader = cr.setOverrideLoader(loader);
	
			try {
				
				// Fetch the next object info
				final ObjectIdentity info = fetch();
				
				return manager.getObjectByIdentity(info.getObjectId(), info.getState(), null);		
			}
			catch (RuntimeException e) {
				e.printStackTrace();
				throw Logger.onError(e);
			}
			finally {
				// Restore previous class loader
				cr.setOverrideLoader(oldLoader);
			}
		}
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	public int compareTo(Object o) {
		// Compares the current entries of the two iterators, so both must have a non-null current.
		return current.compareTo(((ObjectIterator)o).current);
	}

	public int size() {
		return count;
	}

	/**
	 * Moves the iteration cursor forward, exhausting entries and discarding them.
	 * After this operation successful, fetch() returns the next entry after the skipped ones.
	 * 
	 * @param n the number of entries to skip
	 */
	public final void skip(long n) {
		// A peeked entry counts as one of the skipped entries. A value of n zero or below does
		// nothing.
		if (n > 0) {
			if (peeked) {
				peeked = false;
				n--;
			}
			skipEntries(n);
		}
	}
	
	/**
	 * Implements the skip() method by exhausting and discarding entries by the source iterator.
	 * 
	 * @param n the number of entries to skip
	 */
	protected void skipEntries(long n) {
		// Stops early when the source runs out (current becomes null). For example, n = 3 loads
		// and discards three entries.
		do {
			if (n-- <= 0) {
				break;
			}
			loadNext();
		}
		while (current != null);
	}
}
