/*
 * Collects pending class metadata changes and replays them onto a journal page and a blob page.
 * attachTo serializes each class meta into the inherited metaBuffer between OBJECT_START and
 * OBJECT_END step marks, while addRemovedName and addRename queue name changes. applyChanges walks
 * the recorded steps to patch object ids into those bytes, writes each object, and then applies
 * removals and renames. writeState and readState save and restore the same state in matching
 * order, and rollback resets the per-meta values that attachTo and resolveIds set.
 */
package com.fenvedex;

/**
 * Records class metadata together with removed and renamed class names,
 * and applies them to the journal and the blob.
 */
public final class ChangeLog extends ObjectLog {

	private static final int OBJECT_START = 1;
	private static final int OBJECT_END = 2;
	public static final int OBJECT_REFERENCE = 3;
	
	private boolean empty = true;			// change-log is empty?
	
	private int removedNameCount;			// number of removed class names
	private String[] removedNames = new String[2];
	
	private int renameCount;				// number of entries in renames (two per rename)
	private String[] renames = new String[4];

	public ChangeLog() {
		super(new BinaryBuffer(4096));
	}

	public void clear() {
		if (!empty) {
			super.clear();
			removedNameCount = renameCount = 0;
			empty = true;
		}
	}

	public boolean isEmpty() {
		return empty;
	}
	
	// -----------------------------------------------------------------

	public void attachTo(ManagedClassMeta extent) {		
		empty = false;

		// A super meta for which isPrimitive() is true is logged first, recursively, so its
		// metadata comes before the subclass's in metaBuffer.
		ManagedClassMeta superExt = extent.getSuperMeta();
		if (superExt != null && superExt.isPrimitive())
			// log the super class first
			attachTo(superExt);

		// Only a meta with no type code yet gets a state, equal to the object count before it is
		// added; other metas keep their state, which applyChanges uses to choose update over
		// insert.
		if (extent.getTypeCode() == 0)
			extent.setState(objectCount);
		addImpl(extent);

		markStep(OBJECT_START); 

		extent.writeMetadata(metaBuffer, this);
		markStep(OBJECT_END); 
		
		extent.setDefined(false);
	}
	
	public void rollback() {
		// Walks the logged metas from last to first, resetting the defined flag, state and type
		// code that attachTo and resolveIds set.
		for (int i = objectCount; i-- > 0;) {
			ManagedClassMeta meta = (ManagedClassMeta) objects[i];
			meta.setDefined(true);
			meta.setState(0);
			meta.setTypeCode(0);
		}
	}

	// -----------------------------------------------------------------

	public void applyChanges(JournalPage journal, BlobPage blob) {
		
		if (empty) return;
		
		byte[] buffer = metaBuffer.getBytes(); 
		
		int ref2 = 0;
		int ref1 = 0; 
		
		int[] entries = entryKinds;
		int cnt = entryCount;
		int p = 0;				// object index
		ObjectIdentity[] objects = this.objects;
		ObjectIdentity meta;
		
		blob.registerObjects(this.objects, 0, objectCount);
		
		for (int i = 0; i < cnt; ) {
			// Each entry begins with its offset from the previous entry, so ref2 is the running
			// absolute position; for example entries {0,1, 40,3,2, 20,2} give a start at 0, a
			// reference to objects[2] patched at 40, and an end at 60, so 60 bytes are written for
			// that object.
			ref2 += entries[i++]; // offset of this entry
			switch (entries[i++]) {
				case OBJECT_START : // start of an object's data
					ref1 = ref2;
					metaBuffer.setPosition(ref2);
					// Stores the object's id as a four-byte int two bytes into its data.
					BinaryBuffer.writeInt(buffer, ref2 + 2, (int)objects[p].getObjectId());
					break;
				case OBJECT_END : // end of an object's data
					meta = objects[p++];
					if (meta.getState() != 0) {
						journal.writeUpdate(meta, metaBuffer, ref2 - ref1);
						blob.update(meta, buffer, ref1);
					} else { 
						journal.writeNew(meta, metaBuffer, ref2 - ref1);
						blob.insert(meta, buffer, ref1);
					}
					break;
				case OBJECT_REFERENCE : // object reference
					meta = objects[entries[i++]];
					BinaryBuffer.writeInt(buffer, ref2, (int)meta.getObjectId());
					break;
				default :
					throw Logger.newInternalException();
			}
		}
		
		// removed class names
		for (int i = removedNameCount; i-- > 0;) {
			blob.removeClass(removedNames[i]);
		}
		
		// Arguments are evaluated left to right, so with the newName, oldName storage order the
		// first --i reads oldName and the second newName; the last rename added is applied first.
		for (int i = renameCount; i > 0; ) {
			blob.renameClass(renames[--i], renames[--i], journal);
		}
	}

	// ---------------------------------------------------------------------------
	
	public void writeState(BinaryBuffer out) {
		out.writeBoolean(empty);

		if (!empty) {
			super.writeState(out);
			out.writeCompactInt(removedNameCount);
			out.writeStrings(removedNames, removedNameCount);
			out.writeCompactInt(renameCount);
			out.writeStrings(renames, renameCount);
		}
	}
	
	public void resolveIds(BinaryBuffer in) {
		super.resolveIds(in);
		
		// set the type codes from the object ids
		for (ObjectIdentity[] nodes = objects, allocNodes = nodes; ; nodes = allocNodes) {
			for (int i = objectCount; i-- > 0;) {
				ObjectIdentity node = nodes[i];
				((ExpressionType)node).setTypeCode((int)node.getObjectId());
			}
			if (nodes == allocNodes) break;
		}
	}

	public void readState(BinaryBuffer in) {
		empty = in.readBoolean();

		if (!empty) {
			// read objects info; it starts with clear(), which marks the log empty again
			super.readState(in);
			empty = false;

			removedNameCount = in.readCompactInt();
			removedNames = in.readStrings(removedNames, removedNameCount);
			renameCount = in.readCompactInt();
			renames = in.readStrings(renames, renameCount);
		}
	}
	
	// ---------------------------------------------------------------------------
	
	public void addRemovedName(String name) {
		empty = false;
		if (removedNameCount >= removedNames.length)
			removedNames = ArrayUtils.growStringArray(removedNames);
		removedNames[removedNameCount++] = name;
	}

	public void addRename(String oldName, String newName) {
		empty = false;
		// Checks for two free slots, since each rename stores two names; with length 4 and count 2
		// nothing grows, and with count 4 growStringArray is called.
		if (renameCount + 1 >= renames.length)
			renames = ArrayUtils.growStringArray(renames);
		renames[renameCount++] = newName;
		renames[renameCount++] = oldName;
	}
}
