/*
 * Translates edited element properties, which arrive as transfer objects, into pending changes on
 * a SaveContext; nothing is written here directly. saveDetails is the main entry point: it picks a
 * handler by the runtime type of the details object. Each handler either changes the persistent
 * object and queues it with addModifyElement, or reads a serialized SO from it, edits that SO and
 * queues a ModifySOData carrying the element id and a lock version. Relations to other elements
 * are reconciled by comparing what modelAPI finds with what the client sent, then queueing
 * deletions and new relations; save1To1Relation does this for relations that allow one target.
 * saveDescription and sortArguments are separate entry points that queue SO changes the same way.
 */
package de.vw.exam.server.bcf.modelling.modul.properties;

import de.vw.exam.server.bcf.modelling.util.ExpandedReferencingStringConverter;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModifySOData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.common.util.ExpressionUtil;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.classification.XmStereotypePO;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.data.design.po.mappings.XmEventStatusVariablePO;
import de.vw.exam.server.data.design.po.mappings.XmMappingClassPO;
import de.vw.exam.server.data.design.po.mappings.XmMappingVariablePO;
import de.vw.exam.server.data.design.po.mappings.XmVariableMappingPO;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.modeldoc.XmSynchronizationConfigurationPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractFlowPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractMainFlowPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.po.testdesign.XmCompositionPO;
import de.vw.exam.server.data.design.po.testdesign.XmParameterPO;
import de.vw.exam.server.data.design.po.testexecution.XmTestGroupPO;
import de.vw.exam.server.data.design.po.testlibrary.XmAttributePO;
import de.vw.exam.server.data.design.po.testlibrary.XmEnumLiteralPO;
import de.vw.exam.server.data.design.po.testlibrary.XmInterfacePO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationDeclarationPO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.so.NameValueSO;
import de.vw.exam.server.data.design.so.ad.ADActivityDiagramSO;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.cp.CPCallSO;
import de.vw.exam.server.data.design.so.cp.CPCompositionSO;
import de.vw.exam.server.data.design.so.cp.CpMeta;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocMeta;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.icon.IconDataSO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.data.design.so.rd.RDRelationshipDiagramSO;
import de.vw.exam.server.data.design.so.rq.RQSynchronizationContextSO;
import de.vw.exam.server.data.design.so.rq.RQTestSpecToolSO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.so.tu.TUMetaDataEntrySO;
import de.vw.exam.server.data.design.so.tu.TUMetaDataSO;
import de.vw.exam.server.data.design.so.tu.TuMeta;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.ecore.converter.EnumSetConverter;
import de.vw.exam.shared.ws1.anyeditor.WithDefaultValueTO;
import de.vw.exam.shared.ws1.anyeditor.WithPythonEnumTypeTO;
import de.vw.exam.shared.ws1.base.ShortnameTO;
import de.vw.exam.shared.ws1.base.SystemConfigurationTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.TagDefUtil;
import de.vw.exam.shared.ws1.basetypes.util.BasetypesValidator;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.properties.ActivityDiagramDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.ArgumentDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.AttachmentDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.AttributeDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.ClassAttributeDetailsTO;
import de.vw.exam.shared.ws1.properties.CompositionDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.DescriptionPropertiesTO;
import de.vw.exam.shared.ws1.properties.DetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.EventStatusVariablePropertiesTO;
import de.vw.exam.shared.ws1.properties.InterfaceDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.LiteralDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.MainFlowDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.MappingClassDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.MappingVariableDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.OperationDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PackageDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PackageDetailsSyncContextTO;
import de.vw.exam.shared.ws1.properties.ParameterDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.RelationDiagramDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.ScriptDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.SequenceDiagramDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.StereotypeDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.SyncConfigDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.TSMetaDataItemTO;
import de.vw.exam.shared.ws1.properties.TagDefBooleanDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.TagDefEnumDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.TagDefReferencesDetailsTO;
import de.vw.exam.shared.ws1.properties.TagDefRichTextDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.TagDefStringDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.TagDefinitionDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.TestCaseDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.TestFlowDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.TestGroupDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.TestSpecToolDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.TestSuiteDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.VariableMappingDetailsPropertiesTO;
import de.vw.exam.shared.ws1.types.ExpandedReferencingStringTO;
import de.vw.exam.shared.ws1.types.NameValueTO;
import de.vw.exam.shared.ws1.types.StereotypeViewDataTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.Checks;
import org.eclipse.jdt.annotation.Nullable;

public class PropertiesPersister {

    protected String sessionId;

    public PropertiesPersister( String sessionId ) {
        super();
        this.sessionId = sessionId;
    }

    /**
     * Builds a fresh DocSO from the three fields of the transfer object instead of editing the
     * stored one, so every field of the queued document is replaced from the client data. The
     * change carries the lock version sent by the client rather than one read from a persistent
     * object, and the element id is converted from its transfer form to the PO id.
     */
    public void saveDescription( SaveContext ctx, DescriptionPropertiesTO descr ) {
        DocSO doc = DocMeta.FACTORY.createDocSO();
        DescriptionUtil.setBeschreibung( doc, descr.getBeschreibung() );
        DescriptionUtil.setDescription( doc, descr.getDescription() );
        doc.setHistory( descr.getHistory() );
        ModifySOData<DocSO> md = new ModifySOData<>( IdUtil.asPO( descr.getId() ), doc, descr.getLockVersion() );
        ctx.addModifySOData( md );
    }

