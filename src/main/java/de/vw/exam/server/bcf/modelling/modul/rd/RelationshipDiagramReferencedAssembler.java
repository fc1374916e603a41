/*
 * Loads the model elements that a relationship diagram refers to into in-memory maps and turns
 * them into transfer objects for the diagram. loadReferredElements fills elementsMap and returns
 * the ids whose children are needed. loadChildren then fills childrenMap and, through
 * loadEnumsForChildren, fills enumTypes and adds the enum elements to elementsMap. The public
 * getters and assemble methods read elements from these maps, so they only find what was loaded
 * before. getFilledRefTO builds one referred TO per element and CTO, memoized in referredTOs. Its
 * shared parts are set first, then kind-specific parts: metadata and test groups for test suites,
 * attributes and operations for class-like kinds, and the implementation diagram type for test and
 * admin cases.
 */
package de.vw.exam.server.bcf.modelling.modul.rd;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.util.TOTextAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.model.CompareElementByOrdinal;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.devel.AttributePOUtil;
import de.vw.exam.server.data.design.po.mappings.XmMappingClassPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractMainFlowPO;
import de.vw.exam.server.data.design.po.testexecution.XmTestGroupPO;
import de.vw.exam.server.data.design.po.testlibrary.XmEnumLiteralPO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.tu.TUMetaDataEntrySO;
import de.vw.exam.server.data.design.so.tu.TUMetaDataSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.base.MainFlowBaseTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationDiagramType;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.rd.RDClassTO;
import de.vw.exam.shared.ws1.rd.RDMemberTO;
import de.vw.exam.shared.ws1.rd.RDReferredMainElementTO;
import de.vw.exam.shared.ws1.rd.RDRelationsCTO;
import de.vw.exam.shared.ws1.rd.RDTestSuiteTO;
import de.vw.exam.shared.ws1.rd.RelationDiagramMeta;
import de.vw.exam.shared.ws1.rd.devel.RDSupportedElements;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;
import de.vw.exam.shared.ws1.types.NameTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transformer of POs which are referenced (transitively) by an RDDiagramCTO.
 */
public class RelationshipDiagramReferencedAssembler extends LockedObjectTOAssembler {
    // Easy but performant loading of all data necessary for the RelationsDiagram
    private final Map<Long, IElement> elementsMap = new HashMap<>(1000);
    /**
     * Maps a parent PO id to its loaded children, sorted by ordinal; a parent without loaded
     * children has no entry, which is why the assemble methods check for a null list.
     */
    private final Map<Long, List<IElement>> childrenMap = new HashMap<>(100);
    /** For an element, list of linked enum types, if it has an enum type. */
    private final Map<Long, Set<Long>> enumTypes = new HashMap<>();

    // Easy and performant memoizer of assembled TOs
    private final Map<String, Map<String, RDReferredMainElementTO>> referredTOs = new HashMap<>();

    /**
     * Create.
     *
     * @param sessionId  session.
     * @param hasModelAPI access to modeling
     */
    public RelationshipDiagramReferencedAssembler(final String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
    }

    /**
     * Empties all four maps so a reused assembler keeps no elements, children, enum links or
     * memoized TOs from an earlier diagram.
     */
    protected void init() {
        elementsMap.clear();
        childrenMap.clear();
        enumTypes.clear();
        referredTOs.clear();
    }

    /**
     * Returns the given set itself when it is empty; otherwise returns the subset of ids whose
     * loaded kind can have children, meant as input for loadChildren. Ids with no loaded element
     * are skipped and never appear in the result.
     */
    protected Set<Long> loadReferredElements(final Set<Long> referredIds) {
        if (referredIds.isEmpty()) {
            return referredIds;
        }
        final Set<Long> elementsWithChildren = new HashSet<>(referredIds.size());
        final Set<Long> testSuiteIds = new HashSet<>();
        final Set<Long> mappingClassIds = new HashSet<>();

        elementsMap.putAll(modelAPI.getElementsById(referredIds));
        // Visibility is collected for the same ids just loaded into elementsMap, before any later
        // load can overwrite those entries.
        AuthModelHolder.getAuthModel().collectVisibilities(referredIds, elementsMap);
        for (final Long id : referredIds) {
            final IElement element = elementsMap.get(id);
            if (element != null) {
                final ElementKind kind = element.getElementKind();
                if (kind == ElementKind.TEST_SUITE) {
                    testSuiteIds.add(id);
                }
                if (kind == ElementKind.MAPPING_CLASS) {
                    mappingClassIds.add(id);
                }
                if (ElementKindUtil.RELATION_DIAGRAM_NODES_WITH_CHILDREN.contains(kind)) {
                    elementsWithChildren.add(id);
                }
            }
        }
        // Test suites and mapping classes are loaded a second time through the kind-specific
        // overload; putAll replaces the first entries with the same id, so later reads see these
        // results. Both calls run even when the sets are empty.
        elementsMap.putAll(modelAPI.getElementsById(testSuiteIds, ElementKind.TEST_SUITE, true));
        elementsMap.putAll(modelAPI.getElementsById(mappingClassIds, ElementKind.MAPPING_CLASS, true));
        return elementsWithChildren;
    }

