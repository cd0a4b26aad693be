package com.fenvedex;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * The physical storage of the database manages its pages. Each page is stored
 * in the database file as a block of well known size of bytes (1kb by default).
 */
public class PageStore implements FieldKinds {
	
	/**
	 * Valid page sizes run from 512 to 65536 bytes; a file whose stored page size falls outside
	 * this range is rejected on load.
	 */
	private static final int DEFAULT_PAGE_SIZE = 1024; // bytes
	private static final int MIN_PAGE_SIZE = 512;
	private static final int MAX_PAGE_SIZE = 65536; 

	/**
	 * The file grows by this many zero-filled pages at a time, not one page per allocation.
	 */
	private static final int EXTEND_PAGES = 10;

	public static final int BUFFER_SIZE = 10240;
	
	private File file;
	private RandomAccessFile raf;
	/**
	 * When this property is true, no recovery file is opened and flushed pages go straight to the
	 * database file.
	 */
	private boolean noRecovery = Boolean.getBoolean("com.fenvedex.store.no-recovery");
	private File recoveryFile;
	private RandomAccessFile recoveryRaf;
	/**
	 * Number of page records currently held in the recovery file after its 4-byte count.
	 */
	private int recoveryCount;
	/**
	 * Limit in pages; once a flush would pass it, the recovery file is rewritten from its start.
	 */
	private int recoveryMaxSize;
	
	private HeaderPage header;
	private int pageSize;
	
	/** Cache pages so they're not re-opened all the time */
	private WeakObjectCache pageCache = new WeakObjectCache();

	/** Whether the files are synced to disk after writing */
	private boolean syncWrites = Boolean.getBoolean("com.fenvedex.sync");

	/** The pages that changed since the last save invocation */
	private PageRecord[] dirtyPages = new PageRecord[100];
	private int dirtyCount;

	/* A page-sized buffer used for extending the file and for recovery */
	public byte[] buffer;
	
	/**
	 * Opens the database (a new database is created if allowed)
	 */
	public PageStore(String path, boolean create) {
		// The recovery file is opened before the existence check, so it is present for both
		// loading and creating.
		openFile(path);
		if(file.exists()) {
			loadDatabase();
		} else if(create) {
			create();
		} else {
			closeFiles();
			if(!noRecovery && recoveryFile.length() == 0) {
				recoveryFile.delete();
			}
			throw Logger.newDataStoreException("Database is not found");
		}
	}

	private void openFile(String path) {
		this.file = new File(path);

		// Open the recovery file unless recovery is disabled
		if(!noRecovery) {
			openRecoveryFile();
		}
	}

	private void openRecoveryFile() {
		String recoveryPath = System.getProperty("com.fenvedex.recovery.path");
		if(recoveryPath == null) {
			recoveryPath = file.getParent();
		}
		// For example, a database file "db.odb" gets the recovery file ".$db.odb$", placed in the
		// same directory unless a recovery path property is set.
		this.recoveryFile = new File(recoveryPath, 
				".$" + file.getName() + "$");
		this.recoveryMaxSize = Integer.getInteger("com.fenvedex.recovery.size.max",500); // max 500 pages by default
		try {
			this.recoveryRaf = new RandomAccessFile(recoveryFile, "rw");
		} catch(IOException ex) {
			// Try again after ensuring parents were created
			try {
				recoveryFile.getParentFile().mkdirs();
				recoveryRaf = new RandomAccessFile(recoveryFile, "rw");
			} catch(IOException ex2) {
				// The first failure is reported, not the retry's.
				throw Logger.newDataStoreException("Failed to create database recovery file", ex);
			}
		}
	}

	/**
	 * Closes the open database and recovery file handles, ignoring errors
	 */
	private void closeFiles() {
		try {
			if(raf != null) {
				raf.close();
			}
		} catch(IOException ex) {
		}
		try {
			if(recoveryRaf != null) {
				recoveryRaf.close();
			}
		} catch(IOException ex) {
		}
	}

	/**
	 * Allocates the shared buffer according to the current page size
	 */
	private void allocateBuffer() {
		this.buffer = new byte[pageSize];
	}

