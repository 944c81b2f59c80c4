// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util;

import java.util.Comparator;
import java.util.StringTokenizer;

/**
 * Sorting settings for a list: a criteria, an order and where property values come from. The
 * sorter is the Comparator a caller sorts with, as in Collections.sort(list, sorter).
 */
public class ListSorter implements Comparator {

	public static final int ASC = 0;
	public static final int DESC = 1;

	public interface DataSource {
		Object getPropertyValue(String name, Object target);
	}

	private final String criteria;
	private final int order;
	private DataSource dataSource;

	/**
	 * criteria is a comma-separated list of property names, compared in turn; order is ASC or DESC.
	 */
	public ListSorter(String criteria, int order) {
		this.criteria = criteria;
		this.order = order;
	}

	public void setDataSource(DataSource ds) {
		this.dataSource = ds;
	}

	/**
	 * Values are Comparable and a null sorts before any value; DESC reverses the whole order.
	 */
	public int compare(Object o1, Object o2) {
		int cmp = 0;
		for (StringTokenizer st = new StringTokenizer(criteria, ","); cmp == 0 && st.hasMoreTokens();) {
			String name = st.nextToken().trim();
			Comparable v1 = (Comparable) dataSource.getPropertyValue(name, o1);
			Object v2 = dataSource.getPropertyValue(name, o2);
			cmp = v1 == null ? (v2 == null ? 0 : -1) : (v2 == null ? 1 : v1.compareTo(v2));
		}
		return order == DESC ? -cmp : cmp;
	}
}
