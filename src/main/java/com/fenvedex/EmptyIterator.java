package com.fenvedex;

/**
 * Empty iterator that can not provide any value.
 */
public class EmptyIterator extends ObjectIterator {

	public EmptyIterator() {
		count = 0;
	}

	public ObjectIterator newInstance() {
		return new EmptyIterator();
	}

	/**
	 * current stays null, so hasNext() reports false and fetch() throws NoSuchElementException.
	 */
	protected void loadNext() {
	}
}
