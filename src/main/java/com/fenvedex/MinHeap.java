/*
 * Keeps Comparable elements in a 1-based binary min-heap array: slot 0 is unused, the children of
 * slot i are 2i and 2i+1, and size is one past the last used slot. add moves a hole up from the
 * end, and removeMin moves the last element to the root and calls siftDown to restore the order.
 */
package com.fenvedex;

public final class MinHeap {
	private Comparable[] heap;
	private int size;
	
	/**
	 * Creates a new min heap with the specified initial capacity.
	 */
	public MinHeap(int capacity) {
		this.heap = new Comparable[capacity];
		// Because size starts at 1, an empty heap has size 1 and isEmpty tests size <= 1.
		size++;  // 0 in heap is never used
	}
	
	public boolean isEmpty() {
		return this.size <= 1;
	}
	
	public Object peek() {
		if (this.size <= 1) {
			return null;
		} else {
			return this.heap[1];
		}		
	}
	
	public void add(Comparable e) {
		Comparable[] heap = this.heap;
		int hole = this.size;
		this.size++;
		if (hole >= heap.length) {
			// A full array doubles; for example, a length of 4 with hole 4 grows to 8.
			heap = new Comparable[hole << 1];
			ObjectDbInfo.arraycopy(this.heap, 0, heap, 0, hole);
			this.heap = heap;	
		}
		// Using <= moves a new element above equal parents, so among ties the newest rises
		// highest.
		for (int p = hole >> 1; p != 0 && e.compareTo(heap[p]) <= 0; p = hole >> 1) {
			heap[hole] = heap[p];
			hole = p;
		}
		heap[hole] = e;
	}
	
	public void removeMin() {
		Comparable[] heap = this.heap;
		int size = --this.size;
		if (size > 1) {  // is not last
			heap[1] = heap[size];
			siftDown();
		}
		// The vacated slot is cleared so the array keeps no reference to the removed element.
		heap[size] = null;
	}
	
	public void siftDown() {
		Comparable[] heap = this.heap;
		int size = this.size;
		Comparable e = heap[1];
		int hole = 1, min;
		while (hole < size) {
			min = hole << 1;
			if (min >= size) {
				heap[hole] = e;
				return;
			}
			// The smaller of the two children is chosen; a right child exists only when min + 1 <
			// size.
			if (min + 1 < size && heap[min + 1].compareTo(heap[min]) < 0) min++;
			// The descent stops only when e is strictly smaller than the smaller child, so equal
			// elements let e sink further.
			if (e.compareTo(heap[min]) < 0) {
				heap[hole] = e;
				return;
			} else {
				heap[hole] = heap[min];
				hole = min;
			}
		}
	}
	
}
