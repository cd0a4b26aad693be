package com.fenvedex;

import java.lang.ref.SoftReference;

/**
 * Soft reference to a managed object that remembers the entry managing it.
 */
public final class SoftEntryRef extends SoftReference {

	/**
	 * Kept so the owning entry can be reached from this reference after its referent is collected
	 * and the reference is enqueued on the manager's queue.
	 */
	private ObjectEntry entry;
	
	/**
	 * Creates a soft reference for an entry and its value.
	 * 
	 * @param entry the managing entry
	 * @param value the managed value
	 */
	public SoftEntryRef(ObjectEntry entry, Object value) {
		super(value, entry.getManager().getReferenceQueue());
		this.entry = entry;
	}
	
	public ObjectEntry getEntry() {
		return entry;
	}
}
