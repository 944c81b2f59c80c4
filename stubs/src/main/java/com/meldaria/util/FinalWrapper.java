// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util;

/**
 * Mutable holder, for values set from inside anonymous classes.
 */
public class FinalWrapper<T> {

	private T reference;

	public void setWrapperReference(T value) {
		this.reference = value;
	}

	public T getWrapperReference() {
		return reference;
	}
}
