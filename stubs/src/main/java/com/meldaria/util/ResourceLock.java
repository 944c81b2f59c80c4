// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reentrant locks named by a string or by the identity of an object. A lock is kept only while
 * some thread holds or waits for it.
 */
public class ResourceLock {

	private static final Map<Object, Entry> LOCKS = new HashMap<Object, Entry>();

	private static class Entry {
		final ReentrantLock lock = new ReentrantLock();
		int users;
	}

	private static final class IdentityKey {
		final Object ref;

		IdentityKey(Object ref) {
			this.ref = ref;
		}

		public boolean equals(Object o) {
			return o instanceof IdentityKey && ((IdentityKey) o).ref == ref;
		}

		public int hashCode() {
			return System.identityHashCode(ref);
		}
	}

	public static class LockHandle {
		private final Object key;
		private final Entry entry;
		private boolean released;

		LockHandle(Object key, Entry entry) {
			this.key = key;
			this.entry = entry;
		}

		public void release() {
			if (released)
				return;
			released = true;
			entry.lock.unlock();
			leave(key, entry);
		}
	}

	private static Entry enter(Object key) {
		synchronized (LOCKS) {
			Entry e = LOCKS.get(key);
			if (e == null) {
				e = new Entry();
				LOCKS.put(key, e);
			}
			e.users++;
			return e;
		}
	}

	private static void leave(Object key, Entry e) {
		synchronized (LOCKS) {
			if (--e.users == 0)
				LOCKS.remove(key);
		}
	}

	/**
	 * Waits until the lock named key is free and takes it.
	 */
	public static LockHandle getLock(String key) throws InterruptedException {
		Entry e = enter(key);
		try {
			e.lock.lockInterruptibly();
		} catch (InterruptedException ie) {
			leave(key, e);
			throw ie;
		}
		return new LockHandle(key, e);
	}

	/**
	 * Takes the lock on the identity of ref, waiting at most timeoutMillis.
	 *
	 * @throws IllegalStateException on timeout or interruption.
	 */
	public static LockHandle getLockOnObjectReference(Object ref, long timeoutMillis) {
		Object key = new IdentityKey(ref);
		Entry e = enter(key);
		boolean locked = false;
		try {
			locked = e.lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
		if (!locked) {
			leave(key, e);
			throw new IllegalStateException("Lock on " + ref.getClass().getName() + "@"
					+ Integer.toHexString(System.identityHashCode(ref)) + " not acquired within " + timeoutMillis + " ms.");
		}
		return new LockHandle(key, e);
	}

	/**
	 * Releases h; null is ignored.
	 */
	public static void release(LockHandle h) {
		if (h != null)
			h.release();
	}
}
