/*
 * Converts serialized activity diagrams, loaded through the model API, into ADActivityDiagramCTO
 * transfer objects and wraps each one, together with the operations, arguments, enums, classes and
 * test flows it references, in a RefContextTO. For each diagram, assemble first calls init to
 * reset the per-diagram maps and create fresh bulk assemblers. It then deserializes the SO tree,
 * builds the node TOs recursively while registering them by local id, and resolves edges against
 * that registry. Argument values and operation calls gathered during the walk are linked to the
 * assembled operation arguments only afterwards, in addContainedElements. The instance fields hold
 * state for one diagram at a time, so that call order has to be kept.
 */
package de.vw.exam.server.bcf.modelling.modul.ad;

import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.RefContextTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.bulk.EnumWithLiteralsTOBulkAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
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
import de.vw.exam.server.data.design.so.devel.IdUtilSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.ad.ADAbstractEdgeTO;
import de.vw.exam.shared.ws1.ad.ADAbstractNodeTO;
import de.vw.exam.shared.ws1.ad.ADAbstractOperationCallNodeTO;
import de.vw.exam.shared.ws1.ad.ADAbstractRegionTO;
import de.vw.exam.shared.ws1.ad.ADActionNodeTO;
import de.vw.exam.shared.ws1.ad.ADActivityDiagramCTO;
import de.vw.exam.shared.ws1.ad.ADArgumentTO;
import de.vw.exam.shared.ws1.ad.ADArgumentValueTO;
import de.vw.exam.shared.ws1.ad.ADClassTO;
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
import de.vw.exam.shared.ws1.ad.ADOperationTO;
import de.vw.exam.shared.ws1.ad.ADPassageNodeTO;
import de.vw.exam.shared.ws1.ad.ADStartNodeTO;
import de.vw.exam.shared.ws1.ad.ADSubActivityRegionTO;
import de.vw.exam.shared.ws1.ad.ADSynchronizedRegionTO;
import de.vw.exam.shared.ws1.ad.ADTestFlowNodeTO;
import de.vw.exam.shared.ws1.ad.ADTestFlowTO;
import de.vw.exam.shared.ws1.ad.ActivityDiagramMeta;
import de.vw.exam.shared.ws1.ad.ActivityDiagramPackage;
import de.vw.exam.shared.ws1.anyeditor.EnumWithLiteralsTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;

/**
 * Die Klasse assembliert CTOs des Typs ADActivityDiagramCTO und stellt die neu erzeugten TOs
 * in einem RefContext zusammen.
 */
public class ActivityDiagramCTOAssembler extends LockedObjectTOAssembler {

    /**
     * Node TOs keyed by the local id of their SO, filled by fillAbstractNodeTO and read by
     * getAbstractNodeTO when edges are resolved; a repeated local id overwrites the earlier entry.
     */
    private final Map<String, ADAbstractNodeTO> nodeTOMap = new HashMap<String, ADAbstractNodeTO>();

    /**
     * Nodes that are created without a source SO (the placeholder root region and its start and
     * end node); they receive fresh local ids from the diagram once the whole tree has been built.
     */
    private final List<ADAbstractNodeTO> createdNodeTOs = new ArrayList<ADAbstractNodeTO>();

    /**
     * Argument value TOs keyed by the XML id of the argument they belong to, which is built from
     * the operation id and the argument's local id; their argument reference is set later, in
     * addContainedElements.
     */
    private final Map<String, List<ADArgumentValueTO>> argumentValues = new HashMap<String, List<ADArgumentValueTO>>();

    /**
     * Operation call node TOs keyed by the id of the called operation, used by
     * addMissingArgumentValues to complete every call's argument list.
     */
    private final Map<String, List<ADAbstractOperationCallNodeTO>> operationCalls = new HashMap<String, List<ADAbstractOperationCallNodeTO>>();

    /**
     * The four bulk assemblers are replaced in init for each diagram, so TOs they hand out belong
     * only to the diagram currently being assembled.
     */
    private ADTestFlowTOBulkAssembler testflowAssembler = null;

    private ADClassTOBulkAssembler classAssembler = null;

    private ADOperationTOBulkAssembler operationAssembler = null;

    private EnumWithLiteralsTOBulkAssembler enumAssembler = null;

