/*
 * Keeps an entry's type metadata and a lazily built managed wrapper of its value. markSelfManaged
 * stores the holder itself in managedRef as a marker. getManagedObject then builds the wrapper
 * with the metadata's toManaged on its first call. releaseManaged puts that wrapper in as the
 * entry's value while the entry is out of the session's shared table.
 */
package com.fenvedex;

public final class ManagedStateHolder extends ObjectEntry {

    private ExpressionType metadata;

    /**
     * Managed wrapper of the value. Refers to this holder itself until the
     * wrapper is created on first request.
     */
    private Object managedRef;

    void restoreFields(Object obj) {
        metadata.restoreValue(obj);
    }

    public void setInfo(ExpressionType info) {
        metadata = info;
    }

    public ExpressionType getInfo() {
        return metadata;
    }

    public void makeDirty(int index) {
        manager.makeDirty(this);
    }

    public void markSelfManaged() {
        managedRef = this;
    }

    public IManaged getManagedObject() {
        if (managedRef == null) {
            return null;
        }
        if (managedRef == this) {
            managedRef = ((AbstractComparableHandler) metadata).toManaged(getValue());
        }
        return (IManaged) managedRef;
    }

    /**
     * Returns false when no wrapper exists, meaning managedRef is null or still the marker.
     * Otherwise the value becomes the wrapper and managedRef is cleared.
     */
    public boolean releaseManaged() {
        if (managedRef != null && managedRef != this) {
            IdentityHashTable objectMap = DatabaseSession.entries;
            synchronized (objectMap) {
                objectMap.remove(this);
                setValue(managedRef);
                objectMap.add(this);
            }
            managedRef = null;
            return true;
        }
        return false;
    }

}
