/*
 * A Vector that tells its owning object entry about use. Read accessors call makeReady and
 * mutators call makeDirty, each with the stored field index, before delegating to Vector. Without
 * an owner both hooks do nothing, so it behaves as a plain Vector. writeReplace gives Java
 * serialization a plain Vector copy, so the owner and field index are not written.
 */
package com.fenvedex;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class _Vector extends Vector implements IManaged {
	/**
	 * Entry notified on access; null leaves the vector untracked.
	 */
	private ObjectEntry 	owner;
	/**
	 * Identifies this vector's field to the owner's makeReady and makeDirty, and stays 0 until
	 * setFieldIx runs.
	 */
	private int				fieldIndex;
	
	/**
	 * Creates an empty Vector so that its internal data array has size 10 and 
	 * its standard capacity increment is zero.
	 */
	public _Vector() {
		super();
	}
	
	/**
	 * Creates a Vector containing the elements of the specified collection, in 
	 * the order they are returned by the collection's iterator.
	 */
	public _Vector( Collection c ) {
		super( c );
	}
	
	/**
	 * Creates an empty Vector with the specified initial capacity and with its 
	 * capacity increment equal to zero.
	 */
	public _Vector( int initialCapacity ) {
		super( initialCapacity );
	}
	
	public int size() {
		makeReady();
		return super.size();
	}
	
	public boolean isEmpty() {
		makeReady();
		return super.isEmpty();
	}
	
	/**
	 * Capacity is a read of storage, so it readies the vector without marking it dirty.
	 */
	public int capacity() {
		makeReady();
		return super.capacity();
	}
	
	public Object get( int index ) {
		makeReady();
		return super.get( index );
	}
	
	public Object elementAt( int index ) {
		makeReady();
		return super.elementAt( index );
	}
	
	public Object firstElement() {
		makeReady();
		return super.firstElement();
	}
	
	public Object lastElement() {
		makeReady();
		return super.lastElement();
	}
	
	public int indexOf( Object elem ) {
		makeReady();
		return super.indexOf( elem );
	}
	
	public int indexOf( Object elem, int index ) {
		makeReady();
		return super.indexOf( elem, index );
	}
	
	public int lastIndexOf( Object elem ) {
		makeReady();
		return super.lastIndexOf( elem );
	}
	
	public int lastIndexOf( Object elem, int index ) {
		makeReady();
		return super.lastIndexOf( elem, index );
	}
	
	public Object clone() {
		makeReady();
		return super.clone();
	}
	
	public Object[] toArray() {
		makeReady();
		return super.toArray();
	}
	
	public Object[] toArray( Object a[] ) {
		makeReady();
		return super.toArray( a );
	}
	
	public void copyInto( Object anArray[] ) {
		makeReady();
		super.copyInto( anArray );
	}
	
	public void trimToSize() {
		// trimToSize and ensureCapacity change only the backing array and not the elements, so
		// they call makeReady rather than makeDirty.
		makeReady();
		super.trimToSize();
	}
	
	public void ensureCapacity( int minCapacity ) {
		makeReady();
		super.ensureCapacity( minCapacity );
	}
	
	public Enumeration elements() {
		// Only the creation of the enumeration is readied; stepping through it calls no hook.
		makeReady();
		return super.elements();
	}
	
	public List subList( int fromIndex, int toIndex ) {
		makeReady();
		return super.subList( fromIndex, toIndex );
	}
	
	public String toString() {
		// toString and hashCode read every element, so the vector is readied first.
		makeReady();
		return super.toString();
	}
	
	public int hashCode() {
		makeReady();
		return super.hashCode();
	}
	
	public boolean equals( Object o ) {
		makeReady();
		// Both sides are prepared before comparison: this vector through makeReady, and the other
		// object through DatabaseSession.prepareRead.
		DatabaseSession.prepareRead( o );
		return super.equals( o );
	}
	
	public boolean add( Object o ) {
		makeDirty();
		return super.add( o );
	}
	
	public void addElement( Object obj ) {
		makeDirty();
		super.addElement( obj );
	}
	
	public void add( int index, Object element ) {
		makeDirty();
		super.add( index, element );
	}
	
	public void insertElementAt( Object obj, int index ) {
		makeDirty();
		super.insertElementAt( obj, index );
	}
	
	public boolean addAll( Collection c ) {
		makeDirty();
		return super.addAll( c );
	}
	
	public boolean addAll( int index, Collection c ) {
		makeDirty();
		return super.addAll( index, c );
	}
	
	public Object set( int index, Object element ) {
		makeDirty();
		return super.set( index, element );
	}
	
	public void setElementAt( Object obj, int index ) {
		makeDirty();
		super.setElementAt( obj, index );
	}
	
	public Object remove( int index ) {
		makeDirty();
		return super.remove( index );
	}
	
	public boolean remove( Object o ) {
		makeDirty();
		return super.remove( o );
	}
	
	public boolean removeElement( Object obj ) {
		makeDirty();
		return super.removeElement( obj );
	}
	
	public void removeElementAt( int index ) {
		makeDirty();
		super.removeElementAt( index );
	}
	
	protected void removeRange( int fromIndex, int toIndex ) {
		// removeRange is protected but changes elements like the public removers, so it also calls
		// makeDirty.
		makeDirty();
		super.removeRange( fromIndex, toIndex );
	}
	
	public void clear() {
		makeDirty();
		super.clear();
	}
	
	public void removeAllElements() {
		makeDirty();
		super.removeAllElements();
	}
	
	public void setSize( int newSize ) {
		// setSize counts as a change whether it pads with nulls or truncates.
		makeDirty();
		super.setSize( newSize );
	}
	
	public Iterator iterator() {
		// The vector is readied once, when the iterator is created, and Vector's own iterator is
		// returned unwrapped.
		makeReady();
		return super.iterator();
	}
	
	public Object writeReplace() {
		return new Vector( this );
	}
	
	public void setOwner( ObjectEntry owner ) {
		this.owner = owner;
	}
	
	public ObjectEntry getOwner() {
		return owner;
	}
	
	public void setFieldIx( int fieldIndex ) {
		this.fieldIndex = fieldIndex;
	}
	
	public void makeReady() {
		// makeReady and makeDirty forward to the owner only when setOwner has supplied a non-null
		// entry.
		if( owner != null ) owner.makeReady( fieldIndex );
	}
	
	public void makeDirty() {
		if( owner != null ) owner.makeDirty( fieldIndex );
	}
	
}
