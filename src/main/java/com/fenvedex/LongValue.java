/*
 * Holds a nullable long with type code 5: it converts the long to other primitives, evaluates
 * arithmetic, unary and comparison op codes, and reads and writes it. The stored form is either a
 * packed long or the single marker byte 64 for null. size caches the encoded length, with -1
 * meaning unknown. Every setter resets it, getSize recomputes it lazily, and readValue sets it to
 * the exact number of bytes read.
 */
package com.fenvedex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

final class LongValue extends Value {
	private long value;
	private boolean isNull;
	private int size;
	
	public LongValue() {
	}

	public int getTypeCode() {
		return 5;
	}

	public void set(Object value) {
		// On null the flag is set and the cached size is dropped, so getSize gives the one-byte null
		// form.
		if (value == null) {
			this.isNull = true;
			size = -1;
		} else {
			// Any Number is narrowed through longValue, so a Double 3.9 becomes 3; a non-Number
			// argument throws ClassCastException.
			this.value = ((Number) value).longValue();
			size = -1;
			isNull = false;
		}
	}

	public Object get() {
		if (isNull) {
			return null;
		} else {
			return new Long(value);
		}
	}
	
	public boolean isNull() {
		return isNull;
	}

	public int intValue() {
		checkNotNull();
		// The cast keeps only the low 32 bits, so 4294967297L becomes 1.
		return (int) value;
	}	
	
	public long longValue() {
		checkNotNull();
		return value;
	}
	
	public float floatValue() {
		checkNotNull();
		// float has a 24-bit mantissa, so longs above 2^24 can round.
		return (float) value;
	}
	
	public double doubleValue() {
		checkNotNull();
		return (double) value;
	}
	
	public void apply(int op, Value v1, Value v2) {
		long primitiveV1 = v1.longValue();
		long primitiveV2 = v2.longValue();
		switch (op) {
		case 13:
			// Long division truncates toward zero (-7 / 2 is -3), and a zero divisor throws
			// ArithmeticException.
			value = primitiveV1 / primitiveV2;
			break;
			
		case 12:
			value = primitiveV1 * primitiveV2;
			break;
			
		case 15:
			// Overflow wraps silently; Long.MAX_VALUE + 1 gives Long.MIN_VALUE.
			value = primitiveV1 + primitiveV2;
			break;
		
		case 14:
			// The remainder takes the sign of the dividend, so -7 % 2 is -1.
			value = primitiveV1 % primitiveV2;
			break;
			
		case 16:
			value = primitiveV1 - primitiveV2;
			break;

		default:
			throw Logger.newInternalException();
		}
	}
	
	public void applyUnary(int op, Value v) {
		// Op 15 copies the operand's value.
		if (op == 15) {
			value = v.longValue();

		} else if (op == 16) {
			// Negating Long.MIN_VALUE gives Long.MIN_VALUE again.
			value = -v.longValue();
			
		} else if (op == 18) {
			// Bitwise complement, so ~5 is -6.
			value = ~v.longValue();

		} else {
			throw Logger.newInternalException();
		}
	}
	
	public boolean test(int op, Value _value) {
		// A null on either side, or an operand that is not a whole number of at most 64 bits, is
		// compared by the base rules.
		if (isNull || _value.isNull() || _value.getTypeCode() > 5) {
			return super.test(op, _value);
		}
		long value1 = this.value;
		long value2 = _value.longValue();
		switch (op) {
		case 6:
			return value1 == value2;

		case 7:
			return value1 != value2;

		case 8:
			return value1 < value2;
		
		case 9:
			return value1 <= value2;

		case 10:
			return value1 > value2;
		
		case 11:
			return value1 >= value2;
			
		default:
			throw Logger.newInternalException();
		}
	}
	
	public void setField(Object obj, Field field) throws IllegalAccessException {
		if (field.getType().isPrimitive()) {
			// getLong also widens byte, short, int and char fields; a float or double field throws
			// IllegalArgumentException.
			this.value = field.getLong(obj);
			isNull = false;
			size = -1;
		} else {
			// A null wrapper sets the null flag.
			set(field.get(obj));
		}
	}
	
	public void writeValue(BinaryBuffer buffer) {
		if (isNull) {
			buffer.writeByte(64);  // NULL VALUE
		} else {
			Value.writePackedLong(buffer, value);
		}
	}
	
	public void readValue(BinaryBuffer buffer) {
		// The start position is recorded so that size becomes the exact count of bytes consumed,
		// for example 1 for the null marker.
		int offset = buffer.getPosition();
		if (buffer.peek() == 64) {  // NULL VALUE?
			buffer.skip(1);
			isNull = true;
		} else {
			value = Value.readPackedLong(buffer);
			isNull = false;
		}
		size = buffer.getPosition() - offset;
	}
	
	public void skipValue(BinaryBuffer buffer) {
		// A stored null is the single marker byte.
		if (buffer.peek() == 64) {
			buffer.skip(1);
		} else {
			Value.skipPackedLong(buffer);
		}
	}

	public int getSize() {
		if (size < 0) {
			// A null takes one byte, matching the single marker that writeValue emits.
			if (isNull) size = 1;
			else size = Value.getPackedLongSize(this.value);
		} return size;
	}

	public int compare(BinaryBuffer buffer) {
		if (buffer.peek() == 64) {  // NULL VALUE?
			buffer.skip(1);
			// A stored null equals a null here and sorts below any non-null value.
			return (isNull) ? 0 : 1;
		}
		long value1 = this.value;
		// The packed long is read before the null check, so in every non-null case the buffer
		// moves past the stored value.
		long value2 = Value.readPackedLong(buffer);
		if (isNull || value1 < value2) {
			return -1;
		} else if (value1 == value2) {
			return 0;
		} else {
			return 1;
		}
	}
	
	public void writeLongTo(Value value, BinaryBuffer buffer) {
		// This writes the argument's value in fixed width and ignores this object's own state.
		buffer.writeFixedLong(value.longValue());
	}
		
	public void readLongFrom(BinaryBuffer buffer) {
		value = buffer.readFixedLong();
		isNull = false;
		size = -1;
	}
	
	public Class getType() {
		return long.class;
	}
	
	public void setArrayElement(Object array, int i) {
		((long[]) array)[i] = this.value;
	}
	
	public void getArrayElement(Object array, int i) {
		this.value = ((long[]) array)[i];
	}
	
	public void writeData(DataOutputStream out) throws IOException {
		out.writeLong(this.value);
	}
	
	public void readData(DataInputStream in) throws IOException {
		this.value = in.readLong();
	}
	
	protected int compareValue(Value value) {
		long value1 = this.value;
		// The argument must be a LongValue; any other Value throws ClassCastException.
		long value2 = ((LongValue) value).value;
		if (value1 < value2) {
			return -1;
		} else if (value1 > value2) {
			return 1;
		} else {
			return 0;
		}
	}

}
