/*
 * A thread-safe counter of request codes, shared by the whole process.
 */
package com.zallerel.republik;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call so that no two PendingIntents of the
 * same action are taken for one another.
 */
public final class RequestCodes {
	private static final AtomicInteger lastRequestCode = new AtomicInteger();

	private RequestCodes() {
	}

	public static int nextRequestCode() {
		// The first call returns 1; after Integer.MAX_VALUE the counter wraps to negative values.
		return lastRequestCode.incrementAndGet();
	}
}
