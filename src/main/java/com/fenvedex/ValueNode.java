/*
 * Leaf node for a primitive or string value with no children. Strings and characters pass through
 * the shared ValueCodec, decoded in getRawValue for editing and encoded in convertValue when a
 * value is set.
 */
package com.fenvedex;

/**
 * Represents a value of primitive/string field. 
 */
public class ValueNode extends ObjectNode {

	ValueNode(Object parentValue, ExpressionType dataType) {
		super(parentValue, dataType);
	}
	
	public boolean hasValue(boolean rawValue) {
		// Reports a value only for raw requests, so callers that pass false, such as the copy
		// check, always get false here.
		return  rawValue && value != null && 
				!(dataType instanceof PrimitiveArrayHandler); 
	}

	public int getKind() {
		if (childType instanceof PrimitiveArrayHandler)
			return 1;
		else if (childType instanceof OtherType)
			return 2;
		else
			return 1;
	}
	
	public int getChildCount() {
		return 0;
	}

	public ObjectNode getChild(int index) {
		// should never be called
		throw Logger.newInternalException();
	}
	
	public boolean isLeaf() {
		return true;
	}
	
	public ValueEditor getEditor() {
		return ValueEditor.getEditor(getRawValue(), ValueCodec.getInstance().isShowNullValues());
	}

	// -----------------------------------------------------------------------------------------------------------------
	
	public Object getRawValue() {
		// Strings and characters are decoded; a null value yields dataType.newInstanceFrom(null),
		// or null when there is no data type.
		if (value != null) {
			if (value instanceof String) {
				return ValueCodec.getInstance().decode((String)value);
			} else if (value instanceof Character) {
				return ValueCodec.getInstance().decode((Character)value);
			} else {
				return super.getRawValue();
			}
		} else
			return dataType != null ? dataType.newInstanceFrom(null) : null;
	}
	
	protected Object convertValue(Object value) {
		if (value instanceof String) {
			return ValueCodec.getInstance().encodeString((String)value);
		} else if (value instanceof Character) {
			return ValueCodec.getInstance().encodeCharacter((Character)value);
		} else {
			return super.convertValue(value);
		}
	}
}
