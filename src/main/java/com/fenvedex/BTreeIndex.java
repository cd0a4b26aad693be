package com.fenvedex;

import java.io.IOException;
import java.util.ArrayList;

import javax.jdo.JDOUserException;

/**
 * A B-tree index page (type 5): the root-name index (page 3) and the field indexes. The index
 * keeps (key, value) entries ordered by key, then by value; the value holds the object id
 * (ObjectIdValue or RecordFields). The root page's id is the id of the index and never changes:
 * when the root splits, its content moves to a new page below it.
 * <p>
 * Layout: bytes 6-9 the id of the next page on the same level, byte 10 flags (1: inner node, 2:
 * exclusive index), byte 11 the key kind, bytes 12-13 a slot that LeafNode uses, byte 14 the
 * value kind, then the entries from byte 15. A leaf holds [key][value] entries. An inner node
 * holds the id of its first child (4 bytes), then for each further child a marker byte 1, a
 * separator [key][value] (the first entry of that child) and the child id. LeafNode, the extent
 * tree of a class, uses the same layout with an empty key.
 */
public class BTreeIndex extends PageRecord {

	/**
	 * Decides on each entry of collect: TRUE adds its id, FALSE skips it, null ends the walk.
	 */
	public interface Evaluator {
		Boolean evaluate();
	}

	private static final int NEXT_OFFSET = 6;
	private static final int FLAGS_OFFSET = 10;
	private static final int KEY_KIND_OFFSET = 11;
	private static final int VALUE_KIND_OFFSET = 14;
	static final int ENTRIES_OFFSET = 15;

	private static final int FLAG_CHILDREN = 1;
	private static final int FLAG_EXCLUSIVE = 2;

	// The key and value holders of the index.
	Value keyValue;
	Value entryValue;

	// True for an inner node.
	boolean hasChildren;

	// The node above, while a path through the tree is followed; null at the root.
	BTreeIndex parent;

	protected void init() {
		super.init();
		usedSize = ENTRIES_OFFSET;
		hasChildren = false;
		parent = null;
	}

	protected void readUsedSize() {
		super.readUsedSize();
		hasChildren = (data[FLAGS_OFFSET] & FLAG_CHILDREN) != 0;
		parent = null;
		loadReferences();
	}

	/**
	 * Creates the holders from the kinds stored in the page.
	 */
	void loadReferences() {
		int keyKind = data[KEY_KIND_OFFSET];
		int valueKind = data[VALUE_KIND_OFFSET];
		keyValue = keyKind != 0 ? Value.forType(keyKind) : null;
		entryValue = valueKind != 0 ? Value.forType(valueKind) : null;
	}

	/**
	 * Sets the key and value holders, and stores their kinds in the page.
	 */
	public void setKeyTypes(Value key, Value value) {
		keyValue = key;
		entryValue = value;
		data[KEY_KIND_OFFSET] = (byte)key.getTypeCode();
		data[VALUE_KIND_OFFSET] = (byte)value.getTypeCode();
		markDirty();
	}

	public Value getKeyHolder() {
		return keyValue;
	}

	public Value getValueHolder() {
		return entryValue;
	}

	/**
	 * A new, empty holder of the key kind.
	 */
	public Value createKey() {
		return keyValue.newInstance();
	}

	/**
	 * The id of the index: the id of its root page. It is negative once the page was dropped by
	 * a rollback.
	 */
	public int getIndexId() {
		return pageId;
	}

	public void setExclusive(boolean exclusive) {
		setFlag(FLAG_EXCLUSIVE, exclusive);
	}

	private boolean isExclusive() {
		return (data[FLAGS_OFFSET] & FLAG_EXCLUSIVE) != 0;
	}

	void setHasChildren(boolean value) {
		hasChildren = value;
		setFlag(FLAG_CHILDREN, value);
	}

	private void setFlag(int flag, boolean value) {
		if (value) {
			data[FLAGS_OFFSET] |= (byte)flag;
		} else {
			data[FLAGS_OFFSET] &= (byte)~flag;
		}
		markDirty();
	}

