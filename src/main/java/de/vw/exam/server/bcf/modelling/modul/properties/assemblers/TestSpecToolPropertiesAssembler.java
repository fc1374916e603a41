/*
 * Builds the properties TO for a test specification tool. It adds lock and element data, then
 * copies the tool's adapter type, URL and options from a service object. That object is derived
 * from the PO through SOGetterSetter.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.modeldoc.XmTestSpecToolPO;
import de.vw.exam.server.data.design.so.rq.RQTestSpecToolSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.TestSpecToolDetailsPropertiesTO;

/**
 * Methode zum lesen für den Eigenschaften Dialog der Testspezifikationstools
 * 
 */
public class TestSpecToolPropertiesAssembler extends PropertiesTOAssembler<TestSpecToolDetailsPropertiesTO, XmTestSpecToolPO> {

	public TestSpecToolPropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	@Override
	public TestSpecToolDetailsPropertiesTO assembleDetails(IFullNameFetcher fullName, IElement detailsPO) {
		TestSpecToolDetailsPropertiesTO o = PropertiesMeta.FACTORY.createTestSpecToolDetailsPropertiesTO();
		fillLockedObjectTOOnLoad(o, ElementKind.TEST_SPEC_TOOL, detailsPO, true);

		// This is the only assembler here that uses the fullName fetcher. It is passed on so the
		// service object can be built from the PO.
		RQTestSpecToolSO testSpecToolSO = SOGetterSetter.getTestSpecToolSO(fullName, getDetailPO(detailsPO));

		o.setAdapter(testSpecToolSO.getType());
		o.setUrl(testSpecToolSO.getUrl());
		o.setOptions(testSpecToolSO.getOptions());

		return o;
	}
}
