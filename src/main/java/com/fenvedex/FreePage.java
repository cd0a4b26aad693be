package com.fenvedex;

/**
 * A page of the page-allocation bitmap beyond the header page (type 8). The header page's bitmap
 * covers the first pages of the file; each FreePage covers the range of pages that starts at its
 * own id, which it marks used, and links to the next FreePage.
 * <p>
 * Layout: bytes 6-9 the id of the next FreePage (0 for none), then the bitmap (bit i of byte k
 * is page id + 8k + i).
 */
public class FreePage extends PageRecord {

	private static final int NEXT_OFFSET = 6;
	static final int BITMAP_OFFSET = 10;

	int getNextFreePage() {
		return getInt(NEXT_OFFSET);
	}

	void setNextFreePage(int id) {
		setInt(NEXT_OFFSET, id);
		markDirty();
	}
}
