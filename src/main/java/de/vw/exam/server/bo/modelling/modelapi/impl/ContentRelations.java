/*
 * Keeps the stored relations that an element version's serialized content implies in step with
 * that content. Callers pass either one freshly stored content object to update(em, version, kind,
 * so), or a whole detail PO to update(em, version). The second form unpacks every serialized part
 * of the detail and feeds each non-null part to the first. For each content object the allowed
 * relation kinds are narrowed by what the content is, the version's rows of those kinds are
 * bulk-deleted, and one row is written per referred element, using the kind with the fewest
 * possible target kinds. TARGET_KINDS is filled once in the static block and is only read
 * afterwards.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.data.design.po.mappings.XmVariableMappingPO;
import de.vw.exam.server.data.design.po.modeldoc.XmRelationDiagramPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractCompositionPO;
import de.vw.exam.server.data.design.po.testdesign.XmParameterSetPO;
import de.vw.exam.server.data.design.po.testexecution.XmTestCampaignPO;
import de.vw.exam.server.data.design.po.testexecution.XmTestGroupPO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.data.design.so.common.ReferenceFinderFactory;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.data.design.so.pm.PMParameterSetSO;
import de.vw.exam.server.data.design.so.pt.PTParameterTableSO;
import de.vw.exam.server.data.design.so.rq.RQSynchronizationContextSO;
import de.vw.exam.server.data.design.so.rq.RqMeta;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.FullNameStringFetcher;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.RelationKindMapper;
import de.vw.exam.shared.ws1.basetypes.devel.RelationKindUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

/**
 * The relations that follow from the serialized content of an element version (diagrams, calls of
 * test groups, parameters of tables, parameter sets of compositions, configurations of campaigns,
 * ...; all relation kinds but {@link RelationKindUtil#REAL_RELATIONS}
 * except those of stereotype values, typed members and domains): each element the content refers to
 * gives one relation of the most specific such kind that may run between the two kinds. Parameter
 * values (tables, sets) give the relations to parameters, the other content (implementations) the
 * rest.
 */
final class ContentRelations {

	/** content relation kinds that come from other data than the detail's serialized objects */
	private static final Set<RelationKind> NOT_FROM_DETAIL = EnumSet.of(RelationKind.ASSIGNED_STEREOTYPE,
			RelationKind.DEFAULT_LITERAL, RelationKind.TYPE_IS_ENUM, RelationKind.DOMAIN_TO_DOMAIN);

	/** per relation kind: the number of element kinds it may end at (fewer = more specific) */
	private static final Map<RelationKind, Integer> TARGET_KINDS = new EnumMap<>(RelationKind.class);

	static {
		// Counts, for each relation kind, how many element kinds list it among their incoming
		// kinds. A kind that may end at two element kinds gets 2, one allowed at a single kind
		// gets 1, and a kind that no element kind accepts gets no entry. mostSpecific only looks
		// up kinds taken from getInRelationKinds, so every kind it looks up has an entry.
		for (ElementKind kind : ElementKind.values()) {
			for (RelationKind relationKind : RelationKindMapper.getInRelationKinds(kind)) {
				TARGET_KINDS.merge(relationKind, Integer.valueOf(1), Integer::sum);
			}
		}
	}

	private ContentRelations() {
	}

	/**
	 * @return the content relation kinds that may start at elements of the kind
	 */
	static Set<RelationKind> kindsFrom(ElementKind kind) {
		// Starts from every kind that may leave elements of this kind, then strips the real
		// relations and the four kinds fed from other data. What is left are the kinds derived
		// from serialized detail content. update narrows the returned set in place with retainAll
		// and removeAll, so it must be a modifiable set.
		Set<RelationKind> result = RelationKindMapper.getOutRelationKinds(kind);
		result.removeAll(RelationKindUtil.REAL_RELATIONS);
		result.removeAll(NOT_FROM_DETAIL);
		return result;
	}

