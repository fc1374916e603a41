/*
 * Builds the properties TO for a test group: lock and element data plus the group's default number
 * of runs, read from its PO.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.testexecution.XmTestGroupPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.TestGroupDetailsPropertiesTO;

/**
 * Methode zum lesen der Daten für den Eigenschaften Dialog der Testgruppe
 * 
 */
public class TestGroupPropertiesAssembler extends PropertiesTOAssembler<TestGroupDetailsPropertiesTO, XmTestGroupPO> {

	public TestGroupPropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	@Override
	public TestGroupDetailsPropertiesTO assembleDetails(IFullNameFetcher fullName, IElement detailsPO) {
		TestGroupDetailsPropertiesTO o = PropertiesMeta.FACTORY.createTestGroupDetailsPropertiesTO();
		fillLockedObjectTOOnLoad(o, ElementKind.TEST_GROUP, detailsPO, true);
		
		// The run count is copied unchanged. Any range rules are enforced elsewhere, not here.
		int runs = getDetailPO(detailsPO).getDefaultRuns();
		o.setDefaultRuns(runs);

		return o;
	}
}
