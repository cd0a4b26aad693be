package com.fenvedex;

public class CastNode
		extends UnaryNode {

	private Value operandValue;

	public CastNode(Token name) {
		super(name);
	}

	public void init(QueryHandler context) {
		super.init(context);

		setType(text);
		// Up- and downcasts pass and only unrelated types fail; an operand with no known type is
		// not checked.
		if (operand.dataType != null && !dataType.isAssignableFrom(operand.dataType) &&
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

		// Values that are not instances of the target type fail the evaluation.
		final Object v = operandValue.get();
		// A null value passes the check and becomes the result.
		if (v != null && !dataType.getJavaClass().isInstance(v)) return false;
		value.set(v);
		return true;
	}

}
