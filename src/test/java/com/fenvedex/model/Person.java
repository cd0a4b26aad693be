/*
 * Holds a name, age, birth date, tag list and a link to another Person; the no-argument
 * constructor leaves every field except tags at its default.
 */
package com.fenvedex.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A persistent class of the tests (enhanced by the build after test-compile).
 */
public class Person {

	private String name;
	private int age;
	private Date born;
	/**
	 * Starts as an empty list that getTags returns itself, so tags are added through that list.
	 */
	private List tags = new ArrayList();
	private Person friend;

	public Person() {
	}

	public Person(String name, int age) {
		this.name = name;
		this.age = age;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public Date getBorn() {
		return born;
	}

	public void setBorn(Date born) {
		this.born = born;
	}

	public List getTags() {
		return tags;
	}

	public Person getFriend() {
		return friend;
	}

	public void setFriend(Person friend) {
		this.friend = friend;
	}
}
