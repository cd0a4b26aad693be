/*
 * Extends HashMap so that lookups, size checks and clone call makeReady first, and put, putAll,
 * remove and clear call makeDirty first, forwarding to the owning ObjectEntry with this map's
 * field index. keySet and entrySet return _SetView wrappers that register this map with
 * DatabaseSession and mark it dirty when an element is removed through their iterators. values
 * returns a _CollectionView. writeReplace serializes a plain HashMap copy instead.
 */
package com.fenvedex;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class _HashMap extends HashMap implements IManaged {

	public _HashMap() {
		super();
	}
	
	public _HashMap(Map t) {
		super(t);
	}

	public _HashMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public int size() {
		makeReady();
		return super.size();
	}

	public boolean isEmpty() {
		makeReady();
		return super.isEmpty();
	}

	public Object get(Object key) {
		makeReady();
		return super.get(key);
	}

	public boolean containsKey(Object key) {
		makeReady();
		return super.containsKey(key);
	}

	public boolean containsValue(Object value) {
		makeReady();
		return super.containsValue(value);
	}

	public Object clone() {
		makeReady();
		return super.clone();
	}
	
	public boolean equals(Object obj) {
		// Only the other map is passed to DatabaseSession here. This map is prepared by the size()
		// and entrySet() calls that the inherited AbstractMap.equals makes, both of which are
		// overridden.
		DatabaseSession.prepareRead(obj);
		return super.equals(obj);
	}
	
	public Object put(Object key, Object value) {
		makeDirty();
		return super.put(key, value);
	}

	public void putAll(Map t) {
		makeDirty();
		super.putAll(t);
	}

	public Object remove(Object key) {
		makeDirty();
		return super.remove(key);
	}

	public void clear() {
		makeDirty();
		super.clear();
	}
	
	public Set keySet() {
		return new _SetView(this, super.keySet());
	}
	
	public Collection values() {
		return new _CollectionView(this, super.values());
	}
	
	public Set entrySet() {
		return new _SetView(this, super.entrySet());
	}
	
	public Object writeReplace() {
		return new HashMap(this);
	}

	// ------------------------------------------------------------------------
	
	private ObjectEntry owner;
	private int fieldIx;

	public void setOwner(ObjectEntry owner) { this.owner = owner; }
	public ObjectEntry getOwner() { return owner; }
	public void setFieldIx(int fieldIx) { this.fieldIx = fieldIx; }

	public void makeReady() {
		if (owner != null)
			owner.makeReady(fieldIx);
	}
	
	public void makeDirty() {
		if (owner != null)
			owner.makeDirty(fieldIx);
	}
	
}