    /**
     * Loads only children whose kind is a relation diagram child kind, collects their visibility,
     * groups them by parent, sorts each group and then loads the enum types of enum-typed
     * children.
     */
    protected void loadChildren(final Set<Long> referredIds) {
        if (referredIds.isEmpty()) {
            return;
        }
        final Map<Long, IElement> rawChildren
            = modelAPI.findElementsByParentId(referredIds, ElementKindUtil.RELATION_DIAGRAM_CHILD_NODES, true);
        AuthModelHolder.getAuthModel().collectVisibilities(rawChildren.keySet(), rawChildren);
        final Set<Long> childIdsForEnum = new HashSet<>(rawChildren.size());
        for (final Map.Entry<Long, IElement> entry : rawChildren.entrySet()) {
            final Long childId = entry.getKey();
            final IElement child = entry.getValue();
            final Long parentId = child.getParentId();
            // A child without a parent id can't be grouped, so it is dropped here and is also
            // never checked for an enum type.
            if (parentId != null) {
                CollectionUtil.getList(childrenMap, parentId, 0).add(child);
                if (ElementKindUtil.ENUM_TYPED_KINDS.contains(child.getElementKind())) {
                    childIdsForEnum.add(childId);
                }
            }
        }
        // Sorting runs over every list in childrenMap, not only the lists touched by this call, so
        // each parent's children stay in ordinal order.
        for (final List<IElement> list : childrenMap.values()) {
            Collections.sort(list, CompareElementByOrdinal.INSTANCE);
        }
        loadEnumsForChildren(childIdsForEnum);
    }

    /**
     * Follows TYPE_IS_ENUM relations from the given children to their enums, records each child's
     * enum ids in enumTypes and loads the enum elements into elementsMap. Example: child 5 related
     * to enums 9 and 12 gives enumTypes {5 -> {9, 12}}, and elements 9 and 12 are loaded.
     */
    private void loadEnumsForChildren(final Set<Long> childIdsForEnum) {
        if (!childIdsForEnum.isEmpty()) {
            final List<XmElementRelationPO> enumRelations
                = modelAPI.findRelation(childIdsForEnum, null, RelationKind.TYPE_IS_ENUM);
            final Set<Long> enumIds = new HashSet<>(enumRelations.size());
            for (final XmElementRelationPO rel : enumRelations) {
                final Long childId = IdUtilPO.fromAsPO(rel);
                final Long enumId = IdUtilPO.toAsPO(rel);
                enumIds.add(enumId);
                // Creates the set of enum ids for a child on its first relation, so a child with
                // several enum relations collects all of them in one set.
                Set<Long> assigned = enumTypes.get(childId);
                if (assigned == null) {
                    assigned = new HashSet<>(1);
                    enumTypes.put(childId, assigned);
                }
                assigned.add(enumId);
            }
            elementsMap.putAll(modelAPI.getElementsById(enumIds, ElementKind.ENUM, false));
        }
    }

    /**
     * @param referredTOId Referred TO-Id.
     * @return Element-Kind.
     */
    public ElementKind getElementKind(final String referredTOId) {
        // The string TO id is converted to the PO id used as the map key; the result is null when
        // no element with that id was loaded.
        final Long id = IdUtil.asPO(referredTOId);
        final IElement element = elementsMap.get(id);
        if (element == null) {
            return null;
        }
        return element.getElementKind();
    }

    /**
     * Assemble a TO of type RD-Relations using the loaded PO.
     *
     * @param toId ID.
     * @return RDRelationsCTO.
     */
    public RDRelationsCTO assembleRdRelationsTO(final String toId) {
        // Reads the element only from elementsMap, so the id must have been loaded before this
        // call.
        final Long id = IdUtil.asPO(toId);
        final IElement po = elementsMap.get(id);
        final RDRelationsCTO cto = RelationDiagramMeta.FACTORY.createRDRelationsCTO();
        fillElementTO(cto, po.getElementKind(), po);
        return cto;
    }

