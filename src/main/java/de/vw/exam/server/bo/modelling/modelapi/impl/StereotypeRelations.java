/*
 * Keeps the ASSIGNED_STEREOTYPE relations of one element version in step with the stereotype ids
 * in its serialized tag assignments. The update method first collects the wanted stereotype ids.
 * It then deletes each stored relation whose target is not among them, and persists a relation for
 * every wanted id still left over.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.bo.modelling.modelapi.vc.ElementVersions;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.EntityManager;

/**
 * The relations {@link RelationKind#ASSIGNED_STEREOTYPE} of an element version follow from its
 * tag assignments (the stereotype values stored in the version): one relation to each assigned
 * stereotype. Writers only change the tag assignments; readers find the assignments by these
 * relations.
 */
final class StereotypeRelations {

	private StereotypeRelations() {
	}

	/**
	 * Makes the stored relations of the version match its tag assignments.
	 */
	static void update(EntityManager em, XmElementVersionPO version) {
		IdObjBranchVersion key = version.getId();
		String stored = version.getStereoValSerialized();
		Set<Long> assigned = new LinkedHashSet<>();
		// A null or empty serialized value means no stereotypes are wanted, so every stored
		// relation of this kind is deleted below.
		if (stored != null && !stored.isEmpty()) {
			TagAssignmentsSO so = SOGetterSetter.getTagAssignmentsSO(null, version);
			for (TagStereotypeAssignmentSO assignment : so.getAssignedStereotypes()) {
				Long stereotypeId = IdUtil.asPO(assignment.getStereoId());
				// Ids that IdUtil.isNull rejects are skipped, and the set drops duplicates, so
				// each stereotype gets at most one relation.
				if (!IdUtil.isNull(stereotypeId)) {
					assigned.add(stereotypeId);
				}
			}
		}
		for (XmElementRelationPO relation : ElementVersions.relationsFrom(em, key,
				Collections.singleton(RelationKind.ASSIGNED_STEREOTYPE))) {
			// Removing from the set keeps an existing relation and also marks its stereotype as
			// already related. E.g. wanted {5, 7} with stored targets 5 and 9: the relation to 9
			// is deleted and only 7 is left to persist.
			if (!assigned.remove(Long.valueOf(relation.getId().getToElementId()))) {
				em.remove(relation);
			}
		}
		for (Long stereotypeId : assigned) {
			// Only stereotypes that exist as elements get a relation; unknown ids are silently
			// dropped.
			if (em.find(XmElementPO.class, stereotypeId) != null) {
				em.persist(new XmElementRelationPO(new IdRelation(key.getElementId(), key.getBranchId(),
						key.getVersionId(), stereotypeId.longValue(), RelationKind.ASSIGNED_STEREOTYPE)));
			}
		}
	}
}
