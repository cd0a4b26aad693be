/*
 * Extends java.sql.Date so that date getters, comparisons, hashing and formatting call makeReady
 * first, and the year, month, day and time setters call makeDirty first, forwarding to the owning
 * ObjectEntry with this value's field index. The hour, minute and second methods are not
 * overridden and call no hook. writeReplace serializes a plain java.sql.Date with the same
 * milliseconds.
 */
package com.fenvedex;

import java.sql.Date;

public class _SqlDate extends java.sql.Date implements IManaged {

	public _SqlDate(long date) {
		super(date);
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

	public long getTime() {
		makeReady();
		return super.getTime();
	}

	public boolean before(java.util.Date when) {
		makeReady();
		return super.before(when);
	}

	public boolean after(java.util.Date when) {
		makeReady();
		return super.after(when);
	}

	public boolean equals(Object obj) {
		// Date equality compares getTime() values, so the other object's own getTime() decides
		// whether that side is readied.
		makeReady();
		return super.equals(obj);
	}

	public int compareTo(java.util.Date anotherDate) {
		makeReady();
		return super.compareTo(anotherDate);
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

	public void setTime(long time) {
		makeDirty();
		super.setTime(time);
	}

	public Object writeReplace() {
		// Here Date means java.sql.Date through the import, while before, after and compareTo
		// spell out java.util.Date. Because getTime() runs makeReady first, the copy holds the
		// milliseconds read after the owner has prepared this value.
		return new Date(getTime());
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