    /**
     * Get the RDReferredMainElementTO referred by {@code referredTOId} used in the givenCTO identified by {@code
     * ctoId}.
     * <p/>
     * Result is added to the ready list, if not yet available.
     *
     * @param referredTOId Referred TO-Id.
     * @param ctoId        CTO-Id.
     * @return result.
     */
    public RDReferredMainElementTO getFilledRefTO(final String referredTOId, final String ctoId) {
        // Memoizes per CTO id and then per referred TO id, so one element used in two CTOs gets
        // two separate TOs. A null result, for an unloaded element or a kind without a referred TO
        // type, is not stored, and a repeat call looks it up again.
        final Map<String, RDReferredMainElementTO> perCTO = CollectionUtil.getMap(referredTOs, ctoId, 0);
        RDReferredMainElementTO refTO = perCTO.get(referredTOId);
        if (refTO != null) {
            return refTO;
        }
        final Long id = IdUtil.asPO(referredTOId);
        final IElement po = elementsMap.get(id);
        if (po == null) {
            return null;
        }
        final ElementKind kind = po.getElementKind();
        refTO = RDSupportedElements.createReferredMainElementTOFor(kind);
        if (refTO == null) {
            return null;
        }
        fillRefTO(refTO, po);
        // The TO is stored only after it has been filled, so the memo never holds a TO that is
        // only partly built.
        perCTO.put(referredTOId, refTO);
        return refTO;
    }

    /** Prefill a TO referred by the current CTO. */
    private void fillRefTO(final RDReferredMainElementTO refTO, final IElement po) {
        // Fills the parts every referred TO shares (element data, full name, assigned stereotypes)
        // and then the parts that depend on the element kind.
        final Long poId = po.getPOId();
        final ElementKind kind = po.getElementKind();
        fillElementTO(refTO, kind, po);

        refTO.setFullname(getFullNameTO(po));

        // One full-name fetcher for the element serves both the stereotype lookup and the test
        // suite metadata.
        final IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, po);

        final List<NameTO> stereotypeNames = new ArrayList<>();
        stereotypeNames.addAll(super.getAssignedStereotypeNames(fullName, po));

        refTO.getAssignedStereotypes().addAll(stereotypeNames);

