/*
 * Builds the test-case details properties object for a model element. A new TO from the shared
 * factory is first given the common main-flow properties, tagged with the element kind a subclass
 * supplies. Each test-case attribute of the detail PO is then copied onto the TO. The constructor
 * only forwards the session id and model API to the base assembler.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.TestCaseDetailsPropertiesTO;

public abstract class AbstractTCPropertiesAssembler
		extends
		MainFlowPropertiesAssembler<TestCaseDetailsPropertiesTO, XmAbstractTestCasePO> {

	public AbstractTCPropertiesAssembler(String sessionId, HasModelAPI modelAPI) {
		super(sessionId, modelAPI);
	}

	@Override
	// TODO : What happen with an TestCaseDetailsPropertiesTO which is delivered
	// for a integration- and acceptance test-case?
	public TestCaseDetailsPropertiesTO assembleDetails(IFullNameFetcher fetcher, IElement detailsPO) {
		TestCaseDetailsPropertiesTO result = PropertiesMeta.FACTORY.createTestCaseDetailsPropertiesTO();
		// The kind passed here comes from the subclass's getElementKind, so each concrete
		// test-case assembler decides how the common part of the TO is tagged.
		fillPropertiesTO(result, getElementKind(), detailsPO);
		final XmAbstractTestCasePO testCasePO = getDetailPO(detailsPO);

		result.setFunctionalRequirement(createExamExpressionTO(testCasePO
				.getFunctionalRequirement()));
		result.setImplementationPriority(createExamExpressionTO(testCasePO
				.getImplementationPriority()));
		result.setRiskEvaluation(createExamExpressionTO(testCasePO.getRiskEvaluation()));
		result.setShadowTestCaseState(createExamExpressionTO(testCasePO.getShadowTestCaseState()));
		result.setSyncId(createExamExpressionTO(testCasePO.getSyncId()));
		// The external baseline id is the only test-case value copied as is; every other attribute
		// is wrapped by createExamExpressionTO first.
		result.setExternalBaselineId(testCasePO.getExternalBaselineId());
		result.setTestCaseId(createExamExpressionTO(testCasePO.getTestCaseId()));
		result.setTestCaseState(createExamExpressionTO(testCasePO.getTestCaseState()));
		result.setTestCaseStateComment(createExamExpressionTO(testCasePO.getTestCaseStateComment()));
		result.setVersion(createExamExpressionTO(testCasePO.getVersion()));

		return result;
	}

	/**
	 * This is the single hook a subclass must implement, and it is read once per assembleDetails
	 * call.
	 */
	protected abstract ElementKind getElementKind();

}
