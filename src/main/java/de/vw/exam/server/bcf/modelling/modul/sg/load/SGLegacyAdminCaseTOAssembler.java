/*
 * Builds the scripting TO of a legacy admin case: the common SGElementTO fields from the base
 * assembler, then its duration from the detail PO.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.testdesign.XmLegacyAdminCasePO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGLegacyAdminCaseTO;

/**
 * SGLegacyAdminCaseTOAssembler.
 */
public class SGLegacyAdminCaseTOAssembler extends
        SGElementTOAssembler<SGLegacyAdminCaseTO, XmLegacyAdminCasePO> {

    /*
     * Constructors
     */

    public SGLegacyAdminCaseTOAssembler(String sessionId,
            HasModelAPI hasModelAPI, ElementKind elementKind) {
        super(sessionId, hasModelAPI, elementKind);
    }

    /*
     * Public
     */

    @Override
    public SGLegacyAdminCaseTO assemble() {
        final SGLegacyAdminCaseTO to = super.assemble();

        final XmLegacyAdminCasePO detailPO = getDetailPO(getElement());

        // The duration is not copied as is but passed through createExamExpressionTO, inherited
        // from ElementTOAssembler, to get the TO form.
        to.setDuration(createExamExpressionTO(detailPO.getDuration()));

        return to;
    }

}
