/*
 * Extends the common scripting TO of an interface element with the group stored in its detail PO.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.testlibrary.XmInterfacePO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGInterfaceTO;

/**
 * SGInterfaceTOAssembler.
 */
public class SGInterfaceTOAssembler extends
        SGElementTOAssembler<SGInterfaceTO, XmInterfacePO> {

    /*
     * Constructors
     */

    public SGInterfaceTOAssembler(String sessionId, HasModelAPI hasModelAPI,
            ElementKind elementKind) {
        super(sessionId, hasModelAPI, elementKind);
    }

    /*
     * Public
     */

    @Override
    public SGInterfaceTO assemble() {
        final SGInterfaceTO to = super.assemble();

        // getElement returns po itself when it carries version detail and otherwise reloads the
        // element through modelAPI, so this line may cost a lookup.
        final XmInterfacePO detailPO = getDetailPO(getElement());
        to.setInterfaceGroup(detailPO.getGroup());

        return to;
    }

}
