/*
 * Extends Hashtable with the same read and write hooks as the other managed types. Queries,
 * enumerations, clone, formatting and hashing run makeReady first, and put, putAll, remove and
 * clear run makeDirty first. Both hooks forward to the ObjectEntry set through setOwner, passing
 * the index from setFieldIx, and do nothing while no owner is set. keySet, values and entrySet
 * return wrapper views, and writeReplace serializes a plain Hashtable copy.
 */
package com.fenvedex;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class _Hashtable extends Hashtable implements IManaged {

	public _Hashtable() {
		super();
	}
	
	public _Hashtable(Map t) {
		super(t);
	}

	public _Hashtable(int initialCapacity, float loadFactor) {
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

	public boolean contains(Object value) {
		makeReady();
		return super.contains(value);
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

	/**
	 * Readiness is checked once, when the enumeration is created. The enumeration itself is not
	 * wrapped, so stepping through it calls no hook.
	 */
	public Enumeration keys() {
		makeReady();
		return super.keys();
	}

	public Enumeration elements() {
		makeReady();
		return super.elements();
	}

	/**
	 * Declared public here, although Hashtable declares rehash protected. It resizes the table
	 * after makeReady and does not count as a change, since makeDirty is never called.
	 */
	public void rehash() {
		makeReady();
		super.rehash();
	}

	public String toString() {
		makeReady();
		return super.toString();
	}

	public int hashCode() {
		makeReady();
		return super.hashCode();
	}

	public boolean equals(Object obj) {
		// Both sides are prepared here: this table through its owner and the other object through
		// DatabaseSession.prepareRead.
		makeReady();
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
		return new Hashtable(this);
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
