/*
 * Maps an element kind to the scripting TO class that represents it, creates an empty instance
 * from the scripting factory and stamps the kind on it. Kinds that share a representation map to
 * one class, such as the five file-like kinds, or attributes and parameters. Unlisted kinds get
 * the plain element TO.
 */
package de.vw.exam.shared.ws1.scripting.devel;

import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGElementTO;
import de.vw.exam.shared.ws1.scripting.ScriptingFactory;
import de.vw.exam.shared.ws1.scripting.ScriptingMeta;

/**
 * Creates the scripting TO that represents an element of a given kind.
 */
public final class ScriptingTOFactory {

	private ScriptingTOFactory() {
	}

	/**
	 * Creates the empty scripting TO for an element of the given kind. Kinds without own
	 * properties in scripting get a plain {@link SGElementTO}; a tag definition gets a string tag
	 * definition (the type of the definition decides the real class, see the tag definition
	 * assembler).
	 *
	 * @param kind the element kind
	 * @return the new TO with its type set to kind
	 */
	public static SGElementTO create(ElementKind kind) {
		ScriptingFactory f = ScriptingMeta.FACTORY;
		SGElementTO to;
		// There is no null check, so a null kind throws NullPointerException at this switch.
		switch (kind) {
		case ADMIN_CASE:
			to = f.createSGAdminCaseTO();
			break;
		case ARGUMENT:
			to = f.createSGArgumentTO();
			break;
		case ARTIFICIAL_OPERATION:
			to = f.createSGArtificialOperationTO();
			break;
		// These five kinds all become attached-file TOs; only the type set after the switch still
		// tells them apart.
		case ATTACHMENT:
		case GENERATOR_DIRECTIVE:
		case LIB_MODULE:
		case CLASSIFICATION_CONSTRAINT:
		case SELECTION_STATEMENT:
			to = f.createSGAttachedFileTO();
			break;
		// Attributes and parameters share the param TO and differ only in the type set below.
		case ATTRIBUTE:
		case PARAMETER:
			to = f.createSGParamTO();
			break;
		case ENUM_LITERAL:
			to = f.createSGLiteralTO();
			break;
		case EVENT_STATUS_VARIABLE:
			to = f.createSGEventStatusVariableTO();
			break;
		case INTERFACE:
			to = f.createSGInterfaceTO();
			break;
		case LEGACY_ADMIN_CASE:
			to = f.createSGLegacyAdminCaseTO();
			break;
		case LEGACY_TEST_CASE:
			to = f.createSGLegacyTestCaseTO();
			break;
		case MAPPING_CLASS:
			to = f.createSGMappingClassTO();
			break;
		case MAPPING_VARIABLE:
			to = f.createSGMappingVariableTO();
			break;
		case OPERATION_DECLARATION:
			to = f.createSGOperationDeclarationTO();
			break;
		case OPERATION_IMPLEMENTATION:
			to = f.createSGClassOperationTO();
			break;
		case PACKAGE:
			to = f.createSGPackageTO();
			break;
		case SCRIPT:
			to = f.createSGScriptTO();
			break;
		case STEREOTYPE:
			to = f.createSGStereotypeTO();
			break;
		case SYNCHRONIZATION_CONFIGURATION:
			to = f.createSGSynchronizationConfigurationTO();
			break;
		case TAG_DEFINITION:
			// Always the string variant here, whatever the definition's own type is.
			to = f.createSGTagDefinitionStringTO();
			break;
		case TEST_CASE:
			to = f.createSGTestCaseTO();
			break;
		case TEST_SPEC_TOOL:
			to = f.createSGTestSpecToolTO();
			break;
		case TEST_SUITE:
			to = f.createSGTestSuiteTO();
			break;
		// Kinds without a case, such as TEST_SEQUENCE, TEST_ACTIVITY or LIBRARY, get the plain
		// SGElementTO.
		default:
			to = f.createSGElementTO();
			break;
		}
		// Set after the switch, so every branch, the default included, carries the requested kind.
		to.setType(kind);
		return to;
	}
}
