/*
 * Combines two id sources into one LongSet through a MergeIterator with the given operator. Both
 * inputs are closed afterwards.
 */
package com.fenvedex;

public class NegatedTerm implements FilterChain, StateCodes {

	private FilterChain first;
	private FilterChain second;
	private String className;
	private int operator;

	public NegatedTerm(FilterChain first, FilterChain second, int operator) {
		this.first = first;
		this.second = second;
		this.operator = operator;
		className = first.getClassName();
		// The combined class name survives only when both sources report the same name; otherwise
		// it is null.
		if (className != null
				&& !className.equals(second.getClassName())) {
			className = null;
		}
	}

	public String getClassName() {
		return className;
	}

	public LongSet loadIds() {
		LongSet first = this.first.loadIds();
		LongSet second = this.second.loadIds();
		MergeIterator i = new MergeIterator(first, second, operator);
		LongSet result = new LongSet(false, false);
		while (i.hasNext()) {
			result.add(i.nextId());
		}
		i.close();
		first.close();
		second.close();
		return result;
	}

}
