package de.vw.exam.server.bcf.modelling.modul.se.replace;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class to generate new element names.
 */
public class NameReplacer extends AbstractReplacer {

	private final Pattern pattern;

	/**
	 * Constructor
	 * 
	 * @param searchPattern
	 *            old element name or pattern
	 * @param replacePattern
	 *            new element name or pattern
	 * @param isRegExpr
	 *            is <code>searchPattern</code> a regular expression?
	 * @param isCaseSensitive
	 *            is the replacement case sensitive?
	 */
	public NameReplacer(String searchPattern, String replacePattern, boolean isRegExpr, boolean isCaseSensitive) {
		// Case handling is done by the Pattern flag. The base class flag is always false here.
		super(searchPattern, replacePattern, false);
		int caseInsensitive = (isCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
		if (isRegExpr) {
			this.pattern = Pattern.compile(oldValue, caseInsensitive);
		} else {
			// A plain name with no wildcards gives no pattern. replaceName then returns the new
			// value as the whole name.
			if (oldValue.contains("*") || oldValue.contains("?")) {
				convertWildCardsToRegExpr();
				this.pattern = Pattern.compile(oldValue, caseInsensitive);
			} else {
				// no pattern: the new value is used as the whole name
				this.pattern = null;
			}
		}
	}

	/**
	 * Converts the given wildcard search &replace pattern to a regular expression.
	 */
	private void convertWildCardsToRegExpr() {
		// Only a leading or trailing wildcard becomes a capture group. Wildcards in the middle are
		// simply removed.
		final StringBuilder searchPattern = new StringBuilder(oldValue.length() + 8);
		final StringBuilder replacePattern = new StringBuilder(newValue.length() + 4);
		int grpNumber = 1;

		// Example: old "*abc" and new "*xyz" become "(.*)abc" and "$1xyz", so "Myabc" is renamed
		// to "Myxyz".
		if (oldValue.startsWith("*") || oldValue.startsWith("?")) {
			searchPattern.append("(.*)");
			replacePattern.append("$");
			replacePattern.append(grpNumber++);
		}

		// remove wildcard * , ?
		String oldValWithoutWildcards = oldValue.replace("*", "").replace("?", "");
		searchPattern.append(oldValWithoutWildcards);

		String newValWithoutWildcards = newValue.replace("*", "").replace("?", "");
		replacePattern.append(newValWithoutWildcards);

		if (oldValue.endsWith("?") || oldValue.endsWith("*")) {
			searchPattern.append("(.*)");
			replacePattern.append("$");
			replacePattern.append(grpNumber++);
		}

		// Overwrites the fields that addStatus later reports.
		oldValue = searchPattern.toString();
		newValue = replacePattern.toString();
	}

	/**
	 * Replaces all occurrences of the old pattern with the new one in the given old name.
	 * 
	 * @param oldName
	 *            the old name to modify
	 * @return the resulting name
	 */
	public String replaceName(String oldName) {
		String result;
		if (pattern != null) {
			Matcher matcher = pattern.matcher(oldName);
			result = matcher.replaceAll(newValue);
		} else {
			result = newValue;
		}
		return result;
	}

}
