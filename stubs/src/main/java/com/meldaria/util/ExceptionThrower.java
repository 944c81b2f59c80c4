// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util;

public class ExceptionThrower {

	/**
	 * Throws e unchanged when it is unchecked, otherwise wrapped in a RuntimeException.
	 */
	public static void throwItAsRuntimeSubClass(Throwable e) {
		if (e instanceof RuntimeException)
			throw (RuntimeException) e;
		if (e instanceof Error)
			throw (Error) e;
		throw new RuntimeException(e.getMessage(), e);
	}
}
