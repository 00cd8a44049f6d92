/*
 * Counts up from 1000 atomically, so the first code is 1001 and no two calls on any threads share
 * one.
 */
package com.mivorio.dev476632.app493617;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call so that they stay apart.
 */
public final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
