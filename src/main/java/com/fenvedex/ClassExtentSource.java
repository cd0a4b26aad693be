/*
 * Collects the ids of the objects in one class extent, optionally with subclasses, by draining a
 * store cursor into a LongSet; ExecutionContext pairs it with an id source whose class name
 * differs.
 */
package com.fenvedex;

public class ClassExtentSource implements FilterChain {

	private DataStore store;
	private String className;
	private boolean includeSubclasses;

	public ClassExtentSource(DataStore store, String className,
			boolean includeSubclasses) {
		this.store = store;
		this.className = className;
		this.includeSubclasses = includeSubclasses;
	}

	public String getClassName() {
		return className;
	}

	public LongSet loadIds() {
		LongSet result = new LongSet(false, true);
		ObjectIterator it = store.openCursor(null, className, includeSubclasses);
		while (it.hasNext())
			result.add(it.fetch().getObjectId());
		return result;
	}

}
