// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util;

/**
 * A unit of work done on one object.
 */
public interface Worker {

	void doWork(Object o) throws Exception;
}
