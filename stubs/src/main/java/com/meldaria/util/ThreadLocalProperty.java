// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread properties grouped by namespace.
 */
public class ThreadLocalProperty {

	private static final ThreadLocal<Map<String, Map<String, Object>>> PROPERTIES = new ThreadLocal<Map<String, Map<String, Object>>>();

	/**
	 * The value of name in namespace for the current thread, or null when it is not set.
	 */
	public static Object getProperty(String namespace, String name) {
		Map<String, Map<String, Object>> namespaces = PROPERTIES.get();
		Map<String, Object> props = namespaces == null ? null : namespaces.get(namespace);
		return props == null ? null : props.get(name);
	}

	/**
	 * Sets name in namespace for the current thread.
	 */
	public static void setProperty(String namespace, String name, Object value) {
		if (PROPERTIES.get() == null)
			PROPERTIES.set(new HashMap<String, Map<String, Object>>());
		PROPERTIES.get().computeIfAbsent(namespace, n -> new HashMap<String, Object>()).put(name, value);
	}
}
