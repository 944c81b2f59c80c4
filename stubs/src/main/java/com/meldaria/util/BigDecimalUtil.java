// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util;

import java.math.BigDecimal;

public class BigDecimalUtil {

	public static BigDecimal getValueOrZero(BigDecimal v) {
		return v == null ? BigDecimal.ZERO : v;
	}
}
