/*
 * Collects enum TOs requested by other assemblers, from TYPE_IS_ENUM relations and from default
 * literals of enum-typed attributes and operation arguments, then resolves their literals and
 * attaches them. loadEnumTypesFor, collectDefaultLiterals and getOrCreateEnumTO must run before
 * assembleAll, because loadAll reads only what they have collected. loadAll widens the set step by
 * step: children of known enums become literals, and the parents of collected literals become
 * enums. assembleAll then fills the enums, attaches a filled LiteralTO for each loaded literal and
 * sorts each list by ordinal. The literalTOs cache keeps one LiteralTO object per id, whether an
 * argument or an enum asked for it first.
 */
package de.vw.exam.server.bcf.modelling.toassembler.bulk;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.util.CompareElementTOByOrdinal;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.devel.AttributePOUtil;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.common.util.TextWithLinksUtil;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorPackage;
import de.vw.exam.shared.ws1.anyeditor.EnumWithLiteralsTO;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.LiteralTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.FullnameTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.ecore.EClass;

public class EnumWithLiteralsTOBulkAssembler extends TOBulkAssembler<EnumWithLiteralsTO> {

    /**
     * Keyed by the PO id of an attribute or operation element, valued with the XML ids of the
     * enums it is typed with; filled by loadEnumTypesFor.
     */
    private final Map<Long, Set<String>> enumTypes = new HashMap<Long, Set<String>>();
    /**
     * PO ids of literals to load: the default literals collected beforehand plus the children of
     * every known enum found in loadAll.
     */
    private final Set<Long> collectedLiteralIds = new HashSet<Long>();
    /**
     * Stays null when loadAll returns early; assembleAll treats null as "no literals to attach".
     */
    private Map<Long, IElement> literalPOs = null;
    private CompareElementTOByOrdinal compareByOrdinal = null;
    /**
     * Shared by both getOrCreateLiteralTO overloads, so an argument's default literal and the
     * enum's literal list hold the same object.
     */
    private final Map<String, LiteralTO> literalTOs = new HashMap<String, LiteralTO>();

    public EnumWithLiteralsTOBulkAssembler(final String sessionId, final HasModelAPI hasModelAPI,
        final TOBulkAssembler<?> master) {
        super(sessionId, hasModelAPI, ElementKind.ENUM.getSingleton(), false, EnumWithLiteralsTOBulkAssembler.class,
            master);
    }

    public static EnumWithLiteralsTOBulkAssembler getAsSiblingOf(final TOBulkAssembler<?> master,
        final String sessionId, final HasModelAPI hasModelAPI) {
        EnumWithLiteralsTOBulkAssembler slave =
            master == null ? null : master.getSibling(EnumWithLiteralsTOBulkAssembler.class);
        if (slave == null) {
            slave = new EnumWithLiteralsTOBulkAssembler(sessionId, hasModelAPI, master);
        }
        return slave;
    }

    @Override
    public EnumWithLiteralsTO createTO(final EClass eClass) {
        return AnyEditorMeta.FACTORY.createEnumWithLiteralsTO();
    }

