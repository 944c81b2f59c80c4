// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util;

import java.util.Base64;

public class Base64Impl {

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
