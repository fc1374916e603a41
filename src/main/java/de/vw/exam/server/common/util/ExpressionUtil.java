/*
 * Converts both ways between an enumeration literal's XML id and a default value that is nothing
 * but a link to that literal. Both directions go through the text-with-links helper, so a value
 * built by the first method is recognised by the second.
 */
package de.vw.exam.server.common.util;

import de.vw.exam.shared.common.util.TextWithLinksUtil;

import java.util.List;

/**
 * Default values that are a literal of an enumeration: such a default value is a text (in database
 * form, see {@link TextWithLinksUtil}) consisting of nothing but a link to the literal.
 */
public final class ExpressionUtil {

	private ExpressionUtil() {
		// static access only
	}

	/**
	 * @param literalId
	 *            XML id of an enumeration literal
	 * @return the default value that refers to the literal; <code>null</code> for no literal
	 */
	public static String getDefaultValueWithLiteralId(final String literalId) {
		// Null and empty ids give no default value at all, rather than a link with an empty
		// target.
		if (literalId == null || literalId.isEmpty()) {
			return null;
		}
		final StringBuilder result = new StringBuilder();
		TextWithLinksUtil.appendRef(result, literalId);
		return result.toString();
	}

	/**
	 * @param defaultValue
	 *            a default value in database form
	 * @return the XML id of the literal if the default value is just a link to it, else
	 *         <code>null</code>
	 */
	public static String getLiteralIdFromDefaultValue(final String defaultValue) {
		if (defaultValue == null) {
			return null;
		}
		// Trimming first lets a link with surrounding whitespace still count as a bare link.
		final List<String> parts = TextWithLinksUtil.splitPythonCodeAtTypedIds(defaultValue.trim());
		// Only a split into exactly three parts qualifies: empty text before, a non-empty id, and
		// empty text after. Any other shape of the split gives null.
		if (parts.size() == 3 && parts.get(0).isEmpty() && parts.get(2).isEmpty() && !parts.get(1).isEmpty()) {
			return parts.get(1);
		}
		return null;
	}
}