        // The casts in the cases below rely on RDSupportedElements having created the TO subtype
        // that matches the kind.
        switch (kind) {
            case TEST_SUITE:
                final RDTestSuiteTO testSuiteTO = (RDTestSuiteTO) refTO;
                final TUMetaDataSO metaDataSO = SOGetterSetter.getMetaDataSO(fullName, po.getDetail());
                assembleMetaDataTOs(testSuiteTO, metaDataSO);
                // Every child of a test suite is treated as a test group here.
                assembleTestGroupTOs(testSuiteTO, childrenMap.get(poId));
                break;
            case MAPPING_CLASS:
            case PARAMETER_CLASS:
            case PARAMETER_GROUP:
            case EVENT:
            case ENUM:
            case INTERFACE:
            case IMPLEMENTATION_CLASS:
                // Implementation Diagrams
                final RDClassTO classTO = (RDClassTO) refTO;
                final List<IElement> children = childrenMap.get(poId);
                assembleAttributeTOs(classTO, children);
                assembleOperationTOs(classTO, po, children);
                break;
            case TEST_CASE:
            case LEGACY_TEST_CASE:
            case ADMIN_CASE:
            case LEGACY_ADMIN_CASE:
                // For test and admin cases the element is loaded again with the abstract main flow
                // kinds to reach its main flow detail, whose implementedAs value picks the
                // ImplementationDiagramType.
                final XmElementPO element = po.getElement();
                final Long elementId = element.getId();
                final Map<Long, IElement> eMap
                    = modelAPI.getElementsById(Arrays.asList(new Long[]{elementId}),
                        ElementKindUtil.ABSTRACT_MAIN_FLOW_KINDS, true);
                final XmAbstractMainFlowPO mainFlowPO
                    = (XmAbstractMainFlowPO) eMap.get(elementId).getDetail();
                final MainFlowBaseTO mainFlowTO = (MainFlowBaseTO) refTO;
                mainFlowTO.setImplementationDiagramType(ImplementationDiagramType.get(mainFlowPO
                    .getImplementedAs().getValue()));
                break;
            // Other kinds keep only the shared parts filled above.
            default:
                break;
        }
    }

    /**
     * @param ctoId CTO-Id.
     * @return all referred TOs, used in the CTO identified by {@code ctoId}.
     */
    public Collection<RDReferredMainElementTO> getAllRefTOs(final String ctoId) {
        // Returns the values of the memo map itself rather than a copy; a CTO with no memoized TOs
        // yields an empty list.
        final Map<String, RDReferredMainElementTO> perCTO = referredTOs.get(ctoId);
        if (perCTO == null) {
            return Collections.emptyList();
        }
        return perCTO.values();
    }

    /** Gather the Attributes into a single list. */
    private void assembleAttributeTOs(final RDClassTO classTO, final List<IElement> children) {
        if (children == null) {
            // No children.
            return;
        }
        for (final IElement detailPO : children) {
            // Only children of an attribute kind that the current authorization model shows as
            // visible become attributes.
            if (ElementKindUtil.ELEMENT_REPRESENTING_AN_ATTRIBUTE.contains(detailPO.getElementKind())
                && AuthModelHolder.getAuthModel().isVisible(IdUtilElement.asPO(detailPO))) {
                final RDMemberTO attributeTO = assembleAttributeTO(detailPO);
                classTO.getAttributes().add(attributeTO);
            }
        }
    }

    /**
     * Builds two parallel texts for one attribute: simple is "name = default" and signature is
     * "type name = default". Example: an attribute named speed with default 5 gives simple "speed
     * = 5" and signature "<type text> speed = 5".
     */
    private RDMemberTO assembleAttributeTO(final IElement element) {
        final XmElementDetailPO detailPO = element.getDetail();
        final RDMemberTO attributeTO = RelationDiagramMeta.FACTORY.createRDMemberTO();
        final ExamExpressionTO simpleExamExpressionTO = TypesMeta.FACTORY.createExamExpressionTO();
        final TOTextAssembler simple
            = new TOTextAssembler(simpleExamExpressionTO.getFragments(), modelAPI, sessionId);
        final ExamExpressionTO signatureExamExpressionTO = TypesMeta.FACTORY.createExamExpressionTO();
        final TOTextAssembler signature
            = new TOTextAssembler(signatureExamExpressionTO.getFragments(), modelAPI, sessionId);
        attributeTO.setSimple(simpleExamExpressionTO);
        attributeTO.setSignature(signatureExamExpressionTO);

        final PythonType pyType = AttributePOUtil.getPyType(detailPO);
        // The type text goes only into the signature, so the simple form starts directly with the
        // name.
        signature.addTextFragment(EnumPresentationUtil.getEnglishText(pyType), false);

        signature.addTextFragment(" ", false);

        final String nameWithLinks = detailPO.getName(); // ignore/assume no variant links here!!!
        addTextFragments(simple, signature, nameWithLinks);

        simple.addTextFragment(" = ", false);
        signature.addTextFragment(" = ", false);

        String defaultValue = AttributePOUtil.getDefaultValue(detailPO); // ignore/assume no variant links here!!!
        // An enum literal shows its literal value in place of the attribute default value.
        if (detailPO instanceof XmEnumLiteralPO) {
            defaultValue = ((XmEnumLiteralPO) detailPO).getValue();
        }
        addTextFragments(simple, signature, defaultValue);

        // Visibility is updated only after all fragments are appended, so it covers the whole
        // text.
        simple.updateVisibility();
        signature.updateVisibility();
        return attributeTO;
    }

    /** Gather the Operations into a single list. */
    private void assembleOperationTOs(final RDClassTO classTO, final IElement classPO, final List<IElement> children) {
        if (children == null) {
            // No children.
            return;
        }
        // The lean flag is read only for mapping classes that have a version detail; every other
        // class keeps false and gets the non-lean operation templates.
        final ElementKind classKind = classPO.getElementKind();
        /** For mapping class: marks lean mappings. */
        boolean isLeanMapping = false;
        if (classKind == ElementKind.MAPPING_CLASS && classPO.hasVersionDetail()) {
            isLeanMapping = ((XmMappingClassPO) classPO.getDetail()).isLean();
        }
        for (final IElement detailPO : children) {
            final ElementKind childKind = detailPO.getElementKind();
            if (ElementKindUtil.ELEMENT_REPRESENTING_AN_OPERATION.contains(childKind)
                && AuthModelHolder.getAuthModel().isVisible(IdUtilElement.asPO(detailPO))) {
                assembleOperationTO(classTO, isLeanMapping, detailPO, childKind);
            }
        }
    }

    /**
     * Takes one of two paths. Kinds with artificial operations get templates derived from the
     * element, the lean flag, whether its python type is EVENT and an enum id. Persistent
     * operation kinds get exactly one template read through a full-name fetcher.
     */
    private void assembleOperationTO(final RDClassTO classTO, final boolean isLeanMapping, final IElement detailPO,
        final ElementKind childKind) {
        final Long childPOId = IdUtilElement.asPO(detailPO);
        List<OperationTemplate> opTemplates;
        if (ElementKindUtil.ELEMENT_WITH_ARTIFICIALOPERATION.contains(childKind)) {
            final PythonType pyType = AttributePOUtil.getPyType(detailPO.getDetail());
            boolean isPythonTypeEvent = pyType == PythonType.EVENT;
            // enumId stays null unless the python type is ENUM and a TYPE_IS_ENUM relation was
            // loaded for this child.
            String enumId = null;
            if (pyType == PythonType.ENUM) {
                final Set<Long> enumIds = enumTypes.get(childPOId);
                if (enumIds != null && enumIds.size() > 0) {
                    // OK: if there are more enum types, we use the first
                    enumId = IdUtil.asXML(enumIds.iterator().next());
                }
            }
            opTemplates = OperationTemplate.getOperationTemplates(
                detailPO, isLeanMapping, isPythonTypeEvent, enumId);
        } else {
            // The assert is checked only when assertions are enabled; without them any other kind
            // reaches the persistent-operation path.
            assert ElementKindUtil.ELEMENT_OPERATION_PERSISTENT.contains(childKind)
                : "Das ist kein passendes Element f\u00fcr eine Operation: " + childPOId + " ist ein " + childKind;
            final IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, childPOId);
            opTemplates = Collections.singletonList(OperationTemplate.getOperationTemplate(fullName, detailPO));
        }
        fillFromOperationTemplate(classTO.getOperations(), opTemplates);
    }

    /**
     * Adds an operation TO to the given list for each of the given operation templates.
     */
    private void fillFromOperationTemplate(final List<RDMemberTO> operationTOs,
        final List<OperationTemplate> opTemplates) {
        // Each template yields one member TO, appended to the list before its text is built:
        // simple holds just the name, and signature holds "name(arguments)".
        for (final OperationTemplate opTemplate : opTemplates) {
            final RDMemberTO operationTO = createMemberTOWithExpressions();
            final TOTextAssembler simple
                = new TOTextAssembler(operationTO.getSimple().getFragments(), modelAPI, sessionId);
            final TOTextAssembler signature
                = new TOTextAssembler(operationTO.getSignature().getFragments(), modelAPI, sessionId);
            operationTOs.add(operationTO);
            final String nameWithLinks = opTemplate.getName();
            addTextFragments(simple, signature, nameWithLinks);

            signature.addTextFragment("(", false);
            addArgumentList(signature, opTemplate);
            signature.addTextFragment(")", false);
            simple.updateVisibility();
            signature.updateVisibility();
        }

    }

    /**
     * The separator starts empty and becomes ", " after the first argument, so commas appear only
     * between arguments. Example: arguments a and b give "<mechanism> a : <type>, <mechanism> b :
     * <type>".
     */
    private static void addArgumentList(final TOTextAssembler signature, final OperationTemplate opTemplate) {
        String separator = "";
        for (final OpArgumentSO argTemplate : opTemplate.getArguments()) {

            signature.addTextFragment(separator, false);
            separator = ", ";
            signature.addTextFragment(EnumPresentationUtil.getEnglishText(argTemplate.getMechanism()), false);
            signature.addTextFragment(" ", false);
            signature.addTextFragments(argTemplate.getName()); // possibly needs links?
            signature.addTextFragment(" : ", false);
            addArgumentType(signature, argTemplate);
        }
    }

    /**
     * Non-enum types add " = default" only when the default value is not empty. Enum types write
     * the enum id and the literal id as references joined by a dot. The dot is written whenever
     * either one is present, so an enum alone gives "= <enum>." and a literal alone gives "=
     * .<literal>".
     */
    private static void addArgumentType(final TOTextAssembler signature, final OpArgumentSO argTemplate) {
        final PythonType pyType = argTemplate.getPyType();
        signature.addTextFragment(EnumPresentationUtil.getEnglishText(pyType), false);
        if (pyType != PythonType.ENUM) {
            final String defaultValue = argTemplate.getDefaultValue();
            if (!defaultValue.isEmpty()) {
                signature.addTextFragment(" = ", false);
                signature.addTextFragments(defaultValue); // possibly needs links?
            }
        } else {
            final String enumPOID = argTemplate.getEnumType();
            final String literalPOId = argTemplate.getDefaultLiteral();
            final boolean hasEnum = !IdUtil.isNull(enumPOID);
            final boolean hasLiteral = !IdUtil.isNull(literalPOId);
            if (hasEnum || hasLiteral) {
                signature.addTextFragment(" = ", false);
            }
            if (hasEnum) {
                signature.addTextFragment(enumPOID, true);
            }
            if (hasEnum || hasLiteral) {
                signature.addTextFragment(".", false);
            }
            if (hasLiteral) {
                signature.addTextFragment(literalPOId, true);
            }
        }
    }

    /**
     * Each metadata entry becomes a member TO whose simple and signature texts are both "key =
     * value".
     */
    private void assembleMetaDataTOs(final RDTestSuiteTO testSuiteTO, final TUMetaDataSO metaDataSO) {
        for (final TUMetaDataEntrySO so : metaDataSO.getMeta()) {
            final RDMemberTO to = createMemberTOWithExpressions();
            final TOTextAssembler simple
                = new TOTextAssembler(to.getSimple().getFragments(), modelAPI, sessionId);
            final TOTextAssembler signature
                = new TOTextAssembler(to.getSignature().getFragments(), modelAPI, sessionId);
            addTextFragments(simple, signature, so.getKey());
            addTextFragment(simple, signature, " = ", false);
            addTextFragments(simple, signature, so.getValue());
            simple.updateVisibility();
            signature.updateVisibility();
            testSuiteTO.getMetadata().add(to);
        }
    }

    /**
     * Each child is cast to XmTestGroupPO. Simple shows the group name and signature adds the
     * default run count. Example: a group named Smoke with 3 default runs gives simple "Smoke" and
     * signature "Smoke(runs=3)".
     */
    private void assembleTestGroupTOs(final RDTestSuiteTO testSuiteTO, final List<IElement> children) {
        if (children == null) {
            // No children.
            return;
        }
        for (final IElement detailPO : children) {
            final XmTestGroupPO childPO = (XmTestGroupPO) detailPO.getDetail();
            final RDMemberTO to = createMemberTOWithExpressions();
            final TOTextAssembler simple
                = new TOTextAssembler(to.getSimple().getFragments(), modelAPI, sessionId);
            final TOTextAssembler signature
                = new TOTextAssembler(to.getSignature().getFragments(), modelAPI, sessionId);

            final String nameWithLinks = childPO.getName();
            addTextFragments(simple, signature, nameWithLinks);

            signature.addTextFragment("(runs=", false);
            // The run count is added through addTextFragments, the same call used for text that
            // may carry links.
            signature.addTextFragments(Integer.toString(childPO.getDefaultRuns()));
            signature.addTextFragment(")", false);
            simple.updateVisibility();
            signature.updateVisibility();
            testSuiteTO.getTestgroups().add(to);
        }
    }

    /** @return RD Member TO with empty simple and signature expressions */
    private static RDMemberTO createMemberTOWithExpressions() {
        // Both expressions start empty so TOTextAssembler instances can append to their fragment
        // lists.
        final RDMemberTO to = RelationDiagramMeta.FACTORY.createRDMemberTO();
        final ExamExpressionTO simpleExamExpressionTO = TypesMeta.FACTORY.createExamExpressionTO();
        final ExamExpressionTO signatureExamExpressionTO = TypesMeta.FACTORY.createExamExpressionTO();
        to.setSimple(simpleExamExpressionTO);
        to.setSignature(signatureExamExpressionTO);
        return to;
    }

    /** Add fragment to both Expressions. */
    private static void addTextFragment(final TOTextAssembler simple, final TOTextAssembler signature,
        final String fragment, final boolean isReference) {
        simple.addTextFragment(fragment, isReference);
        signature.addTextFragment(fragment, isReference);
    }

    /** Adds text fragments with links to both Expressions. */
    private static void addTextFragments(final TOTextAssembler simple, final TOTextAssembler signature,
        final String textWithLinks) {
        simple.addTextFragments(textWithLinks);
        signature.addTextFragments(textWithLinks);
    }
}
