/*
 * Normalises quick search expressions by trimming them and collapsing runs of the any-sequence
 * wildcard, and decides whether an expression still contains something to search for; the
 * eligibility check works on the normalised form.
 */
package de.vw.exam.shared.common.util;

/**
 * Checks and normalises the expressions of the quick search. An expression is a name pattern with
 * the wildcards of {@link WildcardUtil}.
 */
public final class QuickSearchUtil {

	private QuickSearchUtil() {
		// static methods only
	}

	/**
	 * Normalises an expression: surrounding white space is removed and each run of
	 * {@value WildcardUtil#ANY_SEQUENCE} is reduced to one, which matches the same. Null gives the
	 * empty string.
	 */
	public static String getValidExpression(String expression) {
		if (expression == null) {
			return "";
		}
		String trimmed = expression.trim();
		StringBuilder sb = new StringBuilder(trimmed.length());
		for (int i = 0; i < trimmed.length(); i++) {
			char c = trimmed.charAt(i);
			// Compares with the last appended character, so a**b becomes a*b. Runs of the
			// single-character wildcard are kept, because each one matches one character.
			if (c == WildcardUtil.ANY_SEQUENCE && sb.length() > 0 && sb.charAt(sb.length() - 1) == c) {
				continue;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * True when the expression holds at least one character that is neither white space nor a
	 * wildcard; an expression of wildcards only would match everything.
	 */
	public static boolean isExpressionEligibleForSearch(String expression) {
		String valid = getValidExpression(expression);
		for (int i = 0; i < valid.length(); i++) {
			char c = valid.charAt(i);
			// Inner blanks count as nothing as well: * * and *? are not eligible, while *a is.
			if (!Character.isWhitespace(c) && c != WildcardUtil.ANY_SEQUENCE && c != WildcardUtil.ANY_CHAR) {
				return true;
			}
		}
		return false;
	}
}
