/*
 * Converts the single stored default-value text of a tag definition to and from its typed meaning:
 * enum literals joined by newlines, a boolean, or no value for references. getDefaultValue picks
 * the conversion by TagDefType to give the text a new tag value starts with.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import de.vw.exam.shared.ws1.basetypes.TagDefType;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored default value of tag definitions. An enum tag definition keeps its literals there,
 * one per line; a boolean one "true" or "false"; a references one the allowed element kinds.
 */
public final class TagDefUtil {

	/** separates the literals of an enum tag definition */
	public static final String LITERAL_SEPARATOR = "\n"; //$NON-NLS-1$

	private TagDefUtil() {
	}

	/**
	 * @return the stored form of the literals; "" for none
	 */
	public static String convertEnumLiteralsToDefaultValue(List<String> literals) {
		if (literals == null) {
			return ""; //$NON-NLS-1$
		}
		StringBuilder sb = new StringBuilder();
		for (String literal : literals) {
			// Null and empty literals are skipped, so ["a", "", "b"] gives "a\nb".
			if (literal == null || literal.isEmpty()) {
				continue;
			}
			// The separator goes only between literals, never before the first or after the last.
			if (sb.length() > 0) {
				sb.append(LITERAL_SEPARATOR);
			}
			sb.append(literal);
		}
		return sb.toString();
	}

	/**
	 * @return the literals of the stored form, in order (a new list; empty for null or empty text)
	 */
	public static List<String> convertDefaultValueToEnumLiterals(String defaultValue) {
		List<String> result = new ArrayList<>();
		if (defaultValue == null || defaultValue.isEmpty()) {
			return result;
		}
		// split drops trailing empty strings, and trim also removes a "\r" left by CRLF line ends,
		// so " a \r\nb\n\n" gives ["a", "b"].
		for (String literal : defaultValue.split(LITERAL_SEPARATOR)) {
			String trimmed = literal.trim();
			if (!trimmed.isEmpty()) {
				result.add(trimmed);
			}
		}
		return result;
	}

	/**
	 * @return the boolean default value ("true" in any case gives true)
	 */
	public static boolean convertDefaultValueToBoolean(String defaultValue) {
		// Boolean.parseBoolean ignores case and returns false for anything but "true": " TRUE "
		// gives true, while "yes" and null give false.
		return defaultValue != null && Boolean.parseBoolean(defaultValue.trim());
	}

	/**
	 * The value a new tag value of a tag definition starts with.
	 *
	 * @param defaultValue the stored default value of the tag definition
	 * @param kind the kind of the tag definition
	 * @return for enums the first literal (null without), for booleans "true" or "false", for
	 *         references null (the stored value names the allowed kinds, no value), else the default
	 *         value itself
	 */
	public static String getDefaultValue(String defaultValue, TagDefType kind) {
		if (kind == null) {
			return defaultValue;
		}
		switch (kind) {
		case ENUM:
			List<String> literals = convertDefaultValueToEnumLiterals(defaultValue);
			// Only the first literal is used, so "low\nhigh" gives "low".
			return literals.isEmpty() ? null : literals.get(0);
		case BOOL:
			// Always "true" or "false"; a null stored value gives "false".
			return Boolean.toString(convertDefaultValueToBoolean(defaultValue));
		case REFERENCES:
			return null;
		default:
			return defaultValue;
		}
	}
}
