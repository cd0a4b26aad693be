/*
 * Adds a salary to Person; the three-argument constructor sets name and age through Person's
 * constructor, then the salary.
 */
package com.fenvedex.model;

/**
 * A persistent subclass of the tests.
 */
public class Employee extends Person {

	private double salary;

	public Employee() {
	}

	public Employee(String name, int age, double salary) {
		super(name, age);
		this.salary = salary;
	}

	public double getSalary() {
		return salary;
	}

	public void setSalary(double salary) {
		this.salary = salary;
	}
}
