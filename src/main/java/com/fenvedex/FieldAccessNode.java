/*
 * Evaluates a field read on the result of its operand. At init it resolves the name as an array
 * length, as a managed-class field number or as a Java field found by reflection, and then fixes
 * the node's type. It also takes an index node for the field from the operand's composite index
 * node. At evaluation it first evaluates the operand and reads its object from the cached holder.
 * It then copies the field into this node's value, unless binding has marked the node constant.
 */
package com.fenvedex;

import java.lang.reflect.Field;

public class FieldAccessNode extends UnaryNode {

	/** Holds the operand's value during evaluation */
	private RecordFields holder;

	/** For array length expressions */
	private TypeCounter lengthField;

	/** The Java field */
	private transient Field javaField;

	/** Field number in a managed class */
	private transient int fieldIndex;

	/** When set, evaluation is skipped */
	private boolean constantValue;

	public FieldAccessNode(Token node) {
		super(node);
	}

	public FieldAccessNode(String name, int position) {
		super(26, name, position);
	}

	public MethodCallNode copyNode() {
		return new MethodCallNode(text, position);
	}

	/**
	 * The parser makes the current root the operand when this node is pushed, and keeps this node
	 * as the root when it is popped.
	 */
	public boolean isOptional(boolean attach) {
		return !attach;
	}

	public void init(QueryHandler qh) {
		super.init(qh);
		String name = text;

		// resolve field
		ExpressionType target = operand.getDataType();
		// An array operand with the name length takes a counter value instead of a field, so the
		// Java and managed lookups are skipped.
		if ((target instanceof AbstractArrayMapping) && "length".equals(name)) {
			setTypeCode(4);
			this.lengthField = (TypeCounter) value;
			bindFlags();
			return;
		} else {
			javaField = findField();
		}
		if (target instanceof ManagedClassMeta) {
			ManagedClassMeta classRef = (ManagedClassMeta) target;
			// A negative number from the class metadata means the name is not a field of that
			// class.
			fieldIndex = classRef.getFieldNumber(name);
			if (fieldIndex < 0)
				fail("'" + name + "' cannot be found.");
			this.setType(classRef.getFields()[fieldIndex].getType());
		} else if (javaField != null) {
			this.setType(javaField.getType().getName());
		} else {
			fail("'" + name + "' cannot be found.");
		}

		resolveConstant();
		bindFlags();
	}

	private void resolveConstant() {
		NodeTypes.IndexNode source = operand.indexNode;
		// Only a composite index node has named children; any other operand index leaves this node
		// with node type 8 and no index node.
		if (source instanceof NodeTypes.CompositeIndexNode) {
			this.indexNode = ((NodeTypes.CompositeIndexNode) source)
					.getChild(this.text);
			if (indexNode != null) {
				this.nodeType = indexNode.getType();
				this.owner = operand.owner;
			} else {
				this.nodeType = 8;
			}
		} else {
			this.nodeType = 8;
		}
	}

	private Field findField() {
		ExpressionType target = operand.getDataType();
		if (target == null)
			return null;
		Class clazz = target.getJavaClass();
		if (clazz == null)
			return null;
		String name = this.text;
		Field f = findFieldInHierarchy(clazz, name);
		if (f == null) {
			this.fail("'" + name + "' is not a field in class '"
					+ clazz.getName() + "'");
		}
		f.setAccessible(true);
		return f;
	}

	/**
	 * Searches declared fields, including non-public ones, from the given class up through each
	 * superclass, and returns null once the chain ends without a match.
	 */
	public static Field findFieldInHierarchy(Class clazz, String name) {
		try {
			return clazz.getDeclaredField(name);
		} catch (NoSuchFieldException e) {
			Class superclazz = clazz.getSuperclass();
			return superclazz == null ? null : findFieldInHierarchy(superclazz,
					name);
		}
	}

	public void bindFlags() {
		this.holder = (RecordFields) operand.value;
	}

	public void bindValue(Value binding) {
		super.bindValue(binding);
		// A node type of 1 after binding makes evaluate skip all work and keep the bound value.
		if (this.nodeType == 1) {
			constantValue = true;
		}
	}

	public boolean evaluate() {
		if (!constantValue) {
			if (!operand.evaluate()) {
				return false;
			}
			Object obj = holder.get();
			// A null operand object makes the field access fail evaluation instead of throwing.
			if (obj == null) {
				return false;
			}
			if (lengthField != null) {
				lengthField.count(obj);
			} else {
				try {
					DatabaseSession.checkFieldIndex(obj, fieldIndex);
					value.setField(obj, javaField);
				} catch (IllegalAccessException e) {
					// Reflection errors are turned into internal exceptions.
					throw Logger.newInternalException();
				} catch (IllegalArgumentException e) {
					throw Logger.newInternalException();
				}
			}
		}
		return true;
	}

	public void fail(String error) {
		QueryHandler.fail(position, getLabel(), error, text,
				operand.getDataType());
	}

}
