package com.fenvedex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A managed ArrayList that reports reads and updates to its owner ObjectEntry.
 */
public
class _ArrayList extends ArrayList implements IManaged {

    /**
     * While owner is null, no notifications are sent and the list behaves as a plain ArrayList.
     * Constructors run in that state.
     */
    private ObjectEntry owner; // Instance of ObjectEntry that controls this object
    /**
     * Remains 0 until setFieldIx is called.
     */
    private int fieldIx; // Index of field in the parent instance of ObjectEntry

    public
    _ArrayList() {
        super();
    }

    public
    _ArrayList(int n) {
        super(n);
    }

    public
    _ArrayList(Collection c) {
        super(c);
    }

    public
    int size() {
        makeReady();

        return super.size();
    }

    public
    boolean isEmpty() {
        makeReady();

        return super.isEmpty();
    }

    public
    Object get(int ix) {
        makeReady();

        return super.get(ix);
    }

    public
    int indexOf(Object o) {
        makeReady();

        return super.indexOf(o);
    }

    public
    int lastIndexOf(Object o) {
        makeReady();

        return super.lastIndexOf(o);
    }

    public
    Object clone() {
        makeReady();

        return super.clone();
    }

    public
    boolean equals(Object o) {
        // Makes this list ready and checks session access on the compared object.
        makeReady();
        DatabaseSession.prepareRead(o);
        return super.equals(o);
    }

    /**
     * Returns an array containing all of the elements in this list in proper sequence.
     * @return an array containing all of the elements in this list in proper sequence.
     */

    public
    Object[] toArray() {
        makeReady();

        return super.toArray();
    }

    /**
     * Returns an array containing all of the elements in this list in proper sequence;
     * the runtime type of the returned array is that of the specified array.
     */
    public
    Object[] toArray(Object[] a) {
        makeReady();

        return super.toArray(a);
    }

    /**
     * Trims the capacity of this _ArrayList instance to be the list's current size.
     */
    public
    void trimToSize() {
        makeReady();

        super.trimToSize();
    }

    /**
     * Increases the capacity of this _ArrayList instance, if necessary, to ensure that it can hold at least the number of elements specified by the minimum capacity argument.
     * @param minCapacity - The desired minimum capacity of the list.
     */

    public
    void ensureCapacity(int minCapacity) {
        makeReady();

        super.ensureCapacity(minCapacity);
    }

    public
    boolean add(Object o) {
        // Dirtiness is reported before the call, so a failing mutation, such as an out-of-range
        // index, still marks the field dirty.
        makeDirty();

        return super.add(o);
    }

    public
    void add(int ix, Object o) {
        makeDirty();

        super.add(ix , o);
    }

    public
    boolean addAll(Collection c) {
        makeDirty();

        return super.addAll(c);
    }

    public
    boolean addAll(int ix, Collection c) {
        makeDirty();

        return super.addAll(ix, c);
    }

     public
    Object set(int ix, Object o) {
        makeDirty();

        return super.set(ix, o);
    }

    public
    boolean remove(Object o) {
        makeDirty();

        return super.remove(o);
    }

    public
    Object remove(int ix) {
        makeDirty();

        return super.remove(ix);
    }

    protected
    void removeRange(int fromIndex, int toIndex) {
        // Also reached through subList(...).clear().
        makeDirty();

        super.removeRange(fromIndex, toIndex);
    }

    public
    void clear() {
        makeDirty();

        super.clear();
    }

    public
    Iterator iterator() {
        makeReady();

        // Readiness is ensured once, when the iterator is created.
        return super.iterator();
    }

    /// Interface Methods IManaged

    /**
     * Converts _ArrayList instance to a common ArrayList instance.
     * Such instances are portable and serializable outside the db session.
     */
    public
    Object writeReplace() {
        // The copy constructor calls the overridden toArray(), so the field is made ready before
        // copying. Java serialization uses this public method to replace the instance.
        return new ArrayList(this);
    }

    /**
     * Stores the instance of ObjectEntry that holds this object as its stored field.
     * @param owner - instance of ObjectEntry which holds an instance of this object as its stored field
     */
    public
    void setOwner(ObjectEntry owner) {
        this.owner = owner;
    }

    /**
     * Returns the instance of ObjectEntry that is used to update this object.
     * @return An instance of ObjectEntry that holds an instance of this object as its stored field.
     */
    public
    ObjectEntry getOwner() {
        return owner;
    }

    /**
     * Sets the index of this field in its owner object.
     * @param fieldIx - The index of this object in the fields of its owner ObjectEntry instance
     */
    public
    void setFieldIx(int fieldIx) {
        this.fieldIx = fieldIx;
    }

    /**
     * Notify the owner object of this collection that this field
     * has to be ready before it is read.
     */
    public
    void makeReady() {
        if (owner != null) {
            // Uses whatever fieldIx was last set; 0 if never set.
            owner.makeReady(fieldIx);
        }
    }

    /**
     * Notify the owner object of this collection about making it dirty.
     */
    public
    void makeDirty() {
        if (owner != null) {
            owner.makeDirty(fieldIx);
        }
    }
}
