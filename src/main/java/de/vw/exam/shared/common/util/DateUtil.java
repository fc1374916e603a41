/*
 * Parses and formats dates in the fixed pattern dd.MM.yyyy HH:mm, using a fresh strict formatter
 * for each call, and tests whether a date lies in a closed interval whose bounds must both be
 * given.
 */
package de.vw.exam.shared.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as the administration interfaces read and show them: {@value #DATE_PATTERN}, for example
 * "15.12.2014 22:45", in the server's time zone.
 */
public final class DateUtil {

	/**
	 * Pattern of the string form.
	 */
	public static final String DATE_PATTERN = "dd.MM.yyyy HH:mm";

	private DateUtil() {
		// static methods only
	}

	private static SimpleDateFormat format() {
		// SimpleDateFormat is not thread-safe, so each call gets its own
		SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
		// Strict parsing rejects out-of-range fields, such as day 32, instead of rolling them over
		// into the next month.
		format.setLenient(false);
		return format;
	}

	/**
	 * Parses a date in the form {@value #DATE_PATTERN}.
	 *
	 * @param date the text
	 * @return the date
	 * @throws IllegalArgumentException if the text is null, blank or not a valid date of that form
	 */
	public static Date getDate(String date) {
		if (date == null || date.trim().isEmpty()) {
			throw new IllegalArgumentException(
					"No date given. The date must have the form " + DATE_PATTERN + ", e.g. 15.12.2014 22:45.");
		}
		// Surrounding blanks are accepted; only the trimmed text has to match the pattern.
		String text = date.trim();
		ParsePosition pos = new ParsePosition(0);
		Date result = format().parse(text, pos);
		// parse with a ParsePosition returns null instead of throwing and may stop early, so the
		// index check rejects trailing text. For a valid 16-character date followed by one extra
		// character, parsing stops at 16 of 17 and the text is rejected.
		if (result == null || pos.getIndex() != text.length()) {
			throw new IllegalArgumentException(
					"Invalid date '" + date + "'. The date must have the form " + DATE_PATTERN + ", e.g. 15.12.2014 22:45.");
		}
		return result;
	}

	/**
	 * @return the date in the form {@value #DATE_PATTERN}, or the empty string for null
	 */
	public static String getDateAsString(Date date) {
		return date == null ? "" : format().format(date);
	}

	/**
	 * True when date lies in the closed interval [start, end]. An open interval (start or end null)
	 * contains nothing, and neither does a null date.
	 */
	public static boolean between(Date date, Date start, Date end) {
		if (date == null || start == null || end == null) {
			return false;
		}
		// Both bounds are inclusive, so a date equal to start or to end counts as inside.
		return !date.before(start) && !date.after(end);
	}

	/**
	 * True when the current time lies in the closed interval [start, end], see
	 * {@link #between(Date, Date, Date)}.
	 */
	public static boolean actualDateBetween(Date start, Date end) {
		return between(new Date(), start, end);
	}
}