    @Override
    protected void loadAll() {
        // With nothing requested, literalPOs and compareByOrdinal stay null.
        if (getTOId2TO().isEmpty() && collectedLiteralIds.isEmpty()) {
            return;
        }
        // Starts with the enums requested so far and grows as parents of collected literals are
        // found.
        final Set<Long> enumPOIDs = IdUtil.xmlAsPOSet0(getTOId2TO().keySet());
        boolean modified = true;
        // Repeats until a pass finds no new parent enum. Example: only a default literal L of enum
        // E was collected; pass one loads L, adds E and creates its TO; pass two loads E's other
        // literals as children, finds no new parent and stops.
        while (modified) {
            modified = false;
            final Map<Long, IElement> literalVersionPOs =
                modelAPI.findElementsByParentId(enumPOIDs, null, false);
            for (final IElement literalPO : literalVersionPOs.values()) {
                // Only the side effect of add matters; the set drops duplicates.
                if (collectedLiteralIds.add(IdUtilElement.asPO(literalPO))) {
                }
            }
            final Set<Long> allIds = new HashSet<Long>(enumPOIDs.size() + collectedLiteralIds.size());
            allIds.addAll(enumPOIDs);
            allIds.addAll(collectedLiteralIds);
            // Visibilities for enums and literals are collected together before the literals are
            // fetched.
            AuthModelHolder.getAuthModel().collectVisibilities(allIds, null);
            // Reassigned on every pass with all collected ids, so after the loop it holds the
            // last, complete result.
            literalPOs =
                modelAPI.getElementsById(collectedLiteralIds, ElementKind.ENUM_LITERAL, true);
            for (final IElement literalPO : literalPOs.values()) {
                final Long parentId = literalPO.getParentId();
                if (IdUtil.isNull(parentId)) {
                    continue;
                }
                if (!enumPOIDs.add(parentId)) {
                    continue; // Enum wurde bereits in die Collection aufgenommen
                }
                // An empty enum TO is registered so that super.assembleAll fills it.
                getOrCreateEnumTO(IdUtil.asXML(parentId));
                modified = true;
            }
        }
        // Built from the final literal set and used in assembleAll to order each enum's literal
        // list.
        compareByOrdinal = new CompareElementTOByOrdinal(literalPOs.values());
    }

    @Override
    public Collection<EnumWithLiteralsTO> assembleAll() {
        // This runs the overridden loadAll and then fills every enum TO, before literals are
        // attached.
        final Collection<EnumWithLiteralsTO> result = super.assembleAll();
        if (literalPOs == null) {
            return result;
        }
        for (final Map.Entry<Long, IElement> entry : literalPOs.entrySet()) {
            final IElement literalPO = entry.getValue();
            final Long parentId = literalPO.getParentId();
            if (IdUtil.isNull(parentId)) {
                continue;
            }
            // loadAll registered an enum TO for each literal's parent, so the lookup finds it.
            final EnumWithLiteralsTO enumWithLiteralsTO = getTO(IdUtil.asXML(parentId));
            final Long literalId = entry.getKey();
            final String literalTOId = IdUtil.asXML(literalId);
            // Reuses a literal already in this enum's list, so the same literal is not added
            // twice.
            final LiteralTO literalTO = getOrCreateLiteralTO(literalTOId, enumWithLiteralsTO);
            fillElementTO(literalTO, literalPO.getElementKind(), literalPO);
        }
        for (final EnumWithLiteralsTO enumWithLiteralsTO : getTOId2TO().values()) {
            ECollections.sort(enumWithLiteralsTO.getLiterals(), compareByOrdinal);
        }
        return result;
    }

    @Override
    protected void fillTO(final EnumWithLiteralsTO to, final IFullNameFetcher fullName, final IElement element) {
        fillElementTO(to, element.getElementKind(), element);
        // The display text of the parent's full name is set only when it can be resolved.
        final FullnameTO parentFullname = getFullNameTO(element.getParentId());
        if (parentFullname != null) {
            to.setParentFullname(parentFullname.getDisplayText());
        }
    }

    /**
     * Looks in the enum's own list first, then in the cache; a cached literal created earlier for
     * an argument is attached to the enum here rather than copied.
     */
    private LiteralTO getOrCreateLiteralTO(final String literalTOId,
        final EnumWithLiteralsTO enumWithLiteralsTO) {
        for (final LiteralTO literalTO : enumWithLiteralsTO.getLiterals()) {
            if (literalTOId.equals(literalTO.getId())) {
                return literalTO;
            }
        }
        LiteralTO literalTO = literalTOs.get(literalTOId);
        if (literalTO == null) {
            literalTO = BaseMeta.FACTORY.createLiteralTO();
            literalTO.setId(literalTOId);
            enumWithLiteralsTO.getLiterals().add(literalTO);
            literalTOs.put(literalTOId, literalTO);
        } else {
            enumWithLiteralsTO.getLiterals().add(literalTO);
        }
        return literalTO;
    }

    /**
     * Creates a literal TO that belongs to no enum and is held only in the cache; assembleAll
     * later attaches and fills it if its id was loaded as a literal.
     */
    public LiteralTO getOrCreateLiteralTO(final String literalTOId) {
        LiteralTO literalTO = getLiteralTO(literalTOId);
        if (literalTO == null) {
            literalTO = BaseMeta.FACTORY.createLiteralTO();
            literalTO.setId(literalTOId);
            literalTOs.put(literalTOId, literalTO);
        }
        return literalTO;
    }

