/*
 * Holds one nullable BigDecimal as a Value with type code 9 and supports decimal arithmetic,
 * comparisons against other numeric values, a binary form in a BinaryBuffer and a text form as a
 * UTF string. Arithmetic and comparisons first convert the other operand to BigDecimal.
 * writeValue, readValue, skipValue, compare and readBody share one layout: a single zero byte for
 * null, otherwise the unscaled value's bytes followed by the scale as a number.
 */
package com.fenvedex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

final class DecimalValue extends Value {
	
	private BigDecimal value;
	/**
	 * Encoded length in bytes: 1 for null, -1 while unknown after setting a non-null value,
	 * otherwise the byte count that readBody consumed.
	 */
	private int size;
	
	public int getTypeCode() {
		return 9;
	}
	
	public void set(Object obj) {
		// Parsing obj.toString() accepts any object whose text is a decimal literal; other text
		// makes the BigDecimal constructor throw NumberFormatException.
		if (obj == null) value = null;
		else value = new BigDecimal(obj.toString());
		size = (obj == null)? 1 : -1;
	}
	
	public Object get() {
		return value;
	}
	
	public boolean isNull() {
		return value == null;
	}
	
	public int intValue() {
		return value.intValue();
	}
	
	public long longValue() {
		return value.longValue();
	}
	
	public float floatValue() {
		return value.floatValue();
	}

	public double doubleValue() {
		return value.doubleValue();
	}
	
	public BigInteger toBigInteger() {
		return value.toBigInteger();
	}
	
	public BigDecimal toBigDecimal() {
		return value;
	}

	/**
	 * Both operands are converted with toBigDecimal, so integer operands join decimal arithmetic
	 * without loss.
	 */
	public void apply(int op, Value arg1, Value arg2) {
		BigDecimal v1 = arg1.toBigDecimal();
		BigDecimal v2 = arg2.toBigDecimal();
		switch (op) {
			case 15: value = v1.add(v2); break;
			case 16: value = v1.subtract(v2); break;
			case 12: value = v1.multiply(v2); break;
			// The result keeps v1's scale and must be exact at that scale, otherwise
			// ArithmeticException is thrown: 6.0 / 2 gives 3.0, but 1 / 4 throws because 0.25
			// needs scale 2.
			case 13: value = v1.divide(v2, BigDecimal.ROUND_UNNECESSARY); break;
			// The remainder is computed exactly in decimal.
			case 14: value = v1.remainder(v2); break;
			default: throw Logger.newInternalException();
		}
	}
	
	public void applyUnary(int op, Value arg) {
		if (op == 16) value = arg.toBigDecimal().negate();
		else if (op == 15) value = arg.toBigDecimal();
		else throw Logger.newInternalException();
	}

	public boolean test(int op, Value arg) {
		if (value != null && !arg.isNull()) {
			BigDecimal arg2;
			switch (arg.getTypeCode()) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5: arg2 = BigDecimal.valueOf(arg.longValue()); break;
				// Going through String.valueOf uses the shortest decimal text, so 0.1f compares as
				// 0.1 and not as its full binary expansion.
				case 6: arg2 = new BigDecimal(String.valueOf(arg.floatValue())); break;
				case 7: arg2 = new BigDecimal(String.valueOf(arg.doubleValue())); break;
				case 8: arg2 = new BigDecimal((BigInteger)arg.get()); break;
				case 9: arg2 = (BigDecimal)arg.get(); break;
				default: return super.test(op, arg);
			}
			// compareTo ignores scale, so 2.0 and 2.00 test as equal here.
			return evaluateComparison(op, value.compareTo(arg2));
		}
		else return evaluateObjectComparison(op, value, arg.get());
	}

	/**
	 * readValue and compare treat a leading zero byte as null.
	 */
	public void writeValue(BinaryBuffer stream) {
		if (value == null) stream.writeByte(0);
		else {
			stream.writeBytes(value.unscaledValue().toByteArray());
			stream.writeNumber(value.scale());
		}
	}

	public void readValue(BinaryBuffer stream) {
		if (stream.peek() == 0) {
			stream.skip(1);
			value = null;
			size = 1;
		}
		else readBody(stream);
	}

	public void skipValue(BinaryBuffer stream) {
		if (stream.peek() == 0) stream.skip(1);
		else {
			stream.skipBytes();
			stream.skipNumber();
		}
	}
	
	public int getSize() {
		if (size < 0) throw Logger.newInternalException();
		return size;
	}

	/**
	 * Null sorts before any value. Equal values fall back to the difference in scale, so 1.0
	 * (scale 1) sorts before 1.00 (scale 2) and the order agrees with BigDecimal.equals.
	 */
	public int compare(BinaryBuffer stream) {
		if (stream.peek() == 0) {
			stream.skip(1);
			return (value == null)? 0 : +1;
		}
		BigDecimal v2 = new BigDecimal(new BigInteger(stream.readBytes()), stream.readNumber());
		if (value == null) return -1;
		else {
			int rc = value.compareTo(v2);
			if (rc != 0) return rc;
			else return value.scale() - v2.scale();
		}
	}

	/**
	 * The size is measured as the distance the buffer position moved, so getSize becomes usable
	 * after this call.
	 */
	public void readBody(BinaryBuffer stream) {
		int index = stream.getPosition();
		value = new BigDecimal(new BigInteger(stream.readBytes()), stream.readNumber());
		size = stream.getPosition() - index;
	}
	
	public Class getType() {
		// The Class object is looked up once and cached in the static field.
		return bigDecimalClass == null? bigDecimalClass = classForName("java.math.BigDecimal"): bigDecimalClass;
	}
	static Class bigDecimalClass;
	
	public void storeElement(Object array, int index) {
		((BigDecimal[])array)[index] = value;
	}
	
	public void loadElement(Object array, int index) {
		value = ((BigDecimal[])array)[index];
	}
	
	public void writeText(DataOutputStream stream) throws IOException {
		stream.writeUTF(value.toString());
	}
	
	public void readText(DataInputStream stream) throws IOException {
		value = new BigDecimal(stream.readUTF());
	}

	/**
	 * Uses the same tie-break on scale as compare, so in-memory and encoded orderings match.
	 */
	protected int compareSameType(Value arg) {
		BigDecimal v2 = ((DecimalValue)arg).value;
		int rc = value.compareTo(v2);
		if (rc != 0) return rc;
		else return value.scale() - v2.scale();
	}

	static Class classForName(String className) {
			try {
				return Class.forName(className);
			}
			catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
	}
}
