package com.fenvedex;

/**
 * OffsetRecord is a record of four values that is
 * ordered by its sort key. 
 */
public final class OffsetRecord implements Comparable {
	int sortKey;
	int row;
	int column;
	int length;
	
	public void set(int sortKey, int row, int column, int length) {
		this.sortKey = sortKey;
		this.row = row;
		this.column = column;
		this.length = length;
	}
	
	/**
	 * Sorts ascending by sortKey only; the other fields are ignored in comparison.
	 */
	public int compareTo(Object obj) {
		OffsetRecord offset = (OffsetRecord)obj;
		return sortKey - offset.sortKey;
	}
}