	/**
	 * Replaces the content relations of the version by those its new serialized content gives.
	 *
	 * @param version the key of the stored version
	 * @param kind its element kind
	 * @param so the content just stored in its detail (an SO, or the text of a Python body)
	 */
	static void update(EntityManager em, IdObjBranchVersion version, ElementKind kind, Object so) {
		Set<RelationKind> kinds = kindsFrom(kind);
		// parameter values (of a table or set) give the relations to the parameters, an element's
		// other content (its implementation) the others
		if (so instanceof PTParameterTableSO || so instanceof PMParameterSetSO) {
			kinds.retainAll(RelationKindUtil.PARAMETER_TABLE_PO_REFERS_ANY);
		} else {
			// The delete below only touches the kinds left here. So when the second update stores
			// several contents of one detail one after the other, a parameter table and an
			// implementation never delete each other's rows.
			kinds.removeAll(RelationKindUtil.PARAMETER_TABLE_PO_REFERS_ANY);
		}
		// the signature of an operation is no content: its implementation gives the references
		if (kinds.isEmpty() || so instanceof OpOperationSO) {
			// Nothing is deleted on this early return, so the existing rows of an operation
			// signature, or of a kind without content relations, stay as they are.
			return;
		}
		// Flushes pending changes first, because the bulk JPQL delete runs straight against the
		// database. Without the flush, relation rows persisted earlier in this unit of work would
		// escape the delete.
		em.flush();
		// Removes every row of this version that has one of the remaining kinds, whatever it
		// points to. The loop below then writes the complete new set, so a reference dropped from
		// the content loses its row.
		em.createQuery("DELETE FROM XmElementRelationPO R WHERE R.id.fromElementId = :e AND R.id.fromBranchId = :b" //$NON-NLS-1$
				+ " AND R.id.fromVersionId = :v AND R.id.relationTypeImpl IN :k") //$NON-NLS-1$
				.setParameter("e", Long.valueOf(version.getElementId())) //$NON-NLS-1$
				.setParameter("b", Integer.valueOf(version.getBranchId())) //$NON-NLS-1$
				.setParameter("v", Integer.valueOf(version.getVersionId())) //$NON-NLS-1$
				.setParameter("k", ModelElement.kindValues(kinds)).executeUpdate(); //$NON-NLS-1$
		// These are the ids the content refers to. The version's own element id is removed, so no
		// relation ever runs from a version to its own element.
		Set<Long> referred = ReferenceFinderFactory.collectReferences(so);
		referred.remove(Long.valueOf(version.getElementId()));
		// With no references left, the old rows are already deleted and nothing is written, so
		// emptied content ends with no content relations of these kinds.
		if (referred.isEmpty()) {
			return;
		}
		// Resolves the kind of every referred id in one query. Ids that name no element are not in
		// the result and get no relation, unless the configuration lookup below finds them.
		Map<Long, ElementKind> targets = new LinkedHashMap<>();
		for (Object[] target : em.createQuery("SELECT E.id, E.elementKindImpl FROM XmElementPO E WHERE E.id IN :ids", //$NON-NLS-1$
				Object[].class).setParameter("ids", new ArrayList<>(referred)).getResultList()) { //$NON-NLS-1$
			// Both columns are read through Number, which accepts whichever numeric wrapper the
			// query returns. The stored kind value is then mapped back through ElementKind.get.
			targets.put(Long.valueOf(((Number) target[0]).longValue()), ElementKind.get(((Number) target[1]).intValue()));
		}
		// model configurations (of test campaigns' calls) are no elements but share their ids
		if (kinds.contains(RelationKind.TEST_CAMPAIGN_REFERS_VERSION_CONFIG)) {
			// The same ids are looked up as version configurations only when the content's kinds
			// allow a campaign-to-configuration relation. A hit replaces any element entry under
			// that id with VERSION_CONFIG.
			for (Long config : em.createQuery("SELECT C.id FROM XmVersionConfigPO C WHERE C.id IN :ids", Long.class) //$NON-NLS-1$
					.setParameter("ids", new ArrayList<>(referred)).getResultList()) { //$NON-NLS-1$
				targets.put(config, ElementKind.VERSION_CONFIG);
			}
		}
		for (Map.Entry<Long, ElementKind> target : targets.entrySet()) {
			// A target whose kind no remaining relation kind may end at gets null here and is
			// skipped without a row.
			RelationKind relationKind = mostSpecific(kinds, target.getValue());
			if (relationKind != null) {
				IdRelation id = new IdRelation(version.getElementId(), version.getBranchId(), version.getVersionId(),
						target.getKey().longValue(), relationKind);
				// the bulk delete above removed the row; an instance this work read before is stale
				XmElementRelationPO stale = em.find(XmElementRelationPO.class, id);
				if (stale != null) {
					em.detach(stale);
				}
				// The new row carries only its composite key: the source version, the target
				// element id and the chosen kind.
				em.persist(new XmElementRelationPO(id));
			}
		}
	}

