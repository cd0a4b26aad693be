package com.fenvedex;

/**
 *  This interface defines the required behavior of a managed object,
 *  i.e. an object whose reads and updates are reported to an owner
 *  ObjectEntry.
 */
public
interface IManaged {

    /**
     *  Stores an instance of ObjectEntry used to manage updates to this object.
     */
    public void setOwner(ObjectEntry owner);

    /**  
     *  Returns an instance of ObjectEntry that manages updates of this object.
     */
    public ObjectEntry getOwner();

    /**
     *  Stores the index of this collection field in its object.
     */
    public void setFieldIx(int fieldIx);

    /**
     *  Notifies the owner object of this collection value that the value
     *  of this field has to be ready before it is read.
     */
    public void makeReady();

    /**
     *  Marks the managed object as dirty in its owner object.
     */
    public void makeDirty();
    
    /**
     *  Converts this ObjectDB managed collection to a common Java collection
     *  that is portable and serializable outside the db session.
     */
    public Object writeReplace();
}
