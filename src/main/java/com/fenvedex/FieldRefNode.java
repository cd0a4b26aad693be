package com.fenvedex;

/**
 * Relational node: == != < <= > >= (operators 6 to 11). A field with a leaf index compared with a
 * constant of its own kind becomes an interval bound of that index (index-use class 5).
 */
public class FieldRefNode
		extends BinaryNode {

	/** The field side of an index bound; the left operand until materialize() */
	public ExprNode target;

	/** The bound side of an index bound; the right operand until materialize() */
	public ExprNode source;

	private Value leftValue, rightValue;

	public FieldRefNode(Token token) {
		super(token);
	}

	/**
	 * With negate, returns the operator of the negated comparison (== and !=, < and >=, <= and >).
	 * Otherwise returns the operator that holds with the operands swapped (< and >, <= and >=).
	 */
	public static int complementOperator(int op, boolean negate) {
		switch (op) {
			case 6: return negate ? 7 : 6;
			case 7: return negate ? 6 : 7;
			case 8: return negate ? 11 : 10;
			case 9: return negate ? 10 : 11;
			case 10: return negate ? 9 : 8;
			case 11: return negate ? 8 : 9;
			default: throw Logger.newInternalException();
		}
	}

	public void init(QueryHandler context) {
		super.init(context);

		int leftKind = left.getDataType().getJdbcType();
		int rightKind = right.getDataType().getJdbcType();
		if (!isComparable(leftKind, rightKind)) {
			reportTypeError();
		}
		setTypeCode(TypeCodes.typeBoolean);

		target = left;
		source = right;
		// The bound must have the index kind, so that it can be compared with the stored keys.
		// != selects no interval, so it is checked key by key.
		if (leftKind == rightKind && operator != 7 &&
				(left.nodeType == 1 && right.nodeType == 4 || left.nodeType == 4 && right.nodeType == 1)) {
			ExprNode field = (left.nodeType == 1) ? left : right;
			nodeType = 5;
			owner = field.owner;
			indexNode = field.indexNode;
		} else {
			resolveOperands();
		}
		bindFlags();
	}

	/**
	 * Numbers compare with numbers, other kinds with their own kind; null and objects of
	 * unknown class compare with anything for equality.
	 */
	private boolean isComparable(int leftKind, int rightKind) {
		if (leftKind == rightKind) return true;
		if (Value.isNumber(leftKind) && Value.isNumber(rightKind)) return true;
		if (leftKind == TypeCodes.typeCode14 || rightKind == TypeCodes.typeCode14) return true;
		return (leftKind == TypeCodes.typeObject || rightKind == TypeCodes.typeObject) &&
				(operator == 6 || operator == 7);
	}

	/**
	 * Caches the operand value holders; rerun whenever a child's holder is replaced.
	 */
	public void bindFlags() {
		leftValue = left.value;
		rightValue = right.value;
	}

	/**
	 * Puts the constant on the source side: the operands are swapped and the operator mirrored.
	 */
	public void materialize() {
		ExprNode node = target;
		target = source;
		source = node;
		left = target;
		right = source;
		operator = complementOperator(operator, false);
		bindFlags();
	}

	public boolean evaluate() {
		// The right operand is not evaluated when the left one fails.
		if (!left.evaluate()) return false;
		if (!right.evaluate()) return false;
		((BooleanHolder) value).set(leftValue.test(operator, rightValue));
		return true;
	}

}
