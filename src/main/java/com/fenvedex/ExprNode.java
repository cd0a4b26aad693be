package com.fenvedex;

/**
 * Base of every node of a compiled query expression. A node is built from a token by the parser,
 * bound to its names by resolve, typed by init and then evaluated once per candidate into its
 * value holder.
 */
public abstract class ExprNode {

	/** The compiled query this node belongs to, set by init */
	public QueryHandler context;

	/** The node this one is a child of */
	public ExprNode parent;

	/** Links nodes into operand lists */
	public ExprNode next;

	/** The operator code, which is the type of the token the node was built from */
	public int operator;

	/**
	 * The index-use class: 1 leaf-indexed field, 2 collection-indexed field, 3 composite, 4
	 * constant, 5 indexed field compared with a constant, 6 one operand constant and the other
	 * simple, 7 both operands simple on one binding, 8 not usable by an index, 9 and 10 contains
	 * terms.
	 */
	public int nodeType = 8;

	/** The name or operator text */
	public String text;

	/** The position in the clause text, or -1 */
	public int position;

	/** The data type of the result */
	public ExpressionType dataType;

	/** Holds the result of the last evaluation */
	public Value value;

	/** The binding whose index this node can use */
	public ExecutionContext owner;

	/** The index node this node can use */
	public NodeTypes.IndexNode indexNode;

	/** Set on ordering keys that sort in descending order */
	public boolean descending;

	/** Carried along when a node is rewritten */
	public Object marker;

	public ExprNode(Token token) {
		this(token.type, token.text, token.position);
	}

	public ExprNode(int operator, String text, int position) {
		this.operator = operator;
		this.text = text;
		this.position = position;
	}

	// Tree:

	public int getChildCount() {
		return 0;
	}

	public ExprNode getChild(int index) {
		return null;
	}

	/**
	 * A leaf takes no children.
	 */
	public void setChild(int index, ExprNode child) {
		throw Logger.newInternalException();
	}

	public ExprNode getParent() {
		return parent;
	}

	/**
	 * Makes this node child number index of the given node.
	 */
	public void attachChild(ExprNode node, int index) {
		node.setChild(index, this);
		this.parent = node;
	}

	/**
	 * Appends this node as the next child of the given node.
	 */
	public void attachChild(ExprNode node) {
		attachChild(node, node.getChildCount());
	}

	/**
	 * Puts newChild in the slot of oldChild. Nothing changes when oldChild is no longer a child of
	 * this node.
	 */
	public void replaceChild(ExprNode oldChild, ExprNode newChild) {
		for (int i = 0, count = getChildCount(); i < count; i++) {
			if (getChild(i) == oldChild) {
				setChild(i, newChild);
				if (newChild != null) {
					newChild.parent = this;
				}
				return;
			}
		}
	}

	/**
	 * Tells the parser whether to attach the current root as child 0 when this node is pushed
	 * (attach false), or as child 1 when it is popped (attach true). Operands are attached
	 * neither way.
	 */
	public boolean isOptional(boolean attach) {
		return false;
	}

	// Compile:

	/**
	 * Binds the names of the subtree before init.
	 */
	public void resolve(QueryHandler qh) {
		for (int i = 0; i < getChildCount(); i++) {
			ExprNode child = getChild(i);
			if (child != null) {
				child.resolve(qh);
			}
		}
	}

	public void init(QueryHandler qh) {
		this.context = qh;
	}

