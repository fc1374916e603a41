/*
 * Exercises ParameterUtil on a fresh table and a fresh variant, tracing which value wins at each
 * step of its fallbacks.
 */
package de.vw.exam.shared.ws1.parameter.devel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.vw.exam.shared.ws1.parameter.PTParameterTableCTO;
import de.vw.exam.shared.ws1.parameter.PTParameterVariantTO;
import de.vw.exam.shared.ws1.parameter.ParameterMeta;

import org.junit.jupiter.api.Test;

/**
 * The default variant of parameter tables and the test case ids of variants, which the saving of
 * tables checks for uniqueness and the execution structure export writes.
 */
class ParameterUtilTest {

	@Test
	void defaultVariantAndTestCaseIds() {
		PTParameterTableCTO table = ParameterMeta.FACTORY.createPTParameterTableCTO();
		PTParameterVariantTO created = ParameterUtil.getOrCreateDefaultVariant(table);
		assertEquals(ParameterUtil.DEFAULT_VARIANT_NAME, created.getName());
		assertSame(created, table.getDefaultVariant());
		// A second call returns the variant already stored instead of making another, so the table
		// keeps exactly one default variant.
		assertSame(created, ParameterUtil.getOrCreateDefaultVariant(table));

		PTParameterVariantTO variant = ParameterMeta.FACTORY.createPTParameterVariantTO();
		variant.setName("V1");
		// With only a name set, the name is the id part; a default id then takes over, and an own
		// test case id takes over from that.
		assertEquals("V1", ParameterUtil.getEffectiveTestCaseIdPart(variant));
		variant.setTestCaseIdDefault("D1");
		assertEquals("D1", ParameterUtil.getEffectiveTestCaseIdPart(variant));
		variant.setTestCaseId("TC_7");
		assertEquals("TC_7", ParameterUtil.getEffectiveTestCaseIdPart(variant));
		// An empty own id counts as unset, so the lookup falls back to D1 again instead of
		// returning the empty string.
		variant.setTestCaseId("");
		assertEquals("D1", ParameterUtil.getEffectiveTestCaseIdPart(variant));

		// Prefix TC_1 and part V1 are joined with a bar; a non-empty third argument replaces the
		// part, giving TC_1|own.
		assertEquals("TC_1|V1", ParameterUtil.getEffectiveTestCaseId("TC_1", "V1", null));
		assertEquals("TC_1|own", ParameterUtil.getEffectiveTestCaseId("TC_1", "V1", "own"));
		// An empty prefix drops the bar and an empty third argument is ignored, leaving V1; all
		// null gives the empty string, not null.
		assertEquals("V1", ParameterUtil.getEffectiveTestCaseId("", "V1", ""));
		assertEquals("", ParameterUtil.getEffectiveTestCaseId(null, null, null));
	}
}
