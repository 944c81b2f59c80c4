// Stands in for the maker's utility library com.meldaria.util, which cannot be had.
package com.meldaria.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers on epoch millis, in the default time zone. Text dates are dd/MM/yyyy, optionally
 * followed by HH:mm or HH:mm:ss.
 */
public class TimeUtils {

	private static final String[] PATTERNS = { "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy" };

	/**
	 * The same day at 00:00:00.000.
	 */
	public static long clearTime(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Today at 00:00.
	 */
	public static long getToday() {
		return clearTime(System.currentTimeMillis());
	}

	public static long toDate(String s) throws ParseException {
		return parse(s).getTime();
	}

	public static Timestamp buildTimestamp(String s) throws ParseException {
		return new Timestamp(parse(s).getTime());
	}

	/**
	 * Adds amount units of the Calendar field to millis.
	 */
	public static long add(long millis, int amount, int calendarField) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.add(calendarField, amount);
		return cal.getTimeInMillis();
	}

	private static Date parse(String s) throws ParseException {
		String text = s.trim();
		for (int i = 0; i < PATTERNS.length; i++) {
			SimpleDateFormat fmt = new SimpleDateFormat(PATTERNS[i]);
			fmt.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = fmt.parse(text, pos);
			if (d != null && pos.getIndex() == text.length())
				return d;
		}
		throw new ParseException("Data inválida: " + s, 0);
	}
}
