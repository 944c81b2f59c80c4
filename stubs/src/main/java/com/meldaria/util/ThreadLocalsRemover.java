// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collection types used as per-thread values.
 */
public class ThreadLocalsRemover {

	public static class CleanableMap<K, V> extends HashMap<K, V> {
		private static final long serialVersionUID = 1L;
	}

	public static class CleanableCollection<E> extends ArrayList<E> {
		private static final long serialVersionUID = 1L;
	}
}
