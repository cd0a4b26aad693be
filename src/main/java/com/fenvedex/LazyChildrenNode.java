package com.fenvedex;

import java.lang.ref.SoftReference;

/**
 * A node whose children are fetched lazily through a cursor. 
 */
public abstract class LazyChildrenNode extends ObjectNode {
	
	protected ObjectIterator cursor;		// cursor over the children
	protected int cursorIndex;				// current cursor's location
	private SoftReference childCache;		// a soft reference to a child nodes cache

	protected LazyChildrenNode(Object parentValue, ExpressionType dataType) {
		super(parentValue, dataType);
		childCache = new SoftReference(new IntCache(101, 0.5F)); 
	}
	
	protected abstract void reloadCursor();

	// -----------------------------------------------------------------------------------------------------------------
		
	public final synchronized void close() {
		// close old cursor
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	public final int getKind() {
		return 3;
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	public boolean hasValue(boolean rawValue) {
		return false;
	}
	
	boolean canEditChild(ObjectNode child, int index) {
		return false;
	}
	
	boolean childHasValue(ObjectNode child, int index) {
		return true;
	}

	public final int getChildCount() {
		return cursor == null ? 0 : cursor.size();
	}

	public final ObjectNode getChild(int index) {

		IntCache childCache = (IntCache) this.childCache.get();
		if (childCache != null) {
			final ObjectNode result = (ObjectNode) childCache.get(index);
			if (result != null)
				return result;
		} else {
			// reset child cache
			childCache = new IntCache(101, 0.5F);
			this.childCache = new SoftReference(childCache); 
		}
		
		Object childValue;
		try {
			childValue = fetchChild(index);
		} catch (Throwable th) {
			// the error itself becomes the child's value
			childValue = th;
		}
		
		ObjectNode childNode = NodeFactory.createNode(childValue, this, index, indexLabel(index), childTypeAt(index), getChildTypeName(index));
		childCache.put(index, childNode);
		
		return childNode;
	}
	
	final Object fetchChild(int index) {
		if (index >= getChildCount())
			return null;
		if (index < cursorIndex) {
			// the cursor cannot move backwards - reopen it
			reloadCursor();
		}
		
		// move to requested location
		if (index != cursorIndex)
			cursor.skip(index - cursorIndex);

		cursorIndex = index + 1;

		return cursor.hasNext() ? (Object) cursor.next() : "Missing Object...";
	}
	
	public final void refresh() {
		// refresh child list
		reloadCursor();
		
		// clear child's cache
		IntCache childCache = (IntCache) this.childCache.get();
		if (childCache != null) {
			childCache.clear();
		}
	}
	
	public final String toString() {
		return "[size = " + getChildCount() + "]";
	}
	
}
