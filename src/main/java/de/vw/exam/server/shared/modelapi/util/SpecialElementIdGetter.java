/*
 * Finds the elements every model has by passing one fixed UUID constant to the model API's
 * findElementIdByUUID. Each getter does this on every call, without caching, so the result
 * reflects the model behind the IModelAPI it was given. The XML getters pass the found id through
 * xmlId, which turns a missing id, or one that IdUtil treats as null, into null and any other id
 * into its XML form. The UUID values must equal those the elements were created with; any other
 * value finds another element or none.
 */
package de.vw.exam.server.shared.modelapi.util;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

/**
 * The elements every model has (created with the model's schema), found by their fixed UUIDs.
 */
public final class SpecialElementIdGetter {

	/** The hidden root package, parent of all top level packages. */
	public static final String ROOT_PACKAGE_UUID = "8ca8b602-9ebf-4ade-b64a-012d1023cfd8"; //$NON-NLS-1$

	/** The package that takes elements whose parent was lost. */
	public static final String LOST_AND_FOUND_PACKAGE_UUID = "10574a4d-f0a4-4d00-0000-000000000000"; //$NON-NLS-1$

	/** The basic test suite, base of all test suites. */
	public static final String BASIC_TEST_SUITE_UUID = "ba51c7e5-7500-0000-0000-000000000000"; //$NON-NLS-1$

	/** The default model configuration of new sessions. */
	public static final String DEFAULT_MODEL_CONFIG_UUID = "defa1174-c0f1-9000-0000-000000000000"; //$NON-NLS-1$

	/** The picker of the elements that are not versioned. */
	public static final String NON_VERSIONED_PICKER_UUID = "defa1174-d1c4-3700-0000-000000000000"; //$NON-NLS-1$

	/** The stereotype of test cases. */
	public static final String TEST_CASE_STEREOTYPE_UUID = "7e57ca5e-5700-0000-0000-000000000000"; //$NON-NLS-1$

	/** The stereotype of admin cases. */
	public static final String ADMIN_CASE_STEREOTYPE_UUID = "ad1c1ca5-e570-0000-0000-000000000000"; //$NON-NLS-1$

	/** The base event, base of all events. */
	public static final String BASE_EVENT_UUID = "ba5ee7e1-0000-0000-0000-000000000000"; //$NON-NLS-1$

	/** The tag definition of a package's model version. */
	public static final String MODEL_VERSION_TAG_DEFINITION_UUID = "0de17e75-1000-7a90-0000-000000000000"; //$NON-NLS-1$

	/** The stereotype of packages whose model version is updated (it holds the model version tag). */
	public static final String MODE_UPDATE_STEREOTYPE_UUID = "0de0bda7-e570-0000-0000-000000000000"; //$NON-NLS-1$

	/** The stereotype of variable mappings. */
	public static final String VARIABLE_MAPPING_STEREOTYPE_UUID = "7a71ab1e-0a90-0000-0000-000000000000"; //$NON-NLS-1$

	/** The enumeration of the categories of variable mappings. */
	public static final String VARIABLE_MAPPING_CATEGORY_ENUM_UUID = "7a71ab1e-ca7e-0000-0000-000000000000"; //$NON-NLS-1$

	private SpecialElementIdGetter() {
		// static access only
	}

	/**
	 * @param modelAPI
	 *            model API of the current call
	 * @return id of the hidden root package, <code>null</code> if the model has none
	 */
	public static Long getRootPackageId(final IModelAPI modelAPI) {
		// The id comes straight from the model API, without the IdUtil null check that the XML
		// getters apply.
		return modelAPI.findElementIdByUUID(ROOT_PACKAGE_UUID);
	}

	/**
	 * @param modelAPI
	 *            model API of the current call
	 * @return id of the lost and found package, <code>null</code> if the model has none
	 */
	public static Long getLostAndFoundPackageId(final IModelAPI modelAPI) {
		// Looked up anew on every call, which costs one model API query each time.
		return modelAPI.findElementIdByUUID(LOST_AND_FOUND_PACKAGE_UUID);
	}

	/**
	 * @param modelAPI
	 *            model API of the current call
	 * @return id of the basic test suite, <code>null</code> if the model has none
	 */
	public static Long getBasicTestSuiteId(final IModelAPI modelAPI) {
		return modelAPI.findElementIdByUUID(BASIC_TEST_SUITE_UUID);
	}

