package com.fenvedex;

/**
 * Iterates the stored pages of the types that hold object records (page
 * type 10, DataPage, and type 9, the pages of a record larger than a page,
 * which visit the record at its first page), in ascending page id order.
 * The caller invokes next() to obtain the following page.
 */
public final class ReferenceScanner {

    /** The storage scanned by this iterator */
    private PageStore storage;
    /** Current ID that indicates the position of the scanner */
    private int lastId;
    /** Set of all interesting page types */
    private boolean[] typeFilter;

    /**
     * The array is indexed by page type and covers types 0 to 10. Only types 9 and 10 are selected.
     */
    public ReferenceScanner(PageStore storage) {
        this.storage = storage;
        this.typeFilter = new boolean[11];
        this.typeFilter[9] = true;
        this.typeFilter[10] = true;
    }

    public PageRecord next() {
        // The search resumes after the last page returned, starting from id 1. When no page is
        // found, the position is kept.
        PageRecord page = storage.findPage(lastId + 1, typeFilter);
        if (page != null)
            lastId = page.pageId;
        return page;
    }

    public int getLastId() {
        return lastId;
    }
}
