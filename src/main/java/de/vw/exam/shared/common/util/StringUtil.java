/*
 * Small static helpers that treat null strings and collections as empty and join collection
 * elements into one string with a delimiter; the two shorter concat overloads delegate to the
 * CharSequence one.
 */
package de.vw.exam.shared.common.util;

import java.util.Collection;

/**
 * Null-safe string helpers.
 */
public final class StringUtil {

	/**
	 * Delimiter of {@link #concat(Collection)}.
	 */
	public static final String DEFAULT_DELIMITER = ", ";

	private StringUtil() {
		// static methods only
	}

	/**
	 * @return s, or the empty string for null
	 */
	public static String nonNull(String s) {
		return s == null ? "" : s;
	}

	/**
	 * @return true for null and for the empty string
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * @return the content of the character sequence, or the empty string for null
	 */
	public static String asString(CharSequence cs) {
		return cs == null ? "" : cs.toString();
	}

	/**
	 * Joins the string forms of the elements with {@value #DEFAULT_DELIMITER}, for example
	 * "a, b, c". Null gives the empty string; a null element is written as "null".
	 */
	public static String concat(Collection<?> elements) {
		return concat(elements, DEFAULT_DELIMITER);
	}

	/**
	 * Joins the string forms of the elements with the given delimiter.
	 */
	public static String concat(Collection<?> elements, char delimiter) {
		// The char is turned into a one-character string, so concat(list, ';') joins [1, null, x]
		// as 1;null;x.
		return concat(elements, String.valueOf(delimiter));
	}

	/**
	 * Joins the string forms of the elements with the given delimiter. Null gives the empty string;
	 * a null element is written as "null".
	 */
	public static String concat(Collection<?> elements, CharSequence delimiter) {
		if (elements == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object element : elements) {
			// The flag puts the delimiter only between elements, never before the first or after
			// the last. An empty collection gives the empty string.
			if (!first) {
				sb.append(delimiter);
			}
			sb.append(element);
			first = false;
		}
		return sb.toString();
	}
}
