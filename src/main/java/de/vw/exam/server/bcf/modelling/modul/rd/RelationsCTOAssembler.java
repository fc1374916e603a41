/*
 * For each requested element, builds a reference context that lists the element's relations,
 * grouped by relationship kind and direction. The public assemble queries the outgoing and
 * incoming relations in batches. It then preloads every element at the far end of those relations,
 * together with its children and its visibility. Finally the private assemble creates one context
 * per id, and addRelation files each relation into the context of the requested end.
 */
package de.vw.exam.server.bcf.modelling.modul.rd;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.basetypes.Direction;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.RelationKindMapper;
import de.vw.exam.shared.ws1.rd.RDReferredMainElementTO;
import de.vw.exam.shared.ws1.rd.RDRelationsCTO;
import de.vw.exam.shared.ws1.rd.RDRelationsTO;
import de.vw.exam.shared.ws1.rd.RelationDiagramMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelationsCTOAssembler extends RelationshipDiagramReferencedAssembler {

	public RelationsCTOAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	public List<RefContextTO> assemble(List<RelationshipKind> types, Direction direction, List<String> toIds) {
		Set<RelationKind> relationTypes = RelationKindMapper.getRelationKindsAffected(types);
		Direction dir = direction;
		// parameterization relations are stored in the opposite direction
		if (types != null && types.size() == 1 && types.get(0) == RelationshipKind.PARAMETERIZATION) {
			// Example: a request for PARAMETERIZATION alone with INCOMING queries the stored
			// OUTGOING side. BOTH and null are left unchanged.
			if (Direction.INCOMING == direction) {
				dir = Direction.OUTGOING;
			} else if (Direction.OUTGOING == direction) {
				dir = Direction.INCOMING;
			}
		}
		List<Long> poIds = IdUtil.xmlAsPOList0(toIds);
		AuthModelHolder.getAuthModel().checkVisible(poIds);
		AuthModelHolder.getAuthModel().checkDeleted(poIds);
		// allIds collects the far end of every relation found: the target of an outgoing relation,
		// the source of an incoming one. A null direction queries both sides, like BOTH.
		Set<Long> allIds = new HashSet<>();
		List<XmElementRelationPO> outRelations = Collections.emptyList();
		List<XmElementRelationPO> inRelations = Collections.emptyList();
		if (dir == null || dir == Direction.BOTH || dir == Direction.OUTGOING) {
			outRelations = modelAPI.findRelation(poIds, null, relationTypes);
			for (XmElementRelationPO relPo : outRelations) {
				allIds.add(IdUtilPO.toAsPO(relPo));
			}
		}
		if (dir == null || dir == Direction.BOTH || dir == Direction.INCOMING) {
			inRelations = modelAPI.findRelation(null, poIds, relationTypes);
			for (XmElementRelationPO relPo : inRelations) {
				allIds.add(IdUtilPO.fromAsPO(relPo));
			}
		}
		// Requested ids that are not already a far end are added so they get loaded too. They are
		// also kept in noChildren, so their children are skipped. A requested id that is also a
		// far end keeps its children.
		Set<Long> noChildren = new HashSet<>();
		for (Long poId : poIds) {
			if (allIds.add(poId)) {
				noChildren.add(poId);
			}
		}

		// loadReferredElements returns the set to continue with, so it replaces allIds before the
		// noChildren ids are removed.
		allIds = loadReferredElements(allIds);
		allIds.removeAll(noChildren);
		loadChildren(allIds);
		AuthModelHolder.getAuthModel().collectVisibilities(allIds, null);
		return assemble(toIds, inRelations, outRelations);
	}

	/**
	 * Creates one context per toId, in request order. mapResult finds each context again by the
	 * XML id of a relation's requested end. The outgoing and incoming maps hold at most one
	 * RDRelationsTO per element and kind, one map for each query side.
	 */
	private List<RefContextTO> assemble(List<String> toIds, List<XmElementRelationPO> inRelations, List<XmElementRelationPO> outRelations) {
		List<Long> poIds = IdUtil.xmlAsPOList0(toIds);
		AuthModelHolder.getAuthModel().collectVisibilities(poIds, null);
		List<RefContextTO> refContextTOs = new ArrayList<>(toIds.size());
		Map<String, RefContextTO> mapResult = new HashMap<>(toIds.size());
		for (String toId : toIds) {
			RDRelationsCTO cto = assembleRdRelationsTO(toId);
			RefContextTO refContextTO = AnyEditorMeta.FACTORY.createRefContextTO();
			refContextTO.setContextResident(cto);
			refContextTOs.add(refContextTO);
			mapResult.put(toId, refContextTO);
		}
		Map<String, EnumMap<RelationshipKind, RDRelationsTO>> outgoing = new HashMap<>();
		for (XmElementRelationPO relPo : outRelations) {
			addRelation(mapResult, outgoing.computeIfAbsent(IdUtilPO.fromAsXML(relPo), k -> new EnumMap<>(RelationshipKind.class)), relPo, false);
		}
		Map<String, EnumMap<RelationshipKind, RDRelationsTO>> incoming = new HashMap<>();
		for (XmElementRelationPO relPo : inRelations) {
			addRelation(mapResult, incoming.computeIfAbsent(IdUtilPO.toAsXML(relPo), k -> new EnumMap<>(RelationshipKind.class)), relPo, true);
		}
		return refContextTOs;
	}

	/**
	 * Relations whose far end is not visible are dropped, as are those for which getFilledRefTO
	 * yields null. A kept relation adds the far end both to the source context's pool and to that
	 * context's group for the relation's kind.
	 */
	private void addRelation(Map<String, RefContextTO> mapResult, EnumMap<RelationshipKind, RDRelationsTO> mapRelations, XmElementRelationPO relPo, boolean isIncoming) {
		String fromPOId = IdUtilPO.fromAsXML(relPo);
		String toPOId = IdUtilPO.toAsXML(relPo);
		String referredTOId = isIncoming ? fromPOId : toPOId;
		String sourceTOId = isIncoming ? toPOId : fromPOId;
		if (!AuthModelHolder.getAuthModel().isVisible(IdUtil.asPO(referredTOId))) {
			return;
		}
		RDReferredMainElementTO refTO = getFilledRefTO(referredTOId, sourceTOId);
		if (refTO != null) {
			RefContextTO ctx = mapResult.get(sourceTOId);
			ctx.getContainedElementsPool().add(refTO);

			// Parameterization relations are stored reversed, so the flag is flipped. A
			// parameterization found among incoming relations gets incoming false.
			boolean isOutGoing = !isIncoming;
			RelationshipKind kind = RelationKindMapper.getRelationshipKind(relPo.getId().getRelationType());
			if (RelationshipKind.PARAMETERIZATION.equals(kind)) {
				isOutGoing = isIncoming;
			}
			List<RDRelationsTO> relations = ((RDRelationsCTO) ctx.getContextResident()).getRelations();
			RDRelationsTO relTo = assembleRelationTO(mapRelations, kind, !isOutGoing, relations);
			relTo.getReferenced().add(refTO);
		}
	}

	/**
	 * Gets the group for the kind, or creates it on first use. A new group is stored in the map
	 * and also appended to the CTO's relation list. Later relations of that kind only add
	 * referenced elements and keep the first group's direction flag.
	 */
	private static RDRelationsTO assembleRelationTO(EnumMap<RelationshipKind, RDRelationsTO> map, RelationshipKind relationshipKind, boolean incoming, List<RDRelationsTO> relationsToAddTo) {
		RDRelationsTO relTo = map.get(relationshipKind);
		if (relTo == null) {
			relTo = RelationDiagramMeta.FACTORY.createRDRelationsTO();
			relTo.setRelation(relationshipKind);
			relTo.setIncoming(incoming);
			map.put(relationshipKind, relTo);
			relationsToAddTo.add(relTo);
		}
		return relTo;
	}

}
