/*
 * Builds a RefContextTO for one element whose resident is a RelationPropertiesCTO holding a nested
 * tree of either incoming or outgoing relations. assemble checks that the element is visible and
 * fills the resident from the loaded element. It groups the relation POs from InheritanceUtil by
 * the end that points back toward the start, then loads the related elements into a shared pool
 * and authorizes them. assembleRecursively then walks that grouping from the start id and nests
 * one RelationTO per relation whose far end is in the pool. The grouping map, the element lookup
 * and the visited set are built per call and passed down rather than kept in fields.
 */
package de.vw.exam.server.bcf.modelling.modul.modeler;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.shared.modelapi.util.InheritanceUtil;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.RelationKindMapper;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.RelationPropertiesCTO;
import de.vw.exam.shared.ws1.properties.RelationTO;
import de.vw.exam.shared.ws1.types.FullnameTO;
import de.vw.exam.shared.ws1.types.NameTO;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** This assembler builds the complete structure of
 * (derived) relations for a single element only.<br>
 * <br>
 * Only relation types that are specified as relationKinds will contribute as a DERIVED relation.<br>
 * 
 */
public class RelationTreeAssembler extends ElementTOAssembler {

	public RelationTreeAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	public RefContextTO assemble(boolean isIncoming, String elementToId, Collection<ElementKind> possibleElementKinds,
			Collection<RelationKind> relationKinds) {
		Long elementId = IdUtil.asPO(elementToId);
		// The same set is used for the visibility check, for both collect calls and for the final
		// element load below.
		Set<Long> elementIds = CollectionUtil.newSet(0);
		elementIds.add(elementId);
		// authorization
		AuthModelHolder.getAuthModel().checkVisible(elementIds);

		RefContextTO context = AnyEditorMeta.FACTORY.createRefContextTO();

		// build recursive relation model for element with given id
		RelationPropertiesCTO cto = PropertiesMeta.FACTORY.createRelationPropertiesCTO();
		context.setContextResident(cto);
		IElement elm = modelAPI.getElementById(elementId, possibleElementKinds, false);
		elm.getVersion(); // assert!
		fillElementTO(cto, elm.getElementKind(), elm);

		FullnameTO fn = getPackageName(elm);
		NameTO n = createNameTO(elm.getName(), elementToId);
		// The resident's display name joins the element name and the package full name, so display
		// texts X and P give "X - P".
		cto.setName(NameUtil.createSimpleNameTO(n.getDisplayText() + " - " + fn.getDisplayText()));

		// build tree structure with relation pos as map
		InheritanceUtil util = new InheritanceUtil(modelAPI);
		Map<String, List<XmElementRelationPO>> tree = new HashMap<String, List<XmElementRelationPO>>();
		// For incoming relations the map is keyed by each relation's target id, so looking up an
		// element id yields the relations that arrive at it; for outgoing relations it is keyed by
		// source id. assembleRecursively then follows the opposite end to move one level further
		// out.
		if (isIncoming) {
			List<XmElementRelationPO> loaded = util.collectDerived(elementIds, relationKinds);
			for (XmElementRelationPO rel: loaded) {
				String to = IdUtilPO.toAsXML(rel);
				List<XmElementRelationPO> list = CollectionUtil.getList(tree, to, 0);
				list.add(rel);
			}
		} else {
			List<XmElementRelationPO> loaded = util.collectBases(elementIds, relationKinds);
			for (XmElementRelationPO rel: loaded) {
				String from = IdUtilPO.fromAsXML(rel);
				List<XmElementRelationPO> list = CollectionUtil.getList(tree, from, 0);
				list.add(rel);
			}
		}

		// load and authorization
		Map<Long, IElement> pos = modelAPI.getElementsById(elementIds);
		AuthModelHolder.getAuthModel().collectVisibilities(pos.keySet(), pos);
		BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(sessionId, hasModelAPI);
		List<BrowserElementTO> elementList = assembler.assembleFromElements(pos.values());

		Map<String, BrowserElementTO> elementMap = new HashMap<String, BrowserElementTO>();
		for (BrowserElementTO elem: elementList) {
			String id = elem.getId();
			// The element whose id equals the resident's id is kept out of both the pool and the
			// lookup map, so any relation whose far end has that id is skipped by the
			// missing-element check in assembleRecursively.
			if (cto.getId().equals(id)) {
				continue;
			}
			elementMap.put(elem.getId(), elem);
			context.getContainedElementsPool().add(elem);
		}

		// The walk starts at the requested id with an empty visited set and writes directly into
		// the resident's relation list.
		assembleRecursively(cto.getRelations(), tree, elementMap, new HashSet<String>(), elementToId, isIncoming);
		return context;
	}

	/**
	 * Appends one RelationTO for each relation stored under elementToId to the given list, then
	 * recurses into that RelationTO's next-level list using the relation's far end as the new key.
	 */
	private void assembleRecursively(List<RelationTO> relations, Map<String, List<XmElementRelationPO>> tree,
			Map<String, BrowserElementTO> elementMap, Set<String> visitedIds, String elementToId, boolean isIncoming) {
		List<XmElementRelationPO> nextRelations = tree.get(elementToId);
		// An element with no entry in the map ends the branch here, before it is marked as
		// visited.
		if (nextRelations == null) {
			return;
		}

		if (!visitedIds.add(elementToId)) {
			// cycle protection
			return;
		}

		for (XmElementRelationPO rel: nextRelations) {
			final String nextToId;
			if (isIncoming) {
				nextToId = IdUtilPO.fromAsXML(rel);
			} else {
				nextToId = IdUtilPO.toAsXML(rel);
			}

			final BrowserElementTO nextElem = elementMap.get(nextToId);
			if (nextElem == null) {
				// element could not be loaded, is not visible or is filtered out
				continue;
			}

			RelationshipKind relationshipKind = RelationKindMapper.getRelationshipKind(rel.getId().getRelationType());
			RelationTO newRef = PropertiesMeta.FACTORY.createRelationTO();
			newRef.setIncoming(isIncoming);
			newRef.setRelation(relationshipKind);
			relations.add(newRef);
			newRef.getReferenced().add(nextElem);
			assembleRecursively(newRef.getNextLevel(), tree, elementMap, visitedIds, nextToId, isIncoming);
		}
		// Removing the id once its subtree is finished makes the guard apply per path, not
		// globally, so an element reached through two different branches is expanded in both. On a
		// cycle A to B to A, the inner A is still added as a RelationTO under B, but it gets no
		// next level because A is already on the path.
		visitedIds.remove(elementToId);
	}

}
