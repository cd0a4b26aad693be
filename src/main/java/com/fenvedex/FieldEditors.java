package com.fenvedex;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;

/**
 * The single-line editors of the value types. Each converts its text to its type; a text that
 * does not convert keeps the editor open.
 */
public final class FieldEditors {

	public static class IntegerEditor extends TextFieldEditor {
		Object convert(String text) {
			return Integer.valueOf(text.trim());
		}
	}

	public static class ByteEditor extends TextFieldEditor {
		Object convert(String text) {
			return Byte.valueOf(text.trim());
		}
	}

	public static class ShortEditor extends TextFieldEditor {
		Object convert(String text) {
			return Short.valueOf(text.trim());
		}
	}

	public static class LongEditor extends TextFieldEditor {
		Object convert(String text) {
			return Long.valueOf(text.trim());
		}
	}

	public static class FloatEditor extends TextFieldEditor {
		Object convert(String text) {
			return Float.valueOf(text.trim());
		}
	}

	public static class DoubleEditor extends TextFieldEditor {
		Object convert(String text) {
			return Double.valueOf(text.trim());
		}
	}

	public static class BigIntegerEditor extends TextFieldEditor {
		Object convert(String text) {
			return new BigInteger(text.trim());
		}
	}

	public static class BigDecimalEditor extends TextFieldEditor {
		Object convert(String text) {
			return new BigDecimal(text.trim());
		}
	}

	/**
	 * Exactly one character.
	 */
	public static class CharacterEditor extends TextFieldEditor {
		Object convert(String text) {
			if (text.length() != 1) {
				throw new IllegalArgumentException("One character expected");
			}
			return new Character(text.charAt(0));
		}
	}

	/**
	 * The form Locale.toString writes: language, country and variant joined by '_', e.g. "en_US".
	 */
	public static class LocaleEditor extends TextFieldEditor {
		Object convert(String text) {
			String[] parts = text.trim().split("_", 3);
			if (parts[0].length() == 0 && parts.length == 1) {
				throw new IllegalArgumentException("Empty locale");
			}
			return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
		}
	}

	/**
	 * A positive object id, optionally written with a leading '#'. The value is a Long.
	 */
	public static class ObjectIdEditor extends TextFieldEditor {
		Object convert(String text) {
			text = text.trim();
			if (text.startsWith("#")) {
				text = text.substring(1);
			}
			long id = Long.parseLong(text);
			if (id <= 0) {
				throw new IllegalArgumentException("Invalid object id: " + id);
			}
			return new Long(id);
		}
	}

	/**
	 * The length of a new array: zero or more.
	 */
	public static class ArrayLengthEditor extends TextFieldEditor {
		Object convert(String text) {
			int length = Integer.parseInt(text.trim());
			if (length < 0) {
				throw new IllegalArgumentException("Negative array length");
			}
			return new Integer(length);
		}
	}

	/**
	 * A number of new objects: zero or more.
	 */
	public static class PageCountEditor extends TextFieldEditor {
		Object convert(String text) {
			int count = Integer.parseInt(text.trim());
			if (count < 0) {
				throw new IllegalArgumentException("Negative count");
			}
			return new Integer(count);
		}
	}

	private FieldEditors() {
	}
}
