/*
 * Maps an ElementKind to the persister that writes a transferred element onto its persistent
 * object for one session and model API. A single switch picks the persister class and the set of
 * element kinds it is built with. Many kinds share the generic SGElementTOPersister and differ
 * only in that set, while kinds with extra fields get a dedicated subclass. Some kinds raise
 * IllegalOperationException, and any kind that is not listed yields null, so callers must check
 * the result.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.shared.common.exception.IllegalOperationException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;

public class SGElementTOPersisterFactory
{
    /**
     * Private, so the class is used only through its static factory method.
     */
    private SGElementTOPersisterFactory()
    {
    }

    /**
     * Builds a new persister on every call, with nothing cached, and hands sessionId and modelAPI
     * unchanged to the constructor. A null elementKind makes the switch throw NullPointerException
     * before any case is tested.
     */
    public static SGElementTOPersister<?, ?> getPersister(
            ElementKind elementKind, String sessionId,
            final IModelAPI modelAPI)
    {
        switch (elementKind)
        {
            // These kinds need no fields beyond the base ones, so the generic persister gets only
            // the kind set returned by the kind's own getSingleton().
            case COMPOSITION:
            case CLASSIFICATION_DIMENSION:
            case CLASSIFICATION_VALUE:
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
            case SHORT_NAME:
            case SYSTEM_CONFIGURATION:
            case TEST_ACTIVITY:
            case TEST_CAMPAIGN:
            case TEST_COMPOSITION:
            case TEST_GROUP:
            case TEST_LOGIC:
            case TEST_SEQUENCE:
            case VARIABLE_MAPPING:

                return new SGElementTOPersister<>(sessionId, modelAPI,
                        elementKind.getSingleton());

            // Activity diagrams use the generic persister, but its kind set comes from an
            // ElementKindUtil constant rather than from the diagram kind itself.
            case ACTIVITY_DIAGRAM:

                return new SGElementTOPersister<>(sessionId, modelAPI,
                        ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_ACTIVITYDIAGRAM);

            // Same pattern as the diagram cases: the generic persister is built with a kind set
            // taken from ElementKindUtil.
            case ARTIFICIAL_OPERATION:

                return new SGElementTOPersister<>(sessionId, modelAPI,
                        ElementKindUtil.ELEMENT_WITH_ARTIFICIALOPERATION);

            case SEQUENCE_DIAGRAM:

                return new SGElementTOPersister<>(sessionId, modelAPI,
                        ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_SEQUENCEDIAGRAM);

            case ADMIN_CASE:

                return new SGAdminCaseTOPersister(sessionId, modelAPI);

            // The argument persister is given the ElementKindUtil set for elements representing an
            // operation, not a set built from ARGUMENT.
            case ARGUMENT:

                return new SGArgumentTOPersister(sessionId, modelAPI,
                        ElementKindUtil.ELEMENT_REPRESENTING_AN_OPERATION);

            // ATTACHMENT, CLASSIFICATION_CONSTRAINT, LIB_MODULE, SELECTION_STATEMENT and
            // GENERATOR_DIRECTIVE all get SGAttachedFilePersister, which is constructed without an
            // explicit kind set.
            case ATTACHMENT:

                return new SGAttachedFilePersister<>(sessionId, modelAPI);

            // Attributes and parameters share SGParamPersister, which also stores the default
            // value and Python type, each built with its own kind's set.
            case ATTRIBUTE:
            case PARAMETER:

                return new SGParamPersister<>(sessionId, modelAPI,
                        elementKind.getSingleton());

            case CLASSIFICATION_CONSTRAINT:

                return new SGAttachedFilePersister<>(sessionId, modelAPI);

            case ENUM_LITERAL:

                return new SGLiteralTOPersister(sessionId, modelAPI);

            case EVENT_STATUS_VARIABLE:

                return new SGEventStatusVariableTOPersister(sessionId,
                        modelAPI);

            case INTERFACE:

                return new SGInterfaceTOPersister(sessionId, modelAPI);

            case LIB_MODULE:

                return new SGAttachedFilePersister<>(sessionId, modelAPI);

            case LEGACY_ADMIN_CASE:

                return new SGLegacyAdminCaseTOPersister(sessionId, modelAPI);

            case LEGACY_TEST_CASE:

                return new SGLegacyTestCaseTOPersister(sessionId, modelAPI);

            case MAPPING_CLASS:

                return new SGMappingClassTOPersister(sessionId, modelAPI);

            case MAPPING_VARIABLE:

                return new SGMappingVariableTOPersister(sessionId, modelAPI);

            case OPERATION_DECLARATION:

                return new SGOperationDeclarationTOPersister(sessionId,
                        modelAPI);

            case OPERATION_IMPLEMENTATION:

                return new SGClassOperationTOPersister(sessionId, modelAPI);

            case PACKAGE:

                return new SGPackageTOPersister(sessionId, modelAPI);

            case SCRIPT:

                return new SGScriptTOPersister(sessionId, modelAPI);

            case SELECTION_STATEMENT:

                return new SGAttachedFilePersister<>(sessionId, modelAPI);

            case STEREOTYPE:

                return new SGStereotypeTOPersister(sessionId, modelAPI);

            case SYNCHRONIZATION_CONFIGURATION:

                return new SGSyncConfigTOPersister(sessionId, modelAPI);

            case TAG_DEFINITION:

                return new SGTagDefinitionTOPersister(sessionId, modelAPI);

            case TEST_CASE:

                return new SGTestCaseTOPersister(sessionId, modelAPI);

            case TEST_SPEC_TOOL:

                return new SGTestSpecToolTOPersister(sessionId, modelAPI);

            case TEST_SUITE:

                return new SGTestSuiteTOPersister(sessionId, modelAPI);

            case GENERATOR_DIRECTIVE:

                return new SGAttachedFilePersister<>(sessionId, modelAPI);

            // @formatter:off
            case USER:
            // User, group, baseline, branch and configuration kinds all reach the same throw,
            // which rejects a SAVE operation and names the kind.
            case USER_CIRCLE:
            case USER_GROUP:
            case RELEASE_BASELINE:
            case BACKUP_BASELINE:
            case BRANCH:
            case DOMAIN_BASELINE:
            case MODEL_CONFIGURATION:
            case RELEASE_CONFIGURATION:
            // @formatter:on

                throw new IllegalOperationException(RejectedOperation.SAVE,
                        elementKind.getName());

            // Any kind not named above ends here, and the method returns null instead of throwing.
            default:
                break;
        }

        return null;
    }

}
