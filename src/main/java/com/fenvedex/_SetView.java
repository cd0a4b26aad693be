package com.fenvedex;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Set view over a map's key or entry set. It passes the map to DatabaseSession and wraps iterators so
 * that removal through them marks the map dirty.
 */
public class _SetView extends AbstractSet {

	public _SetView(Object owner, Set realView) {
		// The map is prepared for reading when the view is created, before size or contains are
		// called.
		DatabaseSession.prepareRead(owner);
		this.m_map = owner;
		this.m_realView = realView;		
	}
	
	public Iterator iterator() {
		DatabaseSession.prepareRead(m_map);
		return new _Iterator(m_map, m_realView.iterator());
	}

	public int size() {
		return m_realView.size();
	}

	public boolean contains(Object o) {
		return m_realView.contains(o);
	}
	
	public boolean remove(Object o) {
		DatabaseSession.prepareWrite(m_map);
		return m_realView.remove(o);
	}

	public void clear() {
		m_realView.clear();
	}

	private Object m_map; // to be made dirty (as well as used for prepareRead)
	private Set m_realView;

}
