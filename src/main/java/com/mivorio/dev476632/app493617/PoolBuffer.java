/*
 * Appends items to an array that doubles when full and never grows to fewer than four slots, so a
 * buffer made with capacity 0 goes to 4, then 8.
 */
package com.mivorio.dev476632.app493617;

/**
 * A growable buffer of items; size counts the slots in use.
 */
public final class PoolBuffer {
	public Object[] items;
	public int size;

	public PoolBuffer(int capacity) {
		items = new Object[capacity];
	}

	public void add(Object item) {
		if (size == items.length) {
			Object[] grown = new Object[Math.max(4, size * 2)];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = item;
	}
}
