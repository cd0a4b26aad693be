/*
 * Expression node for a named query variable, bound during resolution to its FROM entry. At init
 * it takes its node type and index node from that entry, and evaluation always succeeds because
 * the entry itself holds the current value.
 */
package com.fenvedex;

public class VariableNode extends ExprNode {

	/** The binding info */
	public ExecutionContext binding;

	public VariableNode(Token node) {
		super(node);
	}

	public VariableNode() {
		super(26, "this", -1);
	}

	public VariableNode(String name, int position) {
		super(26, name, position);
	}

	public void bindTo(QueryHandler qh) {
		binding = qh.resolveBinding(this);
	}

	/**
	 * A name is bound to its entry when the tree is resolved.
	 */
	public void resolve(QueryHandler qh) {
		bindTo(qh);
	}

	public void init(QueryHandler qh) {
		super.init(qh);
		resolveSource();
	}

	private void resolveSource() {
		if (binding != null) {
			// A null entry gives node type 4. Otherwise the type and owner come from the entry's
			// index node, or the type is 8 when it has none. Without a binding the type is left
			// unchanged.
			if (binding.isNull) {
				this.nodeType = 4;
			} else {
				this.indexNode = binding.getSourceInfo();
				if (indexNode != null) {
					this.nodeType = indexNode.getType();
					this.owner = binding;
				} else {
					this.nodeType = 8;
				}
			}
		}
	}

	public FieldAccessNode copyAsField() {
		FieldAccessNode expr = new FieldAccessNode(text, position);
		expr.marker = this.marker;
		// The copied name becomes a field access linked to a new variable named this, and it keeps
		// this node's marker.
		VariableNode left = new VariableNode();
		left.attachChild(expr);
		return expr;
	}

	public MethodCallNode copyNode() {
		MethodCallNode expr = new MethodCallNode(text, position);
		VariableNode left = new VariableNode();
		left.attachChild(expr);
		return expr;
	}

	/**
	 * Returns 1 if the given ExecutionContext is this variable's binding, else
	 * 0.
	 */
	public int countBindings(QueryHandler qh, ExecutionContext other) {
		// Bindings are compared by identity, so only the very same entry counts.
		if (other == binding)
			return 1;
		return 0;
	}

	public boolean evaluate() {
		return true;
	}

	public void fail(String error) {
		QueryHandler.fail(position, getLabel(), error, text, null);
	}

}