	/**
	 * Loads an existing database file
	 */
	private void loadDatabase() {
		try {
			// Determine whether the database file is locked 
			File temp = new File(file.getAbsolutePath() + "$tmp");
			// Renaming the file away and back serves as the lock test. The file counts as locked
			// only when that round trip fails while a directory can still be created and removed
			// under the temporary name.
			if(!(file.renameTo(temp) && temp.renameTo(file)) &&
					(temp.mkdirs() && temp.delete())) {
				throw Logger.newDataStoreException("Database is locked by another user");
			}
			
			// Open the file
			raf = new RandomAccessFile(file, "rw");
			// The file starts with a signature followed by the page size as an int.
			HeaderPage.readSignature(raf);
			pageSize = raf.readInt();
			
			// Check page size
			if(pageSize < MIN_PAGE_SIZE || pageSize > MAX_PAGE_SIZE) {
				throw Logger.newDataStoreException("Bad format for ODB file");
			}
			// recover() reads pages into this buffer, so it must exist before recovery runs.
			allocateBuffer();
			
			// Restore from existing recovery file (if any)
			if(!noRecovery) {
				// Recovery runs before page 0 is read, so the header reflects any replayed pages.
				recover();
			}
			
			// Read header page
			header = (HeaderPage)readPage(0);	
			
		} catch(IOException ex) {
			closeFiles();
			throw Logger.newDataStoreException("Failed to open database file", ex);
		} catch(RuntimeException ex) {
			closeFiles();
			throw ex;
		}
	} 

	/**
	 * Create a new database file
	 */
	private void create() {
		try {
			pageSize = DEFAULT_PAGE_SIZE;
			allocateBuffer();

			// Create header-page
			header = new HeaderPage();
			// The header is always page 0, with type 1.
			header.set(this, 0, 1, new byte[DEFAULT_PAGE_SIZE]);
			header.init();

			// Create database file
			File parent = file.getParentFile();
			if(parent != null && !parent.exists()) { // make sure parents are created
				parent.mkdirs();
			}
			raf = new RandomAccessFile(file, "rw");

			// Extend pages
			extend(EXTEND_PAGES);
			
			// Page 1
			if(newPage(2).pageId != 1) {
				// A fresh store hands out IDs 1 to 4 in order. Other code relies on this fixed
				// layout, which is why IDs up to 4 are treated specially.
				throw Logger.newInternalException();
			}
			
			// Save context (Page 2)
			JournalPage save = (JournalPage)newPage(7);
			if(save.pageId != 2) {
				throw Logger.newInternalException();
			}
			
			// Objects ID index (Page 3)
			BTreeIndex objectIds = (BTreeIndex)newPage(5);
			objectIds.setKeyTypes(Value.forType(10), Value.forType(15));
			if(objectIds.pageId != 3) {
				throw Logger.newInternalException();
			}
			
			// Page locator (Page 4)
			PageLocator locations = (PageLocator)newPage(3);
			if(locations.pageId != 4) {
				throw Logger.newInternalException();
			}
			locations.initSlots();
			
			// Save initial structure
			flush(save);
			
		} catch(IOException ex) {
			closeFiles();
			throw Logger.newDataStoreException("Failed to create database file", ex);
		}

	}

	/**
	 * Closes the database file.
	 */
	public void close() {
		// Close the file
		try {
			// The main file is synced and closed before the recovery file is deleted. A normal
			// close therefore leaves nothing to replay on the next open.
			if(syncWrites) {
				raf.getFD().sync();
			}
			raf.close();
		} catch(Exception ex) {
			Logger.getRoot().logFatal(ex);
		}
		
		// Close the recovery file
		if(!noRecovery) {
			try {
				recoveryRaf.close();
				recoveryFile.delete();
			} catch(Exception ex) {
				Logger.getRoot().logFatal(ex);
			}
		}
	}

	/**
	 * Returns the database header page instance.
	 */
	public HeaderPage getHeader() {
		return header;
	}

	/**
	 * Returns the size of a single page in this database file.
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Returns the known ratio of the used pages in this store.
	 */
	public float getUsedRatio() {
		return header.getUsedRatio();
	}

	/**
	 * Returns the number of pages in this store.
	 */
	public int getPageCount() {
		return header.getPageCount();
	}

	/**
	 * Create a new page of the database by assigning the next available page ID.
	 * Extend the database file if more space is needed for this new page.
	 */
	public PageRecord newPage(int type) {
		PageRecord page = createPage(type);

		// Allocate ID
		int pageId = header.allocatePageId();
		// An allocated ID past the current page count means the file must grow before the page is
		// written.
		if(pageId >= header.getPageCount()) {
			// Extend the file if needed
			extend(EXTEND_PAGES);
		}

		// Create new page
		page.set(this, pageId, type, new byte[pageSize]);
		page.init();
		// Fixed structure pages (ID 4 or less) and type 10 pages never enter the page cache.
		if(pageId > 4 & type != 10) {
			pageCache.put(page);
		} 

		return page;
	}
	
