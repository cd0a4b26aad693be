package com.fenvedex;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * Base of every value holder of the query engine and of the index keys. A holder keeps one value
 * of a kind (TypeCodes), computes it from other holders, compares it, and reads and writes it in
 * the stored form. Every method has a default, so a subclass overrides only what its kind needs.
 */
public abstract class Value {

	/**
	 * Creates an empty holder for a value kind.
	 */
	public static Value forType(int kind) {
		switch (kind) {
			case TypeCodes.typeInt: return new TypeCounter();
			case TypeCodes.typeLong: return new LongValue();
			case TypeCodes.typeBigInteger: return new IntegerValue();
			case TypeCodes.typeBigDecimal: return new DecimalValue();
			case TypeCodes.typeString: return new StringValue();
			case TypeCodes.typeBoolean: return new BooleanHolder();
			case TypeCodes.typeObject: return new RecordFields();
			case TypeCodes.typeCode15: return new ObjectIdValue();
			case TypeCodes.typeByte:
			case TypeCodes.typeChar:
			case TypeCodes.typeShort:
			case TypeCodes.typeFloat:
			case TypeCodes.typeDouble:
			case TypeCodes.typeDate:
			case TypeCodes.typeCode14:
			case TypeCodes.typeCode16: return new BasicValue(kind);
			default: throw Logger.newInternalException();
		}
	}

	/**
	 * Creates an empty holder for values of a type.
	 */
	public static Value forType(ExpressionType type) {
		return forType(type.getJdbcType());
	}

	/**
	 * Creates an empty holder of the same kind.
	 */
	public Value newInstance() {
		return forType(getTypeCode());
	}

	/**
	 * The value kind (TypeCodes). 0 means no kind.
	 */
	public int getTypeCode() {
		return 0;
	}

	public void set(Object value) {
	}

	public Object get() {
		return null;
	}

	public boolean isNull() {
		return get() == null;
	}

	// Numbers:

	public int intValue() {
		return number().intValue();
	}

	public long longValue() {
		return number().longValue();
	}

	public float floatValue() {
		return number().floatValue();
	}

	public double doubleValue() {
		return number().doubleValue();
	}

	public BigInteger toBigInteger() {
		Object v = get();
		if (v instanceof BigInteger) return (BigInteger) v;
		if (v instanceof BigDecimal) return ((BigDecimal) v).toBigInteger();
		if (v instanceof Float || v instanceof Double) return toBigDecimal().toBigInteger();
		return BigInteger.valueOf(longValue());
	}

	public BigDecimal toBigDecimal() {
		Object v = get();
		if (v instanceof BigDecimal) return (BigDecimal) v;
		if (v instanceof BigInteger) return new BigDecimal((BigInteger) v);
		// Converting through the printed form takes 0.1f as 0.1 rather than as its binary
		// expansion.
		if (v instanceof Float) return new BigDecimal(String.valueOf(floatValue()));
		if (v instanceof Double) return new BigDecimal(String.valueOf(doubleValue()));
		return BigDecimal.valueOf(longValue());
	}

	/**
	 * The value as a number; a char counts as its code. A null value throws NullPointerException.
	 */
	private Number number() {
		Object v = get();
		if (v instanceof Character) {
			return new Integer(((Character) v).charValue());
		}
		if (v == null) {
			throw new NullPointerException();
		}
		return (Number) v;
	}

	protected void checkNotNull() {
		if (isNull()) {
			throw new NullPointerException();
		}
	}

	// Operators (token types, as in the parser):

	/**
	 * Sets this holder to arg1 op arg2, for the arithmetic operators 12 to 16.
	 */
	public void apply(int op, Value arg1, Value arg2) {
		throw Logger.newInternalException();
	}

	/**
	 * Sets this holder to op arg, for the prefix operators 15 to 18.
	 */
	public void applyUnary(int op, Value arg) {
		throw Logger.newInternalException();
	}

