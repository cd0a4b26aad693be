package com.fenvedex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A persistent class of the query tests: a shop with an address and a list of items.
 */
public class Shop {

	private String name;
	private Address address;
	private List items = new ArrayList();

	public Shop() {
	}

	public Shop(String name, Address address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public Address getAddress() {
		return address;
	}

	public List getItems() {
		return items;
	}
}
