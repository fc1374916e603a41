/*
 * Converts relationship diagram transfer objects into storable diagram objects and, on save,
 * collects the model relations that the diagram's edges imply. For each diagram, convert resets
 * the shared id map and offsets. checkPositionAndFixAllLocalIds then finds the smallest
 * coordinates and repairs local ids, and createAndFillFields copies the diagram flags. Nodes are
 * converted and registered by local id, and edges are afterwards linked to those registered nodes.
 * Node positions and edge waypoints are shifted by one common offset and clamped into a 0..4000
 * drawing area. persistMore gives the save context the relations that are still missing in the
 * model, and rejects a second base class or a second dimension for the same element.
 */
package de.vw.exam.server.bcf.modelling.modul.rd;

import de.vw.exam.server.bcf.modelling.modul.SaveSOBase;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.data.design.so.rd.RDAbstractNodeSO;
import de.vw.exam.server.data.design.so.rd.RDCommentNodeSO;
import de.vw.exam.server.data.design.so.rd.RDEdgeSO;
import de.vw.exam.server.data.design.so.rd.RDNodeSO;
import de.vw.exam.server.data.design.so.rd.RDRelationshipDiagramSO;
import de.vw.exam.server.data.design.so.rd.RdMeta;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.RelationKindMapper;
import de.vw.exam.shared.ws1.basetypes.devel.RelationKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.WaypointsPersister;
import de.vw.exam.shared.ws1.rd.RDAbstractNodeTO;
import de.vw.exam.shared.ws1.rd.RDClassNodeTO;
import de.vw.exam.shared.ws1.rd.RDCommentTO;
import de.vw.exam.shared.ws1.rd.RDEdgeTO;
import de.vw.exam.shared.ws1.rd.RDRefNodeTO;
import de.vw.exam.shared.ws1.rd.RDRelationDiagramCTO;
import de.vw.exam.shared.ws1.rd.RDTestSuiteNodeTO;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This class is responsible for converting Relation Diagram CTO To SO and saving it
 * 
 * HERE IS THE LOCAL ID DEFINITION
 * 
 * The local node identifiers are due to implementation a number. The identifiers of the edges have the same
 * semantics as the node identifiers. Invalid identifiers are renumbered before saving.
 * 
 */
