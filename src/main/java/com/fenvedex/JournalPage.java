package com.fenvedex;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The object storage manager (page 2, type 7). It stores object records and class records on
 * DataPage pages, through the location index (PageLocator) that maps an id to its page, and it
 * holds the pages changed since the last flush, which the page cache does not keep.
 * <p>
 * An object record is its id, its type header and its fields; a class record is id 0, the class
 * id as a 4-byte key, and the class description. Class ids come from the object id counter, so
 * both kinds share the location index. A record too large for a DataPage entry is stored on a
 * chain of ChainedRecord pages, and the location index then points at the chain's first page.
 * <p>
 * Layout: bytes 6-9 the id of the DataPage that receives new records (0 for none).
 */
public class JournalPage extends PageRecord {

	private static final int CURRENT_PAGE_OFFSET = 6;

	private DataStore dataStore;

	// The DataPages changed since the last flush, by page id.
	private HashMap changedPages = new HashMap();
	private ArrayList changedList = new ArrayList();

	public void setStore(DataStore store) {
		this.dataStore = store;
	}

	/**
	 * Registers a DataPage changed since the last flush; the journal keeps it until the flush.
	 */
	public void addPage(DataPage page) {
		changedPages.put(new Integer(page.getPageId()), page);
		changedList.add(page);
		markDirty();
	}

	/**
	 * Called before the pages are written: the changed pages are no longer held.
	 */
	public void updateContent() {
		for (int i = changedList.size(); i-- > 0;) {
			((DataPage)changedList.get(i)).clearRegistration();
		}
		changedList.clear();
		changedPages.clear();
	}

	/**
	 * Drops the changes since the last flush.
	 */
	public void discardChanges() {
		reload();
		changedList.clear();
		changedPages.clear();
	}

	// ---------------------------------------------------------------------------------------------
	// Pages

	private PageLocator getLocator() {
		if (dataStore != null) {
			return dataStore.getObjectLocator();
		}
		// Before the store is attached, only reads happen (PageLocator page 4).
		return (PageLocator)store.readPage(4);
	}

	private PageRecord getRecordPage(int pageId) {
		PageRecord page = (PageRecord)changedPages.get(new Integer(pageId));
		return page != null ? page : store.getPage(pageId);
	}

	/**
	 * The largest record a DataPage entry can hold.
	 */
	private int getMaxEntrySize() {
		// 6 bytes of page header and up to 2 bytes of entry size; a size is at most 32767.
		return Math.min(getPageSize() - 8, 32765);
	}

	private static int entrySize(int length) {
		return prefixedSize(length);
	}

	/**
	 * Returns a DataPage with room for an entry of the given record length, making a new one the
	 * page for new records when the current one is full.
	 */
	private DataPage getPageWithRoom(int length) {
		int current = getInt(CURRENT_PAGE_OFFSET);
		if (current > 0) {
			PageRecord page = getRecordPage(current);
			if (page instanceof DataPage && page.getFreeSpace() >= entrySize(length)) {
				return (DataPage)page;
			}
		}
		DataPage page = (DataPage)store.newPage(10);
		setInt(CURRENT_PAGE_OFFSET, page.getPageId());
		markDirty();
		return page;
	}

	/**
	 * Stores a record and returns the id of its page (or of its chain's first page). A class
	 * record (key > 0) goes among the leading entries of its page, in key order.
	 */
	private int storeRecord(byte[] bytes, int offset, int length, int key) {
		if (length > getMaxEntrySize()) {
			return ChainedRecord.write(store, bytes, offset, length);
		}
		DataPage page = getPageWithRoom(length);
		if (key > 0) {
			page.seekInt(key);
		} else {
			page.resetCursor();
		}
		page.insert(bytes, offset, length, this);
		return page.getPageId();
	}

	/**
	 * Finds the record of the id on the page and returns it as the entry retrieve gives: the
	 * 4-byte page id, then the record. Returns null when it is not there. A DataPage cursor is
	 * left on the record.
	 */
	private byte[] findRecord(PageRecord page, long id, int key) {
		if (page instanceof ChainedRecord) {
			ChainedRecord chain = (ChainedRecord)page;
			if (!chain.isHead()) {
				return null;
			}
			byte[] record = chain.readRecord();
			byte[] bytes = new byte[record.length + 4];
			BinaryBuffer.writeInt(bytes, 0, page.getPageId());
			System.arraycopy(record, 0, bytes, 4, record.length);
			return bytes;
		} else if (page instanceof DataPage) {
			DataPage dataPage = (DataPage)page;
			if (key > 0 ? dataPage.seekInt(key) : dataPage.seekKey(id)) {
				return dataPage.retrieve();
			}
		}
		return null;
	}

	/**
	 * Removes the record (on its page, or its chain) that findRecord found last on the page.
	 */
	private void removeRecord(PageRecord page) {
		if (page instanceof ChainedRecord) {
			((ChainedRecord)page).freeChain();
		} else {
			((DataPage)page).remove(this);
		}
	}