	/**
	 * Extends this database store, e.g. by adding new pages.
	 */
	protected void extend(int numOfPages) {
		appendPages(numOfPages);
	}

	/**
	 * Extends this database store at its end.
	 */
	protected void appendPages(int numOfPages) {
		// The header's page count is raised before the bytes are written.
		header.addPages(numOfPages);
		try {		
			RandomAccessFile ras = raf; 

			// Move to end of file
			ras.seek(ras.length());

			// Fill with zeroes
			byte[] buf = buffer;
			// The buffer is shared with recovery, so it is zeroed again before each use.
			Arrays.fill(buf, (byte)0);
			while(numOfPages-- > 0) {
				ras.write(buf);
			}

		} catch(IOException ex) {
			throw Logger.newFatalDataStoreException("Failed to extend the database (disk is full)", ex);
		}		
	}

	/**
	 * Removes a given page from this database file.
	 * The given instance is marked as deleted!
	 */
	public void freePage(PageRecord page) {
		// Update used status in header
		int pageId = page.pageId;
		header.freePageId(pageId);

		// Notify page
		page.onLoaded();

		// Unregister from the cache and mark as removed
		if(pageId > 4 & page.getType() != 10) {
			pageCache.remove(pageId);
			// XOR with all ones equals bitwise NOT, so 7 becomes -8. flush() skips pages with
			// negative IDs.
			page.pageId ^= 0xFFFFFFFF; 
		}
	}

	/**
	 * Returns an existing page instance from this database file.
	 */
	public PageRecord getPage(int pageId) {
		PageRecord page = pageCache.get(pageId);
		if(page != null) {
			page.onUnloaded();
		} else {
			page = readPage(pageId);
			pageCache.put(page);
		}
		return page;	
	}

	/**
	 * Creates a new B-tree index page of the given type.
	 */
	public BTreeIndex createIndex(int type) {
		return (BTreeIndex) newPage(type);
	}

	/**
	 * Returns the B-tree index whose root page has the given ID.
	 */
	public BTreeIndex getIndex(int pageId) {
		return (BTreeIndex) getPage(pageId);
	}

	/**
	 * Returns an existing page instance from this database file without using the page cache.
	 */
	public PageRecord readPage(int pageId) {
		// Read page bytes
		byte[] pageData = readPageBytes(pageId);
			
		// Load the page by creating an instance matching the content
		int type = pageData[0];
		PageRecord page = createPage(type);
		page.set(this, pageId, type, pageData);
		
		// Load data from page body
		page.readUsedSize();
		
		return page;	
	}
	
	/**
	 * Reads the bytes of a given page from the database file.
	 */
	public byte[] readPageBytes(int pageId) {
		// Read page bytes
		byte[] buf = new byte[pageSize];
		try {
			RandomAccessFile raf = this.raf;
			// The long multiplication keeps large offsets from overflowing; page 3,000,000 at 1024
			// bytes is past 2^31.
			raf.seek(pageId * (long)pageSize);
			raf.readFully(buf);
		} catch(IOException ex) {
			throw Logger.newFatalDataStoreException(
					"Error reading database page #" + pageId, ex);
		}
		
		return buf;
	}
	
	/**
	 * Registers a given page as dirty.
	 */
	void addDirty(PageRecord page){
		PageRecord[] dirtyPages = this.dirtyPages;
		// Capacity doubles when full, for example from 100 to 200.
		if(dirtyCount >= dirtyPages.length) {
			PageRecord[] t = new PageRecord[dirtyPages.length << 1];
			ObjectDbInfo.arraycopy(this.dirtyPages, 0, t, 0, dirtyCount);
			this.dirtyPages = dirtyPages = t;
		}
		dirtyPages[dirtyCount++] = page;
	}
	