    /**
     * Reorders the arguments in an operation's serialized SO to match the given list of argument
     * ids and returns whether the order changed; nothing is queued when it did not. Each id in
     * sorted must belong to the operation whose PO id is opPOId, and the list must name every
     * argument exactly once. Example: stored [a, b, c] and sorted [a, c, b]: a matches the head
     * and is taken without marking a change; c is not the head, so modified becomes true and a
     * scan removes c; then b matches the head. The result is [a, c, b] and true is returned.
     */
    public boolean sortArguments( SaveContext ctx, IFullNameFetcher fullName, XmElementDetailPO op,
            Long opPOId, List<String> sorted ) {
        OpOperationSO opSO = SOGetterSetter.getOperationSO( fullName, op );
        List<OpArgumentSO> originalArgsSOs = opSO.getArgs();
        RejectedOperation operation = RejectedOperation.CHANGE_ORDER;
        // The count check runs before anything is touched, and it also keeps get(0) from meeting
        // an empty list: each loop pass removes exactly one entry or throws, so at pass i the list
        // still holds n - i entries.
        if( sorted.size() != originalArgsSOs.size() ) {
            throw new IllegalParameterException( operation, "Wrong number of arguments", fullName );
        }
        List<OpArgumentSO> sortedSO = new ArrayList<>();
        boolean modified = false;
        for( String argId : sorted ) {
            // An argument id combines the id of its owning operation with a local part. Its PO
            // part must equal the operation's own id, so an argument of another operation is
            // refused.
            if( !IdUtil.asPO( argId ).equals( opPOId ) ) {
                throw new IllegalParameterException( operation, "Wrong argument given", fullName );
            }
            // find argument and put it to the top of the sorted Args
            String expectedLocalArgId = IdUtil.getLocalId( argId );
            // When the arguments arrive in their stored order, each id matches the current head,
            // so the list is consumed from the front without scanning and modified stays false.
            OpArgumentSO firstArgSO = originalArgsSOs.get( 0 );
            if( firstArgSO.getLocalId().equals( expectedLocalArgId ) ) {
                originalArgsSOs.remove( 0 );
                sortedSO.add( firstArgSO );
                continue;
            }
            // Any id that is not at the head means the requested order differs from the stored
            // one.
            modified = true;
            boolean found = false;
            Iterator<OpArgumentSO> it = originalArgsSOs.iterator();
            while( it.hasNext() ) {
                OpArgumentSO argSO = it.next();
                if( argSO.getLocalId().equals( expectedLocalArgId ) ) {
                    it.remove();
                    sortedSO.add( argSO );
                    found = true;
                    break;
                }
            }
            // Also reached for a duplicate id, because its first occurrence already removed the
            // matching entry; for example [a, a, b] passes the size check but fails on the second
            // a.
            if( !found ) {
                throw new NonExistentElementException( argId, ElementKind.ARGUMENT );
            }
        }

        // The args list is rebuilt in the new order, and the whole operation SO is queued with the
        // operation PO's current lockv2.
        if( modified ) {
            opSO.getArgs().clear();
            opSO.getArgs().addAll( sortedSO );
            ModifySOData<OpOperationSO> md = new ModifySOData<>( IdUtilPO.asPO( op ), opSO, op.getLockv2() );
            ctx.addModifySOData( md );
        }
        return modified;
    }

    /**
     * Routes the details to a handler chosen by runtime type, then stores the client's lock
     * version on the persistent object. The branches are tested in order, so a type that matches
     * an earlier instanceof goes to the earlier branch; grouped handlers such as
     * saveClassAttributeDetails, saveTagDefinitionDetails and saveTestFlowDetails then tell the
     * concrete subtypes apart themselves. Most handlers cast po to the PO class of their element
     * kind, so po must be of that class or the cast fails. A details type that matches no branch
     * queues nothing and only changes the lock version.
     */
    @SuppressWarnings( "null" )
    public void saveDetails( SaveContext ctx, DetailsPropertiesTO details, IFullNameFetcher fullName, XmElementDetailPO po,
            IModelAPI modelAPI ) {

        if( details instanceof ActivityDiagramDetailsPropertiesTO ) {
            saveActivityDiagramDetails( ctx, (ActivityDiagramDetailsPropertiesTO) details, fullName, po );
        } else if( details instanceof ArgumentDetailsPropertiesTO ) {
            saveArgumentDetails( ctx, (ArgumentDetailsPropertiesTO) details, fullName, po, modelAPI );
        } else if( details instanceof AttachmentDetailsPropertiesTO ) { // also used by ScriptDetailsPropertiesTO
            saveAttachmentDetails( ctx, (AttachmentDetailsPropertiesTO) details, (XmAttachmentPO) po );
        } else if( details instanceof ClassAttributeDetailsTO ) { // also used by AttributeDetailsPropertiesTO, EventStatusVariable..., LiteralDetails..., MappingVariableDetailsTO
            saveClassAttributeDetails( ctx, details, po, modelAPI );
        } else if( details instanceof CompositionDetailsPropertiesTO ) {
            saveCompositionDetails( ctx, (CompositionDetailsPropertiesTO) details, fullName, (XmCompositionPO) po );
        } else if( details instanceof InterfaceDetailsPropertiesTO ) {
            saveInterfaceDetails( ctx, (InterfaceDetailsPropertiesTO) details, (XmInterfacePO) po );
        } else if( details instanceof MappingClassDetailsPropertiesTO ) {
            saveMappingClassDetails( ctx, (MappingClassDetailsPropertiesTO) details, (XmMappingClassPO) po );
        } else if( details instanceof OperationDetailsPropertiesTO ) {
            saveOperationDetails( ctx, (OperationDetailsPropertiesTO) details, po );
        } else if( details instanceof PackageDetailsPropertiesTO ) {
            savePackageDetails( ctx, (PackageDetailsPropertiesTO) details, fullName, (XmPackagePO) po, modelAPI );
        } else if( details instanceof RelationDiagramDetailsPropertiesTO ) {
            saveRelationDiagramDetails( ctx, (RelationDiagramDetailsPropertiesTO) details, fullName, po );
        } else if( details instanceof SequenceDiagramDetailsPropertiesTO ) {
            saveSequenceDiagramDetails( ctx, (SequenceDiagramDetailsPropertiesTO) details, fullName, po );
        } else if( details instanceof StereotypeDetailsPropertiesTO ) {
            saveStereotypeDetails( ctx, (StereotypeDetailsPropertiesTO) details, fullName, (XmStereotypePO) po );
        } else if( details instanceof SyncConfigDetailsPropertiesTO ) {
            saveSyncConfigDetails( ctx, (SyncConfigDetailsPropertiesTO) details, fullName, (XmSynchronizationConfigurationPO) po, modelAPI );
        } else
            if( details instanceof TagDefinitionDetailsPropertiesTO ) { // also used by TagDefBooleanDetails..., TagDefEnumDetails..., ReferencesDetails..., RichTextDetails..., StringDeatlsPropertiesTO
            saveTagDefinitionDetails( ctx, details, (XmTagDefinitionPO) po );
        } else if( details instanceof TestFlowDetailsPropertiesTO ) { // Flow, Main flow, Test case
            saveTestFlowDetails( ctx, (TestFlowDetailsPropertiesTO) details, po );
        } else
            if( details instanceof TestGroupDetailsPropertiesTO ) {
            saveTestGroupDetails( ctx, (TestGroupDetailsPropertiesTO) details, (XmTestGroupPO) po );
        } else
            if( details instanceof TestSpecToolDetailsPropertiesTO ) {
            saveTestSpecToolDetails( ctx, (TestSpecToolDetailsPropertiesTO) details, fullName, po );
        } else if( details instanceof TestSuiteDetailsPropertiesTO ) {
            saveTestSuiteDetails( ctx, (TestSuiteDetailsPropertiesTO) details, fullName, po, modelAPI );
        } else if( details instanceof VariableMappingDetailsPropertiesTO ) {
            saveVariableMappingDetails( ctx, (VariableMappingDetailsPropertiesTO) details, (XmVariableMappingPO) po );
        }
        // Runs after the handler, so handlers that build a ModifySOData from po.getLockv2() use
        // the value that was stored before this call, while po itself ends up holding the client's
        // lock version narrowed from int to short.
        po.setLockv2( (short) details.getLockVersion() );
    }

