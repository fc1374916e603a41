/*
 * Builds one combined transfer object per requested parameter table, merging the table with every
 * base table it inherits from, and wraps it with the classification values and dimensions it
 * references in a RefContextTO. assemble runs a single transitive relation query for all requested
 * tables and derives from it the base lists and the value-to-dimension map. Each table then gets
 * its own ParameterTableCTOInfo, which holds the SO cache, the per-kind TO assemblers and a
 * visited set. A breadth-first pass over the inheritance chain registers groups and parameters in
 * column order. A depth-first pass then fills variants, values, classification assignments and
 * filters, bases first and the leaf last, and only after both passes are the bulk assemblers asked
 * for their TOs.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.RefContextTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.fullname.FullNameParentHierarchyFetcher;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.data.design.so.pt.PTClassificationValueSO;
import de.vw.exam.server.data.design.so.pt.PTFilterCriterionSO;
import de.vw.exam.server.data.design.so.pt.PTFilterExpressionSO;
import de.vw.exam.server.data.design.so.pt.PTFilterSO;
import de.vw.exam.server.data.design.so.pt.PTParameterGroupSO;
import de.vw.exam.server.data.design.so.pt.PTParameterSO;
import de.vw.exam.server.data.design.so.pt.PTParameterTableSO;
import de.vw.exam.server.data.design.so.pt.PTValueSO;
import de.vw.exam.server.data.design.so.pt.PTVariantSO;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.common.types.BooleanByRef;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.ClassificationValueTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.RelationKindUtil;
import de.vw.exam.shared.ws1.parameter.PTAssignedClassificationDimValuesTO;
import de.vw.exam.shared.ws1.parameter.PTClassificationDimensionTO;
import de.vw.exam.shared.ws1.parameter.PTFilterExpressionTO;
import de.vw.exam.shared.ws1.parameter.PTFilterTO;
import de.vw.exam.shared.ws1.parameter.PTParameterContainerTO;
import de.vw.exam.shared.ws1.parameter.PTParameterTO;
import de.vw.exam.shared.ws1.parameter.PTParameterTableCTO;
import de.vw.exam.shared.ws1.parameter.PTParameterValueTO;
import de.vw.exam.shared.ws1.parameter.PTParameterVariantTO;
import de.vw.exam.shared.ws1.parameter.PTVariantFilterCriterionTO;
import de.vw.exam.shared.ws1.parameter.ParameterMeta;
import de.vw.exam.shared.ws1.parameter.devel.ParameterUtil;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.ECollections;

/**
 * Assembles a {@link PTParameterTableCTO} and relevant referenced model elements and their relations and puts them in a {@link RefContextTO}.
 */
public class PTRefContextTOAssembler extends LockedObjectTOAssembler {

    /**
     * Format text for a classification value with no dimension; the single %s takes the value's
     * id, and the text becomes the message of the load rejection thrown in assembleACDValue.
     */
    private static final String E_CV_WITHOUT_CD =
        "Please assign a ClassificationDimension to the ClassificationValue with Id %s.\nOtherwise none of the ParameterTables "
            + "referencing this ClassificationValue can be loaded.";

    /**
     * Display name of the synthetic group that collects parameters reported as dead links.
     */
    private static final String DEADLINK_PARAMETERS = "Deadlink Parameters";

    /**
     * Relation kinds followed by the transitive query in assemble: the kinds a parameter table
     * refers to, plus inheritance and value-of-dimension, so whole base chains and the dimensions
     * of their classification values come back in one call.
     */
    private static final Set<RelationKind> TO_FOLLOW_TRANSITIVE =
        CollectionUtil.union(RelationKindUtil.PARAMETER_TABLE_PO_REFERS_ANY, new RelationKind[] { RelationKind.PARAMETER_TABLE_INHERITANCE,
            RelationKind.CLASSIFICATION_VALUE_OF_DIMENSION });

    /**
     * Cache from PO id to full name, filled by fullName; it lives on the instance, so it is shared
     * by every table assembled in one call.
     */
    private final Map<Long, String> fullNames = CollectionUtil.newMap(0);

