/*
 * Builds the properties TO for a mapping class. The shared locked-object fields are filled for the
 * MAPPING_CLASS kind, then the bus id, the two UUIDs, the bus type and its detail, and the routed,
 * lean and bus flags are copied one to one from the persistent object.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.mappings.XmMappingClassPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.MappingClassDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;

public class MappingClassPropertiesAssembler extends PropertiesTOAssembler<MappingClassDetailsPropertiesTO, XmMappingClassPO> {

    public MappingClassPropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
    }

    @Override
    public MappingClassDetailsPropertiesTO assembleDetails(IFullNameFetcher fullName, IElement detailsPO) {
        MappingClassDetailsPropertiesTO to = PropertiesMeta.FACTORY.createMappingClassDetailsPropertiesTO();
        this.fillLockedObjectTOOnLoad(to, ElementKind.MAPPING_CLASS, detailsPO, true);
        // The detail is fetched once and typed so that all the following fields read from the same
        // PO.
        XmMappingClassPO mappingClassPO = this.<XmMappingClassPO> getDetailPO(detailsPO);
        to.setBusId(mappingClassPO.getBusId());
        to.setPvUuid(mappingClassPO.getPvUuid());
        to.setArUuid(mappingClassPO.getArUuid());
        to.setBusType(mappingClassPO.getBusType());
        to.setBusTypeDetail(mappingClassPO.getBusTypeDetail());
        // The three boolean flags are copied unchanged; no field is derived from any other.
        to.setRouted(mappingClassPO.isRouted());
        to.setLean(mappingClassPO.isLean());
        to.setBus(mappingClassPO.isBus());
        return to;
    }

}