    /**
     * Copies the default run count onto the test group PO and queues the PO.
     */
    private static void saveTestGroupDetails( SaveContext ctx, TestGroupDetailsPropertiesTO details, XmTestGroupPO po ) {
        po.setDefaultRuns( details.getDefaultRuns() );
        ctx.addModifyElement( po );
    }

    /**
     * Updates the options and URL of a test spec tool but refuses any change to its type. The
     * adapter sent by the client must equal the type already stored in the SO; otherwise the save
     * is rejected with OperationNotPossibleException before the SO or the PO is changed.
     */
    private static void saveTestSpecToolDetails( SaveContext ctx, TestSpecToolDetailsPropertiesTO details,
            IFullNameFetcher fullName, XmElementDetailPO po ) {
        RQTestSpecToolSO so = SOGetterSetter.getTestSpecToolSO( fullName, po );
        if( !so.getType().equals( details.getAdapter() ) ) {
            throw new OperationNotPossibleException( RejectedOperation.SAVE, fullName, "The type for a TestSpecTool can not be changed" );
        }
        so.setOptions( details.getOptions() );
        so.setUrl( details.getUrl() );
        // The edited SO is written back into the PO, which is then queued as a modified element
        // rather than as a ModifySOData.
        SOGetterSetter.setTestSpecToolSO( fullName, po, so );
        ctx.addModifyElement( po );
    }

    /**
     * Brings the test suite's default system configuration relations into line with the client
     * list and replaces its metadata. Stored relations whose target is still listed are kept, the
     * others are deleted, and listed configurations without a relation get a new one. Example:
     * stored relations to S1 and S2, client sends S2 and S3: the relation to S1 is deleted, S2 is
     * taken out of the kept set and left alone, and only S3 remains, so one relation to S3 is
     * created.
     */
    private static void saveTestSuiteDetails( SaveContext ctx, TestSuiteDetailsPropertiesTO details,
            IFullNameFetcher fullName, XmElementDetailPO po, IModelAPI modelAPI ) {
        // old system configs
        Long testSuiteId = IdUtilPO.asPO( po.getId() );
        List<XmElementRelationPO> relations = modelAPI.findRelation( testSuiteId, IdUtil.NULLID_PO,
                RelationKind.TEST_SUITE_DEFAULT_SYSTEM_CONFIG );

        // to be (kept) sysconfigIds
        Set<String> keptSystemConfigIds = new HashSet<>( details.getDefaultSystemConfigs().size() );
        for( SystemConfigurationTO sc : details.getDefaultSystemConfigs() ) {
            keptSystemConfigIds.add( sc.getId() );
        }

        // delete relation not existing anymore
        for( XmElementRelationPO relation : relations ) {
            String scId = IdUtilPO.toAsXML( relation );
            // remove both tests membership and takes the id out of the set, so after this loop the
            // set holds only ids that still need a new relation.
            if( keptSystemConfigIds.remove( scId ) ) {
                continue;
            }
            ctx.addRelationToDelete( relation );
        }

        // add new relation
        for( String scId : keptSystemConfigIds ) {
            Long systemConfigId = IdUtil.asPO( scId );

            // loads the system configuration element; the version itself is not used
            @SuppressWarnings( "unused" )
            Object systemConfigurationVersion = modelAPI.getElementById(
                    systemConfigId, ElementKind.SYSTEM_CONFIGURATION, false ).getVersion();

            XmElementRelationPO newRelation = modelAPI.createRelation(
                    testSuiteId, RelationKind.TEST_SUITE_DEFAULT_SYSTEM_CONFIG, systemConfigId );
            ctx.addNewRelation( newRelation );
        }

        // new meta data
        List<TSMetaDataItemTO> metas = details.getMetadata();
        TUMetaDataSO so = TuMeta.FACTORY.createTUMetaDataSO();
        for( TSMetaDataItemTO meta : metas ) {
            TUMetaDataEntrySO itemSO = TuMeta.FACTORY.createTUMetaDataEntrySO();
            itemSO.setKey( meta.getKey() );
            itemSO.setValue( meta.getValue() );
            so.getMeta().add( itemSO );
        }
        SOGetterSetter.setMetaDataSO( fullName, po, so );
        ctx.addModifyElement( po );
    }

