// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {

	public interface GroupIterator {
		void next(String group, int start, int end);
	}

	/**
	 * Calls it once for each match of regex in text, in order. text is not changed.
	 */
	public static void groupIterate(String regex, CharSequence text, GroupIterator it) {
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find())
			it.next(m.group(), m.start(), m.end());
	}
}
