/*
 * Builds the scripting TO of a legacy test case by running the base assembly first and then
 * copying the legacy fields from its detail PO, which requires init to have been called on this
 * assembler.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.testdesign.XmLegacyTestCasePO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGLegacyTestCaseTO;

/**
 * SGLegacyTestCaseTOAssembler.
 */
public class SGLegacyTestCaseTOAssembler extends
        SGElementTOAssembler<SGLegacyTestCaseTO, XmLegacyTestCasePO> {

    /*
     * Constructors
     */

    public SGLegacyTestCaseTOAssembler(String sessionId,
            HasModelAPI hasModelAPI, ElementKind elementKind) {
        super(sessionId, hasModelAPI, elementKind);
    }

    /*
     * Public
     */

    @Override
    public SGLegacyTestCaseTO assemble() {
        final SGLegacyTestCaseTO to = super.assemble();

        // The detail is fetched once and reused for all fields below, so getElement's possible
        // reload through modelAPI happens at most once per assemble.
        final XmLegacyTestCasePO detailPO = getDetailPO(getElement());

        to.setDuration(createExamExpressionTO(detailPO.getDuration()));
        // Unlike its neighbours, the external baseline id goes into the TO unconverted; every
        // other field here goes through createExamExpressionTO.
        to.setExternalBaselineId(detailPO.getExternalBaselineId());
        to.setFunctionalRequirement(createExamExpressionTO(detailPO
                .getFunctionalRequirement()));
        to.setImplementationPriority(createExamExpressionTO(detailPO
                .getImplementationPriority()));
        to.setRiskEvaluation(createExamExpressionTO(detailPO
                .getRiskEvaluation()));
        to.setSyncId(createExamExpressionTO(detailPO.getSyncId()));
        to.setTestCaseId(createExamExpressionTO(detailPO.getTestCaseId()));
        to.setTestCaseState(createExamExpressionTO(detailPO.getTestCaseState()));
        to.setTestCaseStateComment(createExamExpressionTO(detailPO
                .getTestCaseStateComment()));
        to.setVersion(createExamExpressionTO(detailPO.getVersion()));

        return to;
    }

}
