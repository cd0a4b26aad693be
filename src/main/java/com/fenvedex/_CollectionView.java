/*
 * Wraps a view of a managed collection so that access first notifies the session about the backing
 * object: construction and iterator() call prepareRead, remove() calls prepareWrite, and iteration
 * goes through _Iterator.
 */
package com.fenvedex;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public
class _CollectionView extends AbstractCollection {

    private Object m_map;
    private Collection m_realView;

    public
    _CollectionView(Object collection, Collection view) {
        DatabaseSession.prepareRead(collection);

        m_map = collection;
        m_realView = view;
    }

    // Override AbstractCollection

    public
    Iterator iterator() {
        DatabaseSession.prepareRead(m_map);

        return new _Iterator(m_map, m_realView.iterator());
    }

    public
    int size() {
        // size, contains and clear reach the real view without any session call.
        return m_realView.size();
    }

    public
    boolean contains(Object o) {
        return m_realView.contains(o);
    }

    public
    boolean remove(Object o) {
        DatabaseSession.prepareWrite(m_map);
        return m_realView.remove(o);
    }

    public
    void clear() {
        m_realView.clear();
    }
}
