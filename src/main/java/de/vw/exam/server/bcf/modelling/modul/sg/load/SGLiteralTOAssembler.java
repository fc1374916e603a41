/*
 * Fills the scripting TO of an enum literal: common fields come from the base assembler, and the
 * literal's value from its detail PO.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.testlibrary.XmEnumLiteralPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGLiteralTO;

/**
 * SGLiteralTOAssembler.
 */
public class SGLiteralTOAssembler extends
        SGElementTOAssembler<SGLiteralTO, XmEnumLiteralPO> {

    /*
     * Constructors
     */

    public SGLiteralTOAssembler(String sessionId, HasModelAPI hasModelAPI,
            ElementKind elementKind) {
        super(sessionId, hasModelAPI, elementKind);
    }

    /*
     * Public
     */

    @Override
    public SGLiteralTO assemble() {
        final SGLiteralTO to = super.assemble();

        final XmEnumLiteralPO detailPO = getDetailPO(getElement());
        // The PO's value field is exposed to scripting under the name default value in the TO.
        to.setDefaultValue(detailPO.getValue());

        return to;
    }

}