public class SaveRelationshipDiagramSO extends
        SaveSOBase<RDRelationDiagramCTO, RDRelationshipDiagramSO> {

    /**
     * Upper bound of the drawing area, 4000 in both directions; converted coordinates are clamped
     * into MINIMUM..MAXIMUM.
     */
    private static final int MAXIMUM_X = 100 * 40;
    private static final int MAXIMUM_Y = 100 * 40;

    private static final int MINIMUM_X = 0;
    private static final int MINIMUM_Y = 0;

    /**
     * A diagram whose smallest coordinate lies within this margin of the origin is not shifted: up
     * to 400 on the left and up to 200 at the top.
     */
    private static final int KEEP_FREE_SPACE_LEFT = 100 * 4;
    private static final int KEEP_FREE_SPACE_TOP = 100 * 2;

    /**
     * Maps a node's local id to its converted node. It is filled by fillAbstractNodeSO and read by
     * assembleEdgeSOs to find edge ends, and holds only the nodes of the diagram currently being
     * converted.
     */
    private final Map<String, RDAbstractNodeSO> id2SOMap = new HashMap<String, RDAbstractNodeSO>();

    /**
     * Start at Integer.MAX_VALUE so that the first coordinate seen becomes the minimum.
     * calculateOffset later turns that minimum into the shift applied to every node and waypoint.
     */
    protected int xOffset = Integer.MAX_VALUE;
    protected int yOffset = Integer.MAX_VALUE;

    /**
     * Creates an instance of SaveRelationshipDiagramSO
     * 
     * @param sessionId
     * @param hasChangeModelAPI
     */
    public SaveRelationshipDiagramSO(String sessionId, HasChangeModelAPI hasChangeModelAPI) {
        super(sessionId, ElementKind.RELATION_DIAGRAM, ElementKind.RELATION_DIAGRAM.getSingleton(),
                hasChangeModelAPI);
    }

    @Override
    protected List<RDRelationshipDiagramSO> convert(List<RDRelationDiagramCTO> relationeDiagramCTOs) {
        List<RDRelationshipDiagramSO> relationDiagramSOs = new ArrayList<RDRelationshipDiagramSO>();
        for (RDRelationDiagramCTO relationeDiagramCTO : relationeDiagramCTOs) {
            // One instance converts every diagram in the list, so the map and offsets must be
            // reset here. Otherwise edges could attach to nodes of an earlier diagram, and an
            // earlier minimum could distort this diagram's shift.
            id2SOMap.clear();
            xOffset = Integer.MAX_VALUE;
            yOffset = Integer.MAX_VALUE;
            relationDiagramSOs.add(assembleRelationDiagramSO(relationeDiagramCTO));
        }
        return relationDiagramSOs;
    }

    /**
     * Creates RD with its reference and comment nodes and its edges and assigns them to it
     * 
     * @param relationDiagramCTO
     * @return Relationship Diagram SO
     */
    protected RDRelationshipDiagramSO assembleRelationDiagramSO(RDRelationDiagramCTO relationDiagramCTO) {
        // Create diagram
        checkPositionAndFixAllLocalIds(relationDiagramCTO);
        // The check call just above must come first, because it sets xOffset and yOffset and may
        // renumber local ids. The node conversion reads both, and this call copies the possibly
        // renumbered nextLocalId.
        RDRelationshipDiagramSO relationDiagramSO = createAndFillFields(relationDiagramCTO);

        // Convert TO to SO
        for (RDAbstractNodeTO to : relationDiagramCTO.getNodes()) {
            if (to instanceof RDRefNodeTO) {
                RDRefNodeTO nodeTO = (RDRefNodeTO) to;
                RDNodeSO nodeSO = assembleRefNodeSO(to, nodeTO.getRef().getId());
                // A node whose reference id is null comes back as null and is skipped; since it
                // was never put into id2SOMap, edges touching it are dropped as well.
                addIfNotNull(relationDiagramSO.getNodes(), nodeSO);
            } else if (to instanceof RDCommentTO) {
                RDCommentTO commentTO = (RDCommentTO) to;
                String refId = commentTO.getRefId();
                // A comment with an empty refId becomes a free-text comment node. A comment that
                // names a referenced element is stored as an ordinary reference node and keeps
                // only the common node fields.
                if (refId.isEmpty()) {
                    RDCommentNodeSO nodeSO = assembleCommentNodeSO(commentTO);
                    addIfNotNull(relationDiagramSO.getComments(), nodeSO);
                } else {
                    RDNodeSO nodeSO = assembleRefNodeSO(to, refId);
                    addIfNotNull(relationDiagramSO.getNodes(), nodeSO);
                }
            }
        }
        // Edges are converted only after every node is registered in id2SOMap, so both ends of
        // each edge can be looked up regardless of node order.
        assembleEdgeSOs(relationDiagramCTO.getAllEdges());
        return relationDiagramSO;
    }

    /**
     * Creates a RelationDiagramSO and sets boolean type fields
     * 
     * @return RelationDiagramSO
     */
    private static RDRelationshipDiagramSO createAndFillFields(RDRelationDiagramCTO to) {
        RDRelationshipDiagramSO so = RdMeta.FACTORY.createRDRelationshipDiagramSO();
        // Called after the id check, so this copies the counter as it stands after any
        // renumbering.
        so.setNextLocalId(to.getNextLocalId());
        so.setShowClassAttributes(to.getShowAttributes());
        so.setShowClassOperations(to.getShowOperations());
        so.setShowElementFullName(to.getShowElementFullName());
        so.setShowElementStereotypes(to.getShowElementStereotypes());
        so.setShowSignatures(to.getShowSignatures());
        return so;
    }

    /**
     * checks local ids and sets node x,y offset
     * 
     * @param relationDiagramCTO
     */
    public void checkPositionAndFixAllLocalIds(RDRelationDiagramCTO relationDiagramCTO) {
        // The first pass does two jobs at once. It folds every node position and every waypoint of
        // each node's outgoing edges into the minimum offsets, and it flags whether any local id
        // lies outside 0..nextLocalId-1. For example, with nextLocalId 5, the ids 0 to 4 pass,
        // while 5 or -1 set badLocalId.
        boolean badLocalId = false;
        int nextLocalId = relationDiagramCTO.getNextLocalId();
        for (RDAbstractNodeTO nodeTO : relationDiagramCTO.getNodes()) {
            calculateXYOffset(nodeTO);
            int localId = IdUtil.convertFromLocalId(nodeTO.getLocalId());
            if ((localId < 0) || (localId >= nextLocalId)) {
                badLocalId = true;
            }
            for (RDEdgeTO edgeTO : nodeTO.getOutEdges()) {
                calculateXYOffset(WaypointsPersister.fromString(edgeTO.getWaypoints()));
                localId = IdUtil.convertFromLocalId(edgeTO.getLocalId());
                if ((localId < 0) || (localId >= nextLocalId)) {
                    badLocalId = true;
                }
            }
        }

        // The minimum found above becomes the shift. For example, a minimum x of 300 lies within
        // the left margin of 400 and gives 0. A minimum of 1000 gives 600, so the leftmost node
        // ends at 400. A minimum of -50 stays -50, which moves everything right by 50.
        xOffset = calculateOffset(xOffset, -MAXIMUM_X, KEEP_FREE_SPACE_LEFT);
        yOffset = calculateOffset(yOffset, -MAXIMUM_Y, KEEP_FREE_SPACE_TOP);

        if (!badLocalId) {
            return;
        }
        // A single bad id causes every id to be reassigned, not just the bad one. The counter
        // restarts at 1, and ids are handed out in node order, each node followed by its outgoing
        // edges, so nodes and edges share one numbering.
        relationDiagramCTO.setNextLocalId(1);

        for (RDAbstractNodeTO nodeTO : relationDiagramCTO.getNodes()) {
            nodeTO.setLocalId(relationDiagramCTO.createNextLocalId());
            for (RDEdgeTO edgeTO : nodeTO.getOutEdges()) {
                edgeTO.setLocalId(relationDiagramCTO.createNextLocalId());
            }
        }
    }

    /**
     * Positive minimums above the margin are pulled back to the margin, positive ones within it
     * give no shift, and negative ones are used as they stand but not below lowerLimit. For
     * example, -5000 with lowerLimit -4000 gives -4000; after the shift such points are still
     * clamped to 0. With no nodes the offset stays near Integer.MAX_VALUE, but then nothing is
     * shifted.
     */
    private static int calculateOffset(int value, int lowerLimit, int upperGate) {
        if (MINIMUM_X < value) {
            if (value <= upperGate) {
                return 0;
            }
            return (value - upperGate);
        }
        if (value < lowerLimit) {
            return lowerLimit;
        }
        return value;
    }

    /**
     * Clamps to the closed interval, so both limits themselves are kept; for example, 4500 within
     * 0..4000 becomes 4000.
     */
    private static int restrictToInterval(int value, int lowerLimit, int upperLimit) {
        if (value < lowerLimit) {
            return lowerLimit;
        }
        if (value > upperLimit) {
            return upperLimit;
        }
        return value;
    }

    private void calculateXYOffset(RDAbstractNodeTO nodeTO) {
        calculateXYOffset(nodeTO.getX(), nodeTO.getY());
    }

    private void calculateXYOffset(List<Point> points) {
        for (Point p : points) {
            calculateXYOffset(p.x, p.y);
        }
    }

    /**
     * Keeps the running minimum separately per axis, so the x and y offsets may come from
     * different nodes or waypoints.
     */
    private void calculateXYOffset(int x, int y) {
        if (xOffset > x) {
            xOffset = x;
        }
        if (yOffset > y) {
            yOffset = y;
        }
    }

    /**
     * Converts reference node TO to SO
     * 
     * @param to
     * @param refId
     * @return
     */
    private RDNodeSO assembleRefNodeSO(RDAbstractNodeTO to, String refId) {
        // Returning null here makes the caller skip the node; no entry is made in id2SOMap.
        if (IdUtil.isNull(refId)) {
            return null;
        }

        RDNodeSO so = RdMeta.FACTORY.createRDNodeSO();
        so.setRef(refId);

        // Fill fields
        fillAbstractNodeSO(so, to);

        // Display flags are copied only for reference node transfer objects. A comment that was
        // turned into a reference node keeps the default flags of the new node.
        if (to instanceof RDRefNodeTO) {
            RDRefNodeTO nodeTO = (RDRefNodeTO) to;
            so.setShowFullName(nodeTO.getShowFullName());
            so.setShowStereotypes(nodeTO.getShowStereotypes());

            if (to instanceof RDClassNodeTO) {
                RDClassNodeTO clsTo = (RDClassNodeTO) to;
                so.setShowAttributes(clsTo.getShowAttributes());
                so.setShowOperations(clsTo.getShowOperations());
                so.setShowSignatures(clsTo.getShowSignatures());
            } else if (to instanceof RDTestSuiteNodeTO) {
                // Test suite nodes have no attribute or operation flags of their own, so their
                // three flags are stored in the class node flag slots.
                RDTestSuiteNodeTO tsnTo = (RDTestSuiteNodeTO) to;

                /* Use class attribute flags on the UI level as follows:
                 * - showMetadata -> ShowAttributes
                 * - showTestGroups -> ShowOperations
                 * - showDetails -> ShowSignatures
                 */
                so.setShowAttributes(tsnTo.getShowMetadata());
                so.setShowOperations(tsnTo.getShowTestGroups());
                so.setShowSignatures(tsnTo.getShowDetails());
            }
        }

        return so;
    }

    /**
     * Converts Comment Node TO to SO
     * 
     * @param to
     * @return
     */
    private RDCommentNodeSO assembleCommentNodeSO(RDCommentTO to) {
        RDCommentNodeSO so = RdMeta.FACTORY.createRDCommentNodeSO();
        // The text is kept only for free comments; comments that refer to an element lose their
        // text in assembleRefNodeSO.
        so.setText(to.getText());
        // Fill fields
        fillAbstractNodeSO(so, to);
        return so;
    }

    /**
     * Fills local Id, sets width and height, calculates x and y of the TO and sets them and saves it to a map
     * 
     * @param so
     * @param to
     */
    private void fillAbstractNodeSO(RDAbstractNodeSO so, RDAbstractNodeTO to) {
        // The local id is copied unchanged, and it is also the key under which the node is
        // registered below, so edges find nodes by the same ids the client sent, or by the
        // renumbered ones.
        so.setLocalId(to.getLocalId());

        int h = to.getHeight();
        int w = to.getWidth();

        // A size outside 10..1000 is not copied, so the new node keeps whatever height or width it
        // was created with.
        if (!badSize(h)) {
            so.setHeight(h);
        }
        if (!badSize(w)) {
            so.setWidth(w);
        }

        // The node is shifted by the diagram-wide offset and then clamped. For example, x 1000
        // with xOffset 600 becomes 400, and x 5000 with offset 0 is cut to 4000.
        int x = to.getX() - xOffset;
        int y = to.getY() - yOffset;

        // keep the node within the drawing area
        x = restrictToInterval(x, MINIMUM_X, MAXIMUM_X);
        y = restrictToInterval(y, MINIMUM_Y, MAXIMUM_Y);
        so.setX(x);
        so.setY(y);

        // A repeated local id replaces the earlier entry, so edges then attach to the node
        // converted later.
        id2SOMap.put(so.getLocalId(), so);
    }

    /**
     * Sizes from 10 to 1000 inclusive are accepted; anything smaller or larger counts as bad.
     */
    private static boolean badSize(int size) {
        if ((size < 10)
                || (size > 1000)) {
            return true;
        }
        return false;
    }

    private static <T> void addIfNotNull(List<T> list, T item) {
        if (item != null) {
            list.add(item);
        }
    }

    /**
     * Checks from node's and to node's existence then creates SO from TOs
     * 
     * @param edges
     */
    private void assembleEdgeSOs(List<RDEdgeTO> edges) {
        for (RDEdgeTO to : edges) {
            // An edge whose end is a node that was skipped or never registered finds null here and
            // is dropped without an error.
            RDAbstractNodeSO fromNodeSO = id2SOMap.get(to.getFromNode().getLocalId());
            RDAbstractNodeSO toNodeSO = id2SOMap.get(to.getToNode().getLocalId());
            if ((fromNodeSO != null) && (toNodeSO != null)) {
                RDEdgeSO so = RdMeta.FACTORY.createRDEdgeSO();
                so.setLocalId(to.getLocalId());
                
                // Waypoints get the same shift and clamp as the nodes, so edges stay aligned with
                // the nodes they connect. The parsed points are changed in place and written back
                // as a string.
                List<Point> points = WaypointsPersister.fromString(to.getWaypoints());
                for (Point p : points) {
                    int x = p.x - xOffset;
                    int y = p.y - yOffset;
                    x = restrictToInterval(x, MINIMUM_X, MAXIMUM_X);
                    y = restrictToInterval(y, MINIMUM_Y, MAXIMUM_Y);
                    p.x = x;
                    p.y = y;
                }
                so.setWaypoints(WaypointsPersister.toString(points));
                
                so.setKind(to.getKind());

                // HACK inverted (from & to) for parameterization
                if (so.getKind() != RelationshipKind.PARAMETERIZATION) {
                    so.setFromNode(fromNodeSO);
                    so.setToNode(toNodeSO);
                } else {
                    so.setToNode(fromNodeSO);
                    so.setFromNode(toNodeSO);
                }
            }
        }
    }

    /**
     * Hands the save context every relation that the diagram's edges imply but that the model does
     * not yet hold; a violated single-base rule raises an exception instead.
     */
    @Override
    protected void persistMore(SaveContext ctxt, RDRelationshipDiagramSO so) {
        // If any relation between elements on diagram defined by nodes does not exist - create one
        
        Collection<XmElementRelationPO> relationsToBeCreated = findRelationsToBeCreated(so);
        ctxt.addNewRelations(relationsToBeCreated);
    }

    /**
     * Candidate relations are built from the edges, then those already in the model are removed.
     * An existing relation also frees its source from the single-base check, since it already
     * points to that base. Any source still left is then checked against the model for another
     * relation of the same restricted kind.
     */
    private Collection<XmElementRelationPO> findRelationsToBeCreated(RDRelationshipDiagramSO newSO) {
        Map<Long, Long> singleBases = new HashMap<Long, Long>();
        Map<Long, Long> singleOthers = new HashMap<Long, Long>();
        Map<IdRelation, XmElementRelationPO> newRelations = fakeRelations(newSO, singleBases, singleOthers);
        Collection<IdRelation> missingRelationIds = newRelations.keySet();
        IModelAPI modelAPI = hasChangeModelAPI.modelAPI();
        Map<IdRelation, XmElementRelationPO> findRelation = modelAPI.findRelation(missingRelationIds);
        for (IdRelation id : findRelation.keySet()) {
            newRelations.remove(id);
            Long fromId = IdUtilPO.fromAsPO(id);
            RelationKind relationType = id.getRelationType();
            if (RelationKindUtil.SINGLE_INHERITANCE.contains(relationType)) {
                singleBases.remove(fromId);
            }
            if (RelationKind.CLASSIFICATION_VALUE_OF_DIMENSION == relationType) {
                singleOthers.remove(fromId);
            }
        }

        // Any single-inheritance relation already held by one of the remaining sources means the
        // diagram would give it a second base. The first hit is reported.
        if (!singleBases.isEmpty()) {
            Set<RelationKind> rel = RelationKindUtil.SINGLE_INHERITANCE;
            List<XmElementRelationPO> existing = modelAPI.findRelation(singleBases.keySet(),
                    null,
                    rel);
            if (!existing.isEmpty()) {
                XmElementRelationPO first = existing.get(0);
                RelationKind relationType = first.getId().getRelationType();
                throw newSingleInheritanceViolatedException(IdUtilPO.fromAsPO(first), relationType);
            }
        }
        if (!singleOthers.isEmpty()) {
            // The same check applies to value-to-dimension relations, so a value cannot be placed
            // in a second dimension.
            RelationKind rel = RelationKind.CLASSIFICATION_VALUE_OF_DIMENSION;
            List<XmElementRelationPO> existing = modelAPI.findRelation(singleOthers.keySet(),
                    null,
                    rel);
            if (!existing.isEmpty()) {
                throw newSingleInheritanceViolatedException(IdUtilPO.fromAsPO(existing.get(0)),
                        rel);
            }
        }
        return newRelations.values();
    }

    /**
     * Builds the relations implied by the edges, keyed by relation id, and records for each source
     * the target of its single-inheritance or value-to-dimension relation. For example,
     * generalization edges A to B and A to C in one diagram throw at the second edge. Two edges
     * from A to B are allowed, and they collapse into a single relation entry.
     */
    private Map<IdRelation, XmElementRelationPO> fakeRelations(RDRelationshipDiagramSO so, Map<Long, Long> singleBases,
            Map<Long, Long> singleOthers) {
        Map<IdRelation, XmElementRelationPO> result = new HashMap<IdRelation, XmElementRelationPO>();

        List<RDEdgeSO> edges = new ArrayList<RDEdgeSO>(so.getNodes().size() * 2);
        Set<Long> elementIds = new HashSet<Long>(so.getNodes().size());
        // Only outgoing edges of reference nodes whose both ends are reference nodes are used;
        // edges touching comment nodes imply no relation.
        for (RDNodeSO nodeSO : so.getNodes()) {
            for (RDEdgeSO edgeSO : nodeSO.getOutEdges()) {
                RDAbstractNodeSO fromNode = edgeSO.getFromNode();
                RDAbstractNodeSO toNode = edgeSO.getToNode();
                if ((fromNode instanceof RDNodeSO) && (toNode instanceof RDNodeSO)) {
                    edges.add(edgeSO);
                    elementIds.add(IdUtil.asPO(((RDNodeSO) fromNode).getRef()));
                    elementIds.add(IdUtil.asPO(((RDNodeSO) toNode).getRef()));
                }
            }
        }

        // All referenced elements are loaded in one call; edges whose elements are missing or have
        // no version are skipped below.
        Map<Long, IElement> map = hasChangeModelAPI.modelAPI().getElementsById(elementIds);
        for (RDEdgeSO edgeSO : edges) {
            Long fromId = IdUtil.asPO(((RDNodeSO) edgeSO.getFromNode()).getRef());
            String toRef = ((RDNodeSO) edgeSO.getToNode()).getRef();
            Long toId = IdUtil.asPO(toRef);
            IElement fromPO = map.get(fromId);
            IElement toPO = map.get(toId);
            if ((fromPO != null) && fromPO.hasVersion()
                    && (toPO != null) && toPO.hasVersion()) {
                // The relation kind depends on the edge kind and on the kinds of both elements; a
                // null result means the pair has no matching relation, and no relation is created
                // for it.
                RelationKind relationKind = RelationKindMapper.getRelationKind(edgeSO.getKind(),
                        fromPO.getElementKind(), toPO.getElementKind());
                if (RelationKindUtil.SINGLE_INHERITANCE.contains(relationKind)) {
                    Long oldToId = singleBases.put(fromId, toId);
                    if (oldToId != null) {
                        if (!Objects.equals(oldToId, toId)) {
                            throw newSingleInheritanceViolatedException(fromId, relationKind);
                        }
                    }
                }
                if (RelationKind.CLASSIFICATION_VALUE_OF_DIMENSION == relationKind) {
                    Long oldToId = singleOthers.put(fromId, toId);
                    if (oldToId != null) {
                        if (!Objects.equals(oldToId, toId)) {
                            throw newSingleInheritanceViolatedException(fromId, relationKind);
                        }
                    }
                }
                if (relationKind != null) {
                    XmElementRelationPO relation = hasChangeModelAPI.modelAPI().createRelation(
                            IdUtilElement.asPO(fromPO), relationKind, toId);
                    // Keying by relation id merges duplicate edges that would create the same
                    // relation.
                    result.put(relation.getId(), relation);
                }
            }
        }

        return result;
    }

    private IllegalParameterException newSingleInheritanceViolatedException(Long fromId,
            RelationKind relationKind) {
        // The message is chosen by the relation kind, and the source element's full name is
        // attached so the rejection names the element concerned.
        IFullNameFetcher fullName = new FullNameModelAPIFetcher(hasChangeModelAPI.modelAPI(), fromId);
        boolean isCV2CD = (relationKind == RelationKind.CLASSIFICATION_VALUE_OF_DIMENSION);
        String msg = isCV2CD
                ? "Only one dimension per value allowed"
                : "Only single inheritance allowed";
        return new IllegalParameterException(RejectedOperation.ADD_RELATION,
                msg,
                fullName.fullName());
    }

}
