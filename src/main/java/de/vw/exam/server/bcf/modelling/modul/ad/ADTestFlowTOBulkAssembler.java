/*
 * Builds activity-diagram test flow transfer objects in bulk on top of the generic bulk assembler,
 * which drives the load and fill steps. Callers get an instance through getAsSiblingOf, which
 * reuses the master's existing sibling of this type when there is one. Loading pulls the elements
 * through the base class and then gathers visibilities for the same ids. Filling copies the common
 * element fields, the full name and, for versioned elements with detail, the report flag from the
 * flow record.
 */
package de.vw.exam.server.bcf.modelling.modul.ad;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.bulk.TOBulkAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractFlowPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.ad.ADTestFlowTO;
import de.vw.exam.shared.ws1.ad.ActivityDiagramMeta;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;

import java.util.Collection;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

public class ADTestFlowTOBulkAssembler extends TOBulkAssembler<ADTestFlowTO> {

    public ADTestFlowTOBulkAssembler(String sessionId, HasModelAPI hasModelAPI, TOBulkAssembler<?> master) {
        super(sessionId, hasModelAPI, ElementKindUtil.TEST_FLOW_KINDS, true, ADTestFlowTOBulkAssembler.class, master);
    }

    public static ADTestFlowTOBulkAssembler getAsSiblingOf(TOBulkAssembler<?> master, String sessionId,
            HasModelAPI hasModelAPI) {
        // With a null master there is nothing to reuse, so a new instance is built below and the
        // null master is passed on to it.
        ADTestFlowTOBulkAssembler slave = (master == null) ? null : master
                .<ADTestFlowTOBulkAssembler> getSibling(ADTestFlowTOBulkAssembler.class);
        if (slave == null) {
            slave = new ADTestFlowTOBulkAssembler(sessionId, hasModelAPI, master);
        }
        return slave;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.vw.exam.server.bcf.modelling.toassembler.bulk.TOBulkAssembler#createTO(org.eclipse.emf.ecore.
     * EClass)
     */
    @Override
    public ADTestFlowTO createTO(EClass eClass) {
        // The EClass is ignored, so every element yields the same test flow type.
        return ActivityDiagramMeta.FACTORY.createADTestFlowTO();
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.vw.exam.server.bcf.modelling.toassembler.bulk.TOBulkAssembler#load(java.util.
     * Collection)
     */
    @Override
    protected Map<Long, IElement> load(Collection<Long> ids) {
        final Map<Long, IElement> result = super.load(ids);
        // Uses the same ids as the base load, so visibilities cover exactly the requested
        // elements; the base result is returned as is.
        AuthModelHolder.getAuthModel().collectVisibilities(ids, null);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.vw.exam.server.bcf.modelling.toassembler.bulk.TOBulkAssembler#fillTO(java.lang.Object,
     * de.vw.exam.server.shared.common.IFullNameFetcher,
     * de.vw.exam.server.bo.modelling.modelapi.api.model.IElement)
     */
    @Override
    protected void fillTO(ADTestFlowTO testFlowTO, IFullNameFetcher fullName, IElement element) {
        fillElementTO(testFlowTO, element.getElementKind(), element);

        testFlowTO.setFullname(getFullNameTO(element));

        // Elements without a version or version detail have no flow record to read, so this method
        // leaves their report flag unset.
        if (element.hasVersion() && element.hasVersionDetail()) {
            // The cast relies on the detail being a flow record; any other detail type throws
            // ClassCastException.
            XmAbstractFlowPO flowPO = (XmAbstractFlowPO) element.getDetail();
            testFlowTO.setDefaultDocumentStepInReport(flowPO.isDefaultDocumentStepInReport());
        }
    }

}
