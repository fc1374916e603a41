/*
 * Checks that DescriptionUtil stores description text, and on reading rewrites links through a
 * NameFetcher. In the example, @I2@, which the fetcher cannot name, becomes the escaped text
 * @@I2@@, while @I1@, the #-suffixed link and the existing a@@b stay unchanged. The setters return
 * whether the stored value changed.
 */
package de.vw.exam.server.data.design.so.devel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.doc.DocSO;

import org.junit.jupiter.api.Test;

/**
 * Descriptions keep links to elements that still exist; links to gone or invisible elements
 * become plain text.
 */
class DescriptionUtilTest {

	@Test
	void linksToGoneElementsBecomeText() {
		// Only id 1 has a name, so every other id counts as gone.
		NameFetcher names = id -> id.longValue() == 1L ? "Kept" : null;
		DocSO doc = EmptySOFactory.getEmptyDocSO();
		assertTrue(DescriptionUtil.setDescription(doc, "see @I1@, @I2@, @I3#4@ and a@@b"));
		// Setting the same text again reports no change.
		assertFalse(DescriptionUtil.setDescription(doc, "see @I1@, @I2@, @I3#4@ and a@@b"));
		assertEquals("see @I1@, @@I2@@, @I3#4@ and a@@b", DescriptionUtil.getDescription(doc, names));

		assertFalse(DescriptionUtil.setBeschreibung(doc, null));
		assertTrue(DescriptionUtil.setBeschreibung(doc, "@I2@"));
		assertEquals("@@I2@@", DescriptionUtil.getBeschreibung(doc, names));
		// Setting null over a value stores an empty string and reports a change; setting null on
		// an already empty field reports none.
		assertTrue(DescriptionUtil.setBeschreibung(doc, null));
		assertEquals("", doc.getBeschreibung());
		// A null document reads as empty text.
		assertEquals("", DescriptionUtil.getDescription(null, names));
	}
}
