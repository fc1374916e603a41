/*
 * Finds where a flow diagram starts. The container id is turned into a PO id, checked for read
 * access and loaded. If the element has a version, its element kind picks the activity-diagram or
 * sequence-diagram path; for legacy cases and operation implementations, the element's stored
 * implemented-as value decides instead. Each path deserializes the diagram through SOGetterSetter
 * with a full-name fetcher. It then fills a DiagramLocationTO with the diagram type, the detail's
 * UUID and a local id. Other kinds, unversioned elements and sequence diagrams without a usable
 * step give null.
 */
package de.vw.exam.server.bcf.modelling.modul.debug;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractMainFlowPO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.so.ad.ADActivityDiagramSO;
import de.vw.exam.server.data.design.so.ad.ADStartNodeSO;
import de.vw.exam.server.data.design.so.ad.ADSubActivityRegionSO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.so.sd.SDStepSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.shared.ws1.basetypes.ImplementationDiagramType;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.DiagramLocationTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.Collections;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;

/**
 * Creates the transfer object describing the start location of a flow diagram.
 * 
 */
public class DiagramStartLocationAssembler extends ElementTOAssembler {

    public DiagramStartLocationAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
    }

    /**
     * Returns null instead of throwing whenever there is no start location to report, so callers
     * must handle a null result.
     */
    public DiagramLocationTO assembleDiagramStartLocation(String containerId) {
        final Long poId = IdUtil.asPO(containerId);
        // check first whether we can see the subtree at all
        AuthModelHolder.getAuthModel().checkReadable(Collections.singleton(poId));
        IElement container = modelAPI.getElementById(poId, ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_FLOWDIAGRAM, true);
        // An element without a version gives null, and its detail is never read.
        if (container.hasVersion()) {
            final XmElementDetailPO detailPO = container.getDetail();
            final XmImplementedAsKind implementedAsKind = getImplementedAsKind(detailPO);
            // NOT_IMPLEMENTED_HERE and any other kind fall through to default and give null.
            switch (implementedAsKind) {
                case ACTIVITY_DIAGRAM:
                    return assembleADStartLocation(detailPO);
                case SEQUENCE_DIAGRAM:
                    return assembleSDStartLocation(detailPO);
                default:
                    return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Diagram kinds and test kinds map directly to a diagram kind. Legacy admin or test cases and
     * operation implementations read their own implemented-as field. Every other kind stays
     * NOT_IMPLEMENTED_HERE. The casts require the detail's concrete class to match its element
     * kind; for example, a LEGACY_TEST_CASE detail must be an XmAbstractMainFlowPO.
     */
    private static XmImplementedAsKind getImplementedAsKind(XmElementDetailPO container) {
        XmImplementedAsKind implementedAs = XmImplementedAsKind.NOT_IMPLEMENTED_HERE;
        switch (container.getElementKind()) {
            case TEST_ACTIVITY:
            case ACTIVITY_DIAGRAM:
                implementedAs = XmImplementedAsKind.ACTIVITY_DIAGRAM;
                break;
            case TEST_SEQUENCE:
            case SEQUENCE_DIAGRAM:
                implementedAs = XmImplementedAsKind.SEQUENCE_DIAGRAM;
                break;
            case LEGACY_ADMIN_CASE:
            case LEGACY_TEST_CASE:
                // ... is XmAbstractMainFlowPO
                implementedAs = ((XmAbstractMainFlowPO) container).getImplementedAs();
                break;
            case OPERATION_IMPLEMENTATION:
                // ... is XmOperationPO
                implementedAs = ((XmOperationPO) container).getImplementedAs();
                break;
            default:
                break;
            }
        return implementedAs;
    }

    /**
     * Searches the root step's contents in EMF pre-order and takes the first active step. For
     * example, if the root's first child step is commented out, it and its nested steps are
     * pruned, and the next sibling step is chosen if it is active. Objects that are not steps are
     * descended into without any check.
     */
    private DiagramLocationTO assembleSDStartLocation(XmElementDetailPO container) {
        DiagramLocationTO diagramLocationTO = TypesMeta.FACTORY.createDiagramLocationTO();

        diagramLocationTO.setType(ImplementationDiagramType.SD);
        diagramLocationTO.setUuid(container.getUuid());

        FullNameModelAPIFetcher fullname = new FullNameModelAPIFetcher(modelAPI, container);
        SDSequenceDiagramSO sequenceDiagramSO = SOGetterSetter.getSequenceDiagramSO(fullname, container);
        // eAllContents does not include the root step itself, so only its descendants can become
        // the start location.
        TreeIterator<EObject> eAllContents = sequenceDiagramSO.getRootStep().eAllContents();
        while (eAllContents.hasNext()) {
            EObject next = eAllContents.next();
            if (next instanceof SDStepSO) {
                SDStepSO step = (SDStepSO) next;

                // use the first step in eAllContents traversal that is not
                // /commented out/; commented-out steps are skipped together
                // with their subtrees.
                if (!step.isCommentedOut()) {
                    diagramLocationTO.setLocalId(step.getLocalId());
                    return diagramLocationTO;
                } else {
                    eAllContents.prune();
                }
            }
        }
        // if no valid start step could be found, return null
        return null;
    }

    /**
     * Never returns null. It prefers the root region's start node, and if the region has none, it
     * uses the region's own local id, so the location then points at the region itself.
     */
    private DiagramLocationTO assembleADStartLocation(XmElementDetailPO container) {
        DiagramLocationTO diagramLocationTO = TypesMeta.FACTORY.createDiagramLocationTO();

        diagramLocationTO.setType(ImplementationDiagramType.AD);
        diagramLocationTO.setUuid(container.getUuid());

        FullNameModelAPIFetcher fullname = new FullNameModelAPIFetcher(modelAPI, container);
        ADActivityDiagramSO activityDiagramSO = SOGetterSetter.getActivityDiagramSO(fullname, container);
        ADSubActivityRegionSO root = activityDiagramSO.getRoot();

        final ADStartNodeSO rootStartNode = root.getStartNode();
        if (rootStartNode != null) {
            diagramLocationTO.setLocalId(rootStartNode.getLocalId());
        } else {
            diagramLocationTO.setLocalId(root.getLocalId());
        }

        return diagramLocationTO;
    }
}
