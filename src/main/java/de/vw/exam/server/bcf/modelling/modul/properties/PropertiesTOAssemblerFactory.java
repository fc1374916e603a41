/*
 * Picks the properties assembler for an object in up to three steps. It first tries the element
 * type encoded in the object's id, then the element kind passed in, and finally falls back to the
 * generic PropertiesTOAssembler. Most kinds map to their own assembler. A few share one:
 * LIB_MODULE uses the attachment assembler and SELECTION_STATEMENT uses the classification
 * assembler. Every call builds a new instance and never returns null, because both switches fall
 * through to the generic assembler.
 */
package de.vw.exam.server.bcf.modelling.modul.properties;

import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.ActivityDiagramPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.AdminCasePropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.ArgumentPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.ArtificialOperationArgumentPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.ArtificialOperationPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.AttachmentPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.AttributePropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.ClassificationPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.CompositionPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.EnumLiteralPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.EventStatusVariablePropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.InterfacePropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.LegacyAdminCasePropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.LegacyTestCasePropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.MappingClassPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.MappingVariablePropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.OperationDeclarationPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.OperationPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.PackagePropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.ParameterPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.PropertiesTOAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.RelationDiagramPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.ScriptPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.SequenceDiagramPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.StereotypePropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.SynchronizationConfigurationPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.TagDefinitionPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.TestActivityPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.TestCasePropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.TestGroupPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.TestSequencePropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.TestSpecToolPropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.TestSuitePropertiesAssembler;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.VariableMappingPropertiesAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementType;
import de.vw.exam.shared.ws1.properties.DetailsPropertiesTO;