	/**
	 * Replaces the content relations of a stored version by those the content of its detail gives
	 * (for versions stored as whole POs, whose content may have been set directly).
	 */
	static void update(EntityManager em, IElementVersionPO version) {
		// Returns early for a version that is no detail PO, or whose kind has no content relation
		// kinds at all. Nothing is deleted in either case.
		ElementKind kind = version.getElementKind();
		if (!(version instanceof XmElementDetailPO) || kindsFrom(kind).isEmpty()) {
			return;
		}
		XmElementDetailPO detail = (XmElementDetailPO) version;
		IFullNameFetcher fullName = new FullNameStringFetcher(detail.getName());
		// Each serialized part of the detail is decoded into its own object. One detail may yield
		// several parts, for example an implementation and a parameter table, and each part then
		// replaces only the kinds it owns.
		List<Object> contents = new ArrayList<>();
		if (detail instanceof XmTestGroupPO) {
			contents.add(SOGetterSetter.getGroupSO(fullName, detail));
		}
		if (detail instanceof XmRelationDiagramPO) {
			contents.add(SOGetterSetter.getRelationshipDiagramSO(fullName, detail));
		}
		if (detail instanceof XmVariableMappingPO) {
			contents.add(SOGetterSetter.getVariableMappingSO(fullName, detail));
		}
		if (detail instanceof XmParameterSetPO) {
			contents.add(SOGetterSetter.getParameterSetSO(fullName, detail));
		}
		if (detail instanceof XmAbstractCompositionPO) {
			contents.add(SOGetterSetter.getCompositionSO(fullName, detail));
		}
		if (detail instanceof XmTestCampaignPO) {
			contents.add(SOGetterSetter.getTestCampaignSO(fullName, detail));
		}
		if (detail instanceof XmPackagePO) {
			// the synchronization context refers to its configuration; without one no relation
			RQSynchronizationContextSO context = SOGetterSetter.getSyncContextSO(fullName, detail);
			// When no context is stored, a freshly created empty context is passed instead of
			// null. The update therefore still runs and deletes the package's previous
			// configuration rows rather than leaving them.
			contents.add(context != null ? context : RqMeta.FACTORY.createRQSynchronizationContextSO());
		}
		if (ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_PARAMETER_TABLE.contains(kind)) {
			contents.add(SOGetterSetter.getParameterTableSO(fullName, detail));
		}
		// Only one implementation form is read, chosen by the stored implemented-as kind. A Python
		// body is read only for operations, and it is passed on as plain text.
		XmImplementedAsKind implementedAs = SOGetterSetter.getImplementAsKind(detail);
		if (implementedAs == XmImplementedAsKind.ACTIVITY_DIAGRAM) {
			contents.add(SOGetterSetter.getActivityDiagramSO(fullName, detail));
		} else if (implementedAs == XmImplementedAsKind.SEQUENCE_DIAGRAM) {
			contents.add(SOGetterSetter.getSequenceDiagramSO(fullName, detail));
		} else if (implementedAs == XmImplementedAsKind.PYTHON_BODY && detail instanceof XmOperationPO) {
			contents.add(SOGetterSetter.getPythonBody(fullName, (XmOperationPO) detail));
		}
		for (Object content : contents) {
			// Parts for which a getter returned null are skipped, so their existing rows are left
			// untouched.
			if (content != null) {
				update(em, detail.getId(), kind, content);
			}
		}
	}

	/**
	 * Among the kinds allowed here that the target kind accepts, picks the one with the smallest
	 * TARGET_KINDS count. Example: for candidates counted 5 and 2, the kind counted 2 wins. On a
	 * tie the candidate met first in getInRelationKinds order is kept. A null target kind gives
	 * null, so the caller writes no row.
	 */
	private static RelationKind mostSpecific(Set<RelationKind> kinds, ElementKind targetKind) {
		RelationKind result = null;
		if (targetKind == null) {
			return null;
		}
		for (RelationKind candidate : RelationKindMapper.getInRelationKinds(targetKind)) {
			if (kinds.contains(candidate)
					&& (result == null || TARGET_KINDS.get(candidate).intValue() < TARGET_KINDS.get(result).intValue())) {
				result = candidate;
			}
		}
		return result;
	}
}