	void setNextPageId(int id) {
		setInt(NEXT_OFFSET, id);
		markDirty();
	}

	// ---------------------------------------------------------------------------------------------
	// Hooks of the node layout (LeafNode keeps a slot that points at its last child reference)

	/**
	 * Moves the content of this root node to a new node, and makes this node an inner node whose
	 * only child is that node, which is returned.
	 */
	protected BTreeIndex resetSlots() {
		BTreeIndex node = newNode();
		swapBuffers(node);
		node.usedSize = usedSize;
		node.hasChildren = hasChildren;
		node.parent = this;
		node.markDirty();
		// This node got the new node's fresh bytes; the kinds and the exclusive flag stay here.
		byte[] old = node.data;
		data[KEY_KIND_OFFSET] = old[KEY_KIND_OFFSET];
		data[VALUE_KIND_OFFSET] = old[VALUE_KIND_OFFSET];
		data[FLAGS_OFFSET] = (byte)(old[FLAGS_OFFSET] & FLAG_EXCLUSIVE);
		setHasChildren(true);
		setNextPageId(0);
		pos = ENTRIES_OFFSET;
		writeInt(node.getPageId());
		usedSize = pos;
		markDirty();
		return node;
	}

	/**
	 * Points the slot at the last child reference after a removal.
	 */
	protected void compact() {
	}

	/**
	 * Records the position of the last inserted child reference.
	 */
	protected void setSlot(int slot) {
	}

	/**
	 * Creates a node of this tree.
	 */
	protected BTreeIndex newNode() {
		BTreeIndex node = (BTreeIndex)store.newPage(type);
		node.data[KEY_KIND_OFFSET] = data[KEY_KIND_OFFSET];
		node.data[VALUE_KIND_OFFSET] = data[VALUE_KIND_OFFSET];
		node.data[FLAGS_OFFSET] = (byte)(data[FLAGS_OFFSET] & FLAG_EXCLUSIVE);
		node.keyValue = keyValue;
		node.entryValue = entryValue;
		return node;
	}

	/**
	 * Adds the object ids of the entries of this leaf to the set.
	 */
	protected void collectKeys(LongSet ids) throws IOException {
		Value value = entryValue.newInstance();
		pos = ENTRIES_OFFSET;
		while (pos < usedSize) {
			keyValue.skipValue(this);
			value.readValue(this);
			ids.add(idOf(value));
		}
	}

	private BTreeIndex getNode(int id) {
		return (BTreeIndex)store.getPage(id);
	}

	/**
	 * The object id held by a value holder of the index.
	 */
	private static long idOf(Value value) {
		if (value instanceof RecordFields) {
			return ((RecordFields)value).getObjectId();
		}
		Object identity = value.get();
		return identity instanceof ObjectIdentity ? ((ObjectIdentity)identity).getObjectId() : 0;
	}

	private void skipPair(BinaryBuffer node) {
		keyValue.skipValue(node);
		entryValue.skipValue(node);
	}

	// ---------------------------------------------------------------------------------------------
	// Inner nodes

	/**
	 * Returns the child of this inner node that holds the place of (key, value): the last child
	 * whose separator is not above it. The child's parent is set to this node.
	 */
	BTreeIndex findChild(Value key, Value value) {
		pos = ENTRIES_OFFSET;
		int child = readInt();
		while (pos < usedSize) {
			pos++;	// marker
			int c = key.compare(this);
			boolean right;
			if (c > 0) {
				entryValue.skipValue(this);
				right = true;
			} else if (c < 0 || value == null) {
				right = false;
			} else {
				right = value.compare(this) >= 0;
			}
			if (!right) {
				break;
			}
			child = readInt();
		}
		BTreeIndex node = getNode(child);
		node.parent = this;
		return node;
	}

