package com.fenvedex;

import java.io.IOException;
import java.util.HashSet;

import javax.jdo.JDODataStoreException;

/**
 * The directory of the object location index (page 4, type 3). The index maps an object id to
 * the id of the page that holds its record. It is an extendible hash: an id goes to the
 * directory slot (id &gt;&gt;&gt; 6) &amp; mask, and each slot names a LocationIndexPage bucket.
 * A full bucket splits, and the directory doubles when the bucket's mask passes its own.
 * <p>
 * Page 4 holds the mask (bytes 6-9), the number of directory pages (10-13) and their ids (from
 * 14). The directory pages are further pages of this type that hold 4-byte bucket ids from byte
 * 6. Buckets and directory pages are looked up by id, because the ids of pages changed in a
 * transaction that is rolled back are dropped.
 */
public class PageLocator extends PageRecord {

	private static final int MASK_OFFSET = 6;
	private static final int CHUNK_COUNT_OFFSET = 10;
	private static final int CHUNKS_OFFSET = 14;
	private static final int SLOTS_OFFSET = 6;

	private int getSlotsPerChunk() {
		return (getPageSize() - SLOTS_OFFSET) / 4;
	}

	private int getMask() {
		return getInt(MASK_OFFSET);
	}

	private PageLocator getChunk(int index) {
		return (PageLocator)store.getPage(getInt(CHUNKS_OFFSET + 4 * index));
	}

	private int getSlot(int slot) {
		int perChunk = getSlotsPerChunk();
		return getChunk(slot / perChunk).getInt(SLOTS_OFFSET + 4 * (slot % perChunk));
	}

	private void setSlot(int slot, int bucketId) {
		int perChunk = getSlotsPerChunk();
		int index = slot / perChunk;
		int count = getInt(CHUNK_COUNT_OFFSET);
		while (index >= count) {
			if (CHUNKS_OFFSET + 4 * (count + 1) > getPageSize()) {
				throw Logger.newDataStoreException("The object location index is full");
			}
			PageLocator chunk = (PageLocator)store.newPage(3);
			setInt(CHUNKS_OFFSET + 4 * count, chunk.getPageId());
			setInt(CHUNK_COUNT_OFFSET, ++count);
			markDirty();
		}
		PageLocator chunk = getChunk(index);
		chunk.setInt(SLOTS_OFFSET + 4 * (slot % perChunk), bucketId);
		chunk.markDirty();
	}

	private LocationIndexPage getBucket(long id) {
		int slot = (int)((id >>> 6) & getMask());
		return (LocationIndexPage)store.getPage(getSlot(slot));
	}

	/**
	 * Creates the first bucket, which takes every id (mask 0).
	 */
	public void initSlots() {
		LocationIndexPage bucket = (LocationIndexPage)store.newPage(4);
		setInt(MASK_OFFSET, 0);
		setInt(CHUNK_COUNT_OFFSET, 0);
		setSlot(0, bucket.getPageId());
		markDirty();
	}

	/**
	 * Returns the page id of the object's record; throws JDODataStoreException when the id is
	 * not in the index.
	 */
	public int getLocation(long id) {
		return getBucket(id).getLocation(id);
	}

	public void insert(long id, int location) {
		for (;;) {
			LocationIndexPage bucket = getBucket(id);
			if (bucket.insert(id, location)) {
				return;
			}
			split(bucket);
		}
	}

	/**
	 * Changes the page of an object; throws JDODataStoreException when the id is not in the
	 * index.
	 */
	public void setLocation(long id, int location) {
		for (;;) {
			LocationIndexPage bucket = getBucket(id);
			if (bucket.setLocation(id, location)) {
				return;
			}
			split(bucket);
		}
	}

	/**
	 * Removes an id; throws JDODataStoreException when it is not in the index.
	 */
	void remove(long id) {
		getBucket(id).remove(id);
	}

	/**
	 * Splits a full bucket and points the directory slots of the new bucket at it, doubling the
	 * directory first when the bucket's new mask is larger than the directory's.
	 */
	private void split(LocationIndexPage bucket) {
		LocationIndexPage newBucket = bucket.split(this);
		int newMask = newBucket.getCount();
		int branch = newBucket.getNextPage();
		int mask = getMask();
		if (newMask > mask) {
			for (int slot = 0; slot <= mask; slot++) {
				setSlot(slot + mask + 1, getSlot(slot));
			}
			mask = (mask << 1) + 1;
			setInt(MASK_OFFSET, mask);
			markDirty();
		}
		for (int slot = branch; slot <= mask; slot += newMask + 1) {
			setSlot(slot, newBucket.getPageId());
		}
	}

	/**
	 * The ids of the bucket pages, each once.
	 */
	private int[] getBucketIds() {
		HashSet seen = new HashSet();
		int mask = getMask();
		int[] ids = new int[mask + 1];
		int count = 0;
		for (int slot = 0; slot <= mask; slot++) {
			int bucketId = getSlot(slot);
			if (seen.add(new Integer(bucketId))) {
				ids[count++] = bucketId;
			}
		}
		int[] result = new int[count];
		System.arraycopy(ids, 0, result, 0, count);
		return result;
	}

	/**
	 * Adds the id of every stored object (and class record) to the set.
	 */
	public void findAllObjects(LongSet set, DataStore database, GarbageCollector gc)
			throws IOException, InterruptedException {
		int[] bucketIds = getBucketIds();
		for (int i = 0; i < bucketIds.length; i++) {
			((LocationIndexPage)store.getPage(bucketIds[i])).collectKeys(set);
			if (gc != null) {
				gc.checkInterrupted();
			}
		}
	}

	/**
	 * Returns the ids of the set ordered by the page of their records; each entry's key and
	 * state is the page id. Ids that are not stored are left out.
	 */
	public ObjectCursor groupObjectsByPage(LongSet set) {
		Value page = Value.forType(TypeCodes.typeInt);
		ObjectCursor cursor = new ObjectCursor(new Value[] {page}, null, false);
		IdCursor ids = set.iterator();
		for (long id; (id = ids.nextId()) > 0;) {
			int location;
			try {
				location = getLocation(id);
			} catch (JDODataStoreException notFound) {
				continue;
			}
			page.set(new Integer(location));
			cursor.add(id, location);
		}
		return cursor;
	}

	/**
	 * Drops the changes since the last flush.
	 */
	public void discardChanges() {
		reload();
	}
}
