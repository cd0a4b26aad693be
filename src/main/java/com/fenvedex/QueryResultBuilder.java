/*
 * Turns a chain of expressions over one index into a set of object ids. After stripping casts and
 * quantifiers, the constructor sorts each expression into range terms, which bound a B-tree walk,
 * or predicates, which are tested against each key read into the shared candidate value. loadIds
 * walks the index once per range term, or once with all terms merged in mode 2, and may also walk
 * it in full with this object as the evaluator. In mode 2 every predicate must hold; in the other
 * modes one true predicate is enough.
 */
package com.fenvedex;

public class QueryResultBuilder implements FilterChain, BTreeIndex.Evaluator,
		TypeCodes, StateCodes {

	/** The B-Tree manager */
	private BTreeIndex manager;

	/** The candidate key value for evaluation */
	private Value candidate;

	/** The class name associated with this expression */
	private String className;

	/** Which operation to optimize */
	private int mode;

	/** Cached Boolean values */
	private Boolean trueValue;
	private Boolean falseValue;

	/** The condition list which defines an interval */
	private ConditionTerm termList;

	/** Predicates checked for each candidate */
	private PredicateCheck checkList;

	public QueryResultBuilder(ExecutionContext binding, ExprNode expr,
			int opcode, DatabaseSession session) {
		// The expression's index node must be a leaf index node; its index supplies the candidate
		// key that every term and predicate compares against.
		NodeTypes.LeafIndexNode source = (NodeTypes.LeafIndexNode) expr.indexNode;
		manager = source.getIndex();
		candidate = manager.createKey();
		if (candidate instanceof RecordFields) {
			((RecordFields) candidate).setStore(session);
		}
		className = expr.indexNode.getClassName();
		ExprNode target;
		// Each expression links to the next through the next field of its unwrapped form; terms
		// and predicates are prepended, so both lists run in reverse order.
		for (ExprNode node = expr; node != null; node = target.next) {
			target = unwrap(node);
			if (target.nodeType == 5) {
				addCheck((FieldRefNode) target);
			} else if (target.nodeType == 9) {
				addTerm(target);
			} else if (target.nodeType == 10) {
				addNode(target);
			} else {
				addPredicate(target);
			}
		}
		mode = opcode;
		// Opcode 2 swaps the cached results, so evaluate stops on the first false predicate
		// instead of the first true one.
		if (opcode == 2) {
			trueValue = Boolean.FALSE;
			falseValue = Boolean.TRUE;
		} else {
			trueValue = Boolean.TRUE;
			falseValue = Boolean.FALSE;
		}
	}

	private void addCheck(FieldRefNode expr) {
		if (expr.target.nodeType == 4) {
			expr.materialize();
		}
		ExprNode source = unwrap(expr.source);
		if (source.nodeType != 4) {
			throw Logger.newInternalException();
		}
		ExprNode l = null, r = null;
		boolean lf = false, rf = false;
		int opcode = expr.operator;
		// the comparison opcode decides which bounds the value sets
		if (opcode != 8 && opcode != 9) {
			l = source;
			lf = opcode != 10;
		}
		if (opcode != 10 && opcode != 11) {
			r = source;
			rf = opcode != 8;
		}

		ConditionTerm cond = new ConditionTerm(l, lf, r, rf);
		cond.next = termList;
		termList = cond;
	}

	private void addTerm(ExprNode expr) {
		ExprNode left = unwrap(expr.getChild(1));
		// Both bounds use the same operand with their flags set, giving a single-point interval.
		ConditionTerm cond = new ConditionTerm(left, true, left, true);
		cond.next = termList;
		termList = cond;
	}

	private void addNode(ExprNode expr) {
		addPredicate(expr);
	}

	private void addPredicate(ExprNode expr) {
		// Binding the candidate lets the predicate read each index key as it is visited.
		expr.bindValue(candidate);
		PredicateCheck pc = new PredicateCheck(expr);
		pc.next = checkList;
		checkList = pc;
	}

	/**
	 * Strips CastNode and QuantifierNode wrappers from an expression.
	 */
	private static ExprNode unwrap(ExprNode expr) {
		for (;;) {
			if (expr instanceof CastNode) {
				expr = ((CastNode) expr).operand;
			} else if (expr instanceof QuantifierNode) {
				expr = expr.getChild(2);
			} else {
				return expr;
			}
		}
	}

	public String getClassName() {
		return className;
	}

	/**
	 * Walks the object index and selects matching objects.
	 */
	public LongSet loadIds() {
		LongSet result = new LongSet(true, false);

		// A full index walk is needed when there are no range terms, or in mode 1 when predicates
		// exist.
		if (termList == null || (mode == 1 && checkList != null)) {
			manager.collect(null, this, candidate, result);
		}

		if (termList != null) {
			// In mode 2 several terms are narrowed to one interval by merging them into a copy of
			// the first, so the index is walked once. Otherwise each term is walked on its own and
			// adds its ids to the same set.
			if (mode == 2 && termList.next != null) {
				termList.prepare();
				ConditionTerm cond = new ConditionTerm(termList);
				for (ConditionTerm term = termList.next; term != null; term = term.next) {
					cond.merge(term);
				}
				cond.collect(result);
			} else {
				for (ConditionTerm term = termList; term != null; term = term.next) {
					term.prepare();
					term.collect(result);
				}
			}
		}
		return result;
	}

	public Boolean evaluate() {
		if (checkList != null) {
			// Example: in mode 2 with predicates P and Q, a false P returns FALSE at once, and
			// only when both are true does the loop end with TRUE.
			for (PredicateCheck check = checkList;; check = check.next) {
				if (check.evaluate() == trueValue) {
					return trueValue;
				} else if (check.next == null) {
					return falseValue;
				}
			}
		} else {
			// Without predicates every key the walk reaches is accepted.
			return Boolean.TRUE;
		}
	}

	/**
	 * One interval over the index, with optional left and right bound values and a flag for each.
	 * It is the evaluator handed to the index walk, and the walk starts at its left bound.
	 */
	private final class ConditionTerm implements BTreeIndex.Evaluator {

		private ExprNode leftNode;
		private Value leftValue;
		private boolean leftFlag;
		private ExprNode rightNode;
		private Value rightValue;
		private boolean rightFlag;
		private int rightOp; // derived

		ConditionTerm next;
		private boolean started;// if true, the left bound is still checked

		/**
		 * The copy takes only the bound values and not the nodes, so prepare on it evaluates
		 * nothing; the caller prepares the source term first.
		 */
		ConditionTerm(ConditionTerm other) {
			this.leftValue = other.leftValue;
			this.leftFlag = other.leftFlag;
			this.rightValue = other.rightValue;
			this.rightFlag = other.rightFlag;
			updateOp();
		}

		ConditionTerm(ExprNode left, boolean lf, ExprNode right, boolean rf) {
			this.leftNode = left;
			if (leftNode != null) {
				this.leftValue = leftNode.value;
				// Promote wrappers
				if (leftValue.getSize() > candidate.getSize()) {
					leftValue = new ComparableWrapper(leftValue, candidate);
				}
			}
			this.leftFlag = lf;
			this.rightNode = right;
			if (rightNode != null) {
				this.rightValue = rightNode.value;
				// Promote wrappers
				if (rightValue.getSize() > candidate.getSize()) {
					rightValue = new ComparableWrapper(rightValue, candidate);
				}
			}
			this.rightFlag = rf;
			updateOp();
		}

		private void updateOp() {
			// The right flag picks the opcode used to detect the end of the interval.
			rightOp = rightFlag ? 8 : 9;
		}

		/**
		 * Merges the bounds of another term into this one.
		 */
		void merge(ConditionTerm other) {
			other.prepare();
			if (other.leftValue != null) {
				mergeLeft(other.leftValue, other.leftFlag);
			}
			if (other.rightValue != null) {
				mergeRight(other.rightValue, other.rightFlag);
			}
		}

		private void mergeLeft(Value left, boolean lf) {
			// The left bound is replaced when none is set yet or when the current one tests opcode
			// 8 against the new one. When they test opcode 6, a set flag from the other term wins.
			if (leftValue == null || leftValue.test(8, left)) {
				leftValue = left;
				leftFlag = lf;
			} else if (lf && !leftFlag && leftValue.test(6, left)) {
				leftFlag = true;
			}
		}

		private void mergeRight(Value right, boolean rf) {
			// Mirrors mergeLeft with opcode 10, then rederives the stop opcode from the possibly
			// changed flag.
			if (rightValue == null || rightValue.test(10, right)) {
				rightValue = right;
				rightFlag = rf;
			} else if (rf && !rightFlag && rightValue.test(6, right)) {
				rightFlag = true;
			}
			updateOp();
		}

		/**
		 * Prepares term for traversal by retrieving current values.
		 */
		void prepare() {
			if (leftNode != null) {
				leftNode.evaluate();
			}
			if (rightNode != null) {
				rightNode.evaluate();
			}
		}

		/**
		 * Adds result for this term.
		 */
		void collect(LongSet result) {
			started = true;
			manager.collect(leftValue, this, candidate, result);
		}

		/**
		 * Checks whether the current value satisfies this term.
		 */
		public Boolean evaluate() {
			// Left bound?
			if (started) {
				// While the left bound is still checked, a null key is rejected only when the left
				// bound is a non-null value. A non-null key ends left checking, unless the flag is
				// cleared and the bound tests opcode 6 against it, in which case that key is
				// skipped.
				if (candidate.isNull()) {
					if (leftValue != null && !leftValue.isNull()) {
						return Boolean.FALSE;
					}
				} else if (leftFlag || leftValue == null
						|| !leftValue.test(6, candidate)) {
					started = false;
				} else {
					return Boolean.FALSE;
				}
			}
			// Once the right bound tests rightOp against the key, null is returned to stop the
			// walk; until then, mode 2 defers to the builder's predicates.
			if (rightValue == null || !rightValue.test(rightOp, candidate)) {
				if ((mode == 2)) {
					return QueryResultBuilder.this.evaluate();
				}
				return Boolean.TRUE;
			}
			// stop
			return null;
		}

	}

	/**
	 * Compares a bound value against keys read into the candidate value.
	 */
	private final class ComparableWrapper extends Value {

		private Value inner;
		private Value outer;

		ComparableWrapper(Value inner, Value outer) {
			this.inner = inner;
			this.outer = outer;
		}

		public int getSize() {
			return outer.getSize();
		}

		public boolean test(int opcode, Value value) {
			return inner.test(opcode, value);
		}

		/**
		 * Reads the key into the candidate and orders it against the wrapped bound: -1 or 1 from
		 * opcodes 8 and 10, and 0 when neither holds.
		 */
		public int compare(BinaryBuffer key) {
			outer.readValue(key);
			if (inner.test(8, outer)) {
				return -1;
			} else if (inner.test(10, outer)) {
				return 1;
			}
			return 0;
		}

	}

	/**
	 * Evaluates one boolean expression against the current candidate key.
	 */
	private static final class PredicateCheck implements BTreeIndex.Evaluator {

		private ExprNode node;
		private BooleanHolder getter;
		PredicateCheck next;

		PredicateCheck(ExprNode expr) {
			this.node = expr;

			this.getter = (BooleanHolder) node.value;
			ExprNode leaf = expr;
			// Descends through nodes with operator 17; a node reached with operator 37 is replaced
			// in its parent by its child at index 2.
			for (;;) {
				if (leaf.operator != 17) {
					break;
				}
				leaf = ((UnaryNode) leaf).operand;
			}
			if (leaf.operator == 37) {
				leaf.getParent().replaceChild(leaf, leaf.getChild(2));
			}
		}

		public Boolean evaluate() {
			try {
				// A null or non-Boolean result counts as false.
				node.evaluate();
				return (Boolean) getter.get();
			} catch (NullPointerException ignore) {
			} catch (ClassCastException ignore) {
			}
			return Boolean.FALSE;
		}

	}

}