	/**
	 * Returns whether this value op arg holds, for the relational operators 6 to 11 (== != < <= >
	 * >=). Numbers of different kinds are compared by value. Otherwise equal objects are equal
	 * and ordering uses Comparable, with null before every other value.
	 */
	public boolean test(int op, Value arg) {
		Object v1 = get();
		Object v2 = arg.get();
		if (v1 != null && v2 != null) {
			int kind1 = getTypeCode();
			int kind2 = arg.getTypeCode();
			if (isNumber(kind1) && isNumber(kind2)) {
				if (kind1 >= TypeCodes.typeBigInteger || kind2 >= TypeCodes.typeBigInteger) {
					return evaluateComparison(op, toBigDecimal().compareTo(arg.toBigDecimal()));
				}
				if (kind1 >= TypeCodes.typeFloat || kind2 >= TypeCodes.typeFloat) {
					double d1 = doubleValue();
					double d2 = arg.doubleValue();
					// NaN is unordered: only != holds.
					if (d1 != d1 || d2 != d2) return op == 7;
					return evaluateComparison(op, (d1 < d2) ? -1 : ((d1 == d2) ? 0 : 1));
				}
				long l1 = longValue();
				long l2 = arg.longValue();
				return evaluateComparison(op, (l1 < l2) ? -1 : ((l1 == l2) ? 0 : 1));
			}
		}
		return evaluateObjectComparison(op, v1, v2);
	}

	/**
	 * Whether the kind is a number kind, byte to BigDecimal (char included).
	 */
	static boolean isNumber(int kind) {
		return kind >= TypeCodes.typeByte && kind <= TypeCodes.typeBigDecimal;
	}

	/**
	 * Applies a relational operator to the result of a comparison.
	 */
	protected static boolean evaluateComparison(int op, int cmp) {
		switch (op) {
			case 6: return cmp == 0;
			case 7: return cmp != 0;
			case 8: return cmp < 0;
			case 9: return cmp <= 0;
			case 10: return cmp > 0;
			case 11: return cmp >= 0;
			default: throw Logger.newInternalException();
		}
	}

	/**
	 * Compares two objects, either of which may be null. Null equals only null and sorts before
	 * every other value.
	 */
	protected static boolean evaluateObjectComparison(int op, Object v1, Object v2) {
		int cmp;
		if (v1 == null || v2 == null) {
			cmp = (v1 == v2) ? 0 : ((v1 == null) ? -1 : 1);
		} else if (op == 6 || op == 7) {
			return v1.equals(v2) == (op == 6);
		} else if (v1 instanceof Comparable) {
			try {
				cmp = ((Comparable) v1).compareTo(v2);
			} catch (ClassCastException e) {
				throw Logger.newUserException("Values of '" + v1.getClass().getName() + "' and '" +
						v2.getClass().getName() + "' cannot be ordered", e);
			}
		} else {
			throw Logger.newUserException("Values of '" + v1.getClass().getName() + "' cannot be ordered");
		}
		return evaluateComparison(op, cmp);
	}

	/**
	 * Reads a reflected field of an object into this holder.
	 */
	public void setField(Object obj, Field field) throws IllegalAccessException {
		set(field.get(obj));
	}

	// Stored form:

	public void writeValue(BinaryBuffer buffer) {
		throw Logger.newInternalException();
	}

	public void readValue(BinaryBuffer buffer) {
		throw Logger.newInternalException();
	}

	public void skipValue(BinaryBuffer buffer) {
		throw Logger.newInternalException();
	}

	/**
	 * The size of the stored form in bytes.
	 */
	public int getSize() {
		throw Logger.newInternalException();
	}

	/**
	 * Compares this value with the stored one at the buffer position and moves past it. Returns
	 * a negative number, 0 or a positive number, as compareTo does.
	 */
	public int compare(BinaryBuffer buffer) {
		throw Logger.newInternalException();
	}

