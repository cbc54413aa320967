package com.mireno.util;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO 8601 dates as the server writes them, e.g. "2014-05-06T07:08:09.123Z" or
 * "2014-05-06T15:08:09+08:00". A time without a zone is read as UTC.
 */
public class DateParser {

	private static final Pattern ISO8601 = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?"
			+ "\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

	/**
	 * @return milliseconds since the epoch, or 0 when the text is empty or not an ISO 8601 date
	 */
	public static long iso8601StringToMilliseconds(String text) {
		if (text == null) {
			return 0;
		}
		Matcher m = ISO8601.matcher(text.trim());
		if (!m.matches()) {
			return 0;
		}
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Clearing the fields makes unset parts, milliseconds included, zero.
		c.clear();
		// Calendar months start at 0, hence the minus one.
		c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
				Integer.parseInt(m.group(3)), number(m.group(4)), number(m.group(5)), number(m.group(6)));
		long millis = c.getTimeInMillis();
		if (m.group(7) != null) {
			// fraction of a second, to milliseconds
			String fraction = (m.group(7) + "00").substring(0, 3);
			// For example, ".5" becomes "500" and ".123456" becomes "123"; digits past the
			// milliseconds are dropped.
			millis += Integer.parseInt(fraction);
		}
		String zone = m.group(8);
		if (zone != null && !zone.equals("Z")) {
			String digits = zone.substring(1).replace(":", "");
			int hours = Integer.parseInt(digits.substring(0, 2));
			int minutes = digits.length() > 2 ? Integer.parseInt(digits.substring(2)) : 0;
			// For example, "+08:00" is 480 minutes, or 28800000 ms, subtracted because that local
			// time is ahead of UTC. "-05:30" adds 19800000.
			long offset = (hours * 60L + minutes) * 60000L;
			millis -= zone.charAt(0) == '+' ? offset : -offset;
		}
		return millis;
	}

	private static int number(String group) {
		return group == null ? 0 : Integer.parseInt(group);
	}
}
