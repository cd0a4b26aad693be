/*
 * Runs a linked chain of boolean filter nodes to choose which ids to load, and defers to the next
 * filter chain when no node decides.
 */
package com.fenvedex;

/**
 * A combined filter evaluator and object source representation.
 */
public class FilterEvaluator
		implements FilterChain, TypeCodes, StateCodes {

	private ExecutionContext context;
	private FilterChain next;

	private ExprNode firstNode;
	private int mode;

	public FilterEvaluator(final ExecutionContext from, final FilterChain next,
			final ExprNode firstNode, final int mode) {
		this.context = from;
		this.next = next;
		this.firstNode = firstNode;
		this.mode = mode;
	}

	public String getClassName() {
		return context.variable.getClassName();
	}

	/**
	 * Mode 1 returns the whole extent at the first true node, and mode 2 returns a LongSet(false,
	 * false) at the first false. Other modes, and runs where no node decides, fall through.
	 */
	public LongSet loadIds() {
		
		for (ExprNode node = firstNode; node != null; node = node.next) {
			node.evaluate();

			// Each node's value must be a BooleanHolder, or this cast throws ClassCastException.
			if (((BooleanHolder)node.value).booleanValue()) {
				if (mode == 1) return context.createExtentSource().loadIds();
			} else {
				if (mode == 2) return new LongSet(false, false);
			}
		}
		
		if (next == null) return new LongSet(false, false);
		
		return next.loadIds();
	}

	
}
