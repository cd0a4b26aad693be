package com.fenvedex;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * A hash table that maps page ids to weakly referenced page records.
 * Entries of collected pages are removed by a background thread that
 * watches the shared reference queue.
 */
final class WeakObjectCache {

    /** Maximum fill rate for the cache before rehashing occurs */
    private static final float LOAD_FACTOR = 0.4f;

    /** Reference queue for garbage collected reference registered objects */
    private static ReferenceQueue refQueue = new ReferenceQueue();

    /** All entries */
    private CacheEntry[] buckets;

    /** Current number of entries */
    private int size;
    /** Threshold for forcing a resize of the cache map */
    private int resizeThreshold;
    
    /**
     * Creates an empty cache with 997 buckets.
     */
    WeakObjectCache() {
        this.buckets = new CacheEntry[997];
        // 997 × 0.4 gives a threshold of 398 entries.
        this.resizeThreshold = (int) (LOAD_FACTOR * buckets.length);
    }

    /**
     * Adds a page to the cache under its page id, growing the table first
     * when the threshold is reached.
     */
    synchronized void put(PageRecord page) {
        // Grows the table, for example from 997 to 1995 buckets, and retries. The retry lands in
        // the else branch because the new threshold is higher.
        if (size >= resizeThreshold) {
            resize(2 * buckets.length + 1);
            put(page);
        }
        else {
            // Ids are not checked for duplicates. A new entry is put in front of its bucket, so
            // get finds it first.
            int index = page.pageId % buckets.length;
            CacheEntry entry = new CacheEntry(this, page);
            entry.nextEntry = buckets[index];
            buckets[index] = entry;
            // number of entries
            size++;
        }
    }

    /**
     * Resizes the capacity of the cache and updates the capacity at
     * which subsequent resizings will be forced.
     */
    private synchronized void resize(int capacity) {
        CacheEntry[] tab = buckets;
        int origin = tab.length;
            CacheEntry[] buc = new CacheEntry[capacity];
            // The threshold follows the new capacity. Entries are moved into the new table below.
            resizeThreshold = (int) (capacity * LOAD_FACTOR);
            buckets = buc;
        int i = origin;
        while (i-- > 0) {
            CacheEntry old = tab[i];
            while (old != null) {
                CacheEntry entry = old;
                old = old.nextEntry;
                // remove entries that have been collected
                if (entry.get() == null) {
                    size--;
                    continue; // delete entry
                }
                int index = entry.objectId % capacity;
                entry.nextEntry = buc[index];
                buc[index] = entry;
            }
        }
    }

    /**
     * Returns the cached page with the given id, or null if it is not
     * cached or has been collected.
     */
    synchronized PageRecord get(int tag) {
        CacheEntry[] buckets = this.buckets;
        int index = tag % buckets.length;
        CacheEntry entry = buckets[index];
        while (entry != null) {
            // A collected entry found here is unlinked, and the scan continues through its
            // nextEntry.
            if (entry.objectId == tag) {
                PageRecord page = (PageRecord) entry.get();
                if (page != null)
                    return page;
                // collected
                remove(entry);
            }
            entry = entry.nextEntry;
        }
        return null;
    }

    /**
     * Removes the entries with the given id from the cache. Negative ids
     * are ignored.
     */
    synchronized void remove(int tag) {
        // this is not an error
        if (tag < 0)
            return;
        // Every entry with this id is unlinked, not only the first.
        CacheEntry[] buckets = this.buckets;
        int index = tag % buckets.length;
        CacheEntry entry = buckets[index], prev = null;
        while (entry != null) {
            if (tag == entry.objectId) {
                size--;
                if (prev != null)
                    prev.nextEntry = entry.nextEntry;
                else
                    buckets[index] = entry.nextEntry;
            }
            else
                prev = entry;
            entry = entry.nextEntry;
        }
    }

    /**
     * Removes the given entry from the cache.
     */
    synchronized void remove(CacheEntry link) {
        CacheEntry[] buckets = this.buckets;
        int index = link.objectId % buckets.length;
        CacheEntry entry = buckets[index], prev = null;
        while (entry != null) {
            // Compared by identity, so only this entry is removed even when others share its id.
            if (link == entry) {
                size--;
                if (prev != null)
                    prev.nextEntry = entry.nextEntry;
                else
                    buckets[index] = entry.nextEntry;
                return;
            }
            prev = entry;
            entry = entry.nextEntry;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // garbage collection support
    ///////////////////////////////////////////////////////////////////////////

    void purgeCollected() {
        /** no op */
    }

    /**
     * Starts the daemon thread that removes the entries of collected pages.
     */
    static {
        // One daemon thread serves all caches. queue.remove() blocks until a collected entry is
        // queued, then unlinks it from its owning cache.
        Thread t = new Thread(new Runnable() {
            public void run()
            {
                try {
                    ReferenceQueue queue = refQueue;
                    for (CacheEntry stmt; (stmt = (CacheEntry) queue.remove()) != null; )
                        stmt.remove();
                }
                catch (InterruptedException ex) {
                    // should not happen
                }
            }
        });
        t.setName("ODB-CacheManager");
        // A daemon thread does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Weak reference to a cached page, chained with the other entries of
     * its bucket. Collected entries are queued on the shared reference queue.
     */
    private static class CacheEntry extends WeakReference
    {
        int objectId;
        CacheEntry nextEntry;

        /**
         * Lets the shared queue thread find the cache that the entry belongs to.
         */
        private final WeakObjectCache owner;

        CacheEntry(WeakObjectCache cache, PageRecord page) {
            // Registering with refQueue makes the entry queued once its page is collected.
            super(page, refQueue);
            owner = cache;
            // The id is kept apart from the page, because the page may already be gone when the
            // entry is unlinked.
            objectId = page.pageId;
        }

        /**
         * Removes this entry from its owning cache.
         */
        void remove() {
            owner.remove(this);
        }
    }
}
