// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util;

import java.util.IdentityHashMap;
import java.util.Map;

public class ExceptionIterator {

	public interface CauseIterator {
		boolean onNextCause(Throwable cause);
	}

	/**
	 * Walks t and its chain of causes, and returns the first one for which it answers true, or
	 * null. A cause seen before ends the walk.
	 */
	public static Throwable iterate(Throwable t, CauseIterator it) {
		Map<Throwable, Boolean> seen = new IdentityHashMap<Throwable, Boolean>();
		for (Throwable cur = t; cur != null && seen.put(cur, Boolean.TRUE) == null; cur = cur.getCause()) {
			if (it.onNextCause(cur))
				return cur;
		}
		return null;
	}
}