	/**
	 * Removes the reference to a child from this inner node and frees the child's page. A node
	 * left without children is removed from its own parent; the root becomes an empty leaf.
	 */
	void removeChild(BTreeIndex child) {
		int childId = child.getPageId();
		pos = ENTRIES_OFFSET;
		int first = readInt();
		if (first == childId) {
			if (pos >= usedSize) {
				usedSize = ENTRIES_OFFSET;
			} else {
				// The next child becomes the first: its marker and separator go.
				pos++;
				skipPair(this);
				deleteBytes(ENTRIES_OFFSET, pos - ENTRIES_OFFSET);
			}
		} else {
			while (pos < usedSize) {
				int start = pos;
				pos++;
				skipPair(this);
				if (readInt() == childId) {
					deleteBytes(start, pos - start);
					break;
				}
			}
		}
		markDirty();
		store.freePage(child);
		if (usedSize == ENTRIES_OFFSET) {
			if (parent != null) {
				parent.removeChild(this);
				return;
			}
			setHasChildren(false);
		}
		compact();
	}

	/**
	 * The child ids of this inner node.
	 */
	private IntList getChildren() {
		IntList ids = new IntList(16);
		pos = ENTRIES_OFFSET;
		ids.add(readInt());
		while (pos < usedSize) {
			pos++;
			skipPair(this);
			ids.add(readInt());
		}
		return ids;
	}

	// ---------------------------------------------------------------------------------------------
	// Walks

	/**
	 * Receives the leaf entries of a walk, positioned at the start of each.
	 */
	private interface EntryVisitor {
		/**
		 * Returns false to end the walk.
		 */
		boolean visit(BTreeIndex leaf, int start);
	}

