/*
 * Keeps a sorted table of fixed-width id-to-location entries in one page's byte array, after a
 * 16-byte header that holds a count, a next-page number and the byte widths of ids and locations.
 * Lookups, updates and removals find an entry by binary search over the ids. Inserts keep the ids
 * ascending, and they widen every entry in place when an id or location outgrows the current
 * widths. The widths cached in fields must match header bytes 14 and 15: init sets them for a
 * fresh page and readUsedSize reloads them for a loaded one. split rehashes the entries over this
 * page and a new one, using the count field as a mask.
 */
package com.fenvedex;

import java.io.IOException;

/**
 * A location index page, used by a location index.
 *
 */
public final class LocationIndexPage extends PageRecord {

    /*
     * Page layout is:
     * 
     * +------------------+
     * | PageRecord       |  6 bytes
     * +------------------+
     * | Count            |  4 bytes
     * +------------------+
     * | Next page        |  4 bytes
     * +------------------+
     * | ID length        |  1 byte
     * +------------------+
     * | Location length  |  1 bytes
     * ====================
     * | ID               |  ID length
     * +------------------+
     * | Location         |  Location length
     * |------------------|
     *                ...
     * |------------------|
     * | ID               |  ID length
     * +------------------+
     * | Location         |  Location length
     * +------------------+
     */

    private static final int HEADER_COUNT_OFFSET = 6;

    private static final int SPARE_OFFSET = 6;

    private static final int NEXT_PAGE_OFFSET = 10;

    private static final int ID_LENGTH_OFFSET = 14;

    private static final int LOCATION_LENGTH_OFFSET = 15;

    // Total header size of a page
    static final int HEADER_SIZE = 16;

    /**
     * Bytes per stored id, mirrored from header byte 14. The read and write helpers take their
     * width from this field, so rewidenEntries swaps it temporarily.
     */
    int idLength;

    int locationLength;

    /**
     * Kept equal to idLength plus locationLength by both setters and by readUsedSize.
     */
    int entrySize;

    /**
     * A fresh page is empty and starts with the narrowest widths, two bytes each, so each entry
     * takes four bytes.
     */
    protected void init() {
        super.init();

        usedSize = HEADER_SIZE;
        setIdLength(2);
        setLocationLength(2);
    }

    /**
     * Writes the width into the header and recomputes entrySize; the width must fit in one byte.
     */
    private void setIdLength(int idLength) {
        data[ID_LENGTH_OFFSET] = (byte) idLength;
        this.idLength = idLength;
        entrySize = this.idLength + locationLength;
    }

    private void setLocationLength(int locationLength) {
        data[LOCATION_LENGTH_OFFSET] = (byte) locationLength;
        this.locationLength = locationLength;
        entrySize = idLength + this.locationLength;
    }

    /**
     * Restores the cached widths from the header after a page is loaded; without this, findSlot
     * and the read helpers would use stale widths.
     */
    protected void readUsedSize() {
        super.readUsedSize();

        idLength = data[ID_LENGTH_OFFSET];
        locationLength = data[LOCATION_LENGTH_OFFSET];
        entrySize = idLength + locationLength;
    }

    boolean insert(final long id, final int location) {
        // An id needs widening if any bit lies above idLength bytes. A location needs it if bits
        // remain above its top byte at the current width: with two-byte locations, 70000 shifted
        // right by 8 gives 273, which is above 255.
        if (id >>> idLength * 8 != 0 || location >>> (locationLength - 1) * 8 > 255) {
            if (!rewidenEntries(id, location)) {
                return false;
            }
        }

        // The space check runs before the lookup, so even replacing an existing id fails when the
        // page is full.
        if (usedSize + entrySize > getPageSize()) {
            return false;
        }

        // The entry goes where it keeps the ids ascending, as findSlot needs; ids may come in
        // any order (for example when the extent builder repairs the index).
        int offset = findSlot(id);
        // A negative result is the complement of the insertion offset. A match is overwritten in
        // place, so a duplicate id replaces its old location.
        if (offset < 0) {
            offset = ~offset;
            insertBytes(offset, entrySize);
        }

        writeKey(offset, id);
        offset += idLength;
        writeLocation(offset, location);

        markDirty();

        return true;
    }

