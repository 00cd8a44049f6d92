/*
 * Supplies PoolBuffer objects to AbstractPool: new buffers sized by capacity, buffers emptied of
 * their stored items when cleared, and arrays typed as PoolBuffer[].
 */
package com.mivorio.dev476632.app493617;

import android.support.v7.widget.RecyclerView;

public final class ObjectPool extends AbstractPool {
	public RecyclerView.AdapterDataObserver observer;
	private int capacity;

	@Override
	protected final Object createObject() {
		return new PoolBuffer(capacity);
	}

	@Override
	protected final void clearObject(Object object) {
		PoolBuffer buffer = (PoolBuffer) object;
		if (buffer.items != null) {
			// Drop references so a recycled buffer doesn't keep its items alive
			while (buffer.size > 0) {
				// The pre-decrement clears index size-1 first, so a size of 3 nulls slots 2, 1 and
				// 0 and leaves size at 0.
				buffer.items[--buffer.size] = null;
			}
		}
	}

	@Override
	protected final Object[] createArray(int size) {
		return new PoolBuffer[size];
	}
}
