/*
 * Checks that PythonUtil.isPythonConformName accepts identifiers and rejects null, empty text, a
 * leading digit, punctuation, blanks, non-ASCII letters and reserved words such as class, None,
 * print and async.
 */
package de.vw.exam.shared.common.python;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Names of parameter variants must be Python identifiers.
 */
class PythonUtilTest {

	@Test
	void identifiersButNoKeywords() {
		// None_ passes because only the exact reserved word is refused.
		for (String ok : new String[] { "V_1", "_x", "Class", "printer", "None_" }) {
			assertEquals(true, PythonUtil.isPythonConformName(ok), ok);
		}
		for (String wrong : new String[] { null, "", "1a", "a-b", "a b", "Größe", "class", "None", "print", "async" }) {
			assertEquals(false, PythonUtil.isPythonConformName(wrong), wrong);
		}
	}
}