    /**
     * The session id and model API are passed on to the superclass, which exposes them as
     * sessionId, hasModelAPI and modelAPI().
     */
    public PTRefContextTOAssembler(final String sessionId, final HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
    }

    /**
     * Returns one RefContextTO per entry of ptIds, in the same order; readability is checked for
     * all ids before any model data is read.
     */
    public List<RefContextTO> assemble(final List<Long> ptIds) { // NOSONAR
        final IModelAPI mAPI = modelAPI();
        AuthModelHolder.getAuthModel().checkReadable(ptIds);
        // One query gathers the outgoing relations of all requested tables and, transitively, of
        // the tables and values they reach, so later steps need no further relation lookups.
        final Set<IdRelation> outRelations = mAPI.findRelationsToTransitive(sessionId, ptIds, TO_FOLLOW_TRANSITIVE);

        // Find PT base IDs, directly used CV IDs and find their dimensions:
        final Map<Long, List<Long>> bases = CollectionUtil.newMap(0);
        final Map<String, String> cvToDim = CollectionUtil.newMap(0);
        final Set<Long> ptIdsWithBase = CollectionUtil.newSet(0);
        // An inheritance relation is read as derived table (from) to base table (to); a
        // value-of-dimension relation maps a classification value XML id to its dimension XML id.
        for (final IdRelation outRelation : outRelations) {
            switch (outRelation.getRelationType()) {
            case PARAMETER_TABLE_INHERITANCE:
                // Every base id is also collected in ptIdsWithBase, so that base tables can be
                // loaded as plain parameter tables.
                final Long base = IdUtilPO.toAsPO(outRelation);
                CollectionUtil.getList(bases, IdUtilPO.fromAsPO(outRelation), 0).add(base);
                ptIdsWithBase.add(base);
                break;
            case CLASSIFICATION_VALUE_OF_DIMENSION:
                cvToDim.put(IdUtilPO.fromAsXML(outRelation), IdUtilPO.toAsXML(outRelation));
                break;
            default:
                break;
            }
        }

        // ParameterTables the TOs should be assembled for:
        final Map<Long, IElement> pts = mAPI.getElementsById(ptIdsWithBase, ElementKind.PARAMETER_TABLE, true);
        // The requested tables are loaded with the kinds that carry a serialized parameter table;
        // putAll lets these entries replace a base entry when a requested table is also a base of
        // another.
        pts.putAll(mAPI.getElementsById(ptIds, ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_PARAMETER_TABLE, true));

        // Retrieve relations and entity visibilities:
        AuthModelHolder.getAuthModel().collectVisibilities(IdUtilPO.toRelAsPOSet1(outRelations), pts);

        // Base lists are sorted ascending by id, so both traversals visit sibling bases in the
        // same order on every call; for example, bases [42, 7] become [7, 42].
        bases.values().forEach(list -> Collections.sort(list));

        final List<RefContextTO> refContextTOs = CollectionUtil.newList(ptIds.size());
        // Each table is assembled independently; only the relation-derived maps, the loaded
        // elements and the full-name cache are shared between iterations.
        for (final Long ptId : ptIds) {
            final IElement pt = pts.get(ptId);
            refContextTOs.add(assembleRefContextTO(pt, bases, cvToDim, pts));
        }

        return refContextTOs;
    }

    /**
     * The pool collects the collections of referenced TOs (classification values, then dimensions)
     * that assembleParameterTableCTO adds; it is handed on with the finished CTO.
     */
    private RefContextTO assembleRefContextTO(final IElement pt, final Map<Long, List<Long>> bases,
        final Map<String, String> cvToDim, final Map<Long, IElement> pts) {
        final Collection<Collection<? extends ModelElementTO>> containedElementsPool = CollectionUtil.newList(2);
        final PTParameterTableCTO currentCTO = assembleParameterTableCTO(pt, bases, cvToDim, containedElementsPool, pts);
        return RefContextTOAssembler.assemble(currentCTO, containedElementsPool);
    }

