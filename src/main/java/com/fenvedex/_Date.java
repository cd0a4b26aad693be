/*
 * Extends java.util.Date so that its getters, comparisons, hashing and formatting call makeReady
 * first and its setters call makeDirty first. Both hooks forward to the ObjectEntry given by
 * setOwner, together with the index given by setFieldIx, and do nothing while no owner is set, so
 * until then the class acts as a plain Date. For serialization, writeReplace swaps in a plain
 * java.util.Date holding the same milliseconds.
 */
package com.fenvedex;

import java.util.Date;

public class _Date extends Date implements IManaged {

	public _Date() {
		super();
	}

	public _Date(long date) {
		super(date);
	}

	/**
	 * Date.clone copies fields through Object.clone, so the copy keeps this object's owner and
	 * field index and reports to the same entry.
	 */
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

	public long getTime() {
		makeReady();
		return super.getTime();
	}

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

	public int compareTo(Date anotherDate) {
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
		// The owner is told before the value changes, so if makeDirty throws, the date keeps its
		// old value.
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

	public void setTime(long time) {
		makeDirty();
		super.setTime(time);
	}

	public Object writeReplace() {
		// getTime runs makeReady first, so the copy is taken only after the owner has prepared
		// this value, and the written object carries no owner link.
		return new java.util.Date(getTime());
	}
	
	// ------------------------------------------------------------------------
	
	private ObjectEntry owner;
	/**
	 * Index passed to the owner on each hook call; it stays 0 until setFieldIx runs.
	 */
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