	/**
	 * Saves all the pages that are marked as dirty in the database file.
	 */
	public void flush(JournalPage save){
		if(dirtyCount==0) return;
		
		// Prepare the header and the save context for saving
		header.prepareSave();
		if(save!=null && save.dirty) {
			save.updateContent();
		}

		// Sort all the dirty pages
		Arrays.sort(this.dirtyPages, 0, dirtyCount);

		// Skip removed pages and write the headers of the others
		int start = 0;
		// Only leading entries with negative IDs are skipped; the writes below check each ID
		// again.
		for(int count=dirtyCount; start<count && dirtyPages[start].pageId<0; start++);
		for(int i=start; i<dirtyCount; i++)
			dirtyPages[i].writeHeader();
		PageRecord[] dirtyPages = this.dirtyPages;
		
		// Write to recovery first and sync if needed
		if(!noRecovery) {
			// Pages go to the recovery file, synced if requested, before the database file. A
			// crash partway through the main write can then be replayed.
			writeRecovery(start);
		}
		
		// Write to the database file
		try {
			for(int i=start, count=dirtyCount; i<count; i++) {
				PageRecord page = dirtyPages[i];
				if(page.pageId>=0) {
					writePageBytes(page.pageId, page.getBytes());
					page.dirty = false;
				}
			}
			
			// Clear up and make sure new dirty records will be registered
			Arrays.fill(dirtyPages, 0, dirtyCount, null);
			dirtyCount = 0;
			
		} catch(Throwable ex) {
			Logger.getRoot().logFatal(ex);
						
			// Clear the dirty flags
			for(int i=start, count=dirtyCount; i<count; i++) {
				dirtyPages[i].dirty = false;
			}
			
			// Try to restore from recovery file 
			allocateBuffer();
			if(!noRecovery) {
				recover();
			}
			
			throw Logger.newFatalDataStoreException("Failed to write to the database", 
					ex instanceof Exception? (Exception)ex : null);
		}
	}

	private void writePageBytes(int pageId, byte[] pageData) throws IOException {
		RandomAccessFile raf = this.raf;
		// The offset is computed in long arithmetic, as in readPageBytes.
		raf.seek(pageId * (long)pageSize);
		// A page buffer that grew past the page size (BinaryBuffer.ensureCapacity) would
		// overwrite the next page, so only the page's own bytes are written.
		raf.write(pageData, 0, pageSize);
	}

	/**
	 * Cancels saving of all the cached pages that are marked as dirty.
	 */
	public void discardDirty() {
		WeakObjectCache pageCache = this.pageCache;
		PageRecord[] dirtyPages = this.dirtyPages;
		for(int i=dirtyCount; i-->0; ) {
			PageRecord page = dirtyPages[i];
			int pid = page.pageId;
			// Pages above the fixed range leave the cache and get a negative ID (~pid), so later
			// lookups reload them from disk. Pages 1 to 4 keep their IDs.
			if(pid > 4) {
				pageCache.remove(pid);
				page.pageId = ~pid;
			}
			page.dirty = false;
		}
		Arrays.fill(dirtyPages, 0, dirtyCount, null);
		dirtyCount = 0;
		header.discardChanges();
	}

	private PageRecord createPage(int type) {
		// Type codes 1 to 10 match the first byte stored in each page; any other value throws.
		switch(type) {
		case 1: return new HeaderPage();
		case 2: return new BlobPage();
		case 3: return new PageLocator();
		case 4: return new LocationIndexPage();
		case 5: return new BTreeIndex();
		case 6: return new LeafNode();
		case 7: return new JournalPage();
		case 8: return new FreePage();
		case 9: return new ChainedRecord();
		case 10: return new DataPage();
		default: throw Logger.newInternalException();
		}
	}

	/**
	 * Internally finds a page of a given type in the database file
	 */
	PageRecord findPage(int lowest, boolean[] pageTypes) {
		// This is a linear scan from the lowest ID. pageTypes is indexed by type code, so it needs
		// at least 11 entries.
		for(int pageId=lowest; pageId<header.getPageCount(); pageId++) {
			
			if(header.isPageUsed(pageId)) {
				PageRecord pageInstance = pageCache.get(pageId);
				if(pageInstance!=null && pageTypes[pageInstance.getType()]) {
					pageInstance.onUnloaded();
					return pageInstance;	
				}
				byte[] pageData = readPageBytes(pageId);
				int type = pageData[0];
				// A match read from disk is returned without being added to the cache.
				if(pageTypes[type]) {
					PageRecord page = createPage(type);
					page.set(this, pageId, type, pageData);
					page.readUsedSize();
					return page;	
				}
			}
		}		
		
		return null;
	}

	/**
	 * Checks whether a page with a given ID is in use.
	 */
	public boolean isPageUsed(int pageId) {
		return header.isPageUsed(pageId);
	}