    private PTParameterTableCTO assembleParameterTableCTO(final IElement pt, final Map<Long, List<Long>> bases,
        final Map<String, String> cvToDim, final Collection<Collection<? extends ModelElementTO>> containedElementsPool,
        final Map<Long, IElement> pts) {
        // The CTO id is built from the container element's id and kind, combined with
        // PARAMETER_TABLE.
        final PTParameterTableCTO cto = ParameterMeta.FACTORY.createPTParameterTableCTO();
        cto.setId(IdUtil.asXML(pt.getId(), pt.getElementKind(), ElementKind.PARAMETER_TABLE));
        // A fresh info per table keeps caches, local ids, variants and the visited set from
        // leaking between tables of the same call.
        final ParameterTableCTOInfo info = new ParameterTableCTOInfo(bases, cvToDim, pts, sessionId, hasModelAPI);
        info.setCto(cto);

        // The breadth-first pass must come first: it fixes the order in which parameters and
        // groups are registered, and that order is their column order.
        collectColumnOrdersBreadthFirst(info, Collections.singletonList(pt.getPOId()));
        fillParameterTableCTO(info, pt);
        // Both traversals share one visited set; without clearing it, the depth-first pass would
        // skip every base already seen breadth-first and fill only the leaf.
        info.getPtInheritanceCyclePrevention().clear();
        fillParameterTableCTODepthFirst(info, pt, true);

        // Sorting happens only after every table in the chain has added its variants; the default
        // variant is held separately and is not part of this list.
        ECollections.sort(cto.getVariants(), PTParamVariantTOExecComparator.INSTANCE);
        ParameterUtil.getOrCreateDefaultVariant(cto); // Ensure there is a default PTPV.

        // Classification values are assembled only now, because the depth-first pass is what
        // requests them through getOrCreateTO.
        containedElementsPool.add(info.getCVBulkAssembler().assembleAll()); // ClassificationValueTOs.
        info.getParamAssembler().assembleAll();

        // Dead links are read only after assembleAll has run on the parameter assembler.
        final Set<PTParameterTO> deadLinks = info.getParamAssembler().getDeadLinks();
        if (!deadLinks.isEmpty()) {
            // The synthetic group gets an empty id and the group kind; every dead-link parameter
            // points to it, and it is added before the regular groups, so it comes first.
            final PTParameterContainerTO paramGroupTO = info.getParamGroupAssembler().createTO(null);
            paramGroupTO.setId("");
            paramGroupTO.setType(ElementKind.PARAMETER_GROUP);
            paramGroupTO.setName(NameUtil.createSimpleNameTO(DEADLINK_PARAMETERS));
            deadLinks.forEach(p -> p.setGroup(paramGroupTO));
            cto.getParameterGroups().add(paramGroupTO);
        }
        cto.getParameterGroups().addAll(info.getParamGroupAssembler().assembleAll());

        // Dimensions are assembled last, since both the leaf's own dimensions and the filter
        // expressions may have requested them.
        final Collection<PTClassificationDimensionTO> dimensions = info.getCDBulkAssembler().assembleAll();
        cto.getClassificationDimensions().addAll(dimensions);
        containedElementsPool.add(dimensions);

        return cto;
    }

    /**
     * Level by level, each unvisited table in ptIds registers its groups and then its parameters.
     * Visited ids are removed from the list, so their bases are not requested again. Example: A
     * derives from B and C, and B from C. Level one is [A]; level two is [B, C]; level three is
     * [C], where C is removed as already visited, and the recursion ends on an empty base list.
     */
    private void collectColumnOrdersBreadthFirst(final ParameterTableCTOInfo info, final List<Long> ptIds) {
        // The ids of the whole level are handed to the SO cache before any single table is read
        // from it.
        info.getSOCache().addAll(ptIds);
        for (final Iterator<Long> it = ptIds.iterator(); it.hasNext();) {
            final Long ptId = it.next();
            if (!info.getPtInheritanceCyclePrevention().add(ptId)) {
                // Parameter table ptId has already been processed in this breadth-first way.
                // That means we do not need to process it again:
                it.remove();
                continue;
            }

            final PTParameterTableSO ptParameterTableSO = info.getSOCache().getSO(ptId);

            for (final PTParameterGroupSO ptParameterGroupSO : ptParameterTableSO.getGroups()) {
                info.provideParameterGroup(ptParameterGroupSO.getId());
            }

            for (final PTParameterSO ptParameterSO : ptParameterTableSO.getParameters()) { // In order of column order:
                info.provideParameterTO(ptParameterSO.getId());
            }
        }

        // Bases are computed only for the ids left in the list after the removals.
        final List<Long> baseIds = info.getBases(ptIds);
        if (!baseIds.isEmpty()) {
            collectColumnOrdersBreadthFirst(info, baseIds);
        }
    }