/** Creates the assembler according to the test object type */
public class PropertiesTOAssemblerFactory
    {
    // utility class
    private PropertiesTOAssemblerFactory()
        {
        // hidden
        }
    
    /**
     * The toid decides first and elementKind is consulted only when the id gives no type or a type
     * this method does not handle, so for an id-typed argument or diagram the kind argument is
     * ignored.
     */
    public static PropertiesTOAssembler<? extends DetailsPropertiesTO, ? extends XmElementDetailPO> createAssembler(
        String toid, String sessionId, HasModelAPI hasModelAPI, ElementKind elementKind)
        {
        // A null type skips the switch, which would otherwise throw a NullPointerException on a
        // null enum, and goes straight to the kind-based choice.
        ElementType type = ElementType.getFromId(toid);
        if (type != null)
            switch (type)
                {
                case ARGUMENT:
                    // Only the three argument and artificial-operation assemblers get the toid
                    // itself; every other assembler here and below is built from session and model
                    // API alone.
                    return new ArgumentPropertiesAssembler(sessionId, hasModelAPI, toid);
                case ARTIFICIAL_OPERATION:
                    return new ArtificialOperationPropertiesAssembler(sessionId, hasModelAPI, toid);
                case ARTIFICIAL_OPERATION_ARGUMENT:
                    return new ArtificialOperationArgumentPropertiesAssembler(sessionId, hasModelAPI, toid);
                // An id typed as a sequence diagram is settled here, so the SEQUENCE_DIAGRAM case
                // in the kind switch only serves ids that carry no such type.
                case SEQUENCE_DIAGRAM:
                    return new SequenceDiagramPropertiesAssembler(sessionId, hasModelAPI);
                // Activity diagrams are recognized only by id; the kind switch has no
                // ACTIVITY_DIAGRAM case, so a kind alone yields the generic assembler.
                case ACTIVITY_DIAGRAM:
                    return new ActivityDiagramPropertiesAssembler(sessionId, hasModelAPI);
                default:
                    // Every other element type, whatever it is, falls through to the kind-based
                    // choice below.
                    break;
                }
        // Called with the same session and model API, so id-typed and kind-typed assemblers share
        // one session.
        return createPOAssembler(sessionId, hasModelAPI, elementKind);
        }

    private static PropertiesTOAssembler<? extends DetailsPropertiesTO, ? extends XmElementDetailPO> createPOAssembler(
        String sessionId, HasModelAPI hasModelAPI, ElementKind elementKind)
        {
        // A null kind skips the switch for the same null-enum reason and gets the generic
        // assembler.
        if (elementKind != null)
            switch (elementKind)
                {
                // Legacy admin and test cases have assemblers separate from the current ADMIN_CASE
                // and TEST_CASE kinds below.
                case LEGACY_ADMIN_CASE:
                    return new LegacyAdminCasePropertiesAssembler(sessionId, hasModelAPI);
                case LEGACY_TEST_CASE:
                    return new LegacyTestCasePropertiesAssembler(sessionId, hasModelAPI);
                case ADMIN_CASE:
                    return new AdminCasePropertiesAssembler(sessionId, hasModelAPI);
                case ATTACHMENT:
                    return new AttachmentPropertiesAssembler(sessionId, hasModelAPI);
                case ATTRIBUTE:
                    return new AttributePropertiesAssembler(sessionId, hasModelAPI);
                // CLASSIFICATION_CONSTRAINT and SELECTION_STATEMENT both map to this assembler.
                case CLASSIFICATION_CONSTRAINT:
                    return new ClassificationPropertiesAssembler(sessionId, hasModelAPI);
                case COMPOSITION:
                    return new CompositionPropertiesAssembler(sessionId, hasModelAPI);
                case ENUM_LITERAL:
                    return new EnumLiteralPropertiesAssembler(sessionId, hasModelAPI);
                case EVENT_STATUS_VARIABLE:
                    return new EventStatusVariablePropertiesAssembler(sessionId, hasModelAPI);
                case INTERFACE:
                    return new InterfacePropertiesAssembler(sessionId, hasModelAPI);
                // Library modules reuse the attachment assembler instead of having one of their
                // own.
                case LIB_MODULE:
                    return new AttachmentPropertiesAssembler(sessionId, hasModelAPI);
                case MAPPING_CLASS:
                    return new MappingClassPropertiesAssembler(sessionId, hasModelAPI);
                case MAPPING_VARIABLE:
                    return new MappingVariablePropertiesAssembler(sessionId, hasModelAPI);
                case OPERATION_DECLARATION:
                    return new OperationDeclarationPropertiesAssembler(sessionId, hasModelAPI);
                // The OPERATION_IMPLEMENTATION kind is served by the plain operation assembler,
                // apart from OPERATION_DECLARATION above.
                case OPERATION_IMPLEMENTATION:
                    return new OperationPropertiesAssembler(sessionId, hasModelAPI);
                case PACKAGE:
                    return new PackagePropertiesAssembler(sessionId, hasModelAPI);
                case PARAMETER:
                    return new ParameterPropertiesAssembler(sessionId, hasModelAPI);
                case RELATION_DIAGRAM:
                    return new RelationDiagramPropertiesAssembler(sessionId, hasModelAPI);
                // Selection statements share the classification assembler with
                // CLASSIFICATION_CONSTRAINT.
                case SELECTION_STATEMENT:
                    return new ClassificationPropertiesAssembler(sessionId, hasModelAPI);
                case STEREOTYPE:
                    return new StereotypePropertiesAssembler(sessionId, hasModelAPI);
                case SCRIPT:
                    return new ScriptPropertiesAssembler(sessionId, hasModelAPI);
                // Reached only when the toid did not already resolve to a sequence diagram type.
                case SEQUENCE_DIAGRAM:
                    return new SequenceDiagramPropertiesAssembler(sessionId, hasModelAPI);
                case SYNCHRONIZATION_CONFIGURATION:
                    return new SynchronizationConfigurationPropertiesAssembler(sessionId, hasModelAPI);
                case TAG_DEFINITION:
                    return new TagDefinitionPropertiesAssembler(sessionId, hasModelAPI);
                case TEST_ACTIVITY:
                    return new TestActivityPropertiesAssembler(sessionId, hasModelAPI);
                case TEST_CASE:
                    return new TestCasePropertiesAssembler(sessionId, hasModelAPI);
                case TEST_GROUP:
                    return new TestGroupPropertiesAssembler(sessionId, hasModelAPI);
                case TEST_SEQUENCE:
                    return new TestSequencePropertiesAssembler(sessionId, hasModelAPI);
                case TEST_SPEC_TOOL:
                    return new TestSpecToolPropertiesAssembler(sessionId, hasModelAPI);
                case TEST_SUITE:
                    return new TestSuitePropertiesAssembler(sessionId, hasModelAPI);
                case VARIABLE_MAPPING:
                    return new VariableMappingPropertiesAssembler(sessionId, hasModelAPI);
                // Any kind missing from this list, including ones added to ElementKind later,
                // falls through to the generic assembler.
                default:
                    break;
                }
        // The generic assembler is the default for every unlisted or null kind, so callers always
        // receive an assembler and need no null check.
        return new PropertiesTOAssembler<>(sessionId, hasModelAPI);
        }

    }
