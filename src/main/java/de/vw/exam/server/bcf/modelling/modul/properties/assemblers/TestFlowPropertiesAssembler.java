/*
 * Holds the field filling shared by the test activity and test sequence assemblers.
 * fillPropertiesTO adds lock and element data and copies the flow's default step text and its
 * report-documentation default into the TO.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractFlowPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.TestFlowDetailsPropertiesTO;

/**
 * Lesen für Eigenschaften für {@link XmAbstractFlowPO}
 */
public class TestFlowPropertiesAssembler<T extends TestFlowDetailsPropertiesTO, P extends XmAbstractFlowPO> extends PropertiesTOAssembler<T, P> {
	public TestFlowPropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	protected void fillPropertiesTO(T o, ElementKind kind, IElement detail) {
		// The detail PO is cast to the subclass's PO type so that the flow accessors below can be
		// called on it.
		P testFlowDetail = (P)getDetailPO(detail);
		fillLockedObjectTOOnLoad(o, kind, detail, true);

		o.setDefaultStepText(testFlowDetail.getDefaultStepText());
		o.setDefaultDocInReport(testFlowDetail.isDefaultDocumentStepInReport());
	}
	
}