	private int findLocation(long id, PageLocator locator) {
		try {
			return locator.getLocation(id);
		} catch (javax.jdo.JDODataStoreException notFound) {
			return 0;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Class records

	/**
	 * Returns the class record of the class id, preceded by the 4-byte id of its page, or null.
	 */
	public byte[] readData(int id, int size) {
		if (size == 0) {
			return null;
		}
		int location = findLocation(id, getLocator());
		if (location == 0) {
			return null;
		}
		return findRecord(getRecordPage(location), id, id);
	}

	/**
	 * Stores a new class record: size bytes of the buffer from its position.
	 */
	public void writeNew(ObjectIdentity meta, BinaryBuffer buffer, int size) {
		int classId = (int)meta.getObjectId();
		int location = storeRecord(buffer.getBytes(), buffer.getPosition(), size, classId);
		getLocator().insert(classId, location);
	}

	/**
	 * Replaces a class record: size bytes of the buffer from its position.
	 */
	public void writeUpdate(ObjectIdentity meta, BinaryBuffer buffer, int size) {
		int classId = (int)meta.getObjectId();
		PageLocator locator = getLocator();
		int location = findLocation(classId, locator);
		if (location == 0) {
			writeNew(meta, buffer, size);
			return;
		}
		PageRecord page = getRecordPage(location);
		if (findRecord(page, classId, classId) != null) {
			if (page instanceof DataPage && size <= getMaxEntrySize()
					&& ((DataPage)page).replace(buffer.getBytes(), buffer.getPosition(), size, this)) {
				return;
			}
			removeRecord(page);
		}
		locator.setLocation(classId, storeRecord(buffer.getBytes(), buffer.getPosition(), size, classId));
	}

	// ---------------------------------------------------------------------------------------------
	// Object records

	/**
	 * Returns the record of the object, preceded by the 4-byte id of its page, or null when the
	 * object is not stored. The page comes from the location index; the hint is not needed.
	 */
	public byte[] readObject(long id, int hint, PageLocator locator, ClassRegistry registry) {
		int location
 = findLocation(id, locator);
		if (location == 0) {
			return null;
		}
		return findRecord(getRecordPage(location), id, 0);
	}

	/**
	 * Stores a new object: the buffer holds size bytes from its start. Its indexes and extent
	 * are updated.
	 */
	public void writeNewObject(ObjectIdentity object, BinaryBuffer buffer, int size, PageLocator locator) {
		byte[] bytes = buffer.getBytes();
		int location = storeRecord(bytes, 0, size, 0);
		locator.insert(object.getObjectId(), location);
		store.getHeader().addObjects(1);
		if (dataStore != null) {
			BinaryBuffer fields = new BinaryBuffer(bytes, 0);
			fields.skipLong();
			dataStore.loadFields(object, fields);
		}
	}

	/**
	 * Replaces the record of an object: the buffer holds size bytes from its start. Its indexes
	 * are updated.
	 */
	public void writeExistingObject(ObjectIdentity object, BinaryBuffer buffer, int size, PageLocator locator) {
		long id = object.getObjectId();
		int location = findLocation(id, locator);
		if (location == 0) {
			writeNewObject(object, buffer, size, locator);
			return;
		}
		byte[] bytes = buffer.getBytes();
		PageRecord page = getRecordPage(location);
		byte[] old = findRecord(page, id, 0);
		if (old == null) {
			throw Logger.newDataStoreException("Object with ID #" + id + " cannot be found.");
		}
		if (dataStore != null) {
			BinaryBuffer oldFields = new BinaryBuffer(old, 4);
			oldFields.skipLong();
			BinaryBuffer newFields = new BinaryBuffer(bytes, 0);
			newFields.skipLong();
			dataStore.updateFields(object, oldFields, newFields);
		}
		if (page instanceof DataPage && size <= getMaxEntrySize()
				&& ((DataPage)page).replace(bytes, 0, size, this)) {
			return;
		}
		removeRecord(page);
		locator.setLocation(id, storeRecord(bytes, 0, size, 0));
	}

	/**
	 * Deletes an object released by the transaction: its record, its location and its index
	 * and extent entries.
	 */
	public void releasePending(ObjectIdentity object, PageLocator locator) {
		delete(object, locator);
	}

	/**
	 * Deletes the current object of the iterator. Returns the type id of the deleted object, or
	 * 0 when it was not stored.
	 */
	public int deleteNext(MergeIterator iterator, PageLocator locator) {
		return delete(new ObjectIdentity(iterator.getObjectId(), 0), locator);
	}

	private int delete(ObjectIdentity object, PageLocator locator) {
		long id = object.getObjectId();
		int location = findLocation(id, locator);
		if (location == 0) {
			return 0;
		}
		PageRecord page = getRecordPage(location);
		byte[] old = findRecord(page, id, 0);
		int typeId = 0;
		if (old != null) {
			BinaryBuffer fields = new BinaryBuffer(old, 4);
			fields.skipLong();
			if (dataStore != null) {
				typeId = dataStore.writeFields(object, fields);
			} else {
				typeId = fields.readTypeId();
			}
			removeRecord(page);
		}
		locator.remove(id);
		store.getHeader().addObjects(-1);
		return typeId;
	}
}
