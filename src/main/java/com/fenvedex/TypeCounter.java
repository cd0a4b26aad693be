package com.fenvedex;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * The int value holder (kind 4); also a plain counter, starting at 0. In a buffer a null is the
 * single byte 64 and any other value is an int field value, as LongValue does for longs.
 */
public class TypeCounter extends Value {

	private int value;
	private boolean isNull;

	public int getTypeCode() {
		return TypeCodes.typeInt;
	}

	public void set(Object value) {
		if (value == null) {
			this.isNull = true;
		} else if (value instanceof Character) {
			setInt(((Character) value).charValue());
		} else {
			setInt(((Number) value).intValue());
		}
	}

	private void setInt(int value) {
		this.value = value;
		this.isNull = false;
	}

	public Object get() {
		if (isNull) {
			return null;
		}
		return new Integer(value);
	}

	public boolean isNull() {
		return isNull;
	}

	public void increment() {
		setInt(value + 1);
	}

	/**
	 * Takes the length of an array.
	 */
	public void count(Object array) {
		setInt(Array.getLength(array));
	}

	public int intValue() {
		checkNotNull();
		return value;
	}

	public long longValue() {
		checkNotNull();
		return value;
	}

	public float floatValue() {
		checkNotNull();
		return value;
	}

	public double doubleValue() {
		checkNotNull();
		return value;
	}

	/**
	 * Both operands are read as int and overflow wraps. Ops 13 and 14 throw ArithmeticException
	 * when the divisor is 0.
	 */
	public void apply(int op, Value arg1, Value arg2) {
		int v1 = arg1.intValue();
		int v2 = arg2.intValue();
		switch (op) {
			case 12: setInt(v1 * v2); break;
			case 13: setInt(v1 / v2); break;
			case 14: setInt(v1 % v2); break;
			case 15: setInt(v1 + v2); break;
			case 16: setInt(v1 - v2); break;
			default: throw Logger.newInternalException();
		}
	}

	public void applyUnary(int op, Value arg) {
		switch (op) {
			case 15: setInt(arg.intValue()); break;
			case 16: setInt(-arg.intValue()); break;
			case 18: setInt(~arg.intValue()); break;
			default: throw Logger.newInternalException();
		}
	}

	public boolean test(int op, Value arg) {
		// A null on either side, or an operand that is not a whole number of at most 64 bits, is
		// compared by the base rules.
		if (isNull || arg.isNull() || arg.getTypeCode() > TypeCodes.typeLong) {
			return super.test(op, arg);
		}
		long other = arg.longValue();
		return evaluateComparison(op, (value < other) ? -1 : ((value == other) ? 0 : 1));
	}

	public void setField(Object obj, Field field) throws IllegalAccessException {
		if (field.getType().isPrimitive()) {
			setInt(field.getInt(obj));
		} else {
			set(field.get(obj));
		}
	}

	public void writeValue(BinaryBuffer buffer) {
		if (isNull) {
			buffer.writeByte(64);  // NULL VALUE
		} else {
			buffer.writeIntValue(value);
		}
	}

	public void readValue(BinaryBuffer buffer) {
		if (buffer.peek() == 64) {  // NULL VALUE?
			buffer.skip(1);
			isNull = true;
		} else {
			setInt(buffer.readIntValue());
		}
	}

	public void skipValue(BinaryBuffer buffer) {
		if (buffer.peek() == 64) {
			buffer.skip(1);
		} else {
			buffer.skipIntValue();
		}
	}

	public int getSize() {
		if (isNull) {
			return 1;
		}
		return BinaryBuffer.sizeOfVarInt(value);
	}

	/**
	 * A stored null sorts first.
	 */
	public int compare(BinaryBuffer buffer) {
		if (buffer.peek() == 64) {
			buffer.skip(1);
			return isNull ? 0 : 1;
		}
		int other = buffer.readIntValue();
		if (isNull || value < other) {
			return -1;
		}
		return (value == other) ? 0 : 1;
	}

}
