/*
 * Builds the properties TO for a test suite. It combines lock and element data, metadata items
 * produced by TestSuiteMetaDataAssembler, and the suite's default system configurations. Each
 * related configuration is turned into a SystemConfigurationTO after visibilities have been
 * collected for the whole set.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.modul.modeler.TestSuiteMetaDataAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.testexecution.XmTestSuitePO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.SystemConfigurationTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.TSMetaDataItemTO;
import de.vw.exam.shared.ws1.properties.TestSuiteDetailsPropertiesTO;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Methode zum lesen für den Eigenschaften Dialog der Testsuite
 * 
 */
public class TestSuitePropertiesAssembler extends PropertiesTOAssembler<TestSuiteDetailsPropertiesTO, XmTestSuitePO> {

	public TestSuitePropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	@Override
	public TestSuiteDetailsPropertiesTO assembleDetails(IFullNameFetcher fullName, IElement detailsPO) {
		TestSuiteMetaDataAssembler assembler = new TestSuiteMetaDataAssembler(sessionId, hasModelAPI);
		// The metadata assembler takes a list of XML ids. Here that list holds just this suite, so
		// the items returned belong to it alone.
		List<TSMetaDataItemTO> items = assembler.assemble(Arrays.asList(IdUtilElement.asXML(detailsPO)));
		TestSuiteDetailsPropertiesTO o = PropertiesMeta.FACTORY.createTestSuiteDetailsPropertiesTO();
		fillLockedObjectTOOnLoad(o, ElementKind.TEST_SUITE, detailsPO, true);
		
		o.getMetadata().addAll(items);
		
		Map<Long, IElement> systemConfigs = modelAPI.findElementsRelatedFrom(IdUtilElement.asPOList0(detailsPO), RelationKind.TEST_SUITE_DEFAULT_SYSTEM_CONFIG.getSingleton(), ElementKind.SYSTEM_CONFIGURATION.getSingleton(), false);
		AuthModelHolder.getAuthModel().collectVisibilities(systemConfigs.keySet(), systemConfigs);
		// Each related default system configuration adds one TO, in the map's iteration order.
		// With none related, the list stays empty.
		for (IElement scPO : systemConfigs.values()) {
			SystemConfigurationTO scTO = BaseMeta.FACTORY.createSystemConfigurationTO();
			// The element kind is taken from each PO instead of using SYSTEM_CONFIGURATION
			// directly.
			fillElementTO(scTO, scPO.getElementKind(), scPO);
			o.getDefaultSystemConfigs().add(scTO);
		}

		return o;
	}
}