    /**
     * Fills the CTO's general fields from the leaf's container element and requests only the
     * leaf's own classification dimensions; base tables add no dimensions here.
     */
    private void fillParameterTableCTO(final ParameterTableCTOInfo info, final IElement ptContainerElement) {
        final PTParameterTableSO ptSO = info.getSOCache().getSO(ptContainerElement.getPOId());
        fillEditableElementTOOnLoad(info.getCto(), ElementKind.PARAMETER_TABLE, ptContainerElement, true);
        ptSO.getDimensions().forEach(ptDimensionSO -> {
            info.provideClassificationDimension(ptDimensionSO.getId());
        });
    }

    /**
     * Post-order traversal: each unvisited base is filled fully before the table itself, and
     * isLeaf is true only for the requested table. For A with bases [B, C] and B with base C, the
     * order is C, B, then A, so each inherited field ends up holding the value of the table
     * processed last before the leaf.
     */
    private void fillParameterTableCTODepthFirst(final ParameterTableCTOInfo info, final IElement pt,
        final boolean isLeaf) {
        final Long ptId = pt.getPOId();

        final List<Long> basePtIds = info.getBases(ptId);
        for (final Long basePtId : basePtIds) {
            // The set keeps every base once reached, so a base reached through two different
            // derived tables is processed once, at its first reach, before every table deriving
            // from it. A cycle is cut as well.
            if (!info.getPtInheritanceCyclePrevention().add(basePtId)) {
                // basePTId has already been processed in this depth-first way.
                // That means we do not need to process it again:
                continue;
            }
            // A base without a version detail cannot be read, so loading the whole table fails
            // rather than returning a partial inheritance chain.
            final IElement basePt = info.getElement(basePtId);
            if (!basePt.hasVersionDetail()) {
                throw new NonExistentElementException(basePtId, ElementKind.PARAMETER_TABLE);
            }
            fillParameterTableCTODepthFirst(info, basePt, false);
        }

        PTVariantSO ptVariantSO;
        final PTParameterTableSO parameterTableSO = info.getSOCache().getSO(ptId);
        // Variants of every table in the chain are merged by name into the same info, so a variant
        // defined in a base and in the leaf yields one TO.
        for (final Iterator<PTVariantSO> it = parameterTableSO.getVariants().iterator(); it.hasNext();) {
            ptVariantSO = it.next();
            assembleParameterVariant(ptVariantSO, info, pt, isLeaf);
        }
        assembleFilters(parameterTableSO.getFilters(), info, pt, isLeaf);
    }

    private void assembleParameterVariant(final PTVariantSO ptVariantSO, final ParameterTableCTOInfo info,
        final IElement pt, final boolean isLeaf) {
        final String name = ptVariantSO.getName();

        // The variant TO is created by the first table in processing order that uses the name, and
        // only a non-leaf creator records its full name as the inherited origin. The name
        // "<default>" becomes the CTO's default variant and is kept out of the variant list.
        final ParameterTableVariantInfo variantInfo = info.getVariantsMap().computeIfAbsent(name, newName -> {
            final PTParameterVariantTO variantTO = ParameterMeta.FACTORY.createPTParameterVariantTO();
            variantTO.setName(newName);
            variantTO.setTestCaseIdDefault(newName);
            if (!isLeaf) {
                variantTO.setInheritedParameterTableFSN(fullName(pt.getPOId()));
            }

            if (newName.equals("<default>")) {
                info.getCto().setDefaultVariant(variantTO);
            } else {
                info.getCto().getVariants().add(variantTO);
            }
            return new ParameterTableVariantInfo(variantTO);
        });
        final PTParameterVariantTO ptVariantTO = variantInfo.getVariantTO();

        // Fields, classification assignments and values are applied on every call, so a later
        // table in processing order updates a TO created by an earlier one.
        setVariantTOFields(ptVariantSO, ptVariantTO, isLeaf);
        assembleAssignedClassificationDimValues(ptVariantSO, ptVariantTO, info, pt.getPOId());
        assembleParameterValues(ptVariantSO, variantInfo, info, pt, isLeaf);
    }

