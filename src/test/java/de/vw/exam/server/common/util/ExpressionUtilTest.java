/*
 * Checks how a default value that names an enumeration literal is written and read back. The
 * literal id is wrapped in "@" on both sides, and reading gives the id back only when the value is
 * exactly one such link.
 */
package de.vw.exam.server.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Default values of parameters and attributes typed by an enumeration: a default value that is a
 * literal is a link to it and nothing else.
 */
class ExpressionUtilTest {

	@Test
	void defaultValuesThatAreLiterals() {
		// "I5" is wrapped as "@I5@"; an empty or null id gives null, not "@@".
		assertEquals("@I5@", ExpressionUtil.getDefaultValueWithLiteralId("I5"));
		assertNull(ExpressionUtil.getDefaultValueWithLiteralId(""));
		assertNull(ExpressionUtil.getDefaultValueWithLiteralId(null));

		assertEquals("I5", ExpressionUtil.getLiteralIdFromDefaultValue("@I5@"));
		// Whitespace around the link is ignored.
		assertEquals("I5", ExpressionUtil.getLiteralIdFromDefaultValue(" @I5@ "));
		// Anything besides one link gives null: an expression, two links, a text with "@@", an
		// empty link or a plain number.
		assertNull(ExpressionUtil.getLiteralIdFromDefaultValue("@I5@ + 1"));
		assertNull(ExpressionUtil.getLiteralIdFromDefaultValue("@I5@@I6@"));
		assertNull(ExpressionUtil.getLiteralIdFromDefaultValue("mail@@host"));
		assertNull(ExpressionUtil.getLiteralIdFromDefaultValue("@@"));
		assertNull(ExpressionUtil.getLiteralIdFromDefaultValue("3"));
		assertNull(ExpressionUtil.getLiteralIdFromDefaultValue(null));
	}
}
