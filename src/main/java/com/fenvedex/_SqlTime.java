/*
 * Extends java.sql.Time so that hour, minute and second getters, comparisons, hashing and
 * formatting call makeReady first, and the matching setters call makeDirty first, forwarding to
 * the owning ObjectEntry with this value's field index. The year, month and day methods are not
 * overridden and call no hook. writeReplace serializes a plain java.sql.Time with the same
 * milliseconds.
 */
package com.fenvedex;

import java.sql.Time;
import java.util.Date;

public class _SqlTime extends Time implements IManaged {

	public _SqlTime(long date) {
		super(date);
	}

	public Object clone() {
		makeReady();
		return super.clone();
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

	public long getTime() {
		makeReady();
		return super.getTime();
	}

	/**
	 * Date here is java.util.Date from the import, so any Date subclass can be passed as the
	 * argument.
	 */
	public boolean before(Date when) {
		makeReady();
		return super.before(when);
	}

	public boolean after(Date when) {
		makeReady();
		return super.after(when);
	}

	public boolean equals(Object obj) {
		makeReady();
		return super.equals(obj);
	}

	public int compareTo(Date anotherEndDate) {
		makeReady();
		return super.compareTo(anotherEndDate);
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

	public void setTime(long time) {
		// makeDirty runs before the new millisecond value is stored.
		makeDirty();
		super.setTime(time);
	}

	public Object writeReplace() {
		// Time here is java.sql.Time, and getTime() readies this value before its milliseconds are
		// copied.
		return new Time(getTime());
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