    /**
     * Handles three levels of flow details, casting po to the matching PO class at each level.
     * Every flow gets its default step text and report flag. Main flows also get a duration, and
     * test case details additionally copy their test case fields through copyTestFlowDetails. The
     * PO is queued once, after all levels have been applied.
     */
    private static void saveTestFlowDetails( SaveContext ctx, TestFlowDetailsPropertiesTO details, XmElementDetailPO po ) {
        XmAbstractFlowPO xPO = (XmAbstractFlowPO) po;
        xPO.setDefaultStepText( details.getDefaultStepText() );
        xPO.setDefaultDocumentStepInReport( details.isDefaultDocInReport() );
        if( details instanceof MainFlowDetailsPropertiesTO ) {
            XmAbstractMainFlowPO xPO2 = (XmAbstractMainFlowPO) xPO;
            MainFlowDetailsPropertiesTO mfDetailsTO = (MainFlowDetailsPropertiesTO) details;
            // The duration is an expanded referencing string and is stored in its database string
            // form.
            xPO2.setDuration( toDatabase( mfDetailsTO.getDuration() ) );
            if( details instanceof TestCaseDetailsPropertiesTO ) {
                copyTestFlowDetails( (TestCaseDetailsPropertiesTO) details, (XmAbstractTestCasePO) xPO2 );
            }
        }
        ctx.addModifyElement( po );
    }

    /**
     * Copies the test case fields. All of them except the external baseline id are expanded
     * referencing strings and go through toDatabase; the baseline id is stored as given.
     */
    private static void copyTestFlowDetails( TestCaseDetailsPropertiesTO to, XmAbstractTestCasePO po ) {
        po.setFunctionalRequirement( toDatabase( to.getFunctionalRequirement() ) );
        po.setImplementationPriority( toDatabase( to.getImplementationPriority() ) );
        po.setRiskEvaluation( toDatabase( to.getRiskEvaluation() ) );
        po.setShadowTestCaseState( toDatabase( to.getShadowTestCaseState() ) );
        po.setSyncId( toDatabase( to.getSyncId() ) );
        po.setExternalBaselineId( to.getExternalBaselineId() );
        po.setTestCaseId( toDatabase( to.getTestCaseId() ) );
        po.setTestCaseState( toDatabase( to.getTestCaseState() ) );
        po.setTestCaseStateComment( toDatabase( to.getTestCaseStateComment() ) );
        po.setVersion( toDatabase( to.getVersion() ) );
    }

    /**
     * The single point where expanded referencing strings are turned into the string kept in the
     * database; the flow, main flow and test case fields all use it.
     */
    private static String toDatabase( ExpandedReferencingStringTO expr ) {
        return ExpandedReferencingStringConverter.getDatabaseString( expr );
    }

    /**
     * Derives the tag definition's single default-value string from whichever subtype arrived. A
     * boolean becomes "true" or "false", enum literals are combined by TagDefUtil, allowed
     * reference kinds are encoded as an enum-set string, and rich text and plain string defaults
     * are taken as they are. A subtype that matches none of these branches leaves defaultValue
     * null, and that null is what gets stored.
     */
    private static void saveTagDefinitionDetails( SaveContext ctx, DetailsPropertiesTO details, XmTagDefinitionPO po ) {
        @Nullable
        String defaultValue = null;
        if( details instanceof TagDefBooleanDetailsPropertiesTO ) {
            defaultValue = String.valueOf( ( (TagDefBooleanDetailsPropertiesTO) details ).isDefaultValue() );
        } else if( details instanceof TagDefEnumDetailsPropertiesTO ) {
            defaultValue = TagDefUtil.convertEnumLiteralsToDefaultValue( ( (TagDefEnumDetailsPropertiesTO) details ).getEnumLiterals() );
        } else if( details instanceof TagDefReferencesDetailsTO ) {
            List<ElementKind> kinds = ( (TagDefReferencesDetailsTO) details ).getAllowedReferences();
            // Reference kinds are limited to ELEMENT_ALL_FOR_BROWSER before encoding, so kinds
            // outside that set are dropped without an error; copyOf yields an EnumSet, which also
            // collapses duplicates.
            EnumSet<ElementKind> applicableTo = ElementKind.getEnumeratorClass().copyOf( kinds );
            applicableTo.retainAll( ElementKindUtil.ELEMENT_ALL_FOR_BROWSER );
            defaultValue = EnumSetConverter.convertEnumSetValuesToString( applicableTo );
        } else if( details instanceof TagDefRichTextDetailsPropertiesTO ) {
            defaultValue = ( (TagDefRichTextDetailsPropertiesTO) details ).getDefaultValue();
        } else if( details instanceof TagDefStringDetailsPropertiesTO ) {
            defaultValue = ( (TagDefStringDetailsPropertiesTO) details ).getDefaultValue();
        }
        po.setDefaultValue( defaultValue );
        ctx.addModifyElement( po );
    }

    /**
     * Stores which element kinds the stereotype applies to, along with its display settings. The
     * client's kinds are reduced to those that can carry stereotype assignments, so a kind outside
     * ELEMENTS_WITH_STEREOTYPEASSIGNMENTS is dropped without an error. View data are required: a
     * null value makes Checks.requireNonNull throw before the icon SO is read.
     */
    private static void saveStereotypeDetails( SaveContext ctx, StereotypeDetailsPropertiesTO details, IFullNameFetcher fullName, XmStereotypePO po ) {
        EnumSet<ElementKind> applicableTo = ElementKind.getEnumeratorClass().copyOf( details.getApplicableTo() );
        applicableTo.retainAll( ElementKindUtil.ELEMENTS_WITH_STEREOTYPEASSIGNMENTS );
        po.getApplicableTo();
        po.setApplicableTo( applicableTo );

        StereotypeViewDataTO vd = (StereotypeViewDataTO) Checks.requireNonNull( details.getViewData() );

        // The icon SO is read from the PO, its colour, font and icon fields are overwritten, and
        // it is written back, so any other icon fields keep their stored values; the PO is then
        // queued as a whole.
        IconDataSO so = SOGetterSetter.getIconDataSO( fullName, po );
        so.setBgColor( vd.getBgColor() );
        so.setFgColor( vd.getFgColor() );
        so.setFontName( vd.getFontName() );
        so.setFontSize( vd.getFontSize() );
        so.setFontStyle( vd.getFontStyle() );
        so.setIconData( vd.getIconData() );
        SOGetterSetter.setIconDataSO( fullName, po, so );
        ctx.addModifyElement( po );
    }