    /**
     * Konstruktor.
     * @param sessionId die SessionID
     * @param hasModelAPI Referenz auf eine Service-Bean, die API besitzt,
     * mit der auf serialisierten ActivityDiagram-Element zugegriffen werden
     * kann.
     */
    public ActivityDiagramCTOAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
    }

    /**
     * Generiert RefContextTO-Objekte, in welche die geladenen ActivityDiagram- bzw. TestFlow-CTOs verpackt werden.
     * 
     * @param toIDs die IDs der ActivityDiagram- bzw. TestFlow-CTOs, die geladen werden sollen (als XML-IDs)
     * @return Liste von RefContextTOs 
     */
    public List<RefContextTO> assemble(List<String> toIDs) {
        List<RefContextTO> refContextTOs = new ArrayList<RefContextTO>();
        // Translates the XML ids into the numeric PO ids that the model API expects.
        List<Long> poIDs = IdUtil.xmlAsPOList0(toIDs);
        // Produces one RefContextTO per entry of the returned map, in its iteration order, which
        // need not match the order or the count of toIDs.
        Map<Long, IElement> map = modelAPI.getElementsById(poIDs, ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_ACTIVITYDIAGRAM, true);
        for (Map.Entry<Long, IElement> entry : map.entrySet()) {
            // Must run before each diagram, because every field still holds the nodes, calls and
            // assemblers of the previous one.
            init();
            XmElementDetailPO po = entry.getValue().getDetail();
            IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, entry.getKey());
            // Deserializes the diagram's SO tree from the element detail; the full-name fetcher is
            // bound to this element's id.
            ADActivityDiagramSO activityDiagramSO = SOGetterSetter.getActivityDiagramSO(fullName, po);
            ADActivityDiagramCTO currentCTO = assembleActivityDiagramCTO(entry.getValue(), activityDiagramSO);
            // The capacity of 200 is only an initial size hint for the list of collections.
            Collection<Collection<? extends ModelElementTO>> containedElementsPool = new ArrayList<Collection<? extends ModelElementTO>>(200);
            addContainedElements(containedElementsPool);
            // The pool is filled completely by addContainedElements before it is wrapped together
            // with the diagram CTO.
            refContextTOs.add(RefContextTOAssembler.assemble(currentCTO, containedElementsPool));
        }
        return refContextTOs;
    }

    /**
     * Clears the four per-diagram collections and creates a new class assembler with a null first
     * argument; this assembler is then passed as the first argument when the operation, test flow
     * and enum assemblers are created.
     */
    private void init() {
        nodeTOMap.clear();
        operationCalls.clear();
        argumentValues.clear();
        createdNodeTOs.clear();
        ADClassTOBulkAssembler master = ADClassTOBulkAssembler.getAsSiblingOf(null, sessionId, hasModelAPI);
        this.classAssembler = master;
        this.operationAssembler = ADOperationTOBulkAssembler.getAsSiblingOf(master, sessionId, hasModelAPI);
        this.testflowAssembler = ADTestFlowTOBulkAssembler.getAsSiblingOf(master, sessionId, hasModelAPI);
        this.enumAssembler = EnumWithLiteralsTOBulkAssembler.getAsSiblingOf(master, sessionId, hasModelAPI);
    }

    /**
     * Operations are assembled first because their arguments are needed to attach the argument
     * values collected during the node walk. The pool receives the operations, the enums, each
     * enum's literals, each operation's arguments, then the classes and the test flows.
     */
    private void addContainedElements(Collection<Collection<? extends ModelElementTO>> containedElementsPool) {
        Collection<ADOperationTO> operations = operationAssembler.assembleAll();
        containedElementsPool.add(operations);
        Collection<EnumWithLiteralsTO> enumElements = this.enumAssembler.assembleAll();
        containedElementsPool.add(enumElements);
        for (EnumWithLiteralsTO enumElement : enumElements) {
            containedElementsPool.add(enumElement.getLiterals());
        }
        for (ADOperationTO operationTO : operations) {
            List<ADArgumentTO> arguments = operationTO.getArguments();
            containedElementsPool.add(arguments);
            for (ADArgumentTO argumentTO : arguments) {
                // Null when no call node in this diagram supplied a value for this argument, so
                // there is nothing to link.
                List<ADArgumentValueTO> list = argumentValues.get(argumentTO.getId());
                if (list == null) {
                    continue;
                }
                for (ADArgumentValueTO argumentValue : list) {
                    // Argument values were created without an argument reference; this is where
                    // they get the TO instance that getArgumentValueForArgument later compares by
                    // identity.
                    argumentValue.setArgument(argumentTO);
                }
            }
            // Runs after the values of this operation have been linked, so existing values are
            // recognised instead of being duplicated.
            addMissingArgumentValues(operationTO, arguments);
        }
        Collection<ADClassTO> classes = classAssembler.assembleAll();
        containedElementsPool.add(classes);
        Collection<ADTestFlowTO> testFlows = testflowAssembler.assembleAll();
        containedElementsPool.add(testFlows);
    }

    /**
     * Aligns the argument values of every call to this operation with the operation's argument
     * list: for index i, an existing value for argument i is passed to CollectionUtil.moveIfNeeded
     * with target index i, otherwise a new value holding an empty expression is inserted at i. For
     * example, with arguments (a, b) and a call holding only [vb], step i=0 inserts a new va,
     * giving [va, vb], and step i=1 finds vb already at index 1.
     */
    private void addMissingArgumentValues(ADOperationTO operationTO, List<ADArgumentTO> arguments) {
        List<ADAbstractOperationCallNodeTO> calls = operationCalls.get(operationTO.getId());
        int size = arguments.size();
        for (int i = 0; i < size; i++) {
            ADArgumentTO argumentTO = arguments.get(i);
            // The inner loop runs over every call node, so all calls of the same operation end up
            // with the same argument order.
            for (ADAbstractOperationCallNodeTO call : calls) {
                EList<ADArgumentValueTO> values = call.getArgumentValues();
                ADArgumentValueTO value = getArgumentValueForArgument(values, argumentTO);
                if (value != null) {
                    CollectionUtil.moveIfNeeded(values, value, i);
                    continue;
                }
                value = ActivityDiagramMeta.FACTORY.createADArgumentValueTO();
                value.setArgument(argumentTO);
                ExamExpressionTO examExpressionTO = TypesMeta.FACTORY.createExamExpressionTO();
                value.setValue(examExpressionTO);
                // Inserting at i shifts the later values one place to the right, which keeps the
                // indices of arguments already handled unchanged.
                values.add(i, value);
            }
        }
    }

    /**
     * Compares by reference, so only values whose argument was set to this very TO instance in
     * addContainedElements match; values whose argument is still null never match.
     */
    private static ADArgumentValueTO getArgumentValueForArgument(List<ADArgumentValueTO> argumentValues, ADArgumentTO argumentTO) {
        for (ADArgumentValueTO value : argumentValues) {
            if (value.getArgument() == argumentTO) {
                return value;
            }
        }
        return null;
    }

    /**
     * Comment nodes and the region tree are assembled first so that every node is in nodeTOMap
     * before any edge is resolved; local ids for generated nodes are allocated only after that.
     */
    private ADActivityDiagramCTO assembleActivityDiagramCTO(IElement po, ADActivityDiagramSO activityDiagramSO) {
        ADActivityDiagramCTO currentCTO = ActivityDiagramMeta.FACTORY.createADActivityDiagramCTO();
        fillEditableElementTOOnLoad(currentCTO, ElementKind.ACTIVITY_DIAGRAM, po, true);
        assembleCommentNodesTO(currentCTO.getComments(), activityDiagramSO.getComments());
        currentCTO.setRoot(assembleSubActivityRegionTO(activityDiagramSO.getRoot()));
        // eAllContents walks the whole containment tree, so edges are found at any nesting depth,
        // not only those directly under the diagram.
        for (TreeIterator<EObject> eAllContents = activityDiagramSO.eAllContents(); eAllContents.hasNext();) {
            EObject eobject = (EObject) eAllContents.next();
            if (eobject instanceof ADEdgeSO) {
                assembleEdgeTO((ADEdgeSO) eobject);
            }
        }
        // Each generated node draws a new id from the diagram SO, which advances the diagram's
        // next local id.
        for (ADAbstractNodeTO newNode : createdNodeTOs) {
            newNode.setLocalId(activityDiagramSO.createNextLocalId());
        }
        // Read only after the loop above, so the stored counter already accounts for the ids that
        // were just handed out.
        currentCTO.setNextLocalId(activityDiagramSO.getNextLocalId());
        currentCTO.setUuid(po.getUuid());
        currentCTO.setShowActionClassNames(activityDiagramSO.getShowActionClassNames());
        currentCTO.setShowActionFullNames(activityDiagramSO.getShowActionFullNames());
        currentCTO.setShowActivityFullNames(activityDiagramSO.getShowActivityFullNames());
        return currentCTO;
    }

    /**
     * Selects the assembler from the runtime type of the passage node, checking the types in this
     * order; a null argument, or a type matched by none of the checks, yields null.
     */
    private ADPassageNodeTO assemblePassageNodeTO(ADPassageNodeSO so) {
        if (so == null) {
            return null;
        }
        if (so instanceof ADTestFlowNodeSO) {
            return assembleTestFlowNodeTO((ADTestFlowNodeSO) so);
        }
        if (so instanceof ADActionNodeSO) {
            return assembleActionNodeTO((ADActionNodeSO) so);
        }
        if (so instanceof ADDecisionNodeSO) {
            return assembleDecisionNodeTO((ADDecisionNodeSO) so);
        }
        if (so instanceof ADMergeNodeSO) {
            return assembleMergeNodeTO((ADMergeNodeSO) so);
        }
        if (so instanceof ADInterruptibleActionNodeSO) {
            return assembleInterruptibleActionNodeTO((ADInterruptibleActionNodeSO) so);
        }
        if (so instanceof ADSubActivityRegionSO) {
            return assembleSubActivityRegionTO((ADSubActivityRegionSO) so);
        }
        if (so instanceof ADSynchronizedRegionSO) {
            return assembleSynchronizedRegionTO((ADSynchronizedRegionSO) so);
        }
        if (so instanceof ADJoinForkRegionSO) {
            return assembleJoinForkRegionTO((ADJoinForkRegionSO) so);
        }
        return null;
    }

    /**
     * A join/fork region starts at a multi-start node, whereas the other two region kinds start at
     * a plain start node.
     */
    private ADJoinForkRegionTO assembleJoinForkRegionTO(ADJoinForkRegionSO so) {
        ADJoinForkRegionTO to = ActivityDiagramMeta.FACTORY.createADJoinForkRegionTO();
        // The start node is assembled before the region's end and passage nodes, so it is
        // registered in nodeTOMap first.
        to.setStartNode(assembleMultiStartNodeTO(so.getStartNode()));
        fillRegionTO(to, so);
        return to;
    }

    private ADMultiStartNodeTO assembleMultiStartNodeTO(ADMultiStartNodeSO so) {
        if (so == null) {
            return null;
        }
        ADMultiStartNodeTO to = ActivityDiagramMeta.FACTORY.createADMultiStartNodeTO();
        fillNodeTO(to, so);
        return to;
    }

    private ADSynchronizedRegionTO assembleSynchronizedRegionTO(ADSynchronizedRegionSO so) {
        ADSynchronizedRegionTO to = ActivityDiagramMeta.FACTORY.createADSynchronizedRegionTO();
        to.setStartNode(assembleStartNodeTO(so.getStartNode()));
        // Besides the common region content, only a synchronized region carries a synchronization
        // variable.
        to.setSynchronizationVariable(so.getSynchronizationVariable());
        fillRegionTO(to, so);
        return to;
    }

    private ADStartNodeTO assembleStartNodeTO(ADStartNodeSO so) {
        if (so == null) {
            return null;
        }
        ADStartNodeTO to = ActivityDiagramMeta.FACTORY.createADStartNodeTO();
        fillNodeTO(to, so);
        return to;
    }

    /**
     * A missing root yields an empty region holding one start node and one end node; all three are
     * queued in createdNodeTOs for local ids, get no geometry, and are not put into nodeTOMap.
     */
    private ADSubActivityRegionTO assembleSubActivityRegionTO(ADSubActivityRegionSO so) {
        ADSubActivityRegionTO to = ActivityDiagramMeta.FACTORY.createADSubActivityRegionTO();
        if (so == null) {
            createdNodeTOs.add(to);
            ADStartNodeTO startNodeTO = ActivityDiagramMeta.FACTORY.createADStartNodeTO();
            createdNodeTOs.add(startNodeTO);
            to.setStartNode(startNodeTO);
            ADEndNodeTO endNodeTO = ActivityDiagramMeta.FACTORY.createADEndNodeTO();
            createdNodeTOs.add(endNodeTO);
            to.getEndNodes().add(endNodeTO);
            return to;
        }
        to.setStartNode(assembleStartNodeTO(so.getStartNode()));
        fillRegionTO(to, so);
        return to;
    }

    private ADTestFlowNodeTO assembleTestFlowNodeTO(ADTestFlowNodeSO so) {
        ADTestFlowNodeTO to = ActivityDiagramMeta.FACTORY.createADTestFlowNodeTO();
        // The region tree below a test flow node is not followed; the node only refers to a test
        // flow TO that the test flow bulk assembler creates or reuses by id.
        to.setShowFullname(so.getShowFullname());
        fillNodeTO(to, so);
        // The name is taken from the SO, after the common node fields have been copied.
        to.setName(so.getName());
        ADTestFlowTO testFlowTO = this.testflowAssembler.getOrCreateTO(so.getTestFlowId(), ActivityDiagramPackage.Literals.AD_TEST_FLOW_TO);
        to.setTestFlow(testFlowTO);
        return to;
    }

    private ADInterruptibleActionNodeTO assembleInterruptibleActionNodeTO(ADInterruptibleActionNodeSO so) {
        ADInterruptibleActionNodeTO to = ActivityDiagramMeta.FACTORY.createADInterruptibleActionNodeTO();
        // Differs from a plain action node only by the event data output argument value, which is
        // copied from the SO as it stands.
        to.setEventDataOutArgumentValue(so.getEventDataOutArgumentValue());
        fillOperationCallNodeTO(to, so);
        return to;
    }

    private ADActionNodeTO assembleActionNodeTO(ADActionNodeSO so) {
        ADActionNodeTO to = ActivityDiagramMeta.FACTORY.createADActionNodeTO();
        fillOperationCallNodeTO(to, so);
        return to;
    }

    private ADMergeNodeTO assembleMergeNodeTO(ADMergeNodeSO so) {
        ADMergeNodeTO to = ActivityDiagramMeta.FACTORY.createADMergeNodeTO();
        fillNodeTO(to, so);
        return to;
    }

    private ADDecisionNodeTO assembleDecisionNodeTO(ADDecisionNodeSO so) {
        ADDecisionNodeTO to = ActivityDiagramMeta.FACTORY.createADDecisionNodeTO();
        fillNodeTO(to, so);
        return to;
    }

    private ADEndNodeTO assembleEndNodeTO(ADEndNodeSO so) {
        if (so == null) {
            return null;
        }
        ADEndNodeTO to = ActivityDiagramMeta.FACTORY.createADEndNodeTO();
        fillNodeTO(to, so);
        return to;
    }

    private void fillOperationCallNodeTO(ADAbstractOperationCallNodeTO to, ADOperationCallNodeSO so) {
        // Shared by action and interruptible action nodes: copies the display flags and node
        // fields, resolves class and operation TOs by id through the bulk assemblers, and records
        // the call for later argument completion.
        to.setShowClassName(so.getShowClassName());
        to.setShowFullname(so.getShowFullname());
        fillNodeTO(to, so);
        ADClassTO classTO = this.classAssembler.getOrCreateTO(so.getClazzId(), ActivityDiagramPackage.Literals.AD_CLASS_TO);
        to.setClazz(classTO);
        String operationTOId = so.getOperationId();
        ADOperationTO operationTO = this.operationAssembler.getOrCreateTO(operationTOId, ActivityDiagramPackage.Literals.AD_OPERATION_TO);
        to.setOperation(operationTO);
        // Gets the list kept under operationTOId in operationCalls, which addMissingArgumentValues
        // reads later when the operation TO is complete.
        List<ADAbstractOperationCallNodeTO> list = CollectionUtil.getList(operationCalls, operationTOId, 1);
        list.add(to);
        // The values are built with the operation id from the SO, the same id under which the call
        // was recorded above.
        assembleArgumentValueTOs(to.getArgumentValues(), operationTOId, so);
    }

    /**
     * Converts each argument value SO, in SO order, into a TO with its expression but without an
     * argument reference. The value is recorded under the argument's XML id so that
     * addContainedElements can match it with ADArgumentTO.getId().
     */
    private void assembleArgumentValueTOs(List<ADArgumentValueTO> argumentValueTOs, String operationTOId, ADOperationCallNodeSO operationCallSO) {
        for (ADArgumentValueSO argumentValueSO : operationCallSO.getArgumentValues()) {
            ADArgumentValueTO argumentValueTO = ActivityDiagramMeta.FACTORY.createADArgumentValueTO();
            argumentValueTO.setValue(createExamExpressionTO(argumentValueSO.getValue()));
            String argumentLocalId = argumentValueSO.getArgumentLocalId();
            String argumentTOId = IdUtilSO.convertArgumentSO2XML(operationTOId, argumentLocalId);
            List<ADArgumentValueTO> list = CollectionUtil.getList(argumentValues, argumentTOId, 1);
            list.add(argumentValueTO);
            argumentValueTOs.add(argumentValueTO);
        }
    }

    /**
     * End nodes, then passage nodes (which may themselves be regions and recurse), then the
     * region's own node fields; children are therefore registered in nodeTOMap before their
     * region.
     */
    private void fillRegionTO(ADAbstractRegionTO to, ADRegionSO so) {
        for (ADEndNodeSO endNodeSO : so.getEndNodes()) {
            to.getEndNodes().add(assembleEndNodeTO(endNodeSO));
        }
        for (ADPassageNodeSO passageNodeSO : so.getPassageNodes()) {
            to.getPassageNodes().add(assemblePassageNodeTO(passageNodeSO));
        }
        fillNodeTO(to, so);
    }

    /**
     * Adds the orientation and report flag that comment nodes lack, then the geometry shared by
     * all nodes.
     */
    private void fillNodeTO(ADNodeTO to, ADNodeSO so) {
        to.setOrientation(so.getOrientation());
        to.setDocumentStepInReport(so.isDocumentStepInReport());
        fillAbstractNodeTO(to, so);
    }

    /**
     * Every assembled node, comment nodes included, passes through here, which makes this the only
     * place that fills nodeTOMap.
     */
    private void fillAbstractNodeTO(ADAbstractNodeTO to, ADAbstractNodeSO so) {
        String localId = so.getLocalId();
        to.setLocalId(localId);
        to.setHeight(so.getHeight());
        to.setWidth(so.getWidth());
        to.setX(so.getX());
        to.setY(so.getY());
        nodeTOMap.put(localId, to);
    }

    /**
     * An edge leaving a comment node becomes a comment link without a guard; any other edge,
     * including one whose from node is not found (null), becomes a regular edge with a guard
     * expression. The edge TO is not added to any collection here; it is reachable only through
     * the node references set on it.
     */
    private void assembleEdgeTO(ADEdgeSO so) {
        ADAbstractNodeTO fromTO = getAbstractNodeTO(so.getFromNode());
        ADAbstractNodeTO toTO = getAbstractNodeTO(so.getToNode());
        ADAbstractEdgeTO edgeTO;
        if (fromTO instanceof ADCommentNodeTO) {
            ADCommentLinkTO clEdgeTO = ActivityDiagramMeta.FACTORY.createADCommentLinkTO();
            clEdgeTO.setFromNode((ADCommentNodeTO) fromTO);
            edgeTO = clEdgeTO;
        } else {
            ADEdgeTO edgeTO2 = ActivityDiagramMeta.FACTORY.createADEdgeTO();
            edgeTO2.setGuardCondition(createExamExpressionTO(so.getGuardCondition()));
            edgeTO2.setFromNode((ADNodeTO) fromTO);
            edgeTO = edgeTO2;
        }
        String localId = so.getLocalId();
        edgeTO.setLocalId(localId);
        edgeTO.setWaypoints(so.getWaypoints());
        edgeTO.setToNode(toTO);
    }

    /**
     * Returns null both for a null SO and for a local id that no assembled node has registered.
     */
    private ADAbstractNodeTO getAbstractNodeTO(ADAbstractNodeSO so) {
        if (so == null) {
            return null;
        }
        return nodeTOMap.get(so.getLocalId());
    }

    /**
     * Comment nodes keep only their text and geometry; they are also registered in nodeTOMap, so
     * edges leaving them can be resolved as comment links.
     */
    private void assembleCommentNodesTO(List<ADCommentNodeTO> tos, List<ADCommentNodeSO> sos) {
        for (ADCommentNodeSO so : sos) {
            ADCommentNodeTO to = ActivityDiagramMeta.FACTORY.createADCommentNodeTO();
            to.setText(so.getText());
            fillAbstractNodeTO(to, so);
            tos.add(to);
        }
    }

}
