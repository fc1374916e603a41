/*
 * Builds the properties TO for an event status variable: the shared locked-object fields are
 * filled, the variable's py type is copied, and the full name is attached.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.mappings.XmEventStatusVariablePO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.properties.EventStatusVariablePropertiesTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;

public class EventStatusVariablePropertiesAssembler extends PropertiesTOAssembler<EventStatusVariablePropertiesTO, XmEventStatusVariablePO> {

    public EventStatusVariablePropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
    }

    @Override
    public EventStatusVariablePropertiesTO assembleDetails(IFullNameFetcher fullName, IElement detailsPO) {
        EventStatusVariablePropertiesTO to = PropertiesMeta.FACTORY.createEventStatusVariablePropertiesTO();
        // Unlike the sibling assemblers, the kind is read from the element itself rather than
        // passed as a fixed constant.
        this.fillLockedObjectTOOnLoad(to, detailsPO.getElementKind(), detailsPO, true);
        to.setPyType(this.<XmEventStatusVariablePO> getDetailPO(detailsPO).getPyType());
        to.setFullname(getFullNameTO(detailsPO));
        return to;
    }

}
