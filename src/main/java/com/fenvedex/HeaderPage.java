package com.fenvedex;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * The header page (page 0, type 1): the file signature, the page size, the counters of the
 * store and the page-allocation bitmap. The bitmap of this page covers the first pages of the
 * file; FreePage pages continue it, so a file may grow past what one page can map.
 * <p>
 * Layout: bytes 0-3 the signature (byte 0 is the page type), 4-7 the page size (read by
 * PageStore when the file is opened), 8-15 the commit timestamp, 16-19 the page count, 20-27 the
 * next object id, 28-31 the number of used pages, 32-35 the id of the first FreePage (0 for
 * none), 36-39 the number of objects deleted by the garbage collector, 40-43 the last count of
 * released objects, 44-47 the number of stored objects, 48-55 the time of the last commit, 56-63
 * the time the garbage collector last completed, then the bitmap. The page keeps no used size,
 * so the signature is never overwritten.
 */
public class HeaderPage extends PageRecord {

	private static final byte[] SIGNATURE = {1, 'F', 'V', 'X'};

	private static final int PAGE_SIZE_OFFSET = 4;
	private static final int TIMESTAMP_OFFSET = 8;
	private static final int PAGE_COUNT_OFFSET = 16;
	private static final int NEXT_ID_OFFSET = 20;
	private static final int USED_COUNT_OFFSET = 28;
	private static final int FREE_PAGE_OFFSET = 32;
	private static final int DELETIONS_OFFSET = 36;
	private static final int PENDING_OFFSET = 40;
	private static final int OBJECT_COUNT_OFFSET = 44;
	private static final int MODIFIED_OFFSET = 48;
	private static final int GC_TIME_OFFSET = 56;
	private static final int BITMAP_OFFSET = 64;

	/**
	 * Object ids start here. Class ids come from the same counter and must be at least 65, so
	 * that their type ids (class id << 4) are user type ids (ClassRegistry.isUserSchemeId).
	 */
	private static final long FIRST_ID = 65;

	// The FreePage pages of the bitmap in chain order, or null until loaded.
	private ArrayList freePages;

	// No page below this id is free.
	private int searchStart = 1;

	/**
	 * Reads the signature at the start of the file and throws when it is not there.
	 */
	public static void readSignature(RandomAccessFile raf) throws IOException {
		byte[] bytes = new byte[SIGNATURE.length];
		raf.seek(0);
		raf.readFully(bytes);
		for (int i = bytes.length; i-- > 0;) {
			if (bytes[i] != SIGNATURE[i]) {
				throw Logger.newDataStoreException("Bad format for ODB file");
			}
		}
	}

	protected void init() {
		super.init();
		System.arraycopy(SIGNATURE, 0, data, 0, SIGNATURE.length);
		setInt(PAGE_SIZE_OFFSET, data.length);
		setLong(NEXT_ID_OFFSET, FIRST_ID);
		freePages = new ArrayList();
		// Page 0 is this page.
		setBit(this, BITMAP_OFFSET, 0, true);
		setInt(USED_COUNT_OFFSET, 1);
		searchStart = 1;
	}

	protected void readUsedSize() {
		// Nothing to read: the fields are used in place and the FreePage chain loads on demand.
		freePages = null;
		searchStart = 1;
	}

	protected void writeHeader() {
		// The signature occupies bytes 0 to 3, so the common header is not written.
	}

	private long getLong(int offset) {
		return ((long)getInt(offset) << 32) | (getInt(offset + 4) & 0xFFFFFFFFL);
	}

	private void setLong(int offset, long value) {
		setInt(offset, (int)(value >>> 32));
		setInt(offset + 4, (int)value);
	}

	// ---------------------------------------------------------------------------------------------
	// Counters

	public int getPageCount() {
		return getInt(PAGE_COUNT_OFFSET);
	}

	public void addPages(int count) {
		setInt(PAGE_COUNT_OFFSET, getPageCount() + count);
		markDirty();
	}

	public float getUsedRatio() {
		int pageCount = getPageCount();
		return pageCount == 0 ? 0 : getInt(USED_COUNT_OFFSET) / (float)pageCount;
	}

	/**
	 * The timestamp of the last commit; it advances with each flush.
	 */
	public long getTimestamp() {
		return getLong(TIMESTAMP_OFFSET);
	}

	/**
	 * Called before the dirty pages are written: advances the timestamp and makes sure this page
	 * is written too.
	 */
	public void prepareSave() {
		setLong(TIMESTAMP_OFFSET, getTimestamp() + 1);
		setLong(MODIFIED_OFFSET, System.currentTimeMillis());
		markDirty();
	}

	/**
	 * Gives objects[from..to) permanent ids, in order, from the id counter.
	 */
	public void setObjects(ObjectIdentity[] objects, int from, int to) {
		long next = getLong(NEXT_ID_OFFSET);
		for (int i = from; i < to; i++) {
			if (objects[i] != null) {
				objects[i].setObjectId(next++);
			}
		}
		setLong(NEXT_ID_OFFSET, next);
		markDirty();
	}

	/**
	 * Called when the garbage collector completes: adds its deletions and records the time.
	 */
	public void recordDeletions(int count) {
		setInt(DELETIONS_OFFSET, getInt(DELETIONS_OFFSET) + count);
		setLong(GC_TIME_OFFSET, System.currentTimeMillis());
	}

