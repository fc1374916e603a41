/*
 * Maps an ElementKind to the scripting assembler that builds its transfer object, so callers get
 * one SGElementTOAssembler per kind without knowing the subclass. Each branch passes the same
 * sessionId, hasModelAPI and elementKind to the constructor, and the kind kept in the assembler
 * later picks the TO type in ScriptingTOFactory. Every assembler's base constructor reads the
 * current session from AuthModelHolder, so getAssembler needs a current session. The returned
 * assembler is not initialized: the caller has to call init with the TO id, element and lock data
 * before assemble.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

/**
 * Liefert den passenden Assembler zum ElementKind. <br>
 * KEINE JAVADOC-Verlinkungen auf gesperrte Elemente!!
 * 
 * @see SGElementTOAssembler
 */
public class SGElementTOAssemblerFactory {

    /*
     * Constructors
     */

    /**
     * Standard-Ctor.
     */
    private SGElementTOAssemblerFactory() {
        // Default-Ctor
    }

    /*
     * Public
     */

    /**
     * getAssembler.
     * 
     * @param elementKind
     *            THE ElementKind des assemblierenden Objekts
     * @param sessionId
     *            SessionId
     * @param hasModelAPI
     *            ModelAPI
     * 
     * @return ElementTOAssembler
     */
    public static SGElementTOAssembler<?, ?> getAssembler(
            final ElementKind elementKind, final String sessionId,
            final HasModelAPI hasModelAPI) {
        // Declared final without a value, so Java's definite-assignment rule forces each case
        // below to assign it exactly once or throw; a case added without an assignment does not
        // compile.
        final SGElementTOAssembler<?, ?> result;

        // Switching on a null elementKind throws NullPointerException before any case or the
        // default branch is reached.
        switch (elementKind) {
        // These kinds get the plain base assembler, which fills only the SGElementTO fields (id,
        // description, full name, parent, uuid, locks, tag assignments) into the TO that
        // ScriptingTOFactory creates for the kind.
        case ACTIVITY_DIAGRAM:
        case CLASSIFICATION_DIMENSION:
        case CLASSIFICATION_VALUE:
        case COMPOSITION:
        case ENUM:
        case EVENT:
        case EVENT_MAPPING:
        case IMPLEMENTATION_CLASS:
        case LIBRARY:
        case PARAMETER_CLASS:
        case PARAMETER_GROUP:
        case PARAMETER_SET:
        case PARAMETER_TABLE:
        case PLACEHOLDER:
        case RELATION_DIAGRAM:
        case SEQUENCE_DIAGRAM:
        case SHORT_NAME:
        case SYSTEM_CONFIGURATION:
        case TEST_ACTIVITY:
        case TEST_CAMPAIGN:
        case TEST_COMPOSITION:
        case TEST_GROUP:
        case TEST_LOGIC:
        case TEST_SEQUENCE:
        case VARIABLE_MAPPING: {
            result = new SGElementTOAssembler<>(
                    sessionId, hasModelAPI, elementKind);
        }
            break;
        case ADMIN_CASE: {
            result = new SGAdminCaseTOAssembler(sessionId, hasModelAPI,
                    elementKind);
        }
            break;
        case ARGUMENT: {
            result = new SGArgumentTOAssembler(sessionId, hasModelAPI,
                    elementKind);
        }
            break;
        case ARTIFICIAL_OPERATION: {
            result = new SGArtificialOperationTOAssembler(sessionId,
                    hasModelAPI, elementKind);
        }
            break;
        // Besides this group, CLASSIFICATION_CONSTRAINT and SELECTION_STATEMENT are mapped to
        // SGAttachedFileAssembler in their own cases, so all five kinds share that subclass.
        case ATTACHMENT:
        case GENERATOR_DIRECTIVE:
        case LIB_MODULE: {
            result = new SGAttachedFileAssembler<>(
                    sessionId, hasModelAPI, elementKind);
        }
            break;
        // ATTRIBUTE and PARAMETER both map to SGParamAssembler in separate cases; changing one
        // case does not change the other.
        case ATTRIBUTE: {
            result = new SGParamAssembler<>(sessionId,
                    hasModelAPI, elementKind);
        }
            break;
        case CLASSIFICATION_CONSTRAINT: {
            result = new SGAttachedFileAssembler<>(
                    sessionId, hasModelAPI, elementKind);
        }
            break;
        case ENUM_LITERAL: {
            result = new SGLiteralTOAssembler(sessionId, hasModelAPI,
                    elementKind);
        }
            break;
        case EVENT_STATUS_VARIABLE: {
            result = new SGEventStatusVariableTOAssembler(sessionId,
                    hasModelAPI, elementKind);
        }
            break;
        case INTERFACE: {
            result = new SGInterfaceTOAssembler(sessionId, hasModelAPI,
                    elementKind);
        }
            break;
        case LEGACY_ADMIN_CASE: {
            result = new SGLegacyAdminCaseTOAssembler(sessionId,
                    hasModelAPI, elementKind);
        }
            break;
        case LEGACY_TEST_CASE: {
            result = new SGLegacyTestCaseTOAssembler(sessionId,
                    hasModelAPI, elementKind);
        }
            break;
        case MAPPING_CLASS: {
            result = new SGMappingClassTOAssembler(sessionId,
                    hasModelAPI, elementKind);
        }
            break;
        case MAPPING_VARIABLE: {
            result = new SGMappingVariableTOAssembler(sessionId,
                    hasModelAPI, elementKind);
        }
            break;
        case OPERATION_DECLARATION: {
            result = new SGOperationDeclarationTOAssembler(sessionId,
                    hasModelAPI, elementKind);
        }
            break;
        // OPERATION_IMPLEMENTATION is handled by SGClassOperationTOAssembler, so the mapping
        // cannot be found by matching kind and class names.
        case OPERATION_IMPLEMENTATION: {
            result = new SGClassOperationTOAssembler(sessionId,
                    hasModelAPI, elementKind);
        }
            break;
        case PACKAGE: {
            result = new SGPackageTOAssembler(sessionId, hasModelAPI,
                    elementKind);
        }
            break;
        case PARAMETER: {
            result = new SGParamAssembler<>(sessionId,
                    hasModelAPI, elementKind);
        }
            break;
        case SCRIPT: {
            result = new SGScriptTOAssembler(sessionId, hasModelAPI,
                    elementKind);
        }
            break;
        case SELECTION_STATEMENT: {
            result = new SGAttachedFileAssembler<>(
                    sessionId, hasModelAPI, elementKind);
        }
            break;
        case STEREOTYPE: {
            result = new SGStereotypeTOAssembler(sessionId, hasModelAPI,
                    elementKind);
        }
            break;
        case SYNCHRONIZATION_CONFIGURATION: {
            result = new SGSyncConfigTOAssembler(sessionId,
                    hasModelAPI, elementKind);
        }
            break;
        case TAG_DEFINITION: {
            result = new SGTagDefinitionTOAssembler(sessionId,
                    hasModelAPI, elementKind);
        }
            break;
        case TEST_CASE: {
            result = new SGTestCaseTOAssembler(sessionId, hasModelAPI,
                    elementKind);
        }
            break;
        case TEST_SPEC_TOOL: {
            result = new SGTestSpecTOAssembler(sessionId, hasModelAPI,
                    elementKind);
        }
            break;
        case TEST_SUITE: {
            result = new SGTestSuiteTOAssembler(sessionId, hasModelAPI,
                    elementKind);
        }
            break;
        // Any kind not listed, for example a newly added ElementKind constant, ends here; the
        // exception carries the kind's name and null for its two other arguments, so adding a kind
        // to scripting needs a case above.
        default:
            throw new ServerInternalErrorException(
                    "Scripting fehlt f\u00FCr den ElementKind "
                            + elementKind.getName() + "!", null, null);
        }

        // Until init is called the assembler has no po, and fillSGElementTO dereferences po, so
        // assemble on an uninitialized result fails.
        return result;
    }

}
