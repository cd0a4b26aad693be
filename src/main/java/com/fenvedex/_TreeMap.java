/*
 * Extends TreeMap so that lookups, first and last keys, range views, size checks and clone call
 * makeReady first, and put, putAll, remove and clear call makeDirty first, forwarding to the
 * owning ObjectEntry with this map's field index. keySet and entrySet return _SetView wrappers
 * that register this map with DatabaseSession, and values returns a _CollectionView. writeReplace
 * serializes a plain TreeMap copy that keeps this map's comparator.
 */
package com.fenvedex;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class _TreeMap extends TreeMap implements IManaged {

	public _TreeMap() {
		super();
	}
	
	public _TreeMap(Comparator c) {
		super(c);
	}

	public _TreeMap(Map t) {
		super(t);
	}

	/**
	 * When the argument's static type is SortedMap, this constructor is chosen and keeps that
	 * map's ordering. A map typed only as Map goes to the constructor above and is sorted by
	 * natural ordering.
	 */
	public _TreeMap(SortedMap m) {
		super(m);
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

	public Object firstKey() {
		makeReady();
		return super.firstKey();
	}

	public Object lastKey() {
		makeReady();
		return super.lastKey();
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
		DatabaseSession.prepareRead(obj);
		return super.equals(obj);
	}
	
	public SortedMap subMap(Object fromKey, Object toKey) {
		// Readiness is checked when the view is created. The returned view is backed by this map
		// rather than copied.
		makeReady();
		return super.subMap(fromKey, toKey);
	}
	
	public SortedMap headMap(Object toKey) {
		makeReady();
		return super.headMap(toKey);
	}

	public SortedMap tailMap(Object fromKey) {
		makeReady();
		return super.tailMap(fromKey);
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
		// The static type of this is _TreeMap, a SortedMap, so the SortedMap constructor is chosen
		// and the copy keeps the same comparator and key order.
		return new TreeMap(this);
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