	/**
	 * Looks for this value among the stored values from the buffer position up to end. Returns the
	 * position of the first equal one, or -1.
	 */
	public int find(BinaryBuffer buffer, int end) {
		while (buffer.getPosition() < end) {
			int start = buffer.getPosition();
			if (compare(buffer) == 0) {
				return start;
			}
		}
		return -1;
	}

	/**
	 * Writes the value of another holder in the stored form of this one.
	 */
	public void writeConverted(Value from, BinaryBuffer target) {
		set(from.get());
		writeValue(target);
	}

	public String toString() {
		return String.valueOf(get());
	}

	// The long form of field values, used by the long and int holders:

	public static void writePackedLong(BinaryBuffer buffer, long value) {
		buffer.writeLongValue(value);
	}

	public static long readPackedLong(BinaryBuffer buffer) {
		return buffer.readLongValue();
	}

	public static void skipPackedLong(BinaryBuffer buffer) {
		buffer.skipLongValue();
	}

	public static int getPackedLongSize(long value) {
		return BinaryBuffer.getCompactLongSize(value);
	}

	/**
	 * Holder of the kinds that have no class of their own: byte, char, short, float, double,
	 * Date, null (14) and the empty key (16). The number kinds and Date are stored as their field
	 * values are; these forms have no null, so a null is stored as zero. The null and empty key
	 * kinds take no bytes, and all their stored values are equal.
	 */
	static final class BasicValue extends Value {

		private final int kind;
		private Object value;
		private BasicValue stored;

		BasicValue(int kind) {
			this.kind = kind;
		}

		public int getTypeCode() {
			return kind;
		}

		/**
		 * Numbers are converted to the kind, so a holder always keeps its own wrapper class.
		 */
		public void set(Object obj) {
			if (obj == null || kind == TypeCodes.typeDate || kind == TypeCodes.typeCode14 ||
					kind == TypeCodes.typeCode16) {
				value = obj;
				return;
			}
			Number n = (obj instanceof Character) ? new Integer(((Character) obj).charValue()) : (Number) obj;
			switch (kind) {
				case TypeCodes.typeByte: value = new Byte(n.byteValue()); break;
				case TypeCodes.typeChar: value = new Character((char) n.intValue()); break;
				case TypeCodes.typeShort: value = new Short(n.shortValue()); break;
				case TypeCodes.typeFloat: value = new Float(n.floatValue()); break;
				default: value = new Double(n.doubleValue());
			}
		}

		public Object get() {
			return value;
		}

		public void apply(int op, Value arg1, Value arg2) {
			if (kind == TypeCodes.typeFloat || kind == TypeCodes.typeDouble) {
				double v1 = arg1.doubleValue();
				double v2 = arg2.doubleValue();
				double r;
				switch (op) {
					case 12: r = v1 * v2; break;
					case 13: r = v1 / v2; break;
					case 14: r = v1 % v2; break;
					case 15: r = v1 + v2; break;
					case 16: r = v1 - v2; break;
					default: throw Logger.newInternalException();
				}
				set(new Double(r));
			} else if (kind == TypeCodes.typeByte || kind == TypeCodes.typeChar || kind == TypeCodes.typeShort) {
				// Computed as long and narrowed to the kind; a zero divisor throws
				// ArithmeticException.
				long v1 = arg1.longValue();
				long v2 = arg2.longValue();
				long r;
				switch (op) {
					case 12: r = v1 * v2; break;
					case 13: r = v1 / v2; break;
					case 14: r = v1 % v2; break;
					case 15: r = v1 + v2; break;
					case 16: r = v1 - v2; break;
					default: throw Logger.newInternalException();
				}
				set(new Long(r));
			} else {
				throw Logger.newInternalException();
			}
		}

		public void applyUnary(int op, Value arg) {
			boolean floating = kind == TypeCodes.typeFloat || kind == TypeCodes.typeDouble;
			if (op == 15) {
				set(arg.get());
			} else if (op == 16 && floating) {
				set(new Double(-arg.doubleValue()));
			} else if (op == 16 && kind >= TypeCodes.typeByte && kind <= TypeCodes.typeShort) {
				set(new Long(-arg.longValue()));
			} else if (op == 18 && kind >= TypeCodes.typeByte && kind <= TypeCodes.typeShort) {
				set(new Long(~arg.longValue()));
			} else {
				throw Logger.newInternalException();
			}
		}

