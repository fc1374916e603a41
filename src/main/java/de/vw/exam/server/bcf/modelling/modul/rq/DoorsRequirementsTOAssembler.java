/*
 * Builds the attribute list of a requirements-sync test case transfer object, and loads test cases
 * by sync id for that sync. For each requested attribute, assembleSyncAttributeTOs tries four
 * sources in order and stops at the first that yields a match. The sources are the documentation
 * text (description, beschreibung, history), four fixed test case fields, tag values assigned
 * through the test case stereotype, and the stereotype's tag definitions with an empty value. If
 * no source matches, it throws. Both setAttribute overloads turn a name, kind and string into the
 * matching attribute TO and append it, and isRightTagKind decides whether a stored tag kind may
 * answer a requested one. loadBySyncIds resolves ids by sync id first and sends the ids left
 * unresolved to a single UUID lookup.
 */
package de.vw.exam.server.bcf.modelling.modul.rq;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.data.design.po.devel.SyncIdUtil;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.TagDefType;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.requirements.RQAttributePairTO;
import de.vw.exam.shared.ws1.requirements.RQBooleanAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQEnumAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQExamTestCaseTO;
import de.vw.exam.shared.ws1.requirements.RQRichtextAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQStringAttributeTO;
import de.vw.exam.shared.ws1.requirements.RequirementsMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Assembler for RequirementsTO instances used in DOORS synchronization
 */