	/**
	 * Sets the index-use class from the children: a node whose children are all constants is a
	 * constant, any other is not usable by an index.
	 */
	public void validate() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			ExprNode child = getChild(i);
			if (child != null && child.nodeType != 4) {
				useDefault();
				return;
			}
		}
		nodeType = 4;
		owner = null;
		indexNode = null;
	}

	/**
	 * Derives the index-use class of a two-operand node from its operands. Two constants give a
	 * constant. A constant with a field that an index can feed gives 6, with the owner and index
	 * of the field side. Anything else is not usable by an index.
	 */
	public void resolveOperands() {
		ExprNode left = getChild(0);
		ExprNode right = getChild(1);
		if (left.nodeType == 4 && right.nodeType == 4) {
			nodeType = 4;
			owner = null;
			indexNode = null;
		} else if (left.nodeType == 4 && isIndexFed(right.nodeType)) {
			nodeType = 6;
			owner = right.owner;
			indexNode = right.indexNode;
		} else if (right.nodeType == 4 && isIndexFed(left.nodeType)) {
			nodeType = 6;
			owner = left.owner;
			indexNode = left.indexNode;
		} else {
			useDefault();
		}
	}

	/**
	 * Whether a term of this class reads a leaf index value, so that bindValue can feed it.
	 */
	static boolean isIndexFed(int nodeType) {
		return nodeType == 1 || nodeType == 5 || nodeType == 6;
	}

	/**
	 * Marks this node as not usable by an index.
	 */
	public void useDefault() {
		nodeType = 8;
		owner = null;
		indexNode = null;
	}

	// Types:

	public ExpressionType getDataType() {
		return dataType;
	}

	/**
	 * Sets the result type to a value kind (TypeCodes) and creates its value holder. A holder of
	 * that kind is kept, so a node initialised twice keeps the holder its parent has read.
	 */
	public void setTypeCode(int kind) {
		Class type;
		switch (kind) {
			case TypeCodes.typeBigInteger: type = java.math.BigInteger.class; break;
			case TypeCodes.typeBigDecimal: type = java.math.BigDecimal.class; break;
			case TypeCodes.typeString: type = String.class; break;
			case TypeCodes.typeDate: type = java.util.Date.class; break;
			default: type = ObjectDbInfo.primitiveClass(kind);
		}
		this.dataType = context.getSchema().getSchemeByClass(type, false);
		if (value == null || value.getTypeCode() != kind) {
			this.value = Value.forType(kind);
		}
	}

	/**
	 * Sets the result type and creates its value holder; a holder of the same kind is kept.
	 */
	public void setType(ExpressionType type) {
		this.dataType = type;
		if (value == null || value.getTypeCode() != type.getJdbcType()) {
			this.value = Value.forType(type);
		}
		if (value instanceof RecordFields) {
			((RecordFields) value).setStore(context.session);
		}
	}

	/**
	 * Sets the result type by a class name, resolved through the query's imports.
	 */
	public void setType(String className) {
		ExpressionType type = context.resolveType(className);
		if (type == null) {
			fail("Unknown class '" + className + "'");
		}
		setType(type);
	}

	// Evaluation:

	/**
	 * Computes the value of this node. False means the value is undefined, for example after a
	 * null along a field path.
	 */
	public abstract boolean evaluate();

	/**
	 * Evaluates a boolean node; an undefined result counts as false.
	 */
	public void evaluateOperand() {
		if (!evaluate()) {
			((BooleanHolder) value).set(false);
		}
	}

	/**
	 * Re-reads the value holders of the children after a child is replaced. A leaf has none.
	 */
	public void bindFlags() {
	}

	/**
	 * Feeds an index key into the subtree: a leaf-indexed node takes the key holder as its value,
	 * and every node re-reads its children's holders.
	 */
	public void bindValue(Value key) {
		for (int i = getChildCount(); i-- > 0;) {
			ExprNode child = getChild(i);
			if (child != null) {
				child.bindValue(key);
			}
		}
		if (nodeType == 1) {
			this.value = key;
		}
		bindFlags();
	}

	/**
	 * Builds the id source of a single term pushed down to its binding's index.
	 */
	public FilterChain buildTerm(ExecutionContext binding, DatabaseSession session) {
		return new QueryResultBuilder(binding, this, 2, session);
	}

	/**
	 * Counts the references to a binding in this subtree.
	 */
	public int countBindings(QueryHandler qh, ExecutionContext binding) {
		int count = 0;
		for (int i = getChildCount(); i-- > 0;) {
			ExprNode child = getChild(i);
			if (child != null) {
				count += child.countBindings(qh, binding);
			}
		}
		return count;
	}

	// Errors:

	/**
	 * Reports an error in the query at the position of this node.
	 */
	public void fail(String error) {
		QueryHandler.fail(position, getLabel(), error);
	}

	public void reportTypeError() {
		fail("Invalid operand type for '" + text + "'");
	}

	/**
	 * The name of the clause this node belongs to.
	 */
	protected String getLabel() {
		return (parent != null) ? parent.getLabel() : "filter";
	}

}
