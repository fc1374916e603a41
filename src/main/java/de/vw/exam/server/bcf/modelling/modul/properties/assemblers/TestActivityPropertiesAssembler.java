/*
 * Builds the properties TO for a test activity by passing it to the shared flow filling in
 * TestFlowPropertiesAssembler with the TEST_ACTIVITY kind.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.testdesign.XmTestActivityPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.TestFlowDetailsPropertiesTO;

public class TestActivityPropertiesAssembler extends TestFlowPropertiesAssembler<TestFlowDetailsPropertiesTO, XmTestActivityPO> {

	public TestActivityPropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	@Override
	public TestFlowDetailsPropertiesTO assembleDetails(IFullNameFetcher fullName, IElement detailsPO) {

		TestFlowDetailsPropertiesTO o = PropertiesMeta.FACTORY.createTestFlowDetailsPropertiesTO();
		// The generic test-flow TO is used here; the element kind passed in is the only thing that
		// differs from the test sequence assembler.
		fillPropertiesTO(o, ElementKind.TEST_ACTIVITY, detailsPO);

		return o;
	}
}