    /**
     * Reconciles the template relations of a synchronization configuration first, then sets the
     * generator kind on the PO and queues it.
     */
    @SuppressWarnings( "boxing" )
    private void saveSyncConfigDetails( SaveContext ctx, SyncConfigDetailsPropertiesTO details, IFullNameFetcher fullName,
            XmSynchronizationConfigurationPO po, IModelAPI modelAPI ) {
        saveSyncConfigRelations( details, fullName, modelAPI, ctx );
        po.setGeneratorKind( details.getGenerator() );
        ctx.addModifyElement( po );
    }

    /**
     * Updates the one-to-one relations from a sync configuration to its copy template and to its
     * process template. Each template is handled only when its id is non-empty, so an empty value
     * leaves any stored relation of that kind as it is. A non-empty id goes through
     * save1To1Relation, which drops relations to other targets and adds one to the given id when
     * none exists yet.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public void saveSyncConfigRelations( SyncConfigDetailsPropertiesTO details, IFullNameFetcher fullName, IModelAPI modelAPI, SaveContext ctx ) {

        if( !details.getCopyTemplate().isEmpty() ) {
            save1To1Relation( IdUtilTO.asPO( details ), RelationKind.SYNC_CONFIG_COPIES_TEST_SEQ, details.getCopyTemplate(), modelAPI, ctx );
        }
        if( !details.getProcessTemplate().isEmpty() ) {
            save1To1Relation( IdUtilTO.asPO( details ), RelationKind.SYNC_CONFIG_PROCESSES_TEST_SEQ, details.getProcessTemplate(), modelAPI, ctx );
        }

    }

    /**
     * Copies the three lifeline display flags into the sequence diagram SO and queues it with the
     * PO's current lockv2.
     */
    private static void saveSequenceDiagramDetails( SaveContext ctx, SequenceDiagramDetailsPropertiesTO details,
            IFullNameFetcher fullName, XmElementDetailPO po ) {
        SDSequenceDiagramSO so = SOGetterSetter.getSequenceDiagramSO( fullName, po );
        so.setShowLifelineFullnames( details.getShowLifelineFullnames() );
        so.setShowLifelineStereotypes( details.getShowLifelineStereotypes() );
        so.setShowLifelineTwoRows( details.getShowLifelineTwoRows() );
        ModifySOData<SDSequenceDiagramSO> md = new ModifySOData<>( IdUtilPO.asPO( po ), so, po.getLockv2() );
        ctx.addModifySOData( md );
    }

    /**
     * Copies five display flags into the relationship diagram SO. The TO getter names and SO
     * setter names differ, for example member signatures map to setShowSignatures, so the pairing
     * must be kept when fields are added.
     */
    private static void saveRelationDiagramDetails( SaveContext ctx, RelationDiagramDetailsPropertiesTO details,
            IFullNameFetcher fullName, XmElementDetailPO po ) {
        RDRelationshipDiagramSO so = SOGetterSetter.getRelationshipDiagramSO( fullName, po );
        so.setShowClassAttributes( details.getShowClassAttributes() );
        so.setShowClassOperations( details.getShowClassOperations() );
        so.setShowElementFullName( details.getShowElementFullnames() );
        so.setShowElementStereotypes( details.getShowElementStereotypes() );
        so.setShowSignatures( details.getShowMemberSignatures() );
        ModifySOData<RDRelationshipDiagramSO> md = new ModifySOData<>( IdUtilPO.asPO( po ), so, po.getLockv2() );
        ctx.addModifySOData( md );
    }

    /**
     * Saves the package's sync ids, its sync context and, when the model supports it, the model
     * version held as a tag value. The model version lives in the package's tag assignments under
     * a stereotype and a tag definition whose ids come from SpecialElementIdGetter. When either id
     * is null, the method stops after the sync context and the tag assignments are left untouched.
     */
    private static void savePackageDetails( SaveContext ctx, PackageDetailsPropertiesTO details, IFullNameFetcher fullName,
            XmPackagePO po, IModelAPI modelAPI ) {
        po.setSyncId( details.getSyncId() );
        po.setExternalBaselineId( details.getExternalBaselineId() );
        ctx.addModifyElement( po );
        savePackageDetailsSyncContext( details, fullName, po, modelAPI );
        String tagId = SpecialElementIdGetter.getModelVersionTagDefinitionXmlId( modelAPI );
        String stereoId = SpecialElementIdGetter.getModeUpdateStereotypeXmlId( modelAPI );
        if( IdUtil.isNull( tagId ) || IdUtil.isNull( stereoId ) ) {
            return;
        }
        String modelVersion = details.getModelVersion();
        // A non-empty model version is passed to SOUtil as required and an empty one is not; a
        // null result from either lookup ends the method without queueing the tag assignments.
        boolean required = !modelVersion.isEmpty();
        TagAssignmentsSO tagAssgnSO = SOGetterSetter.getTagAssignmentsSO( fullName, po );
        TagStereotypeAssignmentSO foundAssign = SOUtil.getAssign( tagAssgnSO, stereoId, required );
        if( null == foundAssign ) {
            return;
        }
        TagValueSO tvSO = SOUtil.getTagValue( foundAssign, tagId, required );
        if( null == tvSO ) {
            return;
        }
        tvSO.setValue( modelVersion );
        ModifySOData<TagAssignmentsSO> md = new ModifySOData<>( IdUtilPO.asPO( po ), tagAssgnSO, po.getLockv() );
        ctx.addModifySOData( md );
    }

