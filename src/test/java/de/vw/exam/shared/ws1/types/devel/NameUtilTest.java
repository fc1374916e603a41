/*
 * Builds an expression fragment by fragment with NameUtil, then checks its display text, its
 * database form and how that form splits back into text and ids.
 */
package de.vw.exam.shared.ws1.types.devel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.shared.common.util.TextWithLinksUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;
import de.vw.exam.shared.ws1.types.TextFragmentTO;
import de.vw.exam.shared.ws1.types.TextPlainTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The database form of texts sent by clients (Python bodies, expressions, values) and the names
 * generated for Python.
 */
class NameUtilTest {

	@Test
	void databaseFormOfTexts() {
		ExamExpressionTO expr = TypesMeta.FACTORY.createExamExpressionTO();
		List<TextFragmentTO> fragments = expr.getFragments();
		NameUtil.addSuffix(fragments, "x = ");
		NameUtil.addReference(fragments, "I7", ElementKind.PARAMETER, "max", true);
		NameUtil.addSuffix(fragments, " @ ");
		NameUtil.addSuffix(fragments, "2");
		NameUtil.addSuffix(fragments, null);
		// Adjacent suffixes merge into one plain fragment and a null suffix adds nothing, leaving
		// "x = ", the reference and " @ 2".
		assertEquals(3, fragments.size());
		assertEquals("x = max @ 2", expr.getDisplayText());
		String stored = NameUtil.getDatabaseText(expr);
		// The reference I7 is stored as @I7@ while the name max appears only in the display text;
		// the literal @ is doubled to @@ so it cannot be read as a reference.
		assertEquals("x = @I7@ @@ 2", stored);
		assertEquals(Arrays.asList("x = ", "I7", " @ 2"), TextWithLinksUtil.splitPythonCodeAtTypedIds(stored));

		// a text sent without fragments is one plain text
		ExamExpressionTO plain = TypesMeta.FACTORY.createExamExpressionTO();
		plain.setDisplayText("a @ b");
		// A text without fragments is stored like the simple string of the same text, so its @ is
		// doubled too.
		assertEquals(NameUtil.getDatabaseText(NameUtil.createSimpleStringTO("a @ b")), NameUtil.getDatabaseText(plain));
		assertNull(NameUtil.getDatabaseText(TypesMeta.FACTORY.createExamExpressionTO()));
		assertNull(NameUtil.getDatabaseText(null));

		// Characters and string are appended as literal text onto the last plain fragment, not as
		// a reference, so each of their @ signs is doubled when stored.
		NameUtil.addSuffix(fragments, '@', "I9", '@');
		assertTrue(((TextPlainTO) fragments.get(2)).getDisplayText().endsWith("2@I9@"));
		assertEquals("x = @I7@ @@ 2@@I9@@", NameUtil.getDatabaseText(expr));
	}
}
