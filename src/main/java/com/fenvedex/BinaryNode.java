/*
 * Base node for two-operand expressions with left and right children. init passes the query
 * context to both children, so both must be set first. combineTypes picks a result type code from
 * two operand codes.
 */
package com.fenvedex;

public abstract class BinaryNode
		extends ExprNode {

	public ExprNode left, right;

	public BinaryNode(Token name) {
		super(name);
	}

	public BinaryNode(int op, String name, int position) {
		super(op, name, position);
	}

	public void init(QueryHandler context) {
		this.context = context;
		left.init(context);
		right.init(context);
	}

	public int getChildCount() {
		// A right child alone still counts as 2 children, and a left child alone counts as 1.
		return (right != null) ? 2 : ((left != null) ? 1 : 0);
	}

	public ExprNode getChild(int index) {
		return (index == 0) ? left : right;
	}

	public void setChild(int index, ExprNode child) {
		if (index == 0) left = child; else right = child;
	}

	public boolean isOptional(boolean attach) {
		return true;
	}

	public static int combineTypes(int leftType, int rightType) {
		int t;
		// Example: codes 8 and 6 give max 8, which becomes 9. Codes 3 and 12 give max 12, so the
		// result is -1.
		if ((t = Math.max(leftType, rightType)) < 10) {
			// Type 8 combined with type 6 or 7 becomes type 9.
			if (t == 8 && (leftType == 6 || leftType == 7 ||
					rightType == 6 || rightType == 7)) t = 9;
			// Return the common type.
			return t;
		} else {
			// Type codes of 10 and above cannot be combined.
			return -1;
		}
	}

}