    /**
     * Writes a sync context into the package PO through setSyncContextSO on every path. When the
     * client sends none, or the PO holds none, an empty SO from EmptySOFactory is written instead
     * of merging. Otherwise the flags and direction are copied, filter and constraint values are
     * updated by name, and a changed configuration reference is checked before it is stored.
     */
    private static void savePackageDetailsSyncContext( PackageDetailsPropertiesTO details, IFullNameFetcher fullName, XmPackagePO po, IModelAPI modelAPI ) {
        RQSynchronizationContextSO syncContextSO = SOGetterSetter.getSyncContextSO( fullName, po );

        PackageDetailsSyncContextTO syncContextTO = details.getSyncContext();
        if( syncContextTO == null || syncContextSO == null ) {
            syncContextSO = EmptySOFactory.getEmptyRQSynchronizationContextSO();
        } else {
            syncContextSO.setConsiderPath( syncContextTO.isConsiderPath() );
            syncContextSO.setDirection( syncContextTO.getDirection() );
            syncContextSO.setCreateLegacyMainFlows( syncContextTO.isCreateLegacyMainFlows() );
            updateValues( syncContextSO.getFilter(), syncContextTO.getFilter() );
            updateValues( syncContextSO.getConstraints(), syncContextTO.getConstraints() );
            // The config must be present whenever a sync context is sent; Checks.requireNonNull
            // throws otherwise.
            String configId = Checks.requireNonNull( syncContextTO.getConfig() ).getId();
            // checkTestSpecTool must run before the reference is replaced, because it reads the
            // old configuration id from the SO.
            if( !configId.equals( syncContextSO.getSyncConfigRef() ) ) {
                checkTestSpecTool( modelAPI, syncContextSO, syncContextTO, fullName );
                syncContextSO.setSyncConfigRef( configId );
            }
        }
        SOGetterSetter.setSyncContextSO( fullName, po, syncContextSO );
    }

    /**
     * Refuses a switch of sync configuration that would move the package to a different test spec
     * tool. The tool of the old configuration and of the new one are each looked up through the
     * TEST_SPEC_TOOL_OF_SYNC_CONFIG relation, using the first relation found. If the new config id
     * is null, or a configuration has no tool, its id stays NULLID_PO. Example: an old config
     * linked to tool T1 and a new config linked to T2 raise OperationNotPossibleException, while
     * T1 to T1 passes.
     */
    private static void checkTestSpecTool( IModelAPI modelAPI, RQSynchronizationContextSO syncContextSO,
            PackageDetailsSyncContextTO syncContextTO, IFullNameFetcher fullName ) {
        Long oldTestSpecToolId = IdUtil.NULLID_PO;
        Long newTestSpecToolId = IdUtil.NULLID_PO;
        List<XmElementRelationPO> oldRelation =
                modelAPI.findRelation( IdUtil.asPO( syncContextSO.getSyncConfigRef() ), Collections.EMPTY_LIST, RelationKind.TEST_SPEC_TOOL_OF_SYNC_CONFIG );
        // there is only one TestSpecTool for a SyncConfig
        if( !oldRelation.isEmpty() ) {
            oldTestSpecToolId = IdUtilPO.toAsPO( oldRelation.get( 0 ) );
        }
        Long configId = IdUtilTO.asPO( syncContextTO.getConfig() );
        if( !IdUtil.isNull( configId ) ) {
            List<XmElementRelationPO> newRelation = modelAPI.findRelation( configId, Collections.EMPTY_LIST,
                    RelationKind.TEST_SPEC_TOOL_OF_SYNC_CONFIG );
            // there is only one TestSpecTool for a SyncConfig
            if( !newRelation.isEmpty() ) {
                newTestSpecToolId = IdUtilPO.toAsPO( newRelation.get( 0 ) );
            }
        }
        if( oldTestSpecToolId != IdUtil.NULLID_PO && newTestSpecToolId != IdUtil.NULLID_PO && !oldTestSpecToolId.equals( newTestSpecToolId ) ) {
            throw new OperationNotPossibleException( RejectedOperation.SAVE, fullName,
                    "The change of the SynchronizationConfiguration would change the TestSpecTool" );
        }
    }

    /**
     * Updates stored name/value entries in place from the client list, matching them by name.
     * Entries the client does not mention keep their values, and client names with no stored entry
     * are ignored, so entries are never added or removed. Example: stored {a=1, b=2} and client
     * {b=5, c=7} give {a=1, b=5}. If two stored entries share a name, the map keeps the later one,
     * and only that one is updated.
     */
    private static void updateValues( List<NameValueSO> nameValueSOs, List<NameValueTO> nameValueTOs ) {
        Map<String, NameValueSO> soMap = new HashMap<>();
        for( NameValueSO so : nameValueSOs ) {
            soMap.put( so.getName(), so );
        }
        for( NameValueTO to : nameValueTOs ) {
            NameValueSO so = soMap.get( to.getName() );
            if( so == null ) {
                continue;
            }
            so.setValue( to.getValue() );
        }
    }

    /**
     * Operation declarations and operations both carry default step text and the report flag, but
     * through separate PO classes, so po is tested against each in turn; a po of neither class is
     * queued without changes.
     */
    private static void saveOperationDetails( SaveContext ctx, OperationDetailsPropertiesTO details, XmElementDetailPO po ) {
        String defaultStepText = details.getDefaultStepText();
        boolean defaultDocInReport = details.isDefaultDocInReport();
        if( po instanceof XmOperationDeclarationPO ) {
            ( (XmOperationDeclarationPO) po ).setDefaultStepText( defaultStepText );
            ( (XmOperationDeclarationPO) po ).setDefaultDocumentStepInReport( defaultDocInReport );
        } else if( po instanceof XmOperationPO ) {
            ( (XmOperationPO) po ).setDefaultStepText( defaultStepText );
            ( (XmOperationPO) po ).setDefaultDocumentStepInReport( defaultDocInReport );
        }
        ctx.addModifyElement( po );
    }

    /**
     * Copies the bus-related fields of a mapping class onto its PO one by one and queues it.
     */
    @SuppressWarnings( "boxing" )
    private static void saveMappingClassDetails( SaveContext ctx, MappingClassDetailsPropertiesTO details, XmMappingClassPO po ) {
        po.setBusType( details.getBusType() );
        po.setBusTypeDetail( details.getBusTypeDetail() );
        po.setRouted( details.isRouted() );
        po.setBus( details.isBus() );
        po.setLean( details.isLean() );
        po.setBusId( details.getBusId() );
        po.setPvUuid( details.getPvUuid() );
        po.setArUuid( details.getArUuid() );
        ctx.addModifyElement( po );
    }

