package com.fenvedex;

/**
 * A node whose children are the elements of its value, read by index through getValueAt. Child
 * nodes are created on first use and cached until the value is changed or refreshed.
 */
abstract class ContainerNode extends ObjectNode {

	/**
	 * Child nodes by index; null when they must be created again.
	 */
	IntCache cache;

	ContainerNode(Object value, ExpressionType dataType) {
		super(value, dataType);
	}

	/**
	 * The element at the given index.
	 */
	abstract Object getValueAt(int index);

	public ObjectNode getChild(int index) {
		if (cache == null) {
			cache = new IntCache(101, 0.5F);
		}
		ObjectNode child = (ObjectNode) cache.get(index);
		if (child == null) {
			Object childValue;
			try {
				childValue = getValueAt(index);
			} catch (Throwable th) {
				// the error itself becomes the child's value, shown as a broken reference
				childValue = th;
			}
			child = NodeFactory.createNode(childValue, this, index, indexLabel(index), childTypeAt(index), getChildTypeName(index));
			cache.put(index, child);
		}
		return child;
	}

	/**
	 * Subclasses store the element and call this first.
	 */
	public void setChild(int index, Object item) {
		cache = null;
	}

	/**
	 * Deleting an element sets it to null; CollectionNode removes it instead.
	 */
	public void deleteAt(int index) {
		setChild(index, null);
	}

	public void refresh() {
		super.refresh();
		cache = null;
	}
}
