package com.fenvedex;

/**
 * An expression node that represents a comparison operation.
 */
public final class ComparisonNode
		extends BinaryNode {

	private Value leftValue, rightValue;

	public ComparisonNode(Token name) {
		super(name);
	}

	/**
	 * Operands are initialized by super.init first, since their data types are read right after.
	 */
	public void init(QueryHandler context) {
		super.init(context);

		final int leftType, rightType;
		leftType = left.getDataType().getJdbcType();
		rightType = right.getDataType().getJdbcType();

		final int comparisonType;
		if ((comparisonType = combineTypes(leftType, rightType)) >= 0) {
			setTypeCode(comparisonType);
		} else if (operator == 15 && leftType == 10 && rightType == 10) {
			// Operator 15 accepts two operands of type code 10.
			setType(left.getDataType());
		} else {
			reportTypeError();
		}

		resolveOperands();
		bindFlags();
	}

	/**
	 * Caches the operand result holders; rerun whenever a child's result object is replaced.
	 */
	public void bindFlags() {
		leftValue = left.value;
		rightValue = right.value;

	}

	public boolean evaluate() {
		// The right operand is not evaluated when the left one fails.
		if (!left.evaluate()) return false;
		if (!right.evaluate()) return false;
		// A null number leaves the result undefined, as a null along a field path does; a String
		// concatenation takes "null" as Java does.
		if ((leftValue.isNull() || rightValue.isNull()) && value.getTypeCode() != TypeCodes.typeString)
			return false;
		value.apply(operator, leftValue, rightValue);
		return true;
	}
}
