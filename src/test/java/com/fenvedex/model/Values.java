/*
 * Gives each supported value type one public field: primitives, their wrappers, strings, dates and
 * times, big numbers, a locale, arrays and Person references. Being public, each field can be read
 * by reflection.
 */
package com.fenvedex.model;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

/**
 * A persistent class of the tests with a field of each supported value type.
 */
public class Values {

	public boolean z;
	public byte b;
	public char c;
	public short s;
	public int i;
	public long j;
	public float f;
	public double d;
	public Boolean z2;
	public Byte b2;
	public Character c2;
	public Short s2;
	public Integer i2;
	public Long j2;
	public Float f2;
	public Double d2;
	public String text;
	public String wide;
	public Date date;
	public java.sql.Date sqlDate;
	public Time time;
	public Timestamp timestamp;
	public BigInteger bigInteger;
	public BigDecimal bigDecimal;
	public Locale locale;
	public int[] ints;
	public long[] longs;
	public String[] texts;
	public Object[] objects;
	public Person person;
	/**
	 * May share an element with person, which must then read back as the same object.
	 */
	public Person[] persons;
}