    /**
     * Returns the removed location; a missing id throws instead of returning a marker value.
     */
    int remove(final long id) {
        final int offset = findSlot(id);
        if (offset < 0) {
            throw Logger.newDataStoreException("Object with ID #" + id + " cannot be found.");
        }

        final int val = readLocation(offset + idLength);

        final int nextOffset = offset + entrySize;
        // Closing the gap keeps the remaining entries contiguous and sorted for findSlot.
        deleteBytes(offset, nextOffset - offset);

        markDirty();

        return val;
    }

    boolean setLocation(final long id, final int location) {
        // Only the location width is checked here. Widening happens before the lookup, so the page
        // may be widened even when the id then proves missing.
        if (location >>> (locationLength - 1) * 8 > 255 && !rewidenEntries(id, location)) {
            return false;
        }

        final int offset = findSlot(id);
        if (offset < 0) {
            throw Logger.newDataStoreException("Object with ID #" + id + " cannot be found.");
        }

        writeLocation(offset + idLength, location);
        markDirty();

        return true;
    }

    int getLocation(final long id) {
        final int offset = findSlot(id);
        if (offset < 0) {
            throw Logger.newDataStoreException("Object with ID #" + id + " cannot be found.");
        }

        return readLocation(offset + idLength);
    }

    /**
     * Returns the entry's byte offset on a match, else the complement of the offset where the id
     * belongs, which is always negative. With four-byte entries holding ids 10, 20 and 30,
     * searching 25 probes 20 then 30, ends with left at 2 and returns ~24.
     */
    private int findSlot(final long id) {

        // Search by binary search
        final int size = entrySize;
        int left = 0;
        int right = (usedSize - HEADER_SIZE) / size - 1;

        while (left <= right) {
            final int i = (left + right) >> 1;
            final int offset = HEADER_SIZE + i * size;

            final long testedKey = readKey(offset);
            if (id < testedKey) {
                right = i - 1;
            } else {
                if (id > testedKey) {
                    left = i + 1;
                } else {
                    return offset;
                }
            }
        }

        return ~(HEADER_SIZE + left * size);
    }

    /**
     * Returns false, leaving the page untouched, when the widened entries would not fit.
     */
    private boolean rewidenEntries(final long id, final int location) {
        final int oldIdLength = idLength;
        final int oldLocationLength = locationLength;
        final int oldEntrySize = entrySize;

        int newIdLength = 2;
        // Counts the bytes beyond the first two: id 0x1234567 shifted right by 16 is 0x123, which
        // needs two more bytes, so four in all.
        for (long x = id >>> 16; x != 0; x >>>= 8) {
            ++newIdLength;
        }

        // Widths never shrink, so entries already stored keep fitting.
        if (newIdLength < oldIdLength) {
            newIdLength = oldIdLength;
        }

        int newLocationLength = 2;
        for (int x = location >>> 16; x != 0; x >>>= 8) {
            newLocationLength++;
        }

        if (newLocationLength < oldLocationLength) {
            newLocationLength = oldLocationLength;
        }

        final int newEntrySize = newIdLength + newLocationLength;

        final int count = (usedSize - HEADER_SIZE) / oldEntrySize;
        final int newUsedSize = HEADER_SIZE + count * newEntrySize;

        if (newUsedSize > getPageSize()) {
            return false;
        }

        // Updates the header bytes and entrySize first; the loop below then switches the width
        // fields by hand.
        setIdLength(newIdLength);
        setLocationLength(newLocationLength);

        // Copies run from the last entry to the first because new entries are at least as wide, so
        // each new offset is at or after its old one; copying forward would overwrite entries not
        // yet read. The width fields are switched because readKey and writeKey take their widths
        // from them.
        for (int n = count; n-- > 0;) {
            idLength = oldIdLength;
            locationLength = oldLocationLength;
            final int oldOffset = HEADER_SIZE + n * oldEntrySize;
            final long oldKey = readKey(oldOffset);
            final int oldValue = readLocation(oldOffset + oldIdLength);

            idLength = newIdLength;
            locationLength = newLocationLength;
            final int newOffset = HEADER_SIZE + n * newEntrySize;
            writeKey(newOffset, oldKey);
            writeLocation(newOffset + newIdLength, oldValue);
        }

        usedSize = newUsedSize;
        return true;
    }

