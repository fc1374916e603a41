/*
 * Turns client activity diagram transfer objects into storable SO trees, one SO per diagram. For
 * each diagram, convert first validates the local ids and renumbers them if needed, then copies
 * the display flags and id counter, builds the region and node tree from the root sub-activity
 * region, then the comments, and finally the edges. All node and comment SOs are recorded in
 * nodeSOMap by local id. Edges are resolved against that map, so they must be assembled after
 * every node and comment of the same diagram.
 */
package de.vw.exam.server.bcf.modelling.modul.ad;

import de.vw.exam.server.bcf.modelling.modul.SaveSOBase;
import de.vw.exam.server.bcf.modelling.util.ExpandedReferencingStringConverter;
import de.vw.exam.server.bo.modelling.modelapi.api.HasChangeModelAPI;
import de.vw.exam.server.data.design.so.ad.ADAbstractNodeSO;
import de.vw.exam.server.data.design.so.ad.ADActionNodeSO;
import de.vw.exam.server.data.design.so.ad.ADActivityDiagramSO;
import de.vw.exam.server.data.design.so.ad.ADArgumentValueSO;
import de.vw.exam.server.data.design.so.ad.ADCommentNodeSO;
import de.vw.exam.server.data.design.so.ad.ADDecisionNodeSO;
import de.vw.exam.server.data.design.so.ad.ADEdgeSO;
import de.vw.exam.server.data.design.so.ad.ADEndNodeSO;
import de.vw.exam.server.data.design.so.ad.ADInterruptibleActionNodeSO;
import de.vw.exam.server.data.design.so.ad.ADJoinForkRegionSO;
import de.vw.exam.server.data.design.so.ad.ADMergeNodeSO;
import de.vw.exam.server.data.design.so.ad.ADMultiStartNodeSO;
import de.vw.exam.server.data.design.so.ad.ADNodeSO;
import de.vw.exam.server.data.design.so.ad.ADOperationCallNodeSO;
import de.vw.exam.server.data.design.so.ad.ADPassageNodeSO;
import de.vw.exam.server.data.design.so.ad.ADRegionSO;
import de.vw.exam.server.data.design.so.ad.ADStartNodeSO;
import de.vw.exam.server.data.design.so.ad.ADSubActivityRegionSO;
import de.vw.exam.server.data.design.so.ad.ADSynchronizedRegionSO;
import de.vw.exam.server.data.design.so.ad.ADTestFlowNodeSO;
import de.vw.exam.server.data.design.so.ad.AdMeta;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.ad.ADAbstractEdgeTO;
import de.vw.exam.shared.ws1.ad.ADAbstractNodeTO;
import de.vw.exam.shared.ws1.ad.ADAbstractOperationCallNodeTO;
import de.vw.exam.shared.ws1.ad.ADAbstractRegionTO;
import de.vw.exam.shared.ws1.ad.ADActionNodeTO;
import de.vw.exam.shared.ws1.ad.ADActivityDiagramCTO;
import de.vw.exam.shared.ws1.ad.ADArgumentTO;
import de.vw.exam.shared.ws1.ad.ADArgumentValueTO;
import de.vw.exam.shared.ws1.ad.ADCommentLinkTO;
import de.vw.exam.shared.ws1.ad.ADCommentNodeTO;
import de.vw.exam.shared.ws1.ad.ADDecisionNodeTO;
import de.vw.exam.shared.ws1.ad.ADEdgeTO;
import de.vw.exam.shared.ws1.ad.ADEndNodeTO;
import de.vw.exam.shared.ws1.ad.ADInterruptibleActionNodeTO;
import de.vw.exam.shared.ws1.ad.ADJoinForkRegionTO;
import de.vw.exam.shared.ws1.ad.ADMergeNodeTO;
import de.vw.exam.shared.ws1.ad.ADMultiStartNodeTO;
import de.vw.exam.shared.ws1.ad.ADNodeTO;
import de.vw.exam.shared.ws1.ad.ADPassageNodeTO;
import de.vw.exam.shared.ws1.ad.ADStartNodeTO;
import de.vw.exam.shared.ws1.ad.ADSubActivityRegionTO;
import de.vw.exam.shared.ws1.ad.ADSynchronizedRegionTO;
import de.vw.exam.shared.ws1.ad.ADTestFlowNodeTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * SaveSO to save activity diagrams.
 * 
 */
