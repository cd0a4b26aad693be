package com.fenvedex;

import java.util.Collection;

/**
 * Implements the EXISTS / FOR-ALL operation over the elements of a collection,
 * using a variable that holds the currently examined element.
 */
public final class QuantifierNode extends ContainerNode2 {

	// Variable and collection:

	private ExecutionContext variable;
	private ExprNode collectionNode;
	private Value collectionValue;

	// Condition:

	private ExprNode conditionNode;
	private BooleanHolder conditionValue;

	private Boolean quantifier;

	public QuantifierNode(String op) {
		super(37, op, -1);
		// Matched case-insensitively; any other operator is an internal error.
		if (op.equalsIgnoreCase("exists")) {
			quantifier = Boolean.TRUE;
		} else if (op.equalsIgnoreCase("for-all")) {
			quantifier = Boolean.FALSE;
		} else {
			throw Logger.newInternalException();
		}
	}

	public void init(QueryHandler context) {
		this.context = context;

		// Children are fixed: 0 variable, 1 collection, 2 condition.
		if (getChildCount() != 3) {throw Logger.newInternalException();}

		// Child 0: variable:
		VariableNode vn = (VariableNode)getChild(0);
		vn.init(context);
		variable = vn.binding;

		// Child 1: collection node
		collectionNode = getChild(1);
		collectionNode.init(context);

		if (!Collection.class.isAssignableFrom(collectionNode.getDataType().getJavaClass())) reportTypeError(); // Operand must be a collection
		collectionValue = collectionNode.value;

		// Child 2: conditional expression:
		conditionNode = getChild(2);

		// The element source is set before the condition is initialized, so the condition sees it.
		if (collectionNode.indexNode instanceof NodeTypes.CollectionIndexNode) {
			variable.setSource2(((NodeTypes.CollectionIndexNode)collectionNode.indexNode).getElement());
		}

		conditionNode.init(this.context);

		if (conditionNode.getDataType().getJdbcType() != 12) reportTypeError(); // Operand must be boolean

		nodeType = conditionNode.nodeType;
		// With type code 8, the index and owner are not taken from the children. The condition
		// reads an index of the candidates only through the element index of the collection, set
		// above; a constant condition still leaves the result to the collection.
		if (nodeType == 4 || !(collectionNode.indexNode instanceof NodeTypes.CollectionIndexNode)) {
			useDefault();
		} else if (nodeType != 8) {
			owner = collectionNode.owner;
			indexNode = conditionNode.indexNode;
		}

		setTypeCode(12);

		conditionValue = (BooleanHolder)conditionNode.value;
	}

	public boolean evaluate() {
		if (!collectionNode.evaluate()) return false;

		final Collection collection = (Collection)collectionValue.get();
		
		final ExecutionContext binding = variable;
		final Class elementClass = variable.variable.getJavaClass(); // type-guard
		final ExprNode conditionRef = conditionNode;
		final BooleanHolder conditionRes = conditionValue;
		final Boolean q = quantifier;

		// A null collection counts as empty. Elements not of the variable's class are bound but
		// never tested.
		if (collection != null) for (Object o : collection) {
			binding.value.set(o);
			if (elementClass.isInstance(o)) {
				conditionRef.evaluateOperand();
				// Stops at the first element whose condition equals q: true for exists, false for
				// for-all.
				if (conditionRes.get() == q) {
					value.set(q);
					return true;
				}
			}
		}

		// No deciding element: exists yields false, for-all true.
		if (q == Boolean.TRUE) {
			value.set(Boolean.FALSE);
		} else {
			value.set(Boolean.TRUE);
		}
		return true;
	}

}
