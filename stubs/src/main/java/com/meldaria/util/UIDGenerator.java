// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util;

import java.util.UUID;

public class UIDGenerator {

	/**
	 * A new random 128-bit id as 32 hex digits, unique across JVMs and safe inside SQL literals.
	 */
	public static String getNextID() {
		UUID uuid = UUID.randomUUID();
		return hex(uuid.getMostSignificantBits()) + hex(uuid.getLeastSignificantBits());
	}

	private static String hex(long v) {
		String s = Long.toHexString(v);
		return "0000000000000000".substring(s.length()) + s;
	}
}
