package com.fenvedex;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Locale;

/**
 * Receiver of the events of a stored record, as the type mappings walk its bytes (writeField and
 * writeFieldData). Every event does nothing here; a subclass overrides the events it needs.
 */
public abstract class FieldSink {

	// ---- Records and fields ----

	/**
	 * Begins a stored object with its id.
	 */
	public void startObject(long id, ExpressionType type) {
	}

	public void endObject(long id, ExpressionType type) {
	}

	/**
	 * Begins a nested value whose own type is given first, and the type of the enclosing value
	 * (or null) second.
	 */
	public void startTypeChange(ExpressionType type, ExpressionType ownerType) {
	}

	public void endTypeChange(ExpressionType type, ExpressionType ownerType) {
	}

	/**
	 * Begins the field list of a user class.
	 */
	public void startFields(ManagedClassMeta meta) {
	}

	public void endFields(ManagedClassMeta meta) {
	}

	public void startField(WriteContext field) {
	}

	public void endField(WriteContext field) {
	}

	// ---- Containers ----

	/**
	 * Begins an array: an object array or a primitive array.
	 */
	public void startArray(ExpressionType type) {
	}

	public void endArray(ExpressionType type) {
	}

	/**
	 * Begins a collection.
	 */
	public void startSequence(ExpressionType type) {
	}

	public void endSequence(ExpressionType type) {
	}

	public void startMap(ExpressionType type) {
	}

	public void endMap(ExpressionType type) {
	}

	/**
	 * Begins the element at the given position of an array or a collection.
	 */
	public void startIndex(int index) {
	}

	public void endIndex(int index) {
	}

	/**
	 * Begins a map entry, which holds a key and a value.
	 */
	public void startEntry() {
	}

	public void endEntry() {
	}

	public void startKey() {
	}

	public void endKey() {
	}

	public void startValue() {
	}

	public void endValue() {
	}

	// ---- Values ----

	public void writeNull() {
	}

	/**
	 * A reference to another stored object, by its id.
	 */
	public void writeReference(long id) {
	}

	public void writeBoolean(boolean v) {
	}

	public void writeByte(byte v) {
	}

	public void writeChar(char v) {
	}

	public void writeShort(int v) {
	}

	public void writeInt(int v) {
	}

	public void writeLong(long v) {
	}

	public void writeFloat(float v) {
	}

	public void writeDouble(double v) {
	}

	public void writeString(String v) {
	}

	public void writeDate(Date v, ExpressionType type) {
	}

	public void writeLocale(Locale v) {
	}

	public void writeBigInteger(BigInteger v) {
	}

	public void writeBigDecimal(BigDecimal v) {
	}
}
