/*
 * Turns a literal token into a constant expression node. At init it picks a schema type, creates a
 * value of that type holding the literal, and evaluation then always succeeds.
 */
package com.fenvedex;

public class LiteralNode extends ExprNode {

	/** The literal value */
	private Object literal;

	public LiteralNode(Token node) {
		super(node);
		this.literal = node.value;
	}

	public void init(QueryHandler qh) {
		super.init(qh);

		ClassRegistry schema = qh.getSchema();
		if (literal != null) {
			this.dataType = schema.getSchemeForObject(literal);
			try {
				int jdbcType = this.dataType.getJdbcType();
				// A JDBC type other than 10 replaces the type with the schema entry for the
				// matching primitive class; any failure keeps the literal's own class type.
				if (jdbcType != 10) {
					// type is based on jdbcType
					Class primitiveWrapper = ObjectDbInfo
							.primitiveClass(jdbcType);
					this.dataType = schema.getSchemeByClass(primitiveWrapper,
							false);
				}
			} catch (Throwable ignore) {
				// type is based on literal class
			}
		} else {
			dataType = new NullHandler(schema);
		}
		this.value = Value.forType(dataType.getJdbcType());
		value.set(literal);
		this.nodeType = 4;
	}

	public boolean evaluate() {
		return true;
	}

}