	/**
	 * Visits the leaf entries in order, from the first whose key is not below from (all when
	 * from is null). Returns false when the visitor ended the walk.
	 */
	private boolean walk(BTreeIndex node, Value from, EntryVisitor visitor) {
		if (!node.hasChildren) {
			node.pos = ENTRIES_OFFSET;
			if (from != null) {
				while (node.pos < node.usedSize) {
					int start = node.pos;
					if (from.compare(node) <= 0) {
						node.pos = start;
						break;
					}
					entryValue.skipValue(node);
				}
			}
			while (node.pos < node.usedSize) {
				int start = node.pos;
				if (!visitor.visit(node, start)) {
					return false;
				}
				node.pos = start;
				skipPair(node);
			}
			return true;
		}
		// A child holds the entries from its separator up to the next one, so it is passed over
		// when the next separator's key is below from.
		IntList children = new IntList(16);
		node.pos = ENTRIES_OFFSET;
		int child = node.readInt();
		while (node.pos < node.usedSize) {
			node.pos++;
			int start = node.pos;
			boolean below = from != null && from.compare(node) > 0;
			node.pos = start;
			skipPair(node);
			if (!below) {
				children.add(child);
			}
			child = node.readInt();
		}
		children.add(child);
		for (int i = 0; i < children.size(); i++) {
			if (!walk(getNode(children.get(i)), from, visitor)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the value of the first entry whose key equals the given key (or, when exact is
	 * false, is not below it), or null.
	 */
	public Value find(final Value key, final boolean exact) {
		final Value[] result = new Value[1];
		walk(this, key, new EntryVisitor() {
			public boolean visit(BTreeIndex leaf, int start) {
				if (!exact || key.compare(leaf) == 0) {
					leaf.pos = start;
					keyValue.skipValue(leaf);
					Value value = entryValue.newInstance();
					value.readValue(leaf);
					result[0] = value;
				}
				return false;
			}
		});
		return result[0];
	}

	/**
	 * Walks the entries from the first whose key is not below from (from the start when from is
	 * null), reads each key into the candidate and adds the entry's object id to the result when
	 * the evaluator answers TRUE. The walk ends when it answers null.
	 */
	public void collect(Value from, final Evaluator evaluator, final Value candidate, final LongSet result) {
		final Value value = entryValue.newInstance();
		walk(this, from, new EntryVisitor() {
			public boolean visit(BTreeIndex leaf, int start) {
				candidate.readValue(leaf);
				Boolean answer = evaluator.evaluate();
				if (answer == null) {
					return false;
				}
				if (answer.booleanValue()) {
					value.readValue(leaf);
					result.add(idOf(value));
				}
				return true;
			}
		});
	}

	/**
	 * The keys of the index, as strings (the names of the root-name index).
	 */
	public String[] getNames() {
		final ArrayList names = new ArrayList();
		final Value key = keyValue.newInstance();
		walk(this, null, new EntryVisitor() {
			public boolean visit(BTreeIndex leaf, int start) {
				key.readValue(leaf);
				names.add(String.valueOf(key.get()));
				return true;
			}
		});
		return (String[])names.toArray(new String[names.size()]);
	}

	/**
	 * Adds the object id of every entry to the set: the roots named in the root-name index, or
	 * the members of an extent tree.
	 */
	public void addRoots(LongSet set, DataStore database, GarbageCollector gc) throws IOException {
		addIds(this, set);
	}

	private void addIds(BTreeIndex node, LongSet set) throws IOException {
		if (node.hasChildren) {
			IntList children = node.getChildren();
			for (int i = 0; i < children.size(); i++) {
				BTreeIndex child = getNode(children.get(i));
				child.parent = node;
				addIds(child, set);
			}
		} else {
			node.collectKeys(set);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Changes

	/**
	 * Inserts an entry. An exclusive index refuses a second entry with an equal key by throwing
	 * JDOUserException("UNIQUE").
	 */
	public void insert(Value key, Value value) {
		if (isExclusive() && find(key, true) != null) {
			throw new JDOUserException("UNIQUE");
		}
		int size = key.getSize() + value.getSize();
		// At least two entries must fit in a node, and a separator in an inner node.
		if (3 * (size + 5) > getPageSize() - ENTRIES_OFFSET) {
			throw Logger.newUserException("Index entry of " + size + " bytes is too large");
		}
		for (;;) {
			BTreeIndex leaf = this;
			leaf.parent = null;
			while (leaf.hasChildren) {
				leaf = leaf.findChild(key, value);
			}
			if (leaf.usedSize + size <= leaf.getPageSize()) {
				int at = findInLeaf(leaf, key, value);
				leaf.insertBytes(at, size);
				leaf.pos = at;
				key.writeValue(leaf);
				value.writeValue(leaf);
				leaf.markDirty();
				return;
			}
			split(leaf);
		}
	}

	/**
	 * The position of the first entry of the leaf that is not below (key, value).
	 */
	private int findInLeaf(BTreeIndex leaf, Value key, Value value) {
		leaf.pos = ENTRIES_OFFSET;
		while (leaf.pos < leaf.usedSize) {
			int start = leaf.pos;
			int c = key.compare(leaf);
			if (c < 0) {
				return start;
			} else if (c > 0) {
				entryValue.skipValue(leaf);
			} else if (value == null || value.compare(leaf) <= 0) {
				return start;
			}
		}
		return leaf.usedSize;
	}

	/**
	 * Splits a full node in two halves and adds the right half to the parent. When the parent
	 * has no room, the parent is split instead, and the caller tries again; the root is first
	 * moved down to a new node.
	 */
	private void split(BTreeIndex node) {
		if (node.parent == null) {
			node.resetSlots();
			return;
		}
		BTreeIndex parent = node.parent;
		int half = (ENTRIES_OFFSET + node.usedSize) / 2;
		int middle;
		int separatorStart;
		int separatorEnd;
		BTreeIndex right = newNode();
		if (!node.hasChildren) {
			// The first entry that starts past the half goes right, with all after it.
			node.pos = ENTRIES_OFFSET;
			skipPair(node);
			while (node.pos < node.usedSize && node.pos < half) {
				skipPair(node);
			}
			middle = node.pos;
			separatorStart = middle;
			skipPair(node);
			separatorEnd = node.pos;
			int length = node.usedSize - middle;
			System.arraycopy(node.data, middle, right.data, ENTRIES_OFFSET, length);
			right.usedSize = ENTRIES_OFFSET + length;
		} else {
			// The middle reference's separator goes up, and its child becomes the right node's
			// first child.
			node.pos = ENTRIES_OFFSET + 4;
			middle = node.pos;
			while (node.pos < node.usedSize) {
				middle = node.pos;
				node.pos++;
				skipPair(node);
				node.pos += 4;
				if (node.pos >= half) {
					break;
				}
			}
			separatorStart = middle + 1;
			node.pos = separatorStart;
			skipPair(node);
			separatorEnd = node.pos;
			int length = node.usedSize - separatorEnd;
			System.arraycopy(node.data, separatorEnd, right.data, ENTRIES_OFFSET, length);
			right.usedSize = ENTRIES_OFFSET + length;
			right.setHasChildren(true);
		}
		int separatorLength = separatorEnd - separatorStart;
		if (parent.usedSize + 1 + separatorLength + 4 > parent.getPageSize()) {
			// Nothing moves: the new node is dropped and the parent splits first.
			store.freePage(right);
			split(parent);
			return;
		}
		byte[] separator = new byte[separatorLength];
		System.arraycopy(node.data, separatorStart, separator, 0, separatorLength);
		right.setNextPageId(node.getInt(NEXT_OFFSET));
		node.setNextPageId(right.getPageId());
		node.usedSize = middle;
		node.markDirty();
		right.markDirty();
		parent.insertChild(node.getPageId(), separator, right.getPageId());
	}

	/**
	 * Inserts, after the reference to the child leftId, a separator and a reference to the child
	 * rightId.
	 */
	private void insertChild(int leftId, byte[] separator, int rightId) {
		pos = ENTRIES_OFFSET;
		int child = readInt();
		while (child != leftId && pos < usedSize) {
			pos++;
			skipPair(this);
			child = readInt();
		}
		int at = pos;
		insertBytes(at, 1 + separator.length + 4);
		pos = at;
		writeByte(1);
		writeBytes(separator, 0, separator.length);
		setSlot(pos);
		writeInt(rightId);
		markDirty();
	}

	/**
	 * Removes the entry (key, value), or every entry of the key when value is null.
	 */
	public void remove(final Value key, final Value value) {
		for (;;) {
			final BTreeIndex[] found = new BTreeIndex[1];
			final int[] at = new int[1];
			walk(this, key, new EntryVisitor() {
				public boolean visit(BTreeIndex leaf, int start) {
					if (key.compare(leaf) != 0) {
						return false;
					}
					if (value == null || value.compare(leaf) == 0) {
						found[0] = leaf;
						at[0] = start;
						return false;
					}
					return true;
				}
			});
			if (found[0] == null) {
				return;
			}
			BTreeIndex leaf = found[0];
			leaf.pos = at[0];
			skipPair(leaf);
			leaf.deleteBytes(at[0], leaf.pos - at[0]);
			leaf.markDirty();
			if (value != null) {
				return;
			}
		}
	}

	/**
	 * Removes every entry, freeing the pages below the root.
	 */
	public void clear() {
		if (hasChildren) {
			IntList children = getChildren();
			for (int i = 0; i < children.size(); i++) {
				freeTree(getNode(children.get(i)));
			}
			setHasChildren(false);
		}
		usedSize = ENTRIES_OFFSET;
		setNextPageId(0);
		markDirty();
	}

	private void freeTree(BTreeIndex node) {
		if (node.hasChildren) {
			IntList children = node.getChildren();
			for (int i = 0; i < children.size(); i++) {
				freeTree(getNode(children.get(i)));
			}
		}
		store.freePage(node);
	}

	/**
	 * Drops the changes since the last flush. The holders are created again from the stored
	 * kinds.
	 */
	public void discardChanges() {
		reload();
	}
}
