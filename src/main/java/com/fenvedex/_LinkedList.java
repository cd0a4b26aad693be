/*
 * Extends LinkedList so that size, get, index searches, toArray and clone call makeReady first,
 * and the add, set, remove and clear methods it overrides call makeDirty first, reporting to the
 * owning ObjectEntry with this list's field index. Iteration goes through listIterator(int), which
 * checks readiness once and returns a ListIterator whose remove, set and add mark the list dirty
 * before delegating. writeReplace serializes a plain LinkedList copy.
 */
package com.fenvedex;

import java.util.Collection;
import java.util.LinkedList;
import java.util.ListIterator;

public class _LinkedList extends LinkedList implements IManaged {

	public _LinkedList() {
		super();
	}

	public _LinkedList(Collection c) {
		super(c);
	}

	public int size() {
		makeReady();
		return super.size();
	}

	public boolean isEmpty() {
		makeReady();
		return super.isEmpty();
	}
	
	public Object get(int index) {
		makeReady();
		return super.get(index);
	}

	public Object getFirst() {
		makeReady();
		return super.getFirst();
	}

	public Object getLast() {
		makeReady();
		return super.getLast();
	}

	public int indexOf(Object o) {
		makeReady();
		return super.indexOf(o);
	}

	public int lastIndexOf(Object o) {
		makeReady();
		return super.lastIndexOf(o);
	}

	public Object clone() {
		makeReady();
		return super.clone();
	}

	public boolean equals(Object obj) {
		// AbstractList.equals walks both lists with listIterator(), which reaches the override
		// below. This list is readied there, while the other list is passed to DatabaseSession
		// here.
		DatabaseSession.prepareRead(obj);
		return super.equals(obj);
	}

	// We don't overide iterator() because it's implemented by listIterator()
	
	public Object[] toArray() {
		makeReady();
		return super.toArray();
	}

	public Object[] toArray(Object[] a) {
		makeReady();
		return super.toArray(a);
	}

	public boolean add(Object o) {
		makeDirty();
		return super.add(o);
	}

	public void add(int index, Object element) {
		makeDirty();
		super.add(index, element);
	}

	public void addFirst(Object element) {
		makeDirty();
		super.addFirst(element);
	}

	public void addLast(Object element) {
		makeDirty();
		super.addLast(element);
	}

	public boolean addAll(Collection c) {
		makeDirty();
		return super.addAll(c);
	}

	public boolean addAll(int index, Collection c) {
		makeDirty();
		return super.addAll(index, c);
	}

	public Object set(int index, Object element) {
		makeDirty();
		return super.set(index, element);
	}

	public Object remove(int index) {
		makeDirty();
		return super.remove(index);
	}

	public boolean remove(Object o) {
		makeDirty();
		return super.remove(o);
	}

	public Object removeFirst(Object o) {
		makeDirty();
		return super.removeFirst();
	}

	public Object removeFirst() {
		makeDirty();
		return super.removeFirst();
	}

	public Object removeLast() {
		makeDirty();
		return super.removeLast();
	}

	public Object removeLast(Object o) {
		makeDirty();
		return super.removeLast();
	}

	public void clear() {
		makeDirty();
		super.clear();
	}

	public ListIterator listIterator(int index) {

		// Runs once per iterator. Later traversal steps call no hook, so the list is readied
		// before the first element is read.
		makeReady();
		
		final ListIterator realItr = super.listIterator(index);
		
		// The anonymous wrapper keeps the real iterator's cursor and its concurrent-modification
		// checks. Only the three mutating calls add a step.
		return new ListIterator() {

			public boolean hasNext() {
				return realItr.hasNext();
			}

			public Object next() {
				return realItr.next();
			}

			public boolean hasPrevious() {
				return realItr.hasPrevious();
			}

			public Object previous() {
				return realItr.previous();
			}

			public int nextIndex() {
				return realItr.nextIndex();
			}

			public int previousIndex() {
				return realItr.previousIndex();
			}

			public void remove() {
				// The list is marked dirty before the real iterator changes it, the same order the
				// list's own mutators use.
				_LinkedList.this.makeDirty();
				realItr.remove();
			}

			public void set(Object o) {
				_LinkedList.this.makeDirty();
				realItr.set(o);
			}

			public void add(Object o) {
				_LinkedList.this.makeDirty();
				realItr.add(o);
			}
			
		};
	}
	
	public Object writeReplace() {
		// Copies the elements into a plain LinkedList, so the serialized form carries no owner
		// link or field index.
		return new LinkedList(this);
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
