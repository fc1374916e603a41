/*
 * Builds the properties TO for an interface element by filling the shared locked-object fields for
 * the INTERFACE kind and copying the interface's group from its persistent object.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.testlibrary.XmInterfacePO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.InterfaceDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;

public class InterfacePropertiesAssembler extends PropertiesTOAssembler<InterfaceDetailsPropertiesTO, XmInterfacePO> {

    public InterfacePropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
    }

    @Override
    public InterfaceDetailsPropertiesTO assembleDetails(IFullNameFetcher fullName, IElement detailsPO) {
        InterfaceDetailsPropertiesTO to = PropertiesMeta.FACTORY.createInterfaceDetailsPropertiesTO();
        this.fillLockedObjectTOOnLoad(to, ElementKind.INTERFACE, detailsPO, true);
        // The detail PO is read as an XmInterfacePO so that its group can be copied.
        to.setInterfaceGroup(this.<XmInterfacePO> getDetailPO(detailsPO).getGroup());

        return to;
    }

}