public class SaveActivityDiagramSO extends SaveSOBase<ADActivityDiagramCTO, ADActivityDiagramSO> {

	/**
	 * Local id to node or comment SO for the diagram currently being converted; a duplicate local
	 * id overwrites the earlier entry, so an edge would then resolve to the later node.
	 */
	private final Map<String, ADAbstractNodeSO> nodeSOMap = new HashMap<String, ADAbstractNodeSO>();

	public SaveActivityDiagramSO(String sessionId, HasChangeModelAPI hasChangeModelAPI) {
		super(sessionId, ElementKind.ACTIVITY_DIAGRAM, ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_ACTIVITYDIAGRAM,
			hasChangeModelAPI);
	}

	/**
	 * Returns one SO per CTO in input order; an empty input list gives an empty result.
	 */
	@Override
	protected List<ADActivityDiagramSO> convert(List<ADActivityDiagramCTO> activityDiagramCTOs) {
		List<ADActivityDiagramSO> activityDiagramSOs = new ArrayList<ADActivityDiagramSO>();

		for (ADActivityDiagramCTO activityDiagramCTO : activityDiagramCTOs) {
			// Cleared per diagram so that edges of this diagram can never resolve to nodes left
			// over from the previous one.
			nodeSOMap.clear();

			// Must run before any SO is filled, because renumbering rewrites local ids and
			// nextLocalId on the CTO, which the following lines then copy.
			checkAndFixAllLocalIds(activityDiagramCTO);

			final ADActivityDiagramSO activityDiagramSO = AdMeta.FACTORY.createADActivityDiagramSO();

			activityDiagramSO.setShowActionClassNames(activityDiagramCTO.getShowActionClassNames());
			activityDiagramSO.setShowActionFullNames(activityDiagramCTO.getShowActionFullNames());
			activityDiagramSO.setShowActivityFullNames(activityDiagramCTO.getShowActivityFullNames());
			activityDiagramSO.setNextLocalId(activityDiagramCTO.getNextLocalId());
			// Builds the whole node tree recursively and registers every node in it in nodeSOMap.
			activityDiagramSO.setRoot(assembleSubActivityRegionSO(activityDiagramCTO.getRoot()));

			for (final ADCommentNodeTO commentTO : activityDiagramCTO.getComments()) {
				ADCommentNodeSO so = assembleCommentNodeSO(commentTO);
				activityDiagramSO.getComments().add(so);
			}

			// Edges come last because assembleEdgeSO looks up both endpoints in nodeSOMap; an
			// endpoint whose local id is not in the map resolves to null.
			for (ADAbstractEdgeTO to : activityDiagramCTO.getAllEdges()) {
				assembleEdgeSO(to);
			}

			activityDiagramSOs.add(activityDiagramSO);
		}
		return activityDiagramSOs;
	}

