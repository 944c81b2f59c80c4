// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util;

/**
 * Sorting settings for a list: a criteria, an order and where property values come from.
 */
public class ListSorter {

	public interface DataSource {
		Object getPropertyValue(String name, Object target);
	}

	private final String criteria;
	private final int order;
	private DataSource dataSource;

	public ListSorter(String criteria, int order) {
		this.criteria = criteria;
		this.order = order;
	}

	public void setDataSource(DataSource ds) {
		this.dataSource = ds;
	}
}
