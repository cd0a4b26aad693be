/*
 * Extends java.sql.Timestamp so that getters, comparisons, equality checks, hashing and formatting
 * call makeReady first, and the setters, including setNanos, call makeDirty first, forwarding to
 * the owning ObjectEntry with this value's field index. Both the Date and the Timestamp overloads
 * of before, after, equals and compareTo are covered. writeReplace serializes a plain Timestamp
 * that keeps the full nanosecond part.
 */
package com.fenvedex;

import java.sql.Timestamp;
import java.util.Date;

public class _Timestamp extends java.sql.Timestamp implements IManaged {

	public _Timestamp(long time) {
		super(time);
	}

	public Object clone() {
		makeReady();
		return super.clone();
	}

	public int getYear() {
		makeReady();
		return super.getYear();
	}

	public int getMonth() {
		makeReady();
		return super.getMonth();
	}

	public int getDate() {
		makeReady();
		return super.getDate();
	}

	public int getDay() {
		makeReady();
		return super.getDay();
	}

	public int getHours() {
		makeReady();
		return super.getHours();
	}

	public int getMinutes() {
		makeReady();
		return super.getMinutes();
	}

	public int getSeconds() {
		makeReady();
		return super.getSeconds();
	}

	public int getNanos() {
		makeReady();
		return super.getNanos();
	}

	public long getTime() {
		makeReady();
		return super.getTime();
	}

	public boolean before(Date when) {
		makeReady();
		return super.before(when);
	}

	/**
	 * Overloads taking a Timestamp are chosen at compile time whenever the argument's static type
	 * is Timestamp, so both forms need the hook.
	 */
	public boolean before(Timestamp ts) {
		makeReady();
		return super.before(ts);
	}

	public boolean after(Date when) {
		makeReady();
		return super.after(when);
	}

	public boolean after(Timestamp ts) {
		makeReady();
		return super.after(ts);
	}

	public boolean equals(Object ts) {
		// Timestamp.equals(Object) is true only for another Timestamp, so a plain java.util.Date
		// with the same milliseconds compares unequal.
		makeReady();
		return super.equals(ts);
	}

	public boolean equals(Timestamp ts) {
		makeReady();
		return super.equals(ts);
	}

	public int compareTo(Date o) {
		makeReady();
		// The inherited method handles both Timestamps and plain Dates.
		return super.compareTo(o);
	}

	public int compareTo(Timestamp ts) {
		makeReady();
		return super.compareTo(ts);
	}

	public int hashCode() {
		makeReady();
		return super.hashCode();
	}

	public String toString() {
		makeReady();
		return super.toString();
	}

	public String toLocaleString() {
		makeReady();
		return super.toLocaleString();
	}

	public String toGMTString() {
		makeReady();
		return super.toGMTString();
	}

	public int getTimezoneOffset() {
		makeReady();
		return super.getTimezoneOffset();
	}

	public void setYear(int year) {
		makeDirty();
		super.setYear(year);
	}

	public void setMonth(int month) {
		makeDirty();
		super.setMonth(month);
	}

	public void setDate(int date) {
		makeDirty();
		super.setDate(date);
	}

	public void setHours(int hours) {
		makeDirty();
		super.setHours(hours);
	}

	public void setMinutes(int minutes) {
		makeDirty();
		super.setMinutes(minutes);
	}

	public void setSeconds(int seconds) {
		makeDirty();
		super.setSeconds(seconds);
	}

	public void setNanos(int n) {
		// setNanos accepts 0 to 999999999 and the superclass rejects other values with
		// IllegalArgumentException, by which point makeDirty has already run.
		makeDirty();
		super.setNanos(n);
	}

	public void setTime(long time) {
		makeDirty();
		super.setTime(time);
	}

	public Object writeReplace() {
		// The long constructor keeps only millisecond precision, so setNanos copies the full
		// fraction back. For example, 1500 ms gives 500000000 nanos, and a stored value of
		// 500000123 is restored by the next line.
		java.sql.Timestamp ts = new java.sql.Timestamp(getTime());
		ts.setNanos(getNanos());
		return ts;
	}
	
	// ------------------------------------------------------------------------
	
	private ObjectEntry owner;
	private int fieldIx;

	public void setOwner(ObjectEntry owner) { this.owner = owner; }
	public ObjectEntry getOwner() { return owner; }
	public void setFieldIx(int fieldIx) { this.fieldIx = fieldIx; }

	public void makeReady() {
		if (owner != null)
			owner.makeReady(fieldIx);
	}
	
	public void makeDirty() {
		if (owner != null)
			owner.makeDirty(fieldIx);
	}
	
}