	/**
	 * An id counts as valid when it converts to a value in the range 0 to nextLocalId - 1. For
	 * example, with nextLocalId 5, a node id converting to 7 sets bad and forces renumbering. Ids
	 * of operation call and test flow nodes are never range-checked, only collected, but their
	 * in-edges are still checked.
	 */
	private static void checkAndFixAllLocalIds(ADActivityDiagramCTO activityDiagramCTO) {
		boolean bad = false;
		Set<String> blockedIds = new HashSet<String>();

		final int nextLocalId = activityDiagramCTO.getNextLocalId();

		List<ADNodeTO> allNodes = activityDiagramCTO.getAllNodes();
		for (ADNodeTO nodeTO : allNodes) {
			// These node ids are kept unchanged and collected so renumbering never hands the same
			// id to another element.
			if ((nodeTO instanceof ADAbstractOperationCallNodeTO) || (nodeTO instanceof ADTestFlowNodeTO)) {
				blockedIds.add(nodeTO.getLocalId());
			} else {
				// Any negative result counts as invalid, like a value at or above the counter.
				int localId = IdUtil.convertFromLocalId(nodeTO.getLocalId());
				if ((localId < 0) || (localId >= nextLocalId)) {
					bad = true;
					// This continue skips only the rest of this node. Later nodes are still scanned,
					// and because bad stays true, renumbering still happens.
					continue;
				}
			}
			for (ADAbstractEdgeTO edgeTO : nodeTO.getInEdges()) {
				int localId = IdUtil.convertFromLocalId(edgeTO.getLocalId());
				if ((localId < 0) || (localId >= nextLocalId)) {
					bad = true;
					break;
				}
			}
		}
		// Comments are only checked while everything so far passed, since one bad id already
		// forces a full renumbering.
		if (!bad) {
			for (ADCommentNodeTO nodeTO : activityDiagramCTO.getComments()) {
				int localId = IdUtil.convertFromLocalId(nodeTO.getLocalId());
				if ((localId < 0) || (localId >= nextLocalId)) {
					bad = true;
					break;
				}
			}
		}
		// Renumbering also happens when all ids are in range but the diagram has at most one node,
		// so an empty or single-node diagram is always renumbered.
		if (bad || (allNodes.size() <= 1)) {
			fixAllLocalIds(activityDiagramCTO, blockedIds);
		}
	}

	/**
	 * Resets the counter to 1 and reissues ids in a fixed order: each node except the blocked
	 * kinds, then that node's in-edges, then all comments. Edges are only reached through their
	 * target node's in-edge list. Edges hold node objects rather than ids, so renamed nodes still
	 * match their edges when assembleEdgeSO later reads the new ids.
	 */
	private static void fixAllLocalIds(ADActivityDiagramCTO activityDiagramCTO, Set<String> blockedIds) {
		activityDiagramCTO.setNextLocalId(1);
		for (ADNodeTO nodeTO : activityDiagramCTO.getAllNodes()) {
			if ((!(nodeTO instanceof ADAbstractOperationCallNodeTO)) && (!(nodeTO instanceof ADTestFlowNodeTO))) {
				nodeTO.setLocalId(createNextLocalId(activityDiagramCTO, blockedIds));
			}
			for (ADAbstractEdgeTO edgeTO : nodeTO.getInEdges()) {
				edgeTO.setLocalId(createNextLocalId(activityDiagramCTO, blockedIds));
			}
		}
		for (ADCommentNodeTO nodeTO : activityDiagramCTO.getComments()) {
			nodeTO.setLocalId(createNextLocalId(activityDiagramCTO, blockedIds));
		}

		// The counter is then raised above the largest convertible blocked id, if that id is at or
		// above the counter. For example, a counter ending at 6 and a blocked id converting to 9
		// give nextLocalId 10. A blocked id converting to -1 is ignored.
		int nextLocalId = activityDiagramCTO.getNextLocalId();
		for (String blockedId : blockedIds) {
			int localId = IdUtil.convertFromLocalId(blockedId);
			if ((localId != -1) && (nextLocalId <= localId)) {
				nextLocalId = localId + 1;
			}
		}
		activityDiagramCTO.setNextLocalId(nextLocalId);
	}

	/**
	 * Draws ids from the CTO until one is not in blockedIds, so a kept id is skipped rather than
	 * issued twice.
	 */
	private static String createNextLocalId(ADActivityDiagramCTO activityDiagramCTO, Set<String> blockedIds) {
		String nextLocalId;
		do {
			nextLocalId = activityDiagramCTO.createNextLocalId();
		} while (blockedIds.contains(nextLocalId));
		return nextLocalId;
	}

