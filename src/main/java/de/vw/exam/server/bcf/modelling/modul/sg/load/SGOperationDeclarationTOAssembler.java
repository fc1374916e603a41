/*
 * Adds the default step text of an operation declaration, read from its detail PO, to the common
 * scripting TO built by the base assembler.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationDeclarationPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGOperationDeclarationTO;

/**
 * SGOperationDeclarationTOAssembler.
 */
public class SGOperationDeclarationTOAssembler
        extends SGElementTOAssembler<SGOperationDeclarationTO, XmOperationDeclarationPO> {

    /*
     * Constructors
     */

    public SGOperationDeclarationTOAssembler(String sessionId, HasModelAPI hasModelAPI, ElementKind elementKind) {
        super(sessionId, hasModelAPI, elementKind);
    }

    /*
     * Public
     */

    @Override
    public SGOperationDeclarationTO assemble() {
        final SGOperationDeclarationTO to = super.assemble();

        // Like super.assemble, this relies on the po set by init; getElement returns it directly
        // when it holds version detail, else reloads it through modelAPI.
        final XmOperationDeclarationPO detailPO = getDetailPO(getElement());
        to.setDefaultStepText(detailPO.getDefaultStepText());

        return to;
    }

}
