/*
 * Keeps up to sixteen released objects in a lazily created array and hands them out again in LIFO
 * order. Subclasses supply how objects are created, cleared and stored.
 */
package com.mivorio.dev476632.app493617;

/**
 * Pool of reusable objects: acquire() hands out an idle object or a new one from createObject(),
 * release() clears it with clearObject() and keeps it for later, in an array from createArray().
 */
public abstract class AbstractPool {
	private static final int MAX_IDLE = 16;

	private Object[] idle;
	private int idleCount;

	protected abstract Object createObject();

	protected abstract void clearObject(Object object);

	protected abstract Object[] createArray(int size);

	public synchronized Object acquire() {
		// Before the first release, idle is still null, but idleCount is 0, so this branch returns
		// before the array is touched.
		if (idleCount == 0) {
			return createObject();
		}
		Object object = idle[--idleCount];
		// The slot is nulled so the pool keeps no reference to an object it has handed out.
		idle[idleCount] = null;
		return object;
	}

	public synchronized void release(Object object) {
		clearObject(object);
		if (idle == null) {
			idle = createArray(MAX_IDLE);
		}
		// Once sixteen objects sit idle, a further released object is cleared and then dropped.
		if (idleCount < idle.length) {
			idle[idleCount++] = object;
		}
	}
}
