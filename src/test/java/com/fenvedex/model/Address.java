package com.fenvedex.model;

/**
 * A persistent class of the query tests: the address of a shop.
 */
public class Address {

	private String city;

	public Address() {
	}

	public Address(String city) {
		this.city = city;
	}

	public String getCity() {
		return city;
	}
}
