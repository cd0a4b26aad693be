/*
 * Declares the cursor page operations: a seek or resetCursor sets the cursor, insert, replace,
 * remove and retrieve act on it, mark and restoreMark save and restore it, and the visit methods
 * walk every entry.
 */
package com.fenvedex;

import java.io.IOException;

public interface PageOps {
	
	// Key based cursor operations
	boolean seekKey(long objectId);
	
	void resetCursor();
	
	boolean seekInt(int keyId);
	
	// Cursor based insertion and deletion
	void insert(byte[] data, int keyId, int bufferId, JournalPage transactionLog);
	boolean replace(byte[] data, int keyId, int bufferId, JournalPage transactionLog);
	void remove(JournalPage transactionLog);
	byte[] retrieve();
	
	// For setting the cursor position
	BinaryBuffer positionBuffer();
	void mark();
	void restoreMark();

	void visitIndexes(ExtentBuilder builder) throws IOException;

	void visitChildren(ClassRegistry current, EventSink creator) throws IOException;
	void visitRows(FieldSink writer, ClassRegistry current);
	
	void visitAll(DataStore rebuilder);
	
}
