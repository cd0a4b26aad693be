package com.fenvedex;

public class CastNode
		extends UnaryNode {

	private Value value;

	public CastNode(Token name) {
		super(name);
	}

	public void init(QueryHandler context) {
		super.init(context);

		setType(name);
		// Up- and downcasts pass and only unrelated types fail; an operand with no known type is
		// not checked.
		if (operand.dataType != null && !dataType.isAssignableFrom(operand.dataType) &&
				!operand.dataType.isAssignableFrom(dataType)) {
			fail("Invalid casting '" + operand.dataType.getClassName() + "' to '" + name + "'");
		}
		inheritOperand();

		refreshValues();
	}

	public void refreshValues() {
		value = operand.result;
	}

	public boolean evaluate() {
		if (!operand.evaluate()) return false;

		// Values that are not instances of the target type fail the evaluation.
		final Object v = value.get();
		// A null value passes the check and becomes the result.
		if (v != null && !dataType.getJavaClass().isInstance(v)) return false;
		result.set(v);
		return true;
	}

}