    /**
     * A non-empty description and a non-null execution order go to the plain field for the leaf
     * and to the inherited field for a base, so a base never overwrites the leaf's own data.
     */
    private static void setVariantTOFields(final PTVariantSO ptVariantSO, final PTParameterVariantTO ptVariantTO,
        final boolean isLeaf) {
        final String description = ptVariantSO.getDescription();
        if (!StringUtil.isEmpty(description)) {
            if (isLeaf) {
                ptVariantTO.setDescription(description);
            } else {
                ptVariantTO.setDescriptionInherited(description);
            }
        }

        final Integer executionOrder = ptVariantSO.getExecutionOrder();
        if (executionOrder != null) {
            if (isLeaf) {
                ptVariantTO.setExecutionOrder(executionOrder.intValue());
            } else {
                ptVariantTO.setExecutionOrderInherited(executionOrder.intValue());
            }
        }

        // The test case id is copied on every call, even when null, so the value of the last table
        // processed (the leaf if it has the variant) remains.
        ptVariantTO.setTestCaseId(ptVariantSO.getTcId());
    }

    /**
     * When this table assigns values to a dimension that already holds values from an earlier
     * table, those values move to the inherited side and are replaced. Example: base B assigns x
     * in D1, leaf A assigns y in D1. After B, D1 holds [x] with origin B; after A, D1 holds
     * inherited [x] from B and assigned [y].
     */
    private void assembleAssignedClassificationDimValues(final PTVariantSO variantSO, final PTParameterVariantTO variantTO,
        final ParameterTableCTOInfo info, final Long ptId) {
        final BooleanByRef hasCValues = new BooleanByRef();
        final Map<String, PTAssignedClassificationDimValuesTO> acdValueTOs = mapCDimValuesTOs(variantTO, hasCValues);
        final Set<String> dimensions = CollectionUtil.newSet(0);

        for (final PTClassificationValueSO assignedCVSO : variantSO.getAssignedClassificationValues()) {
            // The dimensions set is passed only when some earlier assignment exists; with null,
            // values are simply added to the assigned list.
            final String dimId = assembleACDValue(variantTO, info, acdValueTOs, hasCValues.toBoolean() ? dimensions : null, assignedCVSO.getId());
            dimensions.add(dimId);
            // The origin is recorded after assembleACDValue has run, so the inherited origin used
            // there still names the earlier table.
            info.getClassificationValueAttributionOrigin().put(dimId, ptId);
        }

        // A table that assigns any value replaces the whole assignment: dimensions it does not
        // assign lose their assigned values, while their inherited values stay as they were.
        if (!variantSO.getAssignedClassificationValues().isEmpty()) {
            for (final PTAssignedClassificationDimValuesTO assignedCDimValuesTO : variantTO.getClassificationValues()) {
                if (!dimensions.contains(assignedCDimValuesTO.getDimension().getId())) {
                    assignedCDimValuesTO.getAssignedValues().clear();
                }
            }
        }
    }