	private void writeRecovery(int start) {
		PageRecord[] dirty = dirtyPages;
		int dirtyCount = this.dirtyCount;
		int pos = recoveryCount;
		try {
			RandomAccessFile recovery = recoveryRaf;
			// Reset recovery signature if max size is exceeded
			if(pos+(dirtyCount-start) > recoveryMaxSize) {
				if(syncWrites) { // sync the main file since recovery is about to be overwritten
					raf.getFD().sync();
				}
				pos = 0;
				recoveryCount = 0;
				// The count on disk is cleared before any record is overwritten, so the old count
				// never stands over new records.
				recovery.seek(0);
				recovery.writeInt(0);
			}
						
			// Write all pages marked as dirty
			// Layout: a 4-byte count, then records of a 4-byte page ID plus page data. With
			// 1024-byte pages, record k starts at 4 + k*1028.
			recovery.seek(4+pos*(pageSize+4));
			for(int i=start; i<dirtyCount; i++) {
				PageRecord page = dirty[i];
				if(page.pageId >= 0) {
					recovery.writeInt(page.pageId);
					recovery.write(page.getBytes(), 0, pageSize);
					pos++;
				}
			}
			
			// Set valid pages signature
			recovery.seek(0);
			recoveryCount = pos;
			recovery.writeInt(pos);	
			
			// Ensure written to disk if requested
			if(syncWrites) {
				recovery.getFD().sync();
			}
		} catch(Exception ex) {
			throw Logger.newDataStoreException("Failed to create recovery file", ex);
		}
	}

	private void recover() {
		// Restore database file from recovery file (if truncated then ignore)
		try {
			RandomAccessFile recovery = recoveryRaf;
			// A file shorter than 4 bytes has no count and is ignored.
			if(recovery.length() < 4) {
				return; // file is too short to store an int
			}
			recovery.seek(0);
			int count = recovery.readInt();
			if(count == 0) {
				return; // nothing to recover
			}
			byte[] buf = buffer;
			// Records are replayed in file order, so a later copy of the same page wins.
			while(count-- > 0) {
				int pageId = recovery.readInt();
				recovery.readFully(buf);
				writePageBytes(pageId, buf);
			}
			
			// Ensure written to disk if requested
			if(syncWrites) {
				raf.getFD().sync();
			}
			
			// Clear signature
			recovery.seek(0);
			// A count of zero marks the file as holding nothing to replay.
			recovery.writeInt(0);
			recoveryCount = 0;
			
		} catch(Exception ex) {
			throw Logger.newDataStoreException("Failed to recover database", ex);
		}		
	}

	public void clearCache() {
		pageCache.purgeCollected();
	}

	/**
	 * Returns the value of some statistic attribute of this page-store.
	 */
	public String getAttribute(String name) {
		if("size".equals(name)) {
			return String.valueOf(getSize());
		} else if("version".equals(name)) {
			return null;
		} else if("defragmentationTime".equals(name)) {
			return null;
		} else if("fullBackupTime".equals(name)) {
			return null;
		} else if("incBackupTime".equals(name)) {
			return null;
		}
		return header.getAttribute(name);
	}
	
	/**
	 * Returns the physical file size of this page-store.
	 */
	long getSize() {
		try {
			return raf.length();
		} catch(IOException e1) {
			// If the open handle fails, the length comes from the file system instead.
			return file.length();
		}
	}
	
	/**
	 * Writes a copy of the database file, as flushed, to the given path.
	 */
	public void copyTo(String filename) throws IOException {
		File target = new File(filename).getAbsoluteFile();
		// A copy onto the database file itself is the file as it stands; truncating it would
		// empty the database.
		if (target.getCanonicalFile().equals(file.getCanonicalFile())) {
			return;
		}
		File parent = target.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		RandomAccessFile copy = new RandomAccessFile(target, "rw");
		try {
			copy.setLength(0);
			byte[] buf = new byte[pageSize];
			long length = raf.length();
			raf.seek(0);
			for (long done = 0; done < length; done += pageSize) {
				raf.readFully(buf);
				copy.write(buf);
			}
			if (syncWrites) {
				copy.getFD().sync();
			}
		} finally {
			copy.close();
		}
	}

	/**
	 * Reopens the underlying file under a given name
	 */
	public void reopen(String filename) throws IOException {
		try {
			// Header, page size, cache and dirty list are kept; only the underlying files change.
			close();
			openFile(filename);
			raf = new RandomAccessFile(file.getAbsoluteFile(), "rw");
		} catch(IOException e) {
			throw Logger.newInternalException();
		}
	}
	
}
