/*
 * Builds the properties TO for a test sequence. It passes the TEST_SEQUENCE kind to the shared
 * flow filling, which copies the default step text and the report-documentation default.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.testdesign.XmTestSequencePO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.TestFlowDetailsPropertiesTO;

/**
 * Lesen für Eigenschaften für {@link XmTestSequencePO}
 *
 */
public class TestSequencePropertiesAssembler extends TestFlowPropertiesAssembler<TestFlowDetailsPropertiesTO, XmTestSequencePO> {

	public TestSequencePropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	@Override
	public TestFlowDetailsPropertiesTO assembleDetails(IFullNameFetcher fullName, IElement detailsPO) {

		TestFlowDetailsPropertiesTO o = PropertiesMeta.FACTORY.createTestFlowDetailsPropertiesTO();

		// This is the same filling step the test activity assembler uses; only the element kind
		// passed in differs.
		fillPropertiesTO(o, ElementKind.TEST_SEQUENCE, detailsPO);

		return o;
	}
}
