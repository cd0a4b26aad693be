package com.fenvedex;

public class CastNode
		extends UnaryNode {

	private Value operandValue;

	/** Set for a cast between number kinds, which converts the value as Java does */
	private boolean converts;

	public CastNode(Token name) {
		super(name);
	}

	public void init(QueryHandler context) {
		super.init(context);

		setType(text);
		converts = operand.dataType != null && isNumber(dataType.getJdbcType()) &&
				isNumber(operand.dataType.getJdbcType());
		// Up- and downcasts pass and only unrelated types fail; an operand with no known type is
		// not checked.
		if (operand.dataType != null && !converts && !dataType.isAssignableFrom(operand.dataType) &&
				!operand.dataType.isAssignableFrom(dataType)) {
			fail("Invalid casting '" + operand.dataType.getClassName() + "' to '" + text + "'");
		}
		inheritOperand();

		bindFlags();
	}

	public void bindFlags() {
		operandValue = operand.value;
	}

	public boolean evaluate() {
		if (!operand.evaluate()) return false;

		// Values that are not instances of the target type fail the evaluation; a number is
		// converted by the value holder of its new kind.
		final Object v = operandValue.get();
		// A null value passes the check and becomes the result.
		if (v != null && !converts && !dataType.getJavaClass().isInstance(v)) return false;
		value.set(v);
		return true;
	}

	/**
	 * Whether a value kind is one of the primitive numbers, char included.
	 */
	private static boolean isNumber(int kind) {
		return kind >= TypeCodes.typeByte && kind <= TypeCodes.typeDouble;
	}

}