    /**
     * Returns the dimension id of cvId and adds the value's TO to that dimension's entry on the
     * variant, creating the entry with a new local id if it is missing.
     */
    private String assembleACDValue(final PTParameterVariantTO variantTO, final ParameterTableCTOInfo info,
        final Map<String, PTAssignedClassificationDimValuesTO> acdValueTOs, final Set<String> dimensions,
        final String cvId) {
        final ClassificationValueTO cvTO = info.getCVBulkAssembler().getOrCreateTO(cvId, null);
        final String dimId = info.getDimOfCV(cvId);
        // A value without a known dimension cannot be placed, so loading is rejected, naming the
        // table being loaded and the value id.
        if (dimId == null) {
            final String msg = String.format(E_CV_WITHOUT_CD, cvId);
            final String fullName = fullName(IdUtil.asPO(info.getCto().getId()));
            throw new OperationNotPossibleException(RejectedOperation.LOAD, fullName, msg);
        } else {
            // Create/update dimension values TO:
            final PTAssignedClassificationDimValuesTO assignedTO = acdValueTOs.computeIfAbsent(dimId, dimensionId -> {
                final PTAssignedClassificationDimValuesTO to = ParameterMeta.FACTORY.createPTAssignedClassificationDimValuesTO();
                to.setLocalId(info.getCto().createNextLocalId());
                to.setDimension(info.getCDBulkAssembler().getOrCreateTO(dimensionId, null));
                variantTO.getClassificationValues().add(to);
                return to;
            });
            // The set add is true only on the first value of a dimension within this table, so the
            // move to inherited happens once per dimension per table.
            if (dimensions != null && dimensions.add(dimId)) {
                fillAssignedClassificationDimValuesTOInheritedAndOrigin(assignedTO, assignedTO, info);
                assignedTO.getAssignedValues().clear();
            }
            assignedTO.getAssignedValues().add(cvTO);
        }
        return dimId;
    }

    private void assembleParameterValues(final PTVariantSO ptVariantSO, final ParameterTableVariantInfo variantInfo,
        final ParameterTableCTOInfo info, final IElement pt, final boolean isLeaf) {
        final PTParameterVariantTO ptVariantTO = variantInfo.getVariantTO();
        for (final PTValueSO ptValueSO : ptVariantSO.getValues()) {
            // One value TO exists per parameter id and variant; it is created with the first table
            // that gives a value and reused by later ones.
            final PTParameterValueTO ptValueTO = variantInfo.getValueTOs().computeIfAbsent(ptValueSO.getParamId(), paramId -> {
                final PTParameterValueTO to = ParameterMeta.FACTORY.createPTParameterValueTO();
                to.setLocalId(info.getCto().createNextLocalId());
                to.setParameter(info.provideParameterTO(paramId));
                ptVariantTO.getParameterValues().add(to);
                return to;
            });
            fillParameterValue(ptValueSO, ptValueTO, pt, isLeaf);
        }
    }

    /**
     * The value is always converted first; a leaf writes it as the own value, while a base writes
     * it with its full name into the inherited fields, overwriting any base processed earlier.
     */
    private void fillParameterValue(final PTValueSO ptValueSO, final PTParameterValueTO ptValueTO,
        final IElement pt, final boolean isLeaf) {
        final ExamExpressionTO valueExpressionTO = createExamExpressionTO(ptValueSO.getValue());
        if (isLeaf) {
            ptValueTO.setValue(valueExpressionTO);
            return;
        }

        ptValueTO.setInheritedParameterTableFSN(fullName(pt.getPOId()));
        ptValueTO.setInheritedValue(valueExpressionTO);
    }

    // Full names are cached per PO id.
    private String fullName(final Long poId) {
        // The parent hierarchy is fetched only on a cache miss; a repeated id reuses the stored
        // name.
        return this.fullNames.computeIfAbsent(poId, key -> {
            final ParentHierarchy parentHierarchy = AuthModelHolder.getAuthAccess().getParentHierarchy();
            return new FullNameParentHierarchyFetcher(parentHierarchy, key).fullName();
        });
    }

    private void assembleFilters(final List<PTFilterSO> filters, final ParameterTableCTOInfo info,
        final IElement ptContainerElement, final boolean isLeaf) {
        final List<PTFilterTO> filterTOs = info.getCto().getFilters();
        // Filters are appended from every table in the chain, bases first and without merging.
        // parentTableName records the defining base table and stays empty for the leaf's own
        // filters, the only ones a save keeps.
        for (final PTFilterSO filterSO : filters) {
            final PTFilterTO filterTO = ParameterMeta.FACTORY.createPTFilterTO();
            filterTO.setName(filterSO.getName());
            filterTO.setParentTableName(isLeaf ? "" : fullName(ptContainerElement.getPOId()));
            for (final PTFilterExpressionSO expressionSO : filterSO.getExpressions()) {
                final PTFilterExpressionTO expressionTO = createFilterExpressionTO(info, expressionSO);
                filterTO.getExpressions().add(expressionTO);
            }
            filterTOs.add(filterTO);
        }
    }

