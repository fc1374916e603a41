/*
 * Builds the scripting transfer object for a test case by copying ten fields of the test case
 * detail record onto it after the base assembly.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.testdesign.XmTestCasePO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGTestCaseTO;

public class SGTestCaseTOAssembler extends SGElementTOAssembler<SGTestCaseTO, XmTestCasePO> {
  public SGTestCaseTOAssembler(String sessionId, HasModelAPI hasModelAPI, ElementKind elementKind) {
    super(sessionId, hasModelAPI, elementKind);
  }

  @Override
  public SGTestCaseTO assemble() {
    SGTestCaseTO to = super.assemble();

    XmTestCasePO detailPO = getDetailPO(getElement());
    // Every field except the external baseline id is wrapped through createExamExpressionTO before
    // being set, so the TO carries expression objects rather than raw values; the baseline id is
    // copied as is.
    to.setDuration(createExamExpressionTO(detailPO.getDuration()));
    to.setExternalBaselineId(detailPO.getExternalBaselineId());
    to.setFunctionalRequirement(createExamExpressionTO(detailPO.getFunctionalRequirement()));
    to.setImplementationPriority(createExamExpressionTO(detailPO.getImplementationPriority()));
    to.setRiskEvaluation(createExamExpressionTO(detailPO.getRiskEvaluation()));
    to.setSyncId(createExamExpressionTO(detailPO.getSyncId()));
    to.setTestCaseId(createExamExpressionTO(detailPO.getTestCaseId()));
    to.setTestCaseState(createExamExpressionTO(detailPO.getTestCaseState()));
    to.setTestCaseStateComment(createExamExpressionTO(detailPO.getTestCaseStateComment()));
    to.setVersion(createExamExpressionTO(detailPO.getVersion()));
    return to;
  }

}
