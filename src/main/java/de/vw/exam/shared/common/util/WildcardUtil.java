/*
 * Handles user search patterns with * for any run and ? for one character. It trims outer *,
 * detects inner wildcards, strips all wildcards, and translates a pattern into a regular
 * expression in which only the wildcards keep a special meaning.
 */
package de.vw.exam.shared.common.util;

import java.util.regex.Pattern;

/**
 * The wildcards of search patterns entered by users: {@value #ANY_SEQUENCE} stands for any
 * sequence of characters (also none), {@value #ANY_CHAR} for exactly one character. Every other
 * character stands for itself.
 */
public final class WildcardUtil {

	/**
	 * Wildcard for any sequence of characters.
	 */
	public static final char ANY_SEQUENCE = '*';

	/**
	 * Wildcard for exactly one character.
	 */
	public static final char ANY_CHAR = '?';

	private WildcardUtil() {
		// static methods only
	}

	private static boolean isWildcard(char c) {
		return c == ANY_SEQUENCE || c == ANY_CHAR;
	}

	/**
	 * Removes leading and trailing {@value #ANY_SEQUENCE} wildcards: a pattern searched for inside
	 * a text matches the same places with and without them. Null gives the empty string.
	 */
	public static String trimExamWildcards(String pattern) {
		if (pattern == null) {
			return "";
		}
		int start = 0;
		int end = pattern.length();
		while (start < end && pattern.charAt(start) == ANY_SEQUENCE) {
			start++;
		}
		// The second loop stops at start, so an all-* pattern such as *** ends with start equal to
		// end and gives the empty string; **a*b** gives a*b.
		while (end > start && pattern.charAt(end - 1) == ANY_SEQUENCE) {
			end--;
		}
		return pattern.substring(start, end);
	}

	/**
	 * True when the pattern, without its leading and trailing {@value #ANY_SEQUENCE}, still holds a
	 * wildcard, so it does not stand for one fixed text.
	 */
	public static boolean isExamWildcardInBetween(String pattern) {
		String trimmed = trimExamWildcards(pattern);
		for (int i = 0; i < trimmed.length(); i++) {
			// After trimming, *abc* gives false, while a?c and *a*c give true.
			if (isWildcard(trimmed.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes every wildcard character. Null gives the empty string.
	 */
	public static String removeExamWildcards(String pattern) {
		if (pattern == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(pattern.length());
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (!isWildcard(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Turns the pattern into a regular expression: {@value #ANY_SEQUENCE} becomes ".*",
	 * {@value #ANY_CHAR} becomes ".", and all other characters are quoted, so they match literally.
	 * For example "a.b*c?" gives "\Qa.b\E.*\Qc\E.". Null gives the empty expression.
	 */
	public static String quoteExceptEXAMWildcards(String pattern) {
		if (pattern == null) {
			return "";
		}
		// The extra 16 is only an initial capacity for the quoting markers; the builder grows as
		// needed.
		StringBuilder sb = new StringBuilder(pattern.length() + 16);
		StringBuilder literal = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (isWildcard(c)) {
				if (literal.length() > 0) {
					// Literal runs are collected and quoted as a whole, one \Q...\E block per run,
					// so regex metacharacters such as the . in a.b match themselves.
					sb.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				sb.append(c == ANY_SEQUENCE ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		// Flushes the final literal run, since no wildcard follows it to trigger the flush inside
		// the loop.
		if (literal.length() > 0) {
			sb.append(Pattern.quote(literal.toString()));
		}
		return sb.toString();
	}
}