	/**
	 * Dispatches by runtime type, with test flow nodes tested first; a null input or a type not
	 * listed here yields null, which fillRegionSO adds to the passage list as it is. Region types
	 * recurse back through fillRegionSO, so recursion depth follows the nesting depth of regions.
	 */
	private ADPassageNodeSO assemblePassageNodeSO(ADPassageNodeTO to) {
		if (to == null) {
			return null;
		}
		if (to instanceof ADTestFlowNodeTO) {
			return assembleTestFlowNodeSO((ADTestFlowNodeTO) to);
		}
		if (to instanceof ADActionNodeTO) {
			return assembleActionNodeSO((ADActionNodeTO) to);
		}
		if (to instanceof ADDecisionNodeTO) {
			return assembleDecisionNodeSO((ADDecisionNodeTO) to);
		}
		if (to instanceof ADMergeNodeTO) {
			return assembleMergeNodeSO((ADMergeNodeTO) to);
		}
		if (to instanceof ADJoinForkRegionTO) {
			return assembleJoinForkRegionSO((ADJoinForkRegionTO) to);
		}
		if (to instanceof ADInterruptibleActionNodeTO) {
			return assembleInterruptibleActionNodeSO((ADInterruptibleActionNodeTO) to);
		}
		if (to instanceof ADSubActivityRegionTO) {
			return assembleSubActivityRegionSO((ADSubActivityRegionTO) to);
		}
		if (to instanceof ADSynchronizedRegionTO) {
			return assembleSynchronizedRegionSO((ADSynchronizedRegionTO) to);
		}
		return null;
	}

	/**
	 * Join/fork regions take a multi-start node, while synchronized and sub-activity regions take
	 * a plain start node; the start node is registered in nodeSOMap before the region's end and
	 * passage nodes.
	 */
	private ADJoinForkRegionSO assembleJoinForkRegionSO(ADJoinForkRegionTO to) {
		if (to == null) {
			return null;
		}
		ADJoinForkRegionSO so = AdMeta.FACTORY.createADJoinForkRegionSO();

		so.setStartNode(assembleMultiStartNodeSO(to.getStartNode()));

		fillRegionSO(so, to);
		return so;
	}

	private ADMultiStartNodeSO assembleMultiStartNodeSO(ADMultiStartNodeTO to) {
		if (to == null) {
			return null;
		}
		ADMultiStartNodeSO so = AdMeta.FACTORY.createADMultiStartNodeSO();
		fillNodeSO(so, to);
		return so;
	}

	/**
	 * The synchronization variable is copied unchanged from the transfer object.
	 */
	private ADSynchronizedRegionSO assembleSynchronizedRegionSO(ADSynchronizedRegionTO to) {
		if (to == null) {
			return null;
		}
		ADSynchronizedRegionSO so = AdMeta.FACTORY.createADSynchronizedRegionSO();
		so.setStartNode(assembleStartNodeSO(to.getStartNode()));
		so.setSynchronizationVariable(to.getSynchronizationVariable());
		fillRegionSO(so, to);
		return so;
	}

	private ADStartNodeSO assembleStartNodeSO(ADStartNodeTO to) {
		if (to == null) {
			return null;
		}
		ADStartNodeSO so = AdMeta.FACTORY.createADStartNodeSO();
		fillNodeSO(so, to);
		return so;
	}

	private ADSubActivityRegionSO assembleSubActivityRegionSO(ADSubActivityRegionTO to) {
		if (to == null) {
			return null;
		}
		ADSubActivityRegionSO so = AdMeta.FACTORY.createADSubActivityRegionSO();
		so.setStartNode(assembleStartNodeSO(to.getStartNode()));
		fillRegionSO(so, to);
		return so;
	}

	/**
	 * Stores only the id of the referenced test flow, so the transfer object must carry a non-null
	 * test flow.
	 */
	private ADTestFlowNodeSO assembleTestFlowNodeSO(ADTestFlowNodeTO to) {
		if (to == null) {
			return null;
		}
		ADTestFlowNodeSO so = AdMeta.FACTORY.createADTestFlowNodeSO();
		so.setShowFullname(to.getShowFullname());
		so.setTestFlowId(to.getTestFlow().getId());
		so.setName(to.getName());
		fillNodeSO(so, to);
		return so;
	}

