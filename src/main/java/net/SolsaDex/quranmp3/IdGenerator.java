/*
 * Counts up on an atomic counter shared by all threads, so concurrent callers get distinct values;
 * the first value handed out is 1.
 */
package net.SolsaDex.quranmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process, so PendingIntents made with them
 * never replace each other.
 */
public final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger(0);

	private IdGenerator() {
	}

	public static int next() {
		return lastId.incrementAndGet();
	}
}
