/*
 * Cursors that step through the values of query variables: next advances and returns false when
 * exhausted, reset restarts, and getValue exposes the current value. Filtered cursors fetch object
 * identities from an extent or an id set and load matching objects into the binding's value.
 * CompositeCursor combines several cursors into a nested-loop product, and ClassFilterCursor walks
 * an in-memory collection.
 */
package com.fenvedex;

import java.util.Collection;
import java.util.Iterator;

public abstract class RowCursor {

	public abstract boolean next();

	public abstract void reset();

	public void closeRest() {
	}

	public void close() {
	}

	public abstract Value getValue();

	/**
	 * Subclasses supply fetch; next loads each fetched identity into the binding, skips those that
	 * do not match and counts the rows returned.
	 */
	abstract static class FilteredCursor extends RowCursor {

		protected ExecutionContext binding;

		protected long rowCount;

		public FilteredCursor(ExecutionContext binding) {
			this.binding = binding;
		}

		public Value getValue() {
			return binding.value;
		}

		public boolean next() {
			ObjectIdentity id;
			while ((id = fetch()) != null) {
				if (binding.matches(id)) {
					++rowCount;
					return true;
				}
			}
			return false;
		}

		protected ObjectIdentity fetch() {
			throw Logger.newInternalException();
		}

	}

	static class CompositeCursor extends RowCursor {

		private RowCursor[] cursors;

		public CompositeCursor(RowCursor[] inner) {
			this.cursors = inner;
		}

		public Value getValue() {
			return cursors[0].getValue();
		}

		/**
		 * Only the first cursor is reset. The later cursors shown here yield no row before their
		 * first reset, so the first next moves straight to cursor 0 and then resets each later
		 * one.
		 */
		public void reset() {
			cursors[0].reset();
		}

		public boolean next() {
			RowCursor[] set = this.cursors;
			int n = set.length;
			// Example with A holding a1 and a2 and B holding b1: the first call finds B empty,
			// advances A to a1, resets B and gets b1. The second call finds B empty again,
			// advances A to a2 and resets B. The third call finds both exhausted, i drops below 0
			// and it returns false.
			for (int i = n - 1;;) {
				if (!set[i].next())
					if (--i >= 0)
						continue;
					else
						break;
				if (++i < n)
					for (;;) {
						set[i].reset();
						if (!set[i].next()) {
							// advance the previous cursor next
							--i;
							break;
						}
						if (++i < n)
							continue;
						else
							return true;
					}
				else
					return true;
				if (i < 0)
					break;
			}
			return false;
		}

		public void closeRest() {
			RowCursor[] rc = this.cursors;
			// Closes every cursor except the first.
			for (int i = rc.length; --i > 0;)
				rc[i].close();
		}

		public void close() {
			RowCursor[] rc = this.cursors;
			for (int i = rc.length; i-- > 0;)
				rc[i].close();
		}

	}

	static class ClassFilterCursor extends FilteredCursor {

		private Class targetClass;
		private Collection candidates;
		private Iterator candidateIterator;

		public ClassFilterCursor(ExecutionContext binding, Class targetClass,
				Collection source) {
			super(binding);
			this.targetClass = targetClass;
			this.candidates = source;
		}

		public void reset() {
			candidateIterator = candidates.iterator();
		}

		public boolean next() {
			Iterator cursor = candidateIterator;
			if (cursor == null)
				return false;
			while (cursor.hasNext()) {
				Object obj = cursor.next();
				// Objects are matched by class only and set straight into the binding value,
				// without calling matches.
				if (targetClass.isInstance(obj)) {
					binding.value.set(obj);
					++rowCount;
					return true;
				}
			}
			return false;
		}

		public void close() {
			candidateIterator = null;
		}

	}

	static class ExtentCursor extends FilteredCursor {

		private DatabaseSession session;
		private String className;
		private boolean includeSubclasses;
		private ObjectIterator extentIterator;

		public ExtentCursor(ExecutionContext binding, String className,
				boolean includeSubclasses, DatabaseSession session) {
			super(binding);
			this.className = className;
			this.includeSubclasses = includeSubclasses;
			this.session = session;
		}

		public void reset() {
			// The previous iterator is closed before a new extent cursor is opened, so repeated
			// resets do not leave cursors open.
			close();
			extentIterator = session.getDataStore().openCursor(null, className,
					includeSubclasses);
		}

		protected ObjectIdentity fetch() {
			ObjectIterator i = extentIterator;
			if (i != null && i.hasNext()) {
				return i.fetch();
			}
			return null;
		}

		public void close() {
			if (extentIterator != null) extentIterator.close();
			extentIterator = null;
		}

	}

	static class IndexCursor extends FilteredCursor {

		private FilterChain source;
		private LongSet idSet;
		private IdCursor idCursor;
		private long currentId;

		public IndexCursor(ExecutionContext binding, FilterChain source) {
			super(binding);
			this.source = source;
		}

		public void reset() {
			close();
			// Each reset reloads the ids from the source, which reruns its index walk.
			idSet = source.loadIds();
			idCursor = idSet.iterator();
		}

		protected ObjectIdentity fetch() {
			IdCursor c = idCursor;
			// A negative id from the id cursor marks the end of the set.
			if (c != null && (currentId = c.nextId()) >= 0)
				return currentRow();
			return null;
		}

		public ObjectIdentity currentRow() {
			return new ObjectIdentity(currentId, 0);
		}

		public void close() {
			if (idCursor != null) {
				idCursor.close();
				idSet.close();
				idCursor = null;
			}
		}

	}

}
