/*
 * Holds one nullable BigInteger as a Value with type code 8 and supports integer arithmetic, a
 * bitwise complement, comparisons against other numeric values, a binary form in a BinaryBuffer
 * and a text form as a UTF string. Non-null values are encoded as BigInteger.toByteArray bytes,
 * and a single zero byte stands for null. The size field holds the encoded length once it is
 * known.
 */
package com.fenvedex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

final class IntegerValue extends Value {
	
	private transient BigInteger value;
	/**
	 * Encoded length in bytes: 1 for null, -1 while unknown after setting a non-null value,
	 * otherwise the byte count that readBody consumed.
	 */
	private int size;
	
	public int getTypeCode() {
		return 8;
	}
	
	public void set(Object obj) {
		// The cast accepts only BigInteger or null; any other object throws ClassCastException.
		value = (BigInteger)obj;
		size = (value == null)? 1 : -1;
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
		return value;
	}
	
	public BigDecimal toBigDecimal() {
		return new BigDecimal(value);
	}

	public void apply(int op, Value arg1, Value arg2) {
		BigInteger v1 = arg1.toBigInteger();
		BigInteger v2 = arg2.toBigInteger();
		switch (op) {
			case 15: value = v1.add(v2); break;
			case 16: value = v1.subtract(v2); break;
			case 12: value = v1.multiply(v2); break;
			// divide truncates toward zero, so -7 / 2 gives -3. A zero divisor throws
			// ArithmeticException.
			case 13: value = v1.divide(v2); break;
			// mod always gives a non-negative result, so -7 mod 3 gives 2, and a divisor that is
			// not positive throws ArithmeticException.
			case 14: value = v1.mod(v2); break;
			default: throw Logger.newInternalException();
		}
	}
	
	public void applyUnary(int op, Value arg) {
		if (op == 16) value = arg.toBigInteger().negate();
		else if (op == 18) value = arg.toBigInteger().not(); 
		else if (op == 15) value = arg.toBigInteger();
		else throw Logger.newInternalException();
	}

	public boolean test(int op, Value arg) {
		if (value != null && !arg.isNull()) {
			switch (arg.getTypeCode()) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5: return evaluateComparison(op, value.compareTo(BigInteger.valueOf(arg.longValue())));
				case 6:
				// new BigDecimal(double) takes the exact binary value, so 0.1 compares as its full
				// binary expansion and not as the decimal 0.1.
				case 7: return evaluateComparison(op, new BigDecimal(value).compareTo(new BigDecimal(arg.doubleValue())));
				case 8: return evaluateComparison(op, value.compareTo((BigInteger)arg.get()));
				// Widening to BigDecimal allows comparison against fractional values, so 2 is less
				// than 2.5.
				case 9: return evaluateComparison(op, new BigDecimal(value).compareTo((BigDecimal)arg.get()));
				default: return super.test(op, arg);
			}
		}
		else return evaluateObjectComparison(op, value, arg.get());
	}

	public void writeValue(BinaryBuffer stream) {
		// toByteArray gives the minimal two's-complement bytes, which readBody turns back into the
		// same value.
		if (value == null) stream.writeByte(0);
		else stream.writeBytes(value.toByteArray());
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
		stream.skipBytes();
	}
	
	public int getSize() {
		if (size < 0) throw Logger.newInternalException();
		return size;
	}

	public int compare(BinaryBuffer stream) {
		if (stream.peek() == 0) {
			stream.skip(1);
			// Null sorts before any value, and two nulls are equal.
			return (value == null)? 0 : +1;
		}
		BigInteger v2 = new BigInteger(stream.readBytes());
		if (value == null) return -1;
		else return value.compareTo(v2);
	}

	public void readBody(BinaryBuffer stream) {
		int index = stream.getPosition();
		value = new BigInteger(stream.readBytes());
		// The size is measured as the distance the buffer position moved, so getSize becomes
		// usable after this call.
		size = stream.getPosition() - index;
	}
	
	public Class getType() {
		// The Class object is looked up once and cached in the static field.
		return bigIntegerClass == null? bigIntegerClass = classForName("java.math.BigInteger"): bigIntegerClass;
	}
	static Class bigIntegerClass;
	
	public void storeElement(Object array, int index) {
		((BigInteger[])array)[index] = value;
	}
	
	public void loadElement(Object array, int index) {
		value = ((BigInteger[])array)[index];
	}
	
	public void writeText(DataOutputStream stream) throws IOException {
		stream.writeUTF(value.toString());
	}
	
	public void readText(DataInputStream stream) throws IOException {
		value = new BigInteger(stream.readUTF());
	}

	protected int compareSameType(Value arg) {
		// Integers have no scale, so plain compareTo matches the ordering that compare uses on
		// encoded values.
		return value.compareTo(((IntegerValue)arg).value);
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