    /**
     * Stores the variable mapping's category on its PO and queues it.
     */
    private static void saveVariableMappingDetails( SaveContext ctx, VariableMappingDetailsPropertiesTO details, XmVariableMappingPO po ) {
        po.setCategory( details.getCategory() );
        ctx.addModifyElement( po );
    }

    /**
     * Stores the interface group on the interface PO and queues it.
     */
    private static void saveInterfaceDetails( SaveContext ctx, InterfaceDetailsPropertiesTO details, XmInterfacePO po ) {
        po.setGroup( details.getInterfaceGroup() );
        ctx.addModifyElement( po );
    }

    /**
     * Second-level dispatch for details that share the class-attribute branch. Each subtype is
     * cast to its own PO class and copied, and the PO is queued once at the end, whichever subtype
     * matched. Mapping variables also reconcile their default short name relation through
     * modelAPI. Details that match none of the subtypes still queue the PO, unchanged.
     */
    @SuppressWarnings( "unchecked" )
    private void saveClassAttributeDetails( SaveContext ctx, DetailsPropertiesTO details, XmElementDetailPO po, IModelAPI modelAPI ) {
        if( details instanceof AttributeDetailsPropertiesTO ) {
            XmAttributePO xPO = (XmAttributePO) po;
            saveAttributeDetails( details, xPO );
        } else if( details instanceof EventStatusVariablePropertiesTO ) {
            XmEventStatusVariablePO xPO = (XmEventStatusVariablePO) po;
            xPO.setPyType( ( (EventStatusVariablePropertiesTO) details ).getPyType() );
        } else if( details instanceof LiteralDetailsPropertiesTO ) {
            XmEnumLiteralPO xPO = (XmEnumLiteralPO) po;
            xPO.setValue( ( (LiteralDetailsPropertiesTO) details ).getDefaultValue() );
        } else if( details instanceof MappingVariableDetailsPropertiesTO ) {
            XmMappingVariablePO xPO = (XmMappingVariablePO) po;
            saveMappingVariableDetails( ctx, (MappingVariableDetailsPropertiesTO) details, modelAPI, xPO );
        } else if( details instanceof ParameterDetailsPropertiesTO ) {
            XmParameterPO xPO = (XmParameterPO) po;
            saveParameterDetails( details, xPO );
        }
        ctx.addModifyElement( po );
    }

    /**
     * Points the composition's root call at the chosen test flow and parameter set. A composition
     * SO without a root gets a new CPCallSO first, so the ids always have a place to go; other
     * fields of an existing root keep their values.
     */
    private static void saveCompositionDetails( SaveContext ctx, CompositionDetailsPropertiesTO details, IFullNameFetcher fullName, XmCompositionPO po ) {
        CPCompositionSO so = SOGetterSetter.getCompositionSO( fullName, po );
        CPCallSO root = so.getRoot();
        if( root == null ) {
            root = CpMeta.FACTORY.createCPCallSO();
            so.setRoot( root );
        }
        root.setTestFlowId( IdUtilTO.asXML( details.getTestFlow() ) );
        root.setParameterSetId( IdUtilTO.asXML( details.getParameterSet() ) );
        ModifySOData<CPCompositionSO> md = new ModifySOData<>( IdUtilPO.asPO( po ), so, po.getLockv2() );
        ctx.addModifySOData( md );
    }

    /**
     * Uses the default-value rule shared with parameters, then reads the Python type from the
     * attribute details.
     */
    private static void saveAttributeDetails( DetailsPropertiesTO details, XmAttributePO xPO ) {
        String defaultValue = getDefaultValueFromWithPythonWithEnumTypeOrDefaultValue( details );
        xPO.setDefaultValue( defaultValue );
        xPO.setPyType( ( (AttributeDetailsPropertiesTO) details ).getPyType() );
    }

    /**
     * Uses the same default-value rule as attributes, reading the Python type from the parameter
     * details instead.
     */
    private static void saveParameterDetails( DetailsPropertiesTO details, XmParameterPO xPO ) {
        String defaultValue = getDefaultValueFromWithPythonWithEnumTypeOrDefaultValue( details );
        xPO.setDefaultValue( defaultValue );
        xPO.setPyType( ( (ParameterDetailsPropertiesTO) details ).getPyType() );
    }

    /**
     * Picks the default value string for attributes and parameters. When the details have Python
     * type ENUM, the default is built by ExpressionUtil from the selected literal's id, and a null
     * literal gives null even if a plain default value is also set; that branch returns early, so
     * the plain value is never consulted. For any other type, the plain default of
     * WithDefaultValueTO is used, and details implementing neither interface give null.
     */
    @Nullable
    private static String getDefaultValueFromWithPythonWithEnumTypeOrDefaultValue( DetailsPropertiesTO properties ) {
        @Nullable
        String defaultValue = null;
        if( properties instanceof WithPythonEnumTypeTO && PythonType.ENUM == ( (WithPythonEnumTypeTO) properties ).getPyType() ) {
            String defaultLiteralId = IdUtilTO.asXML( ( (WithPythonEnumTypeTO) properties ).getDefaultLiteral() );
            if( !IdUtil.isNull( defaultLiteralId ) ) {
                defaultValue = ExpressionUtil.getDefaultValueWithLiteralId( defaultLiteralId );
            }
            return defaultValue;
        }
        if( properties instanceof WithDefaultValueTO ) {
            defaultValue = ( (WithDefaultValueTO) properties ).getDefaultValue();
        }
        return defaultValue;
    }

    /**
     * Copies the mapping variable fields to its PO and reconciles its default short name relation.
     * A null short name passes a null target id on to save1To1Relation.
     */
    private void saveMappingVariableDetails( SaveContext ctx, MappingVariableDetailsPropertiesTO details, IModelAPI modelAPI, XmMappingVariablePO po ) {
        po.setBusId( details.getBusId() );
        po.setPvUuid( details.getPvUuid() );
        po.setArUuid( details.getArUuid() );

        po.setAttrType( details.getAttributeType() );
        po.setBusTypeDetail( details.getBusTypeDetail() );
        po.setPyType( details.getPyType() );
        ShortnameTO sn = details.getDefaultShortname();
        String snId = sn == null ? null : sn.getId();
        save1To1Relation( IdUtilTO.asPO( details ), RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME, snId, modelAPI, ctx );

    }