    /**
     * The expression id is an XML id; the element it names decides whether the expression targets
     * a parameter or a classification dimension, and any other kind stops assembly with an
     * IllegalStateException naming that kind.
     */
    private PTFilterExpressionTO createFilterExpressionTO(final ParameterTableCTOInfo info, final PTFilterExpressionSO expressionSO) {
        final PTFilterExpressionTO exprTO = ParameterMeta.FACTORY.createPTFilterExpressionTO();
        final String id = expressionSO.getId();
        final IElement iElementToFilter = modelAPI().getElementById(IdUtil.asPO(id));
        switch (iElementToFilter.getElementKind()) {
        case PARAMETER:
            exprTO.setParameter(info.getParamAssembler().getOrCreateTO(id, null));
            break;
        case CLASSIFICATION_DIMENSION:
            exprTO.setClassificationDimension(info.getCDBulkAssembler().getOrCreateTO(id, null));
            break;
        default:
            final String msg = EnumPresentationUtil.getEnglishText(iElementToFilter.getElementKind());
            throw new IllegalStateException("Illegal type of element to filter: " + msg + ".");
        }
        final List<PTVariantFilterCriterionTO> criteriaTOs = exprTO.getCriteria();
        // Criteria keep the order in which the SO lists them.
        for (final PTFilterCriterionSO criteriaSO : expressionSO.getCriteria()) {
            criteriaTOs.add(createCriteriaTO(criteriaSO));
        }
        return exprTO;
    }

    /**
     * Numeric criteria are parsed with Double.valueOf, which throws NumberFormatException for text
     * that is not a number.
     */
    private static PTVariantFilterCriterionTO createCriteriaTO(final PTFilterCriterionSO criteriaSO) {
        final PTVariantFilterCriterionTO criterionTO = ParameterMeta.FACTORY.createPTVariantFilterCriterionTO();
        criterionTO.setOperator(criteriaSO.getOperator());
        if (criteriaSO.isNum()) {
            criterionTO.setNumValue(Double.valueOf(criteriaSO.getValue()));
        } else {
            criterionTO.setStrValue(criteriaSO.getValue());
        }
        return criterionTO;
    }

    /**
     * Copies the assigned values into the inherited list, replacing whatever was inherited before.
     * The inherited origin is the table last recorded for the dimension; the only call passes the
     * same TO as target and source.
     */
    private void fillAssignedClassificationDimValuesTOInheritedAndOrigin(final PTAssignedClassificationDimValuesTO target,
        final PTAssignedClassificationDimValuesTO source, final ParameterTableCTOInfo info) {
        final Long poId = info.getClassificationValueAttributionOrigin().get(source.getDimension().getId());
        target.setInheritedParameterTableFSN(fullName(poId));
        target.getInheritedValues().clear();
        target.getInheritedValues().addAll(source.getAssignedValues());
    }

    /**
     * Indexes the variant's dimension entries by dimension id and reports through hasCValues
     * whether any entry already has assigned values; if two entries share a dimension id, the
     * later one is kept.
     */
    private static Map<String, PTAssignedClassificationDimValuesTO> mapCDimValuesTOs(final PTParameterVariantTO variantTO,
        final BooleanByRef hasCValues) {
        final List<PTAssignedClassificationDimValuesTO> values = variantTO.getClassificationValues();
        final Map<String, PTAssignedClassificationDimValuesTO> map = CollectionUtil.newMap(values.size());
        boolean hasAssigned = false;
        for (final PTAssignedClassificationDimValuesTO acdvTO : values) {
            if (!acdvTO.getAssignedValues().isEmpty()) {
                hasAssigned = true;
            }
            map.put(acdvTO.getDimension().getId(), acdvTO);
        }
        hasCValues.set(hasAssigned);
        return map;
    }
}
