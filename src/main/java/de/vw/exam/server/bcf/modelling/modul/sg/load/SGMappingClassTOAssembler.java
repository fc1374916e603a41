/*
 * Adds the bus-related settings of a mapping class to the common scripting TO; all six values are
 * copied unchanged from the detail PO after the base fields are filled.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.mappings.XmMappingClassPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGMappingClassTO;

/**
 * SGMappingClassTOAssembler.
 */
public class SGMappingClassTOAssembler extends
        SGElementTOAssembler<SGMappingClassTO, XmMappingClassPO> {

    /*
     * Constructors
     */

    public SGMappingClassTOAssembler(String sessionId,
            HasModelAPI hasModelAPI, ElementKind elementKind) {
        super(sessionId, hasModelAPI, elementKind);
    }

    /*
     * Public
     */

    @Override
    public SGMappingClassTO assemble() {
        final SGMappingClassTO to = super.assemble();

        // getDetailPO casts the element's detail to XmMappingClassPO without a check, so a detail
        // of another type fails with ClassCastException here.
        final XmMappingClassPO detailPO = getDetailPO(getElement());
        to.setBusId(detailPO.getBusId());
        to.setBus(detailPO.isBus());
        to.setLean(detailPO.isLean());
        to.setRouted(detailPO.isRouted());
        to.setBusType(detailPO.getBusType());
        to.setBusTypeDetail(detailPO.getBusTypeDetail());

        return to;
    }

}
