package com.fenvedex;

/**
 * The boolean value holder (kind 12), the result of every condition. get() returns the canonical
 * Boolean.TRUE or Boolean.FALSE, so callers may compare results by identity. The stored form is
 * the field form of a boolean; it has no null, so a null is stored as false.
 */
public class BooleanHolder extends Value {

	private boolean value;
	private boolean isNull;

	public int getTypeCode() {
		return TypeCodes.typeBoolean;
	}

	public boolean booleanValue() {
		return value && !isNull;
	}

	public void set(boolean value) {
		this.value = value;
		this.isNull = false;
	}

	public void set(Object value) {
		if (value == null) {
			this.isNull = true;
			this.value = false;
		} else {
			set(((Boolean) value).booleanValue());
		}
	}

	public Object get() {
		if (isNull) {
			return null;
		}
		return value ? Boolean.TRUE : Boolean.FALSE;
	}

	public boolean isNull() {
		return isNull;
	}

	/**
	 * Operator 17 negates; a null stays null.
	 */
	public void applyUnary(int op, Value arg) {
		if (op != 17) {
			throw Logger.newInternalException();
		}
		Boolean b = (Boolean) arg.get();
		if (b == null) {
			set(null);
		} else {
			set(!b.booleanValue());
		}
	}

	public void writeValue(BinaryBuffer buffer) {
		buffer.writeBoolean(booleanValue());
	}

	public void readValue(BinaryBuffer buffer) {
		set(buffer.readBoolean());
	}

	public void skipValue(BinaryBuffer buffer) {
		buffer.skip(1);
	}

	public int getSize() {
		return 1;
	}

	/**
	 * False sorts before true.
	 */
	public int compare(BinaryBuffer buffer) {
		boolean other = buffer.readBoolean();
		boolean v = booleanValue();
		return (v == other) ? 0 : (v ? 1 : -1);
	}

}