public class DoorsRequirementsTOAssembler extends
    AbstractRequirementsTOAssembler<RQAttributePairTO> {

    /**
     * Only hands the session id, sync package and model API holder to the base class; the modelAPI
     * field used below comes from there.
     */
    public DoorsRequirementsTOAssembler(String sessionId,
        String syncPkg, HasModelAPI hasModelAPI) {
        super(sessionId, syncPkg, hasModelAPI);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void assembleSyncAttributeTOs(
        RQExamTestCaseTO rqExamTestCaseTO,
        IFullNameFetcher fullName, XmAbstractTestCasePO testCase,
        Collection<RQAttributePairTO> attributes) {

        // A null or empty attribute collection leaves rqExamTestCaseTO unchanged and returns
        // without reading the test case.
        if (attributes != null && !attributes.isEmpty()) {
            for (RQAttributePairTO relevantAttribute : attributes) {
                // Set by whichever source produces a value first; it gates each later fallback
                // search and, at the end, the exception.
                boolean attributeFound = false;
                String examAttributeName =
                    relevantAttribute.getExamName();
                // The requested kind matters only to the two stereotype searches via
                // isRightTagKind. Documentation attributes are always rich text and the fixed
                // fields are always STRING, whatever is requested.
                TagDefType tagKindTO = relevantAttribute.getType();

                // Matched case-insensitively, so "Description" and "HISTORY" land here too. The
                // name is passed on with its original casing, and setDocumentationAttribute
                // lowercases it again so that its switch accepts the same three names.
                if (examAttributeName
                    .equalsIgnoreCase("description")
                    || examAttributeName
                        .equalsIgnoreCase("beschreibung")
                    || examAttributeName.equalsIgnoreCase("history")) {
                    // search documentation text
                    setDocumentationAttribute(rqExamTestCaseTO,
                        fullName, testCase, examAttributeName);
                    attributeFound = true;
                } else {
                    // Not a documentation attribute, so search the
                    // test case's own attributes
                    if (examAttributeName.equalsIgnoreCase("duration")) {
                        // The fixed fields are emitted as STRING attributes with the raw getter
                        // value, which setAttribute stores unchanged even when it is null.
                        setAttribute(rqExamTestCaseTO,
                            examAttributeName, TagDefType.STRING,
                            testCase.getDuration());
                        attributeFound = true;
                    } else if (examAttributeName
                        .equalsIgnoreCase("version")) {
                        setAttribute(rqExamTestCaseTO,
                            examAttributeName, TagDefType.STRING,
                            testCase.getVersion());
                        attributeFound = true;
                    } else if (examAttributeName
                        .equalsIgnoreCase("implementation_priority")) {
                        setAttribute(rqExamTestCaseTO,
                            examAttributeName, TagDefType.STRING,
                            testCase.getImplementationPriority());
                        attributeFound = true;
                    } else if (examAttributeName
                        .equalsIgnoreCase("risk_evaluation")) {
                        setAttribute(rqExamTestCaseTO,
                            examAttributeName, TagDefType.STRING,
                            testCase.getRiskEvaluation());
                        attributeFound = true;
                    }
                }
                // Reached for any name other than the seven built-in ones. The fallback is
                // stereotype tag values first, then the stereotype's tag definitions.
                if (!attributeFound) {
                    // The value has neither been found in documentation,
                    // nor in model attributes
                    String stereoXmlId =
                        SpecialElementIdGetter
                            .getTestCaseStereotypeXmlId(modelAPI);
                    TagAssignmentsSO tagAssignmentsSO =
                        SOGetterSetter
                            .getTagAssignmentsSO(fullName, testCase);

                    // Search for value inside Test Case stereotype
                    TagStereotypeAssignmentSO stereo =
                        SOUtil.getAssign(tagAssignmentsSO,
                            stereoXmlId);
                    // The label lets the inner loop leave the whole if-block at the first matching
                    // tag value. Any later values whose name matches are never looked at.
                    SEARCH_IN_DEFAULT_STEREOTYPE: 
                    if (stereo != null) {
                        List<TagValueSO> tagValues =
                            stereo.getTagValues();
                        for (TagValueSO tagValue : tagValues) {
                            // Each tag value points to its tag definition by id. The definition is
                            // loaded as a TAG_DEFINITION element, and its detail is cast to read
                            // the name and stored kind.
                            Long tagDefId =
                                IdUtil.asPO(tagValue.getTagDefId());
                            XmTagDefinitionPO tagDef =
                                (XmTagDefinitionPO) modelAPI
                                    .getElementById(tagDefId,
                                        ElementKind.TAG_DEFINITION,
                                        true).getDetail();
                            String attributeName = tagDef.getName();
                            TagDefType tagKindPO = tagDef.getTagKind();

                            // Unlike the built-in names, this comparison is case-sensitive: a
                            // request for "Status" will not match a definition named "status". The
                            // kind must also pass isRightTagKind.
                            if (attributeName
                                .equals(examAttributeName)
                                && isRightTagKind(tagKindPO, tagKindTO)) {
                                // The TO type comes from the definition's own kind, not the
                                // requested one. For example, a BOOL tag requested as STRING
                                // produces an RQBooleanAttributeTO.
                                setAttribute(rqExamTestCaseTO,
                                    tagValue, attributeName, tagKindPO);
                                attributeFound = true;
                                break SEARCH_IN_DEFAULT_STEREOTYPE;
                            }
                        }
                    }
                    // Runs when the test case has no assignment for the stereotype, or none of its
                    // assigned values matched. It queries every tag definition related to the
                    // stereotype, so a defined but unset attribute can still be reported.
                    if (!attributeFound) {
                        // Search for inherited values inside Test Case
                        // stereotype
                        Map<Long, IElement> tagDefs = modelAPI
                            .findElementsRelatedTo(
                                IdUtil.asPOList0(stereoXmlId),
                                RelationKind.TAG_DEFINITION_OF_STEREOTYPE
                                    .getSingleton(),
                                ElementKind.TAG_DEFINITION
                                    .getSingleton(), true);

                        SEARCH_IN_RELATED_DEFAULT_STEREOTYPE: 
                        for (IElement tagDef : tagDefs.values()) {
                            String attributeName = tagDef.getName();
                            TagDefType tagKindPO = ((XmTagDefinitionPO) tagDef
                                .getDetail()).getTagKind();

                            if (attributeName
                                .equals(examAttributeName)
                                && isRightTagKind(tagKindPO, tagKindTO)) {
                                // There is no value to copy, so the null tag value makes
                                // setAttribute emit an empty string. For a BOOL definition that
                                // becomes BooleanOrNull.NULL.
                                setAttribute(rqExamTestCaseTO, null,
                                    attributeName, tagKindPO);
                                attributeFound = true;
                                break SEARCH_IN_RELATED_DEFAULT_STEREOTYPE;
                            }
                        }
                        // The exception aborts the whole assembly with READ_TAGVALUE. Attributes
                        // already appended for earlier requested names stay in rqExamTestCaseTO.
                        if (!attributeFound) {
                            // Still nothing found: Error
                            String msg =
                                "Error while synchronizing: "
                                    + "EXAM TestCases do not have the attribute '"
                                    + examAttributeName
                                    + "' or the datatype doesn't match "
                                    + "(Improper TransferMode? Ambiguous TagDefinition names?)";
                            throw new OperationNotPossibleException(
                                RejectedOperation.READ_TAGVALUE,
                                fullName, msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the given docAttributeName inside the given
     * rqExamTestCaseTO from the documentation of the given testCase
     */
    private void setDocumentationAttribute(
        RQExamTestCaseTO rqExamTestCaseTO,
        IFullNameFetcher fullName, XmAbstractTestCasePO testCase,
        String docAttributeName) {
        // Always appends exactly one rich-text attribute named as requested, even when its value
        // stays unset.
        RQRichtextAttributeTO richtextAttributeTO = RequirementsMeta.FACTORY
            .createRQRichtextAttributeTO();

        richtextAttributeTO.setName(docAttributeName);
        DocSO docSO = SOGetterSetter.getDocSO(fullName, testCase);

        // Only the three names let through by assembleSyncAttributeTOs reach this method, so the
        // default branch leaves the value unset.
        switch (docAttributeName.toLowerCase()) {
            case "description" :
                String description =
                    DescriptionUtil.getDescription(docSO, this);
                richtextAttributeTO.setValue(description);
                break;
            case "beschreibung" :
                String beschreibung =
                    DescriptionUtil.getBeschreibung(docSO, this);
                richtextAttributeTO.setValue(beschreibung);
                break;
            case "history" :
                // History is the only case copied directly from the doc object.
                richtextAttributeTO.setValue(docSO.getHistory());
                break;
            default :
                break;
        }
        rqExamTestCaseTO.getAttributes().add(richtextAttributeTO);
    }

    /**
     * Converts a missing tag value into an empty string before delegating to the string-based
     * overload.
     */
    private static void setAttribute(RQExamTestCaseTO rqExamTestCaseTO,
        TagValueSO tagValue, String attributeName, TagDefType tagKind) {
        String value;
        if (tagValue != null) {
            value = tagValue.getValue();
        } else {
            value = "";
        }
        setAttribute(rqExamTestCaseTO, attributeName, tagKind, value);
    }

    /**
     * Appends an attribute inside rqExamTestCaseTO with the given tagKind
     * and the given value
     */
    private static void setAttribute(RQExamTestCaseTO rqExamTestCaseTO,
        String attributeName, TagDefType tagKind, String value) {
        // Only STRING, BOOL, ENUM and RICH_TEXT produce an attribute. Any other kind falls to the
        // default branch and appends nothing, without an error.
        switch (tagKind) {
            case STRING :
                RQStringAttributeTO stringAttributeTO =
                    RequirementsMeta.FACTORY
                        .createRQStringAttributeTO();
                stringAttributeTO.setName(attributeName);
                stringAttributeTO.setValue(value);
                rqExamTestCaseTO.getAttributes().add(
                    stringAttributeTO);
                break;
            case BOOL :
                RQBooleanAttributeTO booleanAttributeTO =
                    RequirementsMeta.FACTORY
                        .createRQBooleanAttributeTO();
                booleanAttributeTO.setName(attributeName);
                // Case-insensitive, so "TRUE" gives TRUE and "False" gives FALSE. Anything else,
                // such as "", "yes" or null, gives BooleanOrNull.NULL.
                if ("true".equalsIgnoreCase(value)) {
                    booleanAttributeTO
                        .setValue(BooleanOrNull.TRUE);
                } else if ("false".equalsIgnoreCase(value)) {
                    booleanAttributeTO
                        .setValue(BooleanOrNull.FALSE);
                } else { // NULL
                    booleanAttributeTO
                        .setValue(BooleanOrNull.NULL);
                }
                rqExamTestCaseTO.getAttributes().add(
                    booleanAttributeTO);
                break;
            case ENUM :
                RQEnumAttributeTO enumAttributeTO =
                    RequirementsMeta.FACTORY
                        .createRQEnumAttributeTO();
                enumAttributeTO.setName(attributeName);
                enumAttributeTO.setValue(value);
                rqExamTestCaseTO.getAttributes().add(
                    enumAttributeTO);
                break;
            case RICH_TEXT :
                RQRichtextAttributeTO richtextAttributeTO =
                    RequirementsMeta.FACTORY
                        .createRQRichtextAttributeTO();
                richtextAttributeTO.setName(attributeName);
                richtextAttributeTO.setValue(value);
                rqExamTestCaseTO.getAttributes().add(
                    richtextAttributeTO);
                break;
            default :
                break;
        }
    }

    /**
     * Returns true if the tagKindPO equals tagKindTO or is just a more
     * restrictive version of it
     */
    protected static boolean isRightTagKind(TagDefType tagKindPO,
        TagDefType tagKindTO) {

        // The check is one-directional. A stored BOOL or ENUM may answer a STRING request, because
        // its value is text. A stored STRING never answers a BOOL or ENUM request, and RICH_TEXT
        // matches only RICH_TEXT.
        if (tagKindPO == tagKindTO) {
            return true;
        }
        if (tagKindPO == TagDefType.BOOL
            && tagKindTO == TagDefType.STRING) {
            return true;
        }
        if (tagKindPO == TagDefType.ENUM
            && tagKindTO == TagDefType.STRING) {
            return true;
        }
        return false;
    }

    @Override
    protected Map<Long, IElement> loadBySyncIds(
        Collection<String> syncIds,
        Collection<String> duplicateSyncIds, IJobProgressMonitor monitor) {

        // Collects the ids that the sync-id lookup did not resolve, so they can go to the UUID
        // lookup in one call.
        List<String> missingSyncIds = new ArrayList<>();
        Map<Long, IElement> result = new HashMap<>();

        // Load all test cases
        monitor.checkCancel();
        // Cancellation is checked once before any lookup; the loops below do not check it again.
        monitor.beginTask("Loading TestCase details");

        // 1. try load instances by SyncId...
        Map<String, List<IElement>> foundBySyncId =
            modelAPI.findElementsBySyncId(syncIds,
                ElementKindUtil.TEST_CASE_KINDS, true);

        // Iterate all Sync Ids
        // 1.1 for found add in list
        // 1.2 for missing load by UUID
        for (String syncId : syncIds) {
            // An id with no entry in the sync-id results is treated as missing, whatever kind of
            // element it may refer to.
            List<IElement> elements = foundBySyncId.get(syncId);
            if (elements != null) {
                // More than one element exists with this SyncId
                if (elements.size() > 1
                    && duplicateSyncIds != null) {
                    duplicateSyncIds.add(syncId);
                }

                // Add all found elements to result
                for (IElement elem : elements) {
                    Long id = IdUtilElement.asPO(elem);
                    // Results are keyed by the element's id, so the same element found more than
                    // once collapses into one entry.
                    result.put(id, elem);
                }
            } else {
                missingSyncIds.add(syncId);
            }
        }
        // The UUID fallback runs only when needed, and as a single batched call for all unresolved
        // ids.
        if (!missingSyncIds.isEmpty()) {
            Map<Long, IElement> foundByUUID = modelAPI
                .findElementsByUUID(missingSyncIds,
                    ElementKindUtil.TEST_CASE_KINDS, true);
            for (Map.Entry<Long, IElement> entry : foundByUUID
                .entrySet()) {
                // Only UUID hits that have a version are kept. Sync-id hits are added without this
                // check.
                if (entry.getValue().hasVersion()) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }

        return result;
    }

    @Override
    protected String getSyncId(XmElementDetailPO element) {
        // This key must agree with loadBySyncIds, which tries each key as a sync id first and as a
        // UUID second.
        return SyncIdUtil.getSyncIdOrUuid(element);
    }
}
