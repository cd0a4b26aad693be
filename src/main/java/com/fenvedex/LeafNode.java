package com.fenvedex;

import java.io.IOException;

/**
 * A B-Tree index page whose entries are object IDs.
 */
public final class LeafNode extends BTreeIndex {

	/**
	 * A two-byte slot field sits at byte 12, and entries begin at byte 15.
	 */
	private static final int SLOT_OFFSET = 12;

	/**
	 * Initializes this node and its key references.
	 */
	protected void init() {
		super.init();
		loadReferences();
	}

	void loadReferences() {
		// Type 15 matches ObjectIdValue's type ID, which insert() and remove() cast to.
		keyValue = Value.forType(16);
		entryValue = Value.forType(15);
	}

	/**
	 * The key types of this node are set by loadReferences().
	 */
	public void setKeyTypes(Value key, Value value) {
	}

	/**
	 * Inserts a given object ID into this index.
	 */
	public void insert(ObjectIdentity id) {
		Value value = entryValue;
		((ObjectIdValue)value).set(id);
		
		// Find leaf and load path in the tree
		LeafNode leaf = null;
		// leaf is always null at this point, so the descent always runs.
		if(leaf == null || leaf.pageId < 0) {
			LeafNode child;
			for(leaf = this; leaf.hasChildren; leaf = child) {
				// Each inner node's slot gives the position of the child page ID to follow.
				// Setting the parent lets a split insert its reference one level up.
				leaf.pos = leaf.readUnsignedShort(SLOT_OFFSET);
				child = (LeafNode)leaf.store.getPage(leaf.readInt());
				child.parent = leaf;
			}
		}
		
		// Make sure that leaf node has enough free space for the new object ID
		if(value.getSize() > leaf.getFreeSpace()) {
			leaf = leaf.splitLeaf(value, false);
		}
		
		// Insert at the leaf level
		leaf.markDirty();
		// New IDs are appended in arrival order, not sorted; remove() therefore searches the leaf.
		leaf.pos = leaf.usedSize; // append at the end
		value.writeValue(leaf);
		leaf.usedSize = leaf.pos;
	}

	/**
	 * Splits this leaf into two parts and updates the
	 * parent index to include reference to the new leaf.
	 */
	private final LeafNode splitLeaf(Value key, boolean update) {
		// Split page and move root position 
		LeafNode leaf = (LeafNode)newNode();
		// Only splits of inner nodes pass true, so the new node is marked as holding child
		// references.
		if(update){ // the new node holds child references
			leaf.setHasChildren(true);
		}
		leaf.setNextPageId(0);
		// The new node is linked directly after this one.
		setNextPageId(leaf.getPageId());
		markDirty();

		// Insert reference into parent index
		LeafNode parent = (LeafNode)this.parent;
		// Splitting the root turns this node into the parent that receives the new reference.
		if(parent == null) {
			resetSlots(); // in order to update slot pointer
			parent = this;
		} else if(parent.getPageId()<0) {
			// A negative ID marks a parent dropped from the cache; ~id recovers the real page ID
			// so it can be reloaded.
			this.parent = parent = (LeafNode)store.getPage(~parent.pageId);
		}
		leaf.parent = parent.insertInto(leaf, key);
		
		return leaf;
	}

	/**
	 * Internally inserts a given node and a given key into this tree. 
	 */
	private LeafNode insertInto(BTreeIndex node, Value key) {
		// Make sure the page has enough free space
		int nodeId = node.getPageId();
		// Space needed: 1 marker byte, the key, and the encoded node ID.
		int newSize = 1 + key.getSize() + BinaryBuffer.sizeOfInt(nodeId);
		if(newSize > getFreeSpace()) {
			// When full, this node splits first and the insert is retried on the new node, which
			// may split again.
			return splitLeaf(key, true).insertInto(node, key);
		}

		// Register as dirty
		markDirty();
		
		// Insert the given object
		pos = usedSize;
		// At position 15 the node is empty, so only the slot and the first child ID are written,
		// with no key.
		if(pos>15) {
			insertBytes(pos, newSize);
			writeByte(1);
			key.writeValue(this);
		}
		// The slot always points at the most recently inserted child reference.
		writeUnsignedShort(SLOT_OFFSET, pos);
		writeInt(nodeId);
		usedSize = pos;

		return this;
	}

	/**
	 * Resets the first slot of this index, so it will point to first inserted key.
	 */
	protected BTreeIndex resetSlots() {
		BTreeIndex index = super.resetSlots();
		// 15 is the position of the first entry.
		writeUnsignedShort(SLOT_OFFSET, 15);
		return index;
	}

	/**
	 * Removes a given object ID from this index.
	 */
	public void remove(ObjectIdentity id) {
		Value value = entryValue;
		((ObjectIdValue)value).set(id);
		
		// Find leaf
		if(hasChildren) {
			((LeafNode)findChild(keyValue,value)).remove(id);
			return;
		}
		
		// Find the entry
		pos = 15; 
		int entryPos = value.find(this, usedSize); 
		if(entryPos < 0) {
			return;
		}
		pos = entryPos;
		// Each entry is an object ID followed by its state.
		skipNumber(); // object ID
		skipInt(); // state

		// Remove the entry
		deleteBytes(entryPos, pos-entryPos);
		// A leaf left without entries is removed from its parent instead of being saved.
		if(usedSize == 15 && parent!=null) {
			parent.removeChild(this);
		} else {
			markDirty();
		}
	}

	/**
	 * Points the slot at the last entry.
	 */
	protected void compact() {
		Value key = entryValue;
		int start = pos;
		pos = 15;
		int root = pos;
		skipInt(); // skip node page ID
		// Each step skips a marker byte, a key and a child page ID. root ends at the last child
		// ID.
		while(pos<usedSize) {
			pos++;
			key.skipValue(this);
			root = pos;
			skipInt(); // skip node page ID
		}
		// pos is restored so the caller's read position is unchanged.
		pos = start;
		writeUnsignedShort(SLOT_OFFSET, root);
	}	
	
	protected void setSlot(int slot) {
		writeUnsignedShort(SLOT_OFFSET, slot);
	}
	
	protected BTreeIndex newNode() {
		return (BTreeIndex)store.newPage(6);
	}

	protected void collectKeys(LongSet ids) throws IOException {
		// Iterate over the entries and store them
		pos = 15;
		int end = usedSize;
		while(pos<end) {
			// Only the object ID is collected; the state is skipped.
			ids.add(readLong());
			skipInt();
		}
	}
	
}
