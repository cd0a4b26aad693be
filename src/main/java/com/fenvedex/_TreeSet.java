/*
 * A TreeSet that reports use to its owning object entry: reads call makeReady and changes call
 * makeDirty with the stored field index before delegating. Both hooks do nothing while no owner is
 * set. iterator wraps TreeSet's iterator in _Iterator, and writeReplace gives Java serialization a
 * plain TreeSet copy, so the owner and index are not written.
 */
package com.fenvedex;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class _TreeSet extends TreeSet implements IManaged {
	/**
	 * The entry told about reads and writes; while it is null the set is untracked.
	 */
	private ObjectEntry owner;
	/**
	 * Passed to the owner's hooks to identify the field that holds this set.
	 */
	private int fieldIndex;

	/**
	 * Creates an empty set.
	 */
	public _TreeSet() {
		super();
	}

	/**
	 * Creates a set using the given Comparator.
	 */
	public _TreeSet( Comparator c ) {
		super( c );
	}

	/**
	 * Creates a set containing all elements in a collection.
	 */
	public _TreeSet( Collection c ) {
		super( c );
	}

	/**
	 * Creates a set containing the elements of a SortedSet, using its ordering.
	 */
	public _TreeSet( SortedSet s ) {
		super( s );
	}

	public int size() {
		makeReady();
		return super.size();
	}

	public boolean isEmpty() {
		makeReady();
		return super.isEmpty();
	}

	public Object first() {
		makeReady();
		return super.first();
	}

	public Object last() {
		makeReady();
		return super.last();
	}

	public boolean contains( Object o ) {
		makeReady();
		return super.contains( o );
	}

	public Object clone() {
		makeReady();
		return super.clone();
	}

	public boolean equals( Object o ) {
		// equals prepares the other object through DatabaseSession.prepareRead and does not call
		// this set's makeReady.
		DatabaseSession.prepareRead( o );
		return super.equals( o );
	}

	public SortedSet subSet( Object from, Object to ) {
		makeReady();
		return super.subSet( from, to );
	}

	public SortedSet headSet( Object to ) {
		makeReady();
		return super.headSet( to );
	}

	public SortedSet tailSet( Object from ) {
		makeReady();
		return super.tailSet( from );
	}

	public boolean add( Object o ) {
		makeDirty();
		return super.add( o );
	}

	public boolean addAll( Collection c ) {
		makeDirty();
		return super.addAll( c );
	}

	public boolean remove( Object o ) {
		makeDirty();
		return super.remove( o );
	}

	public void clear() {
		makeDirty();
		super.clear();
	}

	public Iterator iterator() {
		// The session prepares this set here instead of makeReady, and the returned iterator is an
		// _Iterator around TreeSet's.
		DatabaseSession.prepareRead( this );
		return new _Iterator( this, super.iterator() );
	}

	public Object writeReplace() {
		return new TreeSet( this );
	}

	public void setOwner( ObjectEntry v ) {
		owner = v;
	}

	public ObjectEntry getOwner() {
		return owner;
	}

	public void setFieldIx( int v ) {
		fieldIndex = v;
	}

	public void makeReady() {
		// fieldIndex is 0 until setFieldIx runs, so setOwner and setFieldIx should both be called
		// before the hooks matter.
		if( owner != null )
			owner.makeReady( fieldIndex );
	}

	public void makeDirty() {
		if( owner != null )
			owner.makeDirty( fieldIndex );
	}
}
