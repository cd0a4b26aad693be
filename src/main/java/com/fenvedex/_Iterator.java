/*
 * Wraps a collection's iterator so that traversal passes straight through, while remove first
 * casts the owner to IManaged and marks it dirty. Because of that cast, the owner must implement
 * IManaged for remove to work.
 */
package com.fenvedex;

import java.util.Iterator;

public class _Iterator implements Iterator {

	public _Iterator(Object owner, Iterator realItr) {
		this.owner = owner;
		this.m_realItr = realItr;
	}
	
	public boolean hasNext() {
		return m_realItr.hasNext();
	}

	public Object next() {
		return m_realItr.next();
	}

	public void remove() {
		((IManaged) owner).makeDirty(); // called before actual removal
		m_realItr.remove();
	}

	private Object owner;
	private Iterator m_realItr;
	
}