    /**
     * Records each TYPE_IS_ENUM relation's target enum under its source PO id and registers an
     * enum TO for it.
     */
    public void loadEnumTypesFor(final Set<Long> poIds) {
        final List<XmElementRelationPO> relations =
            modelAPI.findRelation(poIds, null, RelationKind.TYPE_IS_ENUM);
        for (final XmElementRelationPO rel : relations) {
            final Long fromId = IdUtilPO.fromAsPO(rel);
            final String enumId = IdUtilPO.toAsXML(rel);
            getOrCreateEnumTO(enumId, fromId);
        }
    }

    public void getOrCreateEnumTO(final String enumId, final Long forPOId) {
        // Null enum ids are ignored, and a repeated id collapses in the set.
        if (!IdUtil.isNull(enumId)) {
            Set<String> assigned = enumTypes.get(forPOId);
            if (assigned == null) {
                assigned = new HashSet<String>(1);
                enumTypes.put(forPOId, assigned);
            }
            assigned.add(enumId);
            getOrCreateEnumTO(enumId);
        }
    }

    public void getOrCreateEnumTO(final String enumId) {
        // The guard is needed because getOrCreateTO throws NonExistentElementException on a null
        // id.
        if (!IdUtil.isNull(enumId)) {
            getOrCreateTO(enumId, AnyEditorPackage.Literals.ENUM_WITH_LITERALS_TO);
        }
    }

    /**
     * Returns a new list, empty when nothing was recorded; the order follows the HashSet.
     */
    public List<String> getEnumTypes(final long poId) {
        final Set<String> knownTypes = enumTypes.get(IdUtil.asPO(poId));
        final List<String> result =
            knownTypes != null ? new ArrayList<String>(knownTypes) : new ArrayList<String>();
        return result;
    }

    /**
     * Only elements with version detail are inspected; this must run before assembleAll so the ids
     * reach loadAll.
     */
    public void collectDefaultLiterals(final Collection<IElement> elements) {
        for (final IElement element : elements) {
            if (element.hasVersionDetail()) {
                final XmElementDetailPO detailPO = element.getDetail();
                collectDefaultLiteralsOfAttribute(detailPO);
                collectDefaultLiteralsOfOperations(detailPO);
            }
        }
    }

    private void collectDefaultLiteralsOfAttribute(final XmElementDetailPO childPO) {
        if (!ElementKindUtil.ELEMENT_REPRESENTING_AN_ATTRIBUTE_OF_A_CLASS.contains(childPO
            .getElementKind())) {
            return;
        }

        final PythonType pyType = AttributePOUtil.getPyType(childPO);
        // Only enum-typed attributes with a default value contribute.
        if (pyType == null || pyType != PythonType.ENUM) {
            return;
        }
        final String defaultValue = AttributePOUtil.getDefaultValue(childPO);
        if (defaultValue == null) {
            return;
        }
        // Every reference found in the default value text is added as a literal id.
        collectedLiteralIds.addAll(TextWithLinksUtil.fetchReferences(defaultValue));
    }

    private void collectDefaultLiteralsOfOperations(final XmElementDetailPO childPO) {
        if (!ElementKindUtil.ELEMENT_OPERATION_PERSISTENT.contains(childPO.getElementKind())) {
            return;
        }

        // Each enum-typed argument with a non-empty default literal adds that literal's PO id.
        final OpOperationSO operationSO = SOGetterSetter.getOperationSO(null, childPO);
        for (final OpArgumentSO argSO : operationSO.getArgs()) {
            if (argSO.getPyType() == PythonType.ENUM) {
                if (!argSO.getDefaultLiteral().isEmpty()) {
                    collectedLiteralIds.add(IdUtil.asPO(argSO.getDefaultLiteral()));
                }
            }
        }

    }

    /**
     * Returns null until one of the getOrCreateLiteralTO overloads has created the literal.
     */
    public LiteralTO getLiteralTO(final String literalTOId) {
        final LiteralTO literalTO = literalTOs.get(literalTOId);
        return literalTO;
    }

}
