/*
 * Picks the browser transfer object class for an element kind and returns a new instance from the
 * browser package factory with its type already set. create is the only public entry: newTO
 * chooses and builds the object, and create then writes the kind onto it, so callers need no
 * second step. Several kinds share one class, and null or any kind not listed falls back to the
 * plain element TO.
 */
package de.vw.exam.shared.ws1.browser.devel;

import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.BrowserMeta;

/**
 * Creates the browser TO that fits an element kind.
 */
public final class BrowserTOFactory {

	private BrowserTOFactory() {
	}

	/**
	 * @param kind kind of the element shown
	 * @return a new browser TO of the kind's class, with its type set; kinds without a class of
	 *         their own get a plain {@link BrowserElementTO}
	 */
	public static BrowserElementTO create(ElementKind kind) {
		// newTO never returns null, because every branch, the null check and default included,
		// calls a factory method, so the setType below always has an object to write to.
		BrowserElementTO result = newTO(kind);
		// A null kind reaches this call too, so the plain element TO of a null kind has setType
		// called with null.
		result.setType(kind);
		return result;
	}

	private static BrowserElementTO newTO(ElementKind kind) {
		// Tested before the switch because switching on a null enum throws NullPointerException.
		if (kind == null) {
			return BrowserMeta.FACTORY.createBrowserElementTO();
		}
		switch (kind) {
		case PACKAGE:
			return BrowserMeta.FACTORY.createPackageBrowserTO();
		// Library and test logic share the model domain class, so only the type set in create
		// tells them apart.
		case LIBRARY:
		case TEST_LOGIC:
			return BrowserMeta.FACTORY.createModelDomainBrowserTO();
		case ARGUMENT:
			return BrowserMeta.FACTORY.createArgumentBrowserTO();
		case ARTIFICIAL_OPERATION:
			return BrowserMeta.FACTORY.createArtificialOperationBrowserTO();
		case OPERATION_IMPLEMENTATION:
			return BrowserMeta.FACTORY.createClassOperationBrowserTO();
		// Five kinds share the attachment class; moving a kind out of this group changes the class
		// the browser receives for it.
		case ATTACHMENT:
		case LIB_MODULE:
		case GENERATOR_DIRECTIVE:
		case CLASSIFICATION_CONSTRAINT:
		case SELECTION_STATEMENT:
			return BrowserMeta.FACTORY.createAttachmentBrowserTO();
		case SCRIPT:
			return BrowserMeta.FACTORY.createScriptBrowserTO();
		case MAPPING_VARIABLE:
			return BrowserMeta.FACTORY.createMappingVariableBrowserTO();
		case PARAMETER_TABLE:
			return BrowserMeta.FACTORY.createParameterTableBrowserTO();
		case SHORT_NAME:
			return BrowserMeta.FACTORY.createShortnameRefBrowserTO();
		case STEREOTYPE:
			return BrowserMeta.FACTORY.createStereotypeBrowserTO();
		case SYNCHRONIZATION_CONFIGURATION:
			return BrowserMeta.FACTORY.createSynchronizationConfigurationBrowserTO();
		case SYSTEM_CONFIGURATION:
			return BrowserMeta.FACTORY.createSystemConfigurationBrowserTO();
		case TAG_DEFINITION:
			return BrowserMeta.FACTORY.createTagDefinitionBrowserTO();
		case TEST_SPEC_TOOL:
			return BrowserMeta.FACTORY.createTestSpecToolBrowserTO();
		case TEST_SUITE:
			return BrowserMeta.FACTORY.createTestSuiteBrowserTO();
		case TEST_CASE:
			return BrowserMeta.FACTORY.createTestCaseBrowserTO();
		case LEGACY_TEST_CASE:
			return BrowserMeta.FACTORY.createLegacyTestCaseBrowserTO();
		case ADMIN_CASE:
			return BrowserMeta.FACTORY.createAdminCaseBrowserTO();
		case LEGACY_ADMIN_CASE:
			return BrowserMeta.FACTORY.createLegacyAdminCaseBrowserTO();
		case TEST_ACTIVITY:
			return BrowserMeta.FACTORY.createTestActivityBrowserTO();
		case TEST_SEQUENCE:
			return BrowserMeta.FACTORY.createTestSequenceBrowserTO();
		// Every kind without a case, such as PARAMETER or ENUM_LITERAL, gets the plain element TO
		// here rather than an error.
		default:
			return BrowserMeta.FACTORY.createBrowserElementTO();
		}
	}
}
