/*
 * Declares the operations of a data store: lifecycle and metadata, reading pages and object data
 * by id or name, fetching changes, opening cursors and running queries, writing and deleting
 * objects and records, locking classes, running tools and making backups. Only signatures and flag
 * constants are fixed here, and implementations supply all behaviour.
 */
package com.fenvedex;

import com.fenvedex.jdo.QueryImpl;

import java.io.IOException;
import java.util.Collection;

/**
 * The data store interface.
 */
public interface DataStore2 {

	int FLAG_0			= 0x0000;
	int FLAG_1			= 0x0001;
	int FLAG_2			= 0x0002;
	/**
	 * FLAG_3 equals FLAG_1 | FLAG_2 (0x1 | 0x2), while each of the other non-zero flags sets a
	 * single bit.
	 */
	int FLAG_3			= 0x0003;
	int FLAG_4			= 0x0004;
	int FLAG_16			= 0x0010;
	int FLAG_32			= 0x0020;
	int FLAG_64			= 0x0040;
	int FLAG_128		= 0x0080;
	int FLAG_256		= 0x0100;
	int FLAG_512		= 0x0200;
	int FLAG_1024		= 0x0400;
	int FLAG_2048		= 0x0800;
	int FLAG_4096		= 0x1000;

	void dispose();
	void close();
	String getDatabaseName();
	long getSize();
	long getTimestamp();
	String[] filterClassNames(String[] names);

	boolean isOpen();
	ClassRegistry getSchema();

	String[] getIndexNames();
	String[] getClassNames();

	byte[] readPage(int pageId);
	byte[] readPageByName(String name);

	int getClassId(String className);
	byte[] readObjectData(long source, int classId, int offset, long size);
	/**
	 * The mask here is an int, while fetch takes a long mask.
	 */
	byte[] readObjectsByIds(long[] ids, int mask, long size);

	byte[] readObjectDataByName(String className, int offset, long size);

	// -- Fetching:

	void fetch(ChangeLog changeLog, CommandBuffer removedObjects,
			PendingChanges changeData, long mask);

	// -- Query execution:

	ObjectIterator openCursor(DatabaseSession session, String className, boolean polymorphic);
	/**
	 * The timeout is typed as Object, so its format is left to the implementation.
	 */
	Collection executeQuery(DatabaseSession session, QueryImpl query, Object timeout);

	// -- Updates:

	void writeObject(long id, int classId, long size);
	void updateRecord(int field, long size);
	void deleteObject(long id);

	void flush();

	// -- Record storage:

	void writeRecord(long id, int size, long timestamp);
	void writeRecords(long[] ids, int field, int mode, long timestamp);
	void deleteRecord(long timestamp);

	// -- Schema manipulation:

	boolean lockClass(String name, boolean schema, long timestamp);
	void unlockClass(String name, long timestamp);

	// -- Tools:

	ToolThread runTool(final String name, final String[] params);

	// -- Maintenance:

	void backup(String backupFolderPath) throws IOException;

}