	/**
	 * Adds to the number of stored objects (a negative count for deletions).
	 */
	public void addObjects(int count) {
		setInt(OBJECT_COUNT_OFFSET, getInt(OBJECT_COUNT_OFFSET) + count);
		markDirty();
	}

	public void setPendingCount(int count) {
		setInt(PENDING_OFFSET, count);
		markDirty();
	}

	/**
	 * Returns a statistic by name (the names the explorer's details ask for), or null for an
	 * unknown name. The times are in milliseconds, 0 for never.
	 */
	public String getAttribute(String name) {
		if ("objectCount".equals(name)) {
			return String.valueOf(getInt(OBJECT_COUNT_OFFSET));
		} else if ("nextObjectId".equals(name)) {
			return String.valueOf(getLong(NEXT_ID_OFFSET));
		} else if ("lastModified".equals(name)) {
			return String.valueOf(getLong(MODIFIED_OFFSET));
		} else if ("gcTime".equals(name)) {
			return String.valueOf(getLong(GC_TIME_OFFSET));
		}
		return null;
	}

	/**
	 * Restores the stored state, dropping the changes since the last flush.
	 */
	public void discardChanges() {
		reload();
	}

	// ---------------------------------------------------------------------------------------------
	// Page allocation

	private int getHeaderCoverage() {
		return (data.length - BITMAP_OFFSET) * 8;
	}

	private ArrayList getFreePages() {
		if (freePages == null) {
			ArrayList list = new ArrayList();
			for (int id = getInt(FREE_PAGE_OFFSET); id != 0;) {
				FreePage page = (FreePage)store.getPage(id);
				list.add(page);
				id = page.getNextFreePage();
			}
			freePages = list;
		}
		return freePages;
	}

	/**
	 * The page that maps the id, and the id's bit number in it; null when no page maps it yet.
	 */
	private PageRecord findBitmap(int pageId, int[] bit) {
		int headerCoverage = getHeaderCoverage();
		if (pageId < headerCoverage) {
			bit[0] = pageId;
			bit[1] = BITMAP_OFFSET;
			return this;
		}
		ArrayList pages = getFreePages();
		int coverage = (data.length - FreePage.BITMAP_OFFSET) * 8;
		int index = (pageId - headerCoverage) / coverage;
		if (index >= pages.size()) {
			return null;
		}
		bit[0] = (pageId - headerCoverage) % coverage;
		bit[1] = FreePage.BITMAP_OFFSET;
		return (PageRecord)pages.get(index);
	}

	private static boolean getBit(PageRecord page, int offset, int bit) {
		return (page.data[offset + (bit >> 3)] & (1 << (bit & 7))) != 0;
	}

	private static void setBit(PageRecord page, int offset, int bit, boolean used) {
		int index = offset + (bit >> 3);
		if (used) {
			page.data[index] |= (byte)(1 << (bit & 7));
		} else {
			page.data[index] &= (byte)~(1 << (bit & 7));
		}
		page.markDirty();
	}

	public boolean isPageUsed(int pageId) {
		int[] bit = new int[2];
		PageRecord page = findBitmap(pageId, bit);
		return page != null && getBit(page, bit[1], bit[0]);
	}

	/**
	 * Marks the lowest free page id used and returns it. The id may equal or pass the page count,
	 * and the caller then extends the file. When the bitmap has no free id left, a FreePage is
	 * created at the first id beyond it, to map the next range of ids.
	 */
	public int allocatePageId() {
		int[] bit = new int[2];
		for (int id = searchStart;; id++) {
			PageRecord page = findBitmap(id, bit);
			if (page == null) {
				createFreePage(id);
				continue;
			}
			// Whole used bytes are passed over at once.
			if ((bit[0] & 7) == 0 && page.data[bit[1] + (bit[0] >> 3)] == (byte)0xFF) {
				id += 7;
				continue;
			}
			if (!getBit(page, bit[1], bit[0])) {
				setBit(page, bit[1], bit[0], true);
				setInt(USED_COUNT_OFFSET, getInt(USED_COUNT_OFFSET) + 1);
				markDirty();
				searchStart = id + 1;
				return id;
			}
		}
	}

	/**
	 * Creates the FreePage that maps the ids from pageId on; it is stored at pageId, which it
	 * marks used.
	 */
	private void createFreePage(int pageId) {
		FreePage page = new FreePage();
		page.set(store, pageId, 8, new byte[data.length]);
		page.init();
		setBit(page, FreePage.BITMAP_OFFSET, 0, true);
		setInt(USED_COUNT_OFFSET, getInt(USED_COUNT_OFFSET) + 1);
		ArrayList pages = getFreePages();
		if (pages.isEmpty()) {
			setInt(FREE_PAGE_OFFSET, pageId);
		} else {
			((FreePage)pages.get(pages.size() - 1)).setNextFreePage(pageId);
		}
		pages.add(page);
		markDirty();
	}

	public void freePageId(int pageId) {
		int[] bit = new int[2];
		PageRecord page = findBitmap(pageId, bit);
		if (page != null && getBit(page, bit[1], bit[0])) {
			setBit(page, bit[1], bit[0], false);
			setInt(USED_COUNT_OFFSET, getInt(USED_COUNT_OFFSET) - 1);
			markDirty();
			if (pageId < searchStart) {
				searchStart = pageId;
			}
		}
	}
}