    /**
     * Splits by doubling the mask kept in the count field, so a count of 3 becomes 7 on both
     * pages. Each entry's id, shifted right by 6 and masked, decides whether the entry moves to
     * the new page.
     */
    LocationIndexPage split(final PageLocator locator) {
        final int size = entrySize;
        final int oldIdLength = idLength;
        final int oldLocationLength = locationLength;

        final LocationIndexPage newPage = (LocationIndexPage) store.newPage(4);
        // The new page takes the same widths, so entries copy across without rewidening.
        newPage.setIdLength(oldIdLength);
        newPage.setLocationLength(oldLocationLength);

        markDirty();

        final int count = getCount();
        final int newMask = (count << 1) + 1;

        setCount(newMask);
        newPage.setCount(newMask);

        // Entries whose masked hash equals this branch go to the new page
        final int newHotBranch = getNextPage() + count + 1;
        newPage.setNextPage(newHotBranch);

        // Move entries to their new branches
        int offset = HEADER_SIZE;
        final int limit = usedSize;
        // This page is rebuilt in place from its own bytes. Kept entries are re-inserted from the
        // front in ascending order, so each one lands at or before the offset still being read.
        usedSize = HEADER_SIZE;

        while (offset < limit) {
            final long key = readKey(offset);
            final int value = readLocation(offset + oldIdLength);
            final long hash = (key >>> 6) & newMask;

            final LocationIndexPage targetPage = (hash == newHotBranch) ? newPage : this;
            targetPage.insert(key, value);

            offset += size;
        }

        return newPage;
    }

    /**
     * Writes big-endian, filling backwards from the last byte of the field. Bits above idLength
     * bytes are dropped, so 0x0102 written in three bytes becomes 00 01 02.
     */
    private void writeKey(int offset, long key) {
        offset += idLength;
        for (int n = offset; n-- > offset - idLength;) {
            data[n] = (byte) (key & 0xFF);
            key >>>= 8;
        }
    }

    private void writeLocation(int offset, int location) {
        offset += locationLength;
        for (int n = offset; n-- > offset - locationLength;) {
            data[n] = (byte) (location & 0xFF);
            location >>>= 8;
        }
    }

    /**
     * Reads two bytes unconditionally, relying on the two-byte minimum width, then one more byte
     * for each extra byte of width.
     */
    private long readKey(int offset) {
        long key = ((data[offset++] & 0xFF) << 8) + (data[offset++] & 0xFF);

        if (idLength > 2) {
            final int limit = offset + idLength - 2;

            while (offset < limit) {
                key = (key << 8) + (data[offset++] & 0xFF);
            }
        }

        return key;
    }

    /**
     * Same big-endian decoding as readKey, using the location width.
     */
    private int readLocation(int offset) {
        int location = ((data[offset++] & 0xFF) << 8) + (data[offset++] & 0xFF);

        if (locationLength > 2) {
            final int limit = offset + locationLength - 2;

            while (offset < limit) {
                location = (location << 8) + (data[offset++]&0xFF);
            }
        }
        
        return location;
    }

    /**
     * The header count, which split treats as a hash mask.
     */
    int getCount() {
        return getInt(HEADER_COUNT_OFFSET);
    }

    void setCount(final int count) {
        setInt(HEADER_COUNT_OFFSET, count);
    }

    int getNextPage() {
        return getInt(NEXT_PAGE_OFFSET);
    }

    void setNextPage(final int pageNo) {
        setInt(NEXT_PAGE_OFFSET, pageNo);
    }

    /**
     * Adds every id on this page, in ascending order.
     */
    public void collectKeys(LongSet keys) throws IOException {
        int limit = usedSize;
        for (int offset = HEADER_SIZE, size = entrySize; offset < limit; offset += size)
        {
            keys.add(readKey(offset));
        }
    }
}