	/**
	 * The event data out argument value is copied as is; the rest is filled exactly like a plain
	 * action node.
	 */
	private ADInterruptibleActionNodeSO assembleInterruptibleActionNodeSO(ADInterruptibleActionNodeTO to) {
		if (to == null) {
			return null;
		}
		ADInterruptibleActionNodeSO so = AdMeta.FACTORY.createADInterruptibleActionNodeSO();
		so.setEventDataOutArgumentValue(to.getEventDataOutArgumentValue());
		fillOperationCallNodeSO(so, to);
		return so;
	}

	private ADActionNodeSO assembleActionNodeSO(ADActionNodeTO to) {
		if (to == null) {
			return null;
		}
		ADActionNodeSO so = AdMeta.FACTORY.createADActionNodeSO();
		fillOperationCallNodeSO(so, to);
		return so;
	}

	private ADMergeNodeSO assembleMergeNodeSO(ADMergeNodeTO to) {
		if (to == null) {
			return null;
		}
		ADMergeNodeSO so = AdMeta.FACTORY.createADMergeNodeSO();
		fillNodeSO(so, to);
		return so;
	}

	private ADDecisionNodeSO assembleDecisionNodeSO(ADDecisionNodeTO to) {
		if (to == null) {
			return null;
		}
		ADDecisionNodeSO so = AdMeta.FACTORY.createADDecisionNodeSO();
		fillNodeSO(so, to);
		return so;
	}

	private ADEndNodeSO assembleEndNodeSO(ADEndNodeTO to) {
		if (to == null) {
			return null;
		}
		ADEndNodeSO so = AdMeta.FACTORY.createADEndNodeSO();
		fillNodeSO(so, to);
		return so;
	}

	/**
	 * Class and operation must be non-null, since only their ids are stored. Argument values are
	 * first keyed by argument id, so for duplicates the later one wins, then stored sorted by id,
	 * independent of client order. Example: values for ids x2, x1, x2 with texts " 5 ", "" and "7"
	 * leave x1 with "" and x2 with "7"; x1 is then dropped as empty and only x2 is stored with
	 * "7".
	 */
	private void fillOperationCallNodeSO(ADOperationCallNodeSO so, ADAbstractOperationCallNodeTO to) {
		so.setClazzId(to.getClazz().getId());
		so.setOperationId(to.getOperation().getId());
		so.setShowClassName(to.getShowClassName());
		so.setShowFullname(to.getShowFullname());
		{
			List<ADArgumentValueTO> values = to.getArgumentValues();
			int size = values.size();
			Map<String, ADArgumentValueTO> map = new HashMap<String, ADArgumentValueTO>(size);
			for (ADArgumentValueTO argumentValueTO : values) {
				ADArgumentTO argument = argumentValueTO.getArgument();
				// A value without an argument rejects the whole save with
				// IllegalParameterException.
				if (argument == null) {
					throw new IllegalParameterException(RejectedOperation.SAVE, "Bad Argument Reference");
				}
				map.put(argument.getId(), argumentValueTO);
			}
			String[] ids = map.keySet().toArray(new String[map.size()]);
			Arrays.sort(ids);
			for (String id : ids) {
				ADArgumentValueTO argumentValueTO = map.get(id);
				final String value =
					ExpandedReferencingStringConverter.getDatabaseString(argumentValueTO.getValue()).trim();
				// Values that are empty after conversion and trimming are not stored at all.
				if (!value.isEmpty()) {
					ADArgumentValueSO argValueSO = AdMeta.FACTORY.createADArgumentValueSO();
					{
						// The argument is non-null here, as the first pass already checked it.
						ADArgumentTO argument = argumentValueTO.getArgument();
						String argumentId = argument.getId();
						String localId = IdUtil.getLocalId(argumentId);
						// The argument id must carry a local id part, else the save is rejected
						// and the id is reported.
						if (localId == null) {
							throw new IllegalParameterException(RejectedOperation.SAVE,
								"Bad Argument Reference",
								argumentId);
						}
						argValueSO.setArgumentLocalId(localId);
					}
					argValueSO.setValue(value);
					so.getArgumentValues().add(argValueSO);
				}
			}
		}
		fillNodeSO(so, to);
	}

