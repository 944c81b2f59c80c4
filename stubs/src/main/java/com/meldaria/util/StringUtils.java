// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * String helpers. Also wraps a mutable string when built with the constructor.
 */
public class StringUtils {

	private final StringBuffer text;

	public StringUtils(String s) {
		this.text = new StringBuffer(s);
	}

	/**
	 * Removes every occurrence of c from the wrapped text.
	 */
	public void deleteChars(char c) {
		int w = 0;
		for (int r = 0; r < text.length(); r++) {
			char ch = text.charAt(r);
			if (ch != c)
				text.setCharAt(w++, ch);
		}
		text.setLength(w);
	}

	public String toString() {
		return text.toString();
	}

	public interface TokenBuilder {
		Object buildToken(String token);
	}

	public static String getEmptyAsNull(String s) {
		return s == null || s.length() == 0 ? null : s;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static void replaceString(String from, String to, StringBuffer buf) {
		replaceString(from, to, buf, true);
	}

	/**
	 * Replaces plain text in place: every occurrence when all is true, otherwise only the first.
	 * A null replacement leaves buf unchanged.
	 */
	public static void replaceString(String from, String to, StringBuffer buf, boolean all) {
		if (from == null || from.length() == 0 || to == null || buf == null)
			return;
		int pos = buf.indexOf(from);
		while (pos > -1) {
			buf.replace(pos, pos + from.length(), to);
			if (!all)
				break;
			pos = buf.indexOf(from, pos + to.length());
		}
	}

	/**
	 * Returns text with every occurrence of from replaced by to. A null replacement leaves text
	 * unchanged.
	 */
	public static String replaceString(String text, String from, String to) {
		if (text == null || from == null || from.length() == 0 || to == null)
			return text;
		return text.replace(from, to);
	}

	/**
	 * Takes every quoted literal out of buf and puts the placeholder ${prefix n} in its place.
	 * delimiterPairs holds (open, close) char pairs, e.g. "''\"\"". A doubled closing quote inside
	 * a literal is part of it, as in SQL. An unterminated quote is left as plain text.
	 * Placeholders that already occur in buf are skipped, so they never clash with the text.
	 *
	 * @return a mutable map, in text order, from placeholder to the literal with its delimiters.
	 */
	public static Map<String, String> removeTokens(StringBuffer buf, String delimiterPairs, String prefix) {
		Map<String, String> tokens = new LinkedHashMap<String, String>();
		String s = buf.toString();
		String lower = s.toLowerCase();
		StringBuffer out = new StringBuffer(s.length());
		int n = 0;
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int end = -1;
			for (int k = 0; k + 1 < delimiterPairs.length(); k += 2) {
				if (delimiterPairs.charAt(k) == c) {
					end = literalEnd(s, i, c, delimiterPairs.charAt(k + 1));
					break;
				}
			}
			if (end < 0) {
				out.append(c);
				i++;
				continue;
			}
			String key;
			do {
				key = "${" + prefix + (n++) + "}";
			} while (lower.indexOf(key.toLowerCase()) > -1);
			tokens.put(key, s.substring(i, end + 1));
			out.append(key);
			i = end + 1;
		}
		buf.setLength(0);
		buf.append(out);
		return tokens;
	}

	private static int literalEnd(String s, int start, char open, char close) {
		int j = start + 1;
		while (j < s.length()) {
			if (s.charAt(j) == close) {
				if (open == close && j + 1 < s.length() && s.charAt(j + 1) == close) {
					j += 2;
					continue;
				}
				return j;
			}
			j++;
		}
		return -1;
	}

	/**
	 * Puts the literals back: each ${prefix...} placeholder found in buf now is replaced by its
	 * current value in tokens. Inserted text is not scanned again. Placeholders that are not in
	 * tokens are left alone.
	 */
	public static void rollbackTokens(StringBuffer buf, Map<?, ?> tokens, String prefix) {
		if (tokens == null || tokens.isEmpty())
			return;
		String marker = "${" + prefix;
		String s = buf.toString();
		StringBuffer out = new StringBuffer(s.length());
		int from = 0;
		int pos;
		while ((pos = s.indexOf(marker, from)) > -1) {
			int close = s.indexOf('}', pos + marker.length());
			if (close < 0)
				break;
			Object value = tokens.get(s.substring(pos, close + 1));
			if (value == null) {
				out.append(s, from, pos + marker.length());
				from = pos + marker.length();
			} else {
				out.append(s, from, pos).append(value);
				from = close + 1;
			}
		}
		out.append(s, from, s.length());
		buf.setLength(0);
		buf.append(out);
	}

	/**
	 * Like removeTokens for one quote char. The keys are lower case, so they can still be found
	 * after the text around them is lowercased.
	 */
	public static Map<String, String> removeQuotes(StringBuffer buf, char quote) {
		return removeTokens(buf, new String(new char[] { quote, quote }), "quote");
	}

	/**
	 * Returns the index of the close char matching the open char at openIndex, counting nesting,
	 * or -1 when there is none.
	 */
	public static int getDelimiterClosingPosition(StringBuffer buf, char open, char close, int openIndex) {
		if (openIndex < 0)
			return -1;
		int depth = 0;
		for (int i = openIndex; i < buf.length(); i++) {
			char c = buf.charAt(i);
			if (c == open) {
				depth++;
			} else if (c == close) {
				depth--;
				if (depth == 0)
					return i;
			}
		}
		return -1;
	}

	/**
	 * Splits s on the (possibly multi-char) separator and returns tb's result for each piece, in
	 * order.
	 */
	public static Collection<Object> buildTokens(String s, String separator, TokenBuilder tb) {
		Collection<Object> result = new ArrayList<Object>();
		int start = 0;
		int pos;
		while ((pos = s.indexOf(separator, start)) > -1) {
			result.add(tb.buildToken(s.substring(start, pos)));
			start = pos + separator.length();
		}
		result.add(tb.buildToken(s.substring(start)));
		return result;
	}

	public static BigDecimal convertToBigDecimal(String s) {
		return s == null ? null : new BigDecimal(s.trim());
	}

	public static String replicate(String s, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(s);
		return sb.toString();
	}

	/**
	 * Removes trailing blanks.
	 */
	public static String rtrim(String s) {
		if (s == null)
			return null;
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) <= ' ')
			end--;
		return s.substring(0, end);
	}

	/**
	 * Left-pads s with '0' up to width chars.
	 */
	public static String stringZero(String s, int width) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < width; i++)
			sb.append('0');
		return sb.append(s).toString();
	}

	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b[i] & 0xF, 16));
		}
		return sb.toString();
	}
}