		public void writeValue(BinaryBuffer buffer) {
			Object v = value;
			switch (kind) {
				case TypeCodes.typeByte: buffer.writeByte((v == null) ? 0 : ((Byte) v).byteValue()); break;
				case TypeCodes.typeChar: buffer.writeChar((v == null) ? 0 : ((Character) v).charValue()); break;
				case TypeCodes.typeShort: buffer.writeShort((v == null) ? 0 : ((Short) v).shortValue()); break;
				case TypeCodes.typeFloat: buffer.writeFloat((v == null) ? 0 : ((Float) v).floatValue()); break;
				case TypeCodes.typeDouble: buffer.writeDouble((v == null) ? 0 : ((Double) v).doubleValue()); break;
				case TypeCodes.typeDate:
					// A Date is stored as its milliseconds; a single 0 byte marks null.
					if (v == null) buffer.writeByte(0);
					else buffer.writeLong(((Date) v).getTime());
					break;
				default: // no bytes
			}
		}

		public void readValue(BinaryBuffer buffer) {
			switch (kind) {
				case TypeCodes.typeByte: value = new Byte(buffer.readByte()); break;
				case TypeCodes.typeChar: value = new Character(buffer.readChar()); break;
				case TypeCodes.typeShort: value = new Short((short) buffer.readShort()); break;
				case TypeCodes.typeFloat: value = new Float(buffer.readFloat()); break;
				case TypeCodes.typeDouble: value = new Double(buffer.readDouble()); break;
				case TypeCodes.typeDate:
					if (buffer.peek() == 0) {
						buffer.skip(1);
						value = null;
					} else {
						value = new Date(buffer.readLong());
					}
					break;
				default: value = null;
			}
		}

		public void skipValue(BinaryBuffer buffer) {
			if (kind == TypeCodes.typeDate) {
				if (buffer.peek() == 0) buffer.skip(1);
				else buffer.skipLong();
			} else {
				buffer.skip(getSize());
			}
		}

		public int getSize() {
			switch (kind) {
				case TypeCodes.typeByte: return 1;
				case TypeCodes.typeChar:
				case TypeCodes.typeShort: return 2;
				case TypeCodes.typeFloat: return 4;
				case TypeCodes.typeDouble: return 8;
				case TypeCodes.typeDate:
					if (value == null) return 1;
					BinaryBuffer buffer = new BinaryBuffer(16);
					buffer.writeLong(((Date) value).getTime());
					return buffer.getPosition();
				default: return 0;
			}
		}

		/**
		 * Orders as the stored forms do: a null as zero for the numbers, and first for Date.
		 */
		public int compare(BinaryBuffer buffer) {
			if (stored == null) {
				stored = new BasicValue(kind);
			}
			stored.readValue(buffer);
			Object v1 = value;
			Object v2 = stored.value;
			switch (kind) {
				case TypeCodes.typeFloat:
				case TypeCodes.typeDouble:
					return Double.compare((v1 == null) ? 0 : doubleValue(), (v2 == null) ? 0 : stored.doubleValue());
				case TypeCodes.typeDate:
					if (v1 == null || v2 == null) return (v1 == v2) ? 0 : ((v1 == null) ? -1 : 1);
					return ((Date) v1).compareTo((Date) v2);
				case TypeCodes.typeByte:
				case TypeCodes.typeChar:
				case TypeCodes.typeShort:
					long l1 = (v1 == null) ? 0 : longValue();
					long l2 = (v2 == null) ? 0 : stored.longValue();
					return (l1 < l2) ? -1 : ((l1 == l2) ? 0 : 1);
				default: return 0;
			}
		}

	}

}
