/*
 * Derives names and ids for parameter table variants. getOrCreateDefaultVariant installs a default
 * variant on a table the first time it is needed. Both public test case id methods go through one
 * private helper that prefers a variant's own test case id over a fallback part. An effective id
 * joins a flow's id and that part with TEST_CASE_ID_SEPARATOR.
 */
package de.vw.exam.shared.ws1.parameter.devel;

import de.vw.exam.shared.ws1.parameter.PTParameterTableCTO;
import de.vw.exam.shared.ws1.parameter.PTParameterVariantTO;
import de.vw.exam.shared.ws1.parameter.ParameterMeta;

/**
 * Rules of parameter tables: the default variant and the test case ids of variants.
 */
public final class ParameterUtil {

	/** Name of the default variant of a parameter table. */
	public static final String DEFAULT_VARIANT_NAME = "<default>";

	/**
	 * Separates the test case id of the flow from the id part of the variant in an effective test
	 * case id; a variant's own test case id must not contain it.
	 */
	public static final char TEST_CASE_ID_SEPARATOR = '|';

	private ParameterUtil() {
	}

	/**
	 * Returns the default variant of the table, creating and setting an empty one named
	 * {@value #DEFAULT_VARIANT_NAME} when the table has none.
	 *
	 * @param cto the parameter table
	 * @return its default variant, never null
	 */
	public static PTParameterVariantTO getOrCreateDefaultVariant(PTParameterTableCTO cto) {
		// cto is changed only when it has no default variant, so a second call returns the same
		// object.
		PTParameterVariantTO variant = cto.getDefaultVariant();
		if (variant == null) {
			variant = ParameterMeta.FACTORY.createPTParameterVariantTO();
			variant.setName(DEFAULT_VARIANT_NAME);
			// The default test case id gets the same text as the name, so this variant's part is
			// "<default>" unless an own test case id is set later.
			variant.setTestCaseIdDefault(DEFAULT_VARIANT_NAME);
			cto.setDefaultVariant(variant);
		}
		return variant;
	}

	/**
	 * The part a variant contributes to the test case ids of its test cases: its own test case id,
	 * or, if it has none, its default test case id (the variant name).
	 *
	 * @param variant the variant
	 * @return the id part, never null
	 */
	public static String getEffectiveTestCaseIdPart(PTParameterVariantTO variant) {
		// The name is used only when testCaseIdDefault is null; an empty default is kept and
		// yields "" when there is no own id.
		String defaultPart = variant.getTestCaseIdDefault() != null ? variant.getTestCaseIdDefault()
				: variant.getName();
		return getEffectiveTestCaseIdPart(defaultPart, variant.getTestCaseId());
	}

	/**
	 * The test case id of the test case a flow gets for a variant: the flow's test case id, the
	 * separator {@value #TEST_CASE_ID_SEPARATOR} and the variant's id part (its test case id, or its
	 * name if it has none). For example flow id "TC_1" and variant "V1" without own id give
	 * "TC_1|V1". A flow without test case id gets the variant's part alone.
	 *
	 * @param flowTestCaseId the test case id of the parameterized flow, may be null or empty
	 * @param variantName the name of the variant
	 * @param variantTestCaseId the variant's own test case id, may be null or empty
	 * @return the effective test case id, never null
	 */
	public static String getEffectiveTestCaseId(String flowTestCaseId, String variantName, String variantTestCaseId) {
		// For example, flow "TC_1", name "V1" and own id "X" give the part "X" and the result
		// "TC_1|X"; with a null or empty flow id the result is just "X".
		String part = getEffectiveTestCaseIdPart(variantName, variantTestCaseId);
		if (flowTestCaseId == null || flowTestCaseId.isEmpty()) {
			return part;
		}
		return flowTestCaseId + TEST_CASE_ID_SEPARATOR + part;
	}

	private static String getEffectiveTestCaseIdPart(String defaultPart, String testCaseId) {
		// An empty own id counts as absent, so "" falls through to the default part.
		if (testCaseId != null && !testCaseId.isEmpty()) {
			return testCaseId;
		}
		// Never null: with neither an own id nor a default part the part is "", so a flow id
		// "TC_1" then gives "TC_1|".
		return defaultPart == null ? "" : defaultPart;
	}
}
