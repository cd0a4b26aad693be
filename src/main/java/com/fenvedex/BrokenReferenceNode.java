package com.fenvedex;

/**
 * A child that could not be loaded. Its value is the error; the node is a leaf.
 */
final class BrokenReferenceNode extends ObjectNode {

	BrokenReferenceNode(Throwable error, ExpressionType dataType) {
		super(error, dataType);
	}

	public int getKind() {
		return ObjectNode.KIND_REFERENCE;
	}

	public boolean hasValue(boolean rawValue) {
		return false;
	}

	public int getChildCount() {
		return 0;
	}

	public ObjectNode getChild(int index) {
		throw Logger.newInternalException();
	}

	public String toString() {
		return "[broken reference: " + value + "]";
	}
}
