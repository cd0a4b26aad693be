package com.fenvedex;

/**
 * Better alternative to int[] that automatically grows when need.
 */
public final class IntList {
    /**
     * Only the first count entries are valid. The fields are public for direct access.
     */
    public int[] values;
    public int count;

    /**
     * Creates a new list of integers.
     */
    public IntList() {
        this(1024);
    }

    /**
     * Creates a new IntList with the specified initial capacity.
     */
    public IntList(int capacity) {
        values = new int[capacity];
    }

    /**
     * Adds an integer at the end of list.
     */
    public void add(int i) {
        // A full list doubles its capacity, e.g. 1024 grows to 2048; an empty one grows to 1.
        if (count == values.length)
            ensureCapacity(Math.max(1, 2 * count));
        values[count++] = i;
    }

    /**
     * Increases the capacity to ensure that it can hold at least the number of
     * integers specified by the minimum capacity argument.
     */
    public void ensureCapacity(int minCapacity) {
        // The request is compared with count, not capacity, so a smaller request shrinks the array
        // to minCapacity.
        if (minCapacity > this.count) {
            int[] oldValues = this.values;
            int[] newValues = new int[minCapacity];
            ObjectDbInfo.arraycopy(oldValues, 0, newValues, 0, count);
            this.values = newValues;
        }
    }

    /**
     * Removes all objects from this list and sets the size to zero.
     */
    public void clear() {
        // Old values stay in the array until later adds overwrite them.
        count = 0;
    }

    /**
     * Returns the number of elements in the list.
     */
    public int size() {
        return count;
    }

    /**
     * Returns the element at the specified position in this list.
     */
    public int get(int index) {
        return values[index];
    }

}
