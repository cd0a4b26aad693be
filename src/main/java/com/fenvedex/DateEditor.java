package com.fenvedex;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Edits a date as text in the format IconLoader.formatDate writes. The seconds and milliseconds
 * may be left out. The result has the kind of the edited value: java.util.Date, or one of the
 * java.sql date classes.
 */
public class DateEditor extends TextFieldEditor {

	private static final String[] PATTERNS = { IconLoader.DATE_FORMAT, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	private Class dateClass;

	public DateEditor(Class dateClass) {
		this.dateClass = dateClass;
	}

	String toText(Object value) {
		return IconLoader.formatDate((Date) value);
	}

	Object convert(String text) {
		long time = parse(text.trim());
		if (Timestamp.class.isAssignableFrom(dateClass)) {
			return new Timestamp(time);
		}
		if (Time.class.isAssignableFrom(dateClass)) {
			return new Time(time);
		}
		if (java.sql.Date.class.isAssignableFrom(dateClass)) {
			return new java.sql.Date(time);
		}
		return new Date(time);
	}

	private static long parse(String text) {
		for (int i = 0; i < PATTERNS.length; i++) {
			SimpleDateFormat format = new SimpleDateFormat(PATTERNS[i]);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);
			if (date != null && position.getIndex() == text.length()) {
				return date.getTime();
			}
			// try the next, shorter pattern
		}
		throw new IllegalArgumentException("Invalid date: " + text);
	}
}
