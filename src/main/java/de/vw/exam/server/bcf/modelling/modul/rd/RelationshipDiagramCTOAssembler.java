/*
 * Turns stored relationship diagrams into transfer objects for the editor, and supplies
 * referred-element data for nodes being shown. assembleCTOs first reads the stored structure of
 * every diagram and gathers the node references. It loads those elements and their children in one
 * batch. Only then does it build each diagram's CTO, so getFilledRefTO and getAllRefTOs work on
 * preloaded data. Within a diagram, nodes are built before edges, and edges are resolved through a
 * map keyed by node local id. assembleReferredElements repeats the same load steps for an explicit
 * list of ids.
 */
package de.vw.exam.server.bcf.modelling.modul.rd;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.RefContextTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.so.rd.RDAbstractNodeSO;
import de.vw.exam.server.data.design.so.rd.RDCommentNodeSO;
import de.vw.exam.server.data.design.so.rd.RDEdgeSO;
import de.vw.exam.server.data.design.so.rd.RDNodeSO;
import de.vw.exam.server.data.design.so.rd.RDRelationshipDiagramSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.rd.RDAbstractNodeTO;
import de.vw.exam.shared.ws1.rd.RDClassNodeTO;
import de.vw.exam.shared.ws1.rd.RDCommentTO;
import de.vw.exam.shared.ws1.rd.RDEdgeTO;
import de.vw.exam.shared.ws1.rd.RDRefNodeTO;
import de.vw.exam.shared.ws1.rd.RDReferredMainElementTO;
import de.vw.exam.shared.ws1.rd.RDRelationDiagramCTO;
import de.vw.exam.shared.ws1.rd.RDTestSuiteNodeTO;
import de.vw.exam.shared.ws1.rd.RelationDiagramMeta;
import de.vw.exam.shared.ws1.rd.devel.RDSupportedElements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelationshipDiagramCTOAssembler extends RelationshipDiagramReferencedAssembler {

	public RelationshipDiagramCTOAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	public List<RefContextTO> assembleCTOs(List<String> rdTOIds) {
		init();
		List<Long> rdPOIds = IdUtil.xmlAsPOList0(rdTOIds);
		AuthModelHolder.getAuthModel().checkReadable(rdPOIds);
		// Each requested id is expected in rdMap. rdPOs and rdSOs are filled as parallel lists in
		// request order and are read back by the same index below.
		Map<Long, IElement> rdMap = modelAPI.getElementsById(rdPOIds, ElementKind.RELATION_DIAGRAM, true);
		List<IElement> rdPOs = new ArrayList<>();
		List<RDRelationshipDiagramSO> rdSOs = new ArrayList<>();
		Set<Long> referredIds = new HashSet<>(1000);
		for (Long rdPOId : rdPOIds) {
			IElement po = rdMap.get(rdPOId);
			po.getVersion();
			IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, po);
			RDRelationshipDiagramSO so = SOGetterSetter.getRelationshipDiagramSO(fullName, po.getDetail());
			rdPOs.add(po);
			rdSOs.add(so);
			// Only RDNodeSO entries refer to a model element. Their ids are gathered across all
			// diagrams so that loading happens once for the whole request.
			for (RDAbstractNodeSO abstractNodeSO : so.getNodes()) {
				if (abstractNodeSO instanceof RDNodeSO) {
					RDNodeSO nodeSO = (RDNodeSO) abstractNodeSO;
					referredIds.add(IdUtil.asPO(nodeSO.getRef()));
				}
			}
		}
		// loadReferredElements returns the set used from here on, which is why referredIds is
		// reassigned before loadChildren.
		referredIds = loadReferredElements(referredIds);
		loadChildren(referredIds);

		List<RefContextTO> refContextTOs = new ArrayList<>(rdTOIds.size());
		for (int i = 0; i < rdPOs.size(); i++) {
			IElement po = rdPOs.get(i);
			RDRelationshipDiagramSO so = rdSOs.get(i);
			RDRelationDiagramCTO cto = assembleRelationshipDiagramCTO(po, so);
			Collection<Collection<? extends ModelElementTO>> containedElementsPool = new ArrayList<>(1);
			// getAllRefTOs is keyed by the diagram id that assembleNodeTO passed to
			// getFilledRefTO. Each context therefore carries the references filled under its own
			// diagram id.
			containedElementsPool.add(getAllRefTOs(cto.getId()));

			refContextTOs.add(RefContextTOAssembler.assemble(cto, containedElementsPool));
		}
		return refContextTOs;
	}

	private RDRelationDiagramCTO assembleRelationshipDiagramCTO(IElement rdPO, RDRelationshipDiagramSO so) {
		RDRelationDiagramCTO cto = RelationDiagramMeta.FACTORY.createRDRelationDiagramCTO();
		fillEditableElementTOOnLoad(cto, ElementKind.RELATION_DIAGRAM, rdPO, true);

		cto.setShowAttributes(so.getShowClassAttributes());
		cto.setShowOperations(so.getShowClassOperations());
		cto.setShowElementFullName(so.getShowElementFullName());
		cto.setShowElementStereotypes(so.getShowElementStereotypes());
		cto.setShowSignatures(so.getShowSignatures());
		cto.setNextLocalId(so.getNextLocalId());
		String ctoId = cto.getId();
		// Edges are queued while nodes are built and resolved only afterwards. By then both ends,
		// including comment nodes, are in nodeTOMap under their local id.
		Map<String, RDAbstractNodeTO> nodeTOMap = new HashMap<>(111);
		List<RDEdgeSO> edgeSOs = new ArrayList<>(111);
		for (RDNodeSO nodeSO : so.getNodes()) {
			RDAbstractNodeTO nodeTO = assembleNodeTO(nodeSO, ctoId);
			remember(nodeTO, cto, nodeTOMap, edgeSOs, nodeSO);
		}
		// Comments are added after reference nodes. assembleRDCommentTO never returns null, so
		// every comment is remembered and its out-edges are queued.
		for (RDCommentNodeSO commentSO : so.getComments()) {
			RDAbstractNodeTO nodeTO = assembleRDCommentTO(commentSO, commentSO.getText());
			remember(nodeTO, cto, nodeTOMap, edgeSOs, commentSO);
		}
		for (RDEdgeSO edgeSO : edgeSOs) {
			assembleEdgeTO(nodeTOMap, edgeSO);
		}
		return cto;
	}

	/**
	 * A null node contributes nothing: its out-edges are not queued, and it is neither mapped nor
	 * added to the CTO.
	 */
	private static void remember(RDAbstractNodeTO nodeTO, RDRelationDiagramCTO cto, Map<String, RDAbstractNodeTO> nodeTOMap, List<RDEdgeSO> edgeSOs, RDAbstractNodeSO nodeSO) {
		if (nodeTO != null) {
			edgeSOs.addAll(nodeSO.getOutEdges());
			nodeTOMap.put(nodeTO.getLocalId(), nodeTO);
			cto.getNodes().add(nodeTO);
		}
	}

	/**
	 * A reference whose kind is unknown, or whose kind is not allowed on relation diagrams,
	 * becomes a comment node with an explanatory text. For ref X the text reads "Element X", a
	 * line break, then "does not exist." The placeholder keeps the stored local id, size and
	 * position, so edges can still find it by local id.
	 */
	private RDAbstractNodeTO assembleNodeTO(RDNodeSO nodeSO, String ctoId) {
		String ref = nodeSO.getRef();
		ElementKind kind = getElementKind(ref);
		if (kind == null) {
			return assembleRDCommentTO(nodeSO, "Element " + ref + "\r\ndoes not exist.");
		} else if (!ElementKindUtil.RELATION_DIAGRAM_NODES.contains(kind)) {
			return assembleRDCommentTO(nodeSO, "Element " + ref + "\r\nof unsupported type\r\n" + EnumPresentationUtil.getEnglishText(kind));
		}
		RDReferredMainElementTO refTO = getFilledRefTO(ref, ctoId);
		RDRefNodeTO nodeTO = RDSupportedElements.createRefNodeTOFor(refTO);
		fillRefNodeTO(nodeTO, nodeSO);
		return nodeTO;
	}

	private static RDCommentTO assembleRDCommentTO(RDAbstractNodeSO so, String text) {
		RDCommentTO to = RelationDiagramMeta.FACTORY.createRDCommentTO();
		to.setText(text);
		fillAbstractNodeTO(to, so);
		return to;
	}

	/**
	 * Test suite nodes reuse the stored attribute, operation and signature flags as their
	 * metadata, test group and details flags.
	 */
	private static void fillRefNodeTO(RDRefNodeTO to, RDNodeSO so) {
		to.setShowFullName(so.getShowFullName());
		to.setShowStereotypes(so.getShowStereotypes());
		fillAbstractNodeTO(to, so);
		if (to instanceof RDClassNodeTO) {
			RDClassNodeTO clsTo = (RDClassNodeTO) to;
			clsTo.setShowAttributes(so.getShowAttributes());
			clsTo.setShowOperations(so.getShowOperations());
			clsTo.setShowSignatures(so.getShowSignatures());
		} else if (to instanceof RDTestSuiteNodeTO) {
			RDTestSuiteNodeTO tsnTo = (RDTestSuiteNodeTO) to;
			tsnTo.setShowMetadata(so.getShowAttributes());
			tsnTo.setShowTestGroups(so.getShowOperations());
			tsnTo.setShowDetails(so.getShowSignatures());
		}
	}

	private static void fillAbstractNodeTO(RDAbstractNodeTO to, RDAbstractNodeSO so) {
		to.setLocalId(so.getLocalId());
		to.setHeight(so.getHeight());
		to.setWidth(so.getWidth());
		to.setX(so.getX());
		to.setY(so.getY());
	}

	/**
	 * An edge with a kind is kept only if relationExists finds a stored relation between the two
	 * referenced elements. An edge without a kind skips that check. A parameterization edge is
	 * checked in its stored direction and then handed over with its ends swapped.
	 */
	private void assembleEdgeTO(Map<String, RDAbstractNodeTO> nodeTOMap, RDEdgeSO so) {
		RDAbstractNodeTO fromTO = nodeTOMap.get(so.getFromNode().getLocalId());
		RDAbstractNodeTO toTO = nodeTOMap.get(so.getToNode().getLocalId());
		RelationshipKind kind = so.getKind();
		if (kind != null && !relationExists(fromTO, toTO)) {
			return;
		}
		RDEdgeTO edgeTO = RelationDiagramMeta.FACTORY.createRDEdgeTO();
		edgeTO.setLocalId(so.getLocalId());
		edgeTO.setKind(kind);
		edgeTO.setWaypoints(so.getWaypoints());
		if (RelationshipKind.PARAMETERIZATION != kind) {
			edgeTO.setFromNode(fromTO);
			edgeTO.setToNode(toTO);
		} else {
			edgeTO.setFromNode(toTO);
			edgeTO.setToNode(fromTO);
		}
	}

	/**
	 * Returns false unless both ends are reference nodes, so a kinded edge touching a comment or
	 * placeholder node is dropped. The query passes null for the relation types and looks only
	 * from the edge's from element to its to element.
	 */
	private boolean relationExists(RDAbstractNodeTO fromTO, RDAbstractNodeTO toTO) {
		if (!(fromTO instanceof RDRefNodeTO)) {
			return false;
		}
		if (!(toTO instanceof RDRefNodeTO)) {
			return false;
		}
		Long fromId = IdUtil.asPO(((RDRefNodeTO) fromTO).getRef().getId());
		Long toId = IdUtil.asPO(((RDRefNodeTO) toTO).getRef().getId());
		List<XmElementRelationPO> relations = modelAPI.findRelation(fromId, toId, null);
		return !relations.isEmpty();
	}

	/**
	 * Checks the requested ids for visibility and loads them with their children. It then returns
	 * a single context whose pool holds the filled reference for each id, in request order. Ids
	 * for which getFilledRefTO gives null are skipped.
	 */
	public List<RefContextTO> assembleReferredElements(List<String> elementRdIds, String ctoId) {
		init();
		Set<Long> referredIds = IdUtil.xmlAsPOSet0(elementRdIds);
		AuthModelHolder.getAuthModel().checkVisible(referredIds);
		referredIds = loadReferredElements(referredIds);
		loadChildren(referredIds);

		List<RefContextTO> result = new ArrayList<>(1);
		RefContextTO refContextTO = AnyEditorMeta.FACTORY.createRefContextTO();
		result.add(refContextTO);
		List<ModelElementTO> pool = refContextTO.getContainedElementsPool();
		for (String ref : elementRdIds) {
			RDReferredMainElementTO refTO = getFilledRefTO(ref, ctoId);
			if (refTO != null) {
				pool.add(refTO);
			}
		}
		return result;
	}

}