	/**
	 * Adds end nodes, then passage nodes, each recursively registered in nodeSOMap, and finally
	 * fills the region's own node fields, so the region is registered after its children.
	 */
	private void fillRegionSO(ADRegionSO so, ADAbstractRegionTO to) {
		for (ADEndNodeTO endNodeTO : to.getEndNodes()) {
			so.getEndNodes().add(assembleEndNodeSO(endNodeTO));
		}
		for (ADPassageNodeTO passageNodeTO : to.getPassageNodes()) {
			so.getPassageNodes().add(assemblePassageNodeSO(passageNodeTO));
		}
		fillNodeSO(so, to);
	}

	/**
	 * Copies orientation and the report flag, then the geometry and local id shared with comment
	 * nodes.
	 */
	private void fillNodeSO(ADNodeSO so, ADNodeTO to) {
		so.setOrientation(to.getOrientation());
		{	
			so.setDocumentStepInReport(to.isDocumentStepInReport());
		}
		fillAbstractNodeSO(so, to);
	}

	/**
	 * The only place nodeSOMap is filled; it is keyed by the local id as it stands after any
	 * renumbering.
	 */
	private void fillAbstractNodeSO(ADAbstractNodeSO so, ADAbstractNodeTO to) {
		so.setLocalId(to.getLocalId());
		so.setHeight(to.getHeight());
		so.setWidth(to.getWidth());
		so.setX(to.getX());
		so.setY(to.getY());

		// fill Map
		nodeSOMap.put(so.getLocalId(), so);
	}

	/**
	 * Only ADEdgeTO carries a guard condition; every other edge is cast to ADCommentLinkTO, so
	 * another edge type would throw ClassCastException. Both endpoints are resolved through
	 * nodeSOMap by local id, not by building new node SOs.
	 */
	@SuppressWarnings("null")
	private void assembleEdgeSO(ADAbstractEdgeTO edgeTo) {
		final ADEdgeSO so = AdMeta.FACTORY.createADEdgeSO();
		so.setLocalId(edgeTo.getLocalId());
		so.setWaypoints(edgeTo.getWaypoints());
		ADAbstractNodeTO fromNode;
		{
			if (edgeTo instanceof ADEdgeTO) {
				final ADEdgeTO edge = (ADEdgeTO) edgeTo;
				ExamExpressionTO guardCondition = edge.getGuardCondition();
				so.setGuardCondition(ExpandedReferencingStringConverter.getDatabaseString(guardCondition));
				fromNode = edge.getFromNode();
			} else {
				final ADCommentLinkTO edge = (ADCommentLinkTO) edgeTo;
				fromNode = edge.getFromNode();
			}
		}
		{
			String fromLocalId = fromNode.getLocalId();
			ADAbstractNodeSO fromSO = nodeSOMap.get(fromLocalId);
			so.setFromNode(fromSO);
		}
		{
			String toLocalId = edgeTo.getToNode().getLocalId();
			ADAbstractNodeSO toSO = nodeSOMap.get(toLocalId);
			so.setToNode(toSO);
		}
		// edges are not added to nodeSOMap
	}

	/**
	 * Comment nodes get text and geometry but no orientation or report flag, since fillNodeSO is
	 * skipped; they are still registered in nodeSOMap so comment links can resolve to them.
	 */
	private ADCommentNodeSO assembleCommentNodeSO(ADCommentNodeTO to) {
		if (to == null) {
			return null;
		}
		ADCommentNodeSO so = AdMeta.FACTORY.createADCommentNodeSO();
		so.setText(to.getText());
		fillAbstractNodeSO(so, to);
		return so;
	}
}
