package com.fenvedex;

/**
 * An abstract sorter that uses quick-sort and insertion sort on all or portion
 * of the data in order to sort the items.
 */
public abstract class AbstractSorter {

	/**
	 * Slices of 8 or fewer items are left for the final insertion pass.
	 */
	private static int insertionLimit = 8;

	/**
	 * Sorts all the items.
	 */
	public void sort() {
		// The stack holds (lo, hi) pairs with inclusive bounds and grows as needed.
		int[] stack = new int[400];
		int stk = 0;

		// Fill the stack with the boundary values 
		int n = size();
		// Inputs of 8 or fewer items skip quick-sort entirely.
		if(n > insertionLimit) {
			stack[stk++] = 0;
			stack[stk++] = n - 1;
		}

		// Run quick sort: Pop a new slice to sort each iteration
		while(stk>0) {
			// Retrieve the boundary values (inclusive)
			int hi = stack[--stk];
			int lo = stack[--stk];

			// Median of the first, middle and last elements 
			int md = (lo+hi)/2;
			// After these three swaps lo ≤ md ≤ hi, so lo and hi already sit on the correct sides
			// of the pivot.
			if(!inOrder(lo,md)) {
				swap(lo,md);
			}
			if(!inOrder(lo,hi)) {
				swap(lo,hi);
			}
			if(!inOrder(md,hi)) {
				swap(md,hi);
			}

			// Move the median next to the end, where it serves as the pivot
			int i=lo;
			int pivot;
			int j = pivot = hi - 1;
			// The pivot stays at hi-1 while items are partitioned, then moves to its final place
			// at i.
			swap(md, pivot);

			// Divide the elements into 2 halfs
			while(true) {
				i++;
				if(!inOrder(i,pivot)) {
					// Find a lower-sorted item in the 2nd half
					do {
						j--;
					} while(inOrder(pivot,j));

					// If the 2 lists were not met then swap
					if(i<j) {
						swap(i,j);
						continue;
					}

					// Put the pivot in its correct place
					swap(i,pivot);

					// Grow the stack if needed
					if(stk + 2 >= stack.length) {
						int[] tmp = new int[stack.length << 1];
						ObjectDbInfo.arraycopy(stack, 0, tmp, 0, stk);
						stack = tmp;
					}

					// Add sub-arrays to stack
					if(lo + insertionLimit <= i - 1) {
						stack[stk++] = lo;
						stack[stk++] = i - 1;
					}
					if(i + insertionLimit < hi) {
						stack[stk++] = i + 1;
						stack[stk++] = hi;
					}
					break;
				}
			}
		}

		// Finalize sorting with insertion sort 
		for(int i=1; i<n; i++) {
			int j = i-1;
			while(j>=0 && inOrder(i,j)) {
				j--;
			}
			if(i!=j+1) {
				moveItem(i,j+1);
			}
		}
	
	}

	/**
	 * Returns the number of items to be sorted.
	 */
	protected abstract int size();

	/**
	 * Returns whether two items are already sorted (i.e., whether they're in order).
	 */
	protected abstract boolean inOrder(int i, int j);

	/**
	 * Swaps two given items.
	 */
	protected abstract void swap(int i, int j);

	/**
	 * Moves a given item to some other location.
	 */
	protected abstract void moveItem(int i, int j);

}