	/**
	 * @param modelAPI
	 *            model API of the current call
	 * @return id of the default model configuration, <code>null</code> if the model has none
	 */
	public static Long getDefaultModelConfigId(final IModelAPI modelAPI) {
		return modelAPI.findElementIdByUUID(DEFAULT_MODEL_CONFIG_UUID);
	}

	/**
	 * @param modelAPI
	 *            model API of the current call
	 * @return id of the non-versioned picker, <code>null</code> if the model has none
	 */
	public static Long getNonVersionedPickerId(final IModelAPI modelAPI) {
		return modelAPI.findElementIdByUUID(NON_VERSIONED_PICKER_UUID);
	}

	/**
	 * @param modelAPI
	 *            model API of the current call
	 * @return id of the test case stereotype, <code>null</code> if the model has none
	 */
	public static Long getTestCaseStereotypeId(final IModelAPI modelAPI) {
		return modelAPI.findElementIdByUUID(TEST_CASE_STEREOTYPE_UUID);
	}

	/**
	 * @param modelAPI
	 *            model API of the current call
	 * @return XML id of the test case stereotype, <code>null</code> if the model has none
	 */
	public static String getTestCaseStereotypeXmlId(final IModelAPI modelAPI) {
		// Builds on getTestCaseStereotypeId, so both forms come from the same kind of lookup, and
		// xmlId maps a missing stereotype to null.
		return xmlId(getTestCaseStereotypeId(modelAPI));
	}

	/**
	 * @param modelAPI
	 *            model API of the current call
	 * @return id of the admin case stereotype, <code>null</code> if the model has none
	 */
	public static Long getAdminCaseStereotypeId(final IModelAPI modelAPI) {
		return modelAPI.findElementIdByUUID(ADMIN_CASE_STEREOTYPE_UUID);
	}

	/**
	 * @param modelAPI
	 *            model API of the current call
	 * @return XML id of the admin case stereotype, <code>null</code> if the model has none
	 */
	public static String getAdminCaseStereotypeXmlId(final IModelAPI modelAPI) {
		// Like the test case variant, the XML form comes from the numeric getter passed through
		// xmlId.
		return xmlId(getAdminCaseStereotypeId(modelAPI));
	}

	/**
	 * @param modelAPI
	 *            model API of the current call
	 * @return id of the base event, <code>null</code> if the model has none
	 */
	public static Long getBaseEventId(final IModelAPI modelAPI) {
		return modelAPI.findElementIdByUUID(BASE_EVENT_UUID);
	}

	/**
	 * @param modelAPI
	 *            model API of the current call
	 * @return XML id of the model version tag definition, <code>null</code> if the model has none
	 */
	public static String getModelVersionTagDefinitionXmlId(final IModelAPI modelAPI) {
		// There is no numeric getter for this element; only the XML form is offered, through one
		// lookup and xmlId.
		return xmlId(modelAPI.findElementIdByUUID(MODEL_VERSION_TAG_DEFINITION_UUID));
	}

	/**
	 * @param modelAPI
	 *            model API of the current call
	 * @return XML id of the mode update stereotype, <code>null</code> if the model has none
	 */
	public static String getModeUpdateStereotypeXmlId(final IModelAPI modelAPI) {
		return xmlId(modelAPI.findElementIdByUUID(MODE_UPDATE_STEREOTYPE_UUID));
	}

	/**
	 * @param modelAPI
	 *            model API of the current call
	 * @return XML id of the variable mapping stereotype, <code>null</code> if the model has none
	 */
	public static String getVariableMappingStereotypeXmlId(final IModelAPI modelAPI) {
		return xmlId(modelAPI.findElementIdByUUID(VARIABLE_MAPPING_STEREOTYPE_UUID));
	}

	/**
	 * @param modelAPI
	 *            model API of the current call
	 * @return XML id of the enumeration of variable mapping categories, <code>null</code> if the
	 *         model has none
	 */
	public static String getVariableMappingCategoryEnum(final IModelAPI modelAPI) {
		// Returns the XML form of the id, as the other xmlId getters do, not a numeric id.
		return xmlId(modelAPI.findElementIdByUUID(VARIABLE_MAPPING_CATEGORY_ENUM_UUID));
	}

	private static String xmlId(final Long id) {
		// A null id and one that IdUtil.isNull reports as the null id both give null, so callers
		// never receive the XML form of a null id; the null test comes first, so isNull is never
		// called with null.
		return id == null || IdUtil.isNull(id) ? null : IdUtil.asXML(id);
	}
}
