// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util.xml;

public class Utilities {

	/**
	 * defaultValue when value is null or blank, otherwise true only for "true" in any case.
	 */
	public static boolean getBooleanAttribute(String value, boolean defaultValue) {
		if (value == null || value.trim().length() == 0)
			return defaultValue;
		return Boolean.valueOf(value.trim()).booleanValue();
	}
}
