/*
 * Builds the script generation TO for an admin case: the base assembler fills the common element
 * fields, then the duration from the admin case detail is added as an expression TO.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.testdesign.XmAdminCasePO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGAdminCaseTO;

/**
 * Creates the script generation DTO of an admin case.
 */
public class SGAdminCaseTOAssembler extends
        SGElementTOAssembler<SGAdminCaseTO, XmAdminCasePO> {

    /**
     * @param hasModelAPI
     * @param elementKind
     */
    public SGAdminCaseTOAssembler(final String sessionId,
            final HasModelAPI hasModelAPI,
            final ElementKind elementKind) {
        super(sessionId, hasModelAPI, elementKind);
    }

    @Override
    public SGAdminCaseTO assemble() {
        final SGAdminCaseTO result = super.assemble();
        final XmAdminCasePO detailPO = getDetailPO(getElement());
        // The duration is kept as an expression, not a plain number, by wrapping it with
        // createExamExpressionTO.
        result.setDuration(createExamExpressionTO(detailPO
                .getDuration()));
        return result;
    }
}
