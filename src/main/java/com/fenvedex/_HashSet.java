/*
 * Extends HashSet so that size, membership checks and clone call makeReady first, and add, remove
 * and clear call makeDirty first, notifying the owning ObjectEntry only once setOwner has been
 * given one. iterator() registers this set with DatabaseSession and returns an _Iterator, whose
 * remove marks this set dirty before the element is removed.
 */
package com.fenvedex;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class _HashSet extends HashSet implements IManaged {

	public _HashSet() {
		super();
	}

	public _HashSet(Collection c) {
		super(c);
	}

	public _HashSet(int initialCapacity, float loadFactor) {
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

	public boolean contains(Object o) {
		makeReady();
		return super.contains(o);
	}

	public Object clone() {
		makeReady();
		return super.clone();
	}
	
	public boolean equals(Object obj) {
		// The other set goes to DatabaseSession. This set is readied through its own overridden
		// size() and contains(), which the inherited AbstractSet.equals calls.
		DatabaseSession.prepareRead(obj);
		return super.equals(obj);
	}
	
	public boolean add(Object o) {
		makeDirty();
		return super.add(o);
	}

	public boolean remove(Object o) {
		makeDirty();
		return super.remove(o);
	}

	public void clear() {
		makeDirty();
		super.clear();
	}

	public Iterator iterator() {
		DatabaseSession.prepareRead(this);
		return new _Iterator(this, super.iterator());
	}
	
	public Object writeReplace() {
		return new HashSet(this);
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
