package com.fenvedex.model;

/**
 * A persistent class of the query tests: an item that a shop lists.
 */
public class Item {

	private String name;
	private int price;
	private Shop owner;

	public Item() {
	}

	public Item(String name, int price, Shop owner) {
		this.name = name;
		this.price = price;
		this.owner = owner;
	}

	public String getName() {
		return name;
	}

	public int getPrice() {
		return price;
	}

	public Shop getOwner() {
		return owner;
	}
}