    /**
     * Ensures that fromId keeps at most the relation of this kind that points to toId. Every found
     * relation whose target differs from toId is queued for deletion. If one already points at
     * toId, the prepared new relation is dropped, so no second relation is created. Example:
     * stored targets A and B with toId B: the relation to A is deleted and nothing new is added.
     * With only A stored and toId B, A is deleted and a relation to B is added.
     */
    public void save1To1Relation( Long fromId, RelationKind relationKind, String toId, IModelAPI modelAPI, SaveContext ctx ) {
        List<XmElementRelationPO> rels = modelAPI.findRelation( fromId, IdUtil.NULLID_PO, relationKind );
        // The new relation is prepared before the loop and discarded inside it when an existing
        // relation matches; a null toId prepares none.
        XmElementRelationPO newRelation = IdUtil.isNull( toId ) ? null : modelAPI.createRelation( fromId, relationKind, IdUtil.asPO( toId ) );
        for( XmElementRelationPO rel : rels ) {
            if( !IdUtilPO.equalToId( rel, toId ) ) {
                ctx.addRelationToDelete( rel );
            } else {
                newRelation = null;
            }

        }

        // Reached with a null argument when toId was null or a matching relation already existed.
        ctx.addNewRelation( newRelation );
    }

    /**
     * Checks the file extension with BasetypesValidator before anything is set. A rejected
     * extension aborts with IllegalParameterException, naming CREATE as the rejected operation,
     * and leaves the PO unchanged.
     */
    private static void saveAttachmentDetails( SaveContext ctx, AttachmentDetailsPropertiesTO details, XmAttachmentPO po ) {
        String fileType = details.getFileType();
        BasetypesValidator validator = new BasetypesValidator();
        if( validator.validateFileExtension_Pattern( fileType, null, null )==false ) {
            throw new IllegalParameterException( RejectedOperation.CREATE, "File extension '" + fileType
                    + "' is not valid. Extensions must only contain letters and numbers." );
        }
        po.setFileType( fileType );
        // Scripts also store the kinds they apply to, limited to ELEMENT_ALL_FOR_BROWSER, and
        // their group.
        if( details instanceof ScriptDetailsPropertiesTO ) {
            List<ElementKind> kinds = ( (ScriptDetailsPropertiesTO) details ).getApplicableTo();
            EnumSet<ElementKind> applicableTo = ElementKind.getEnumeratorClass().copyOf( kinds );
            applicableTo.retainAll( ElementKindUtil.ELEMENT_ALL_FOR_BROWSER );
            po.getApplicableTo();
            po.setApplicableTo( applicableTo );
            po.setScriptGroup( ( (ScriptDetailsPropertiesTO) details ).getGroup() );
        }
        ctx.addModifyElement( po );
    }

    /**
     * Updates one argument inside the operation SO that owns it. The argument is located by the id
     * in the details; if it is not found, nothing is queued and no error is raised. The enum type
     * and default literal are kept consistent: a given literal wins, and its parent becomes the
     * enum type, overriding the one sent; with only an enum type, its first literal in sorted
     * order becomes the default; with neither, both are stored as sent.
     */
    private static void saveArgumentDetails( SaveContext ctx, ArgumentDetailsPropertiesTO details, IFullNameFetcher fullName, XmElementDetailPO po,
            IModelAPI modelAPI ) {
        OpOperationSO opSO = SOGetterSetter.getOperationSO( fullName, po );
        OpArgumentSO so = SOGetterSetter.findArgumentSOBy( opSO, details.getId() );
        if( so != null ) {
            String defaultLiteralId = IdUtilTO.asXML( details.getDefaultLiteral() );
            String enumId = IdUtilTO.asXML( details.getEnumType() );
            if( !IdUtil.isNull( defaultLiteralId ) ) {
                IElement literalPO = modelAPI.getElementById( IdUtil.asPO( defaultLiteralId ) );
                enumId = IdUtil.asXML( literalPO.getParentId() );
            } else if( !IdUtil.isNull( enumId ) ) {
                // default literal is null, choose first literal of given enum type
                List<IElement> literalPOs = modelAPI.findElementsByParentIdSorted( IdUtil.asPO( enumId ), ElementKind.ENUM_LITERAL.getSingleton(), false );
                if( !literalPOs.isEmpty() ) { // optional check
                    defaultLiteralId = IdUtilElement.asXML( literalPOs.get( 0 ) );
                }
            }
            so.setEnumType( enumId );
            so.setDefaultLiteral( defaultLiteralId );
            so.setDefaultValue( details.getDefaultValue() );
            so.setMechanism( details.getMechanism() );
            so.setPyType( details.getPyType() );
            // The whole operation SO is queued, since arguments live inside it; the lock version
            // comes from the operation PO.
            ModifySOData<OpOperationSO> md = new ModifySOData<>( IdUtilPO.asPO( po ), opSO, po.getLockv2() );
            ctx.addModifySOData( md );
        }
    }

    /**
     * Copies three activity diagram display flags into its SO and queues it with the PO's current
     * lockv2.
     */
    private static void saveActivityDiagramDetails( SaveContext ctx, ActivityDiagramDetailsPropertiesTO details,
            IFullNameFetcher fullName, XmElementDetailPO po ) {
        ADActivityDiagramSO so = SOGetterSetter.getActivityDiagramSO( fullName, po );
        so.setShowActionClassNames( details.getShowActionClassnames() );
        so.setShowActionFullNames( details.getShowActionFullnames() );
        so.setShowActivityFullNames( details.getShowActivityFullnames() );
        ModifySOData<ADActivityDiagramSO> md = new ModifySOData<>( IdUtilPO.asPO( po ), so, po.getLockv2() );
        ctx.addModifySOData( md );
    }

}
