/*
 * Builds the properties TO for a mapping variable. After the shared locked-object fields and the
 * bus and type data are copied from the persistent object, the model API is queried for short-name
 * elements linked to this variable by the default-short-name relation. Visibilities are collected
 * for that result, and at most one entry becomes the TO's default short name. The py type and the
 * full name are set last.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.mappings.XmMappingVariablePO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.ShortnameTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.properties.MappingVariableDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;

import java.util.Iterator;
import java.util.Map;

public class MappingVariablePropertiesAssembler extends PropertiesTOAssembler<MappingVariableDetailsPropertiesTO, XmMappingVariablePO> {

    public MappingVariablePropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
    }

    @Override
    public MappingVariableDetailsPropertiesTO assembleDetails(IFullNameFetcher fullName, IElement detailsPO) {
        MappingVariableDetailsPropertiesTO to = PropertiesMeta.FACTORY.createMappingVariableDetailsPropertiesTO();
        this.fillLockedObjectTOOnLoad(to, ElementKind.MAPPING_VARIABLE, detailsPO, true);
        XmMappingVariablePO mappingVariablePO = this.<XmMappingVariablePO> getDetailPO(detailsPO);
        to.setBusId(mappingVariablePO.getBusId());
        to.setPvUuid(mappingVariablePO.getPvUuid());
        to.setArUuid(mappingVariablePO.getArUuid());
        // The PO's attribute type is stored in the TO's attributeType field.
        to.setAttributeType(mappingVariablePO.getAttrType());
        to.setBusTypeDetail(mappingVariablePO.getBusTypeDetail());

        // The query starts from a set holding only this element's id and is limited to the
        // default-short-name relation and to targets of the short-name kind; the result maps
        // element ids to elements.
        Map<Long, IElement> shortnames = modelAPI.findElementsRelatedFrom(IdUtilElement.asPOSet0(detailsPO),
                RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME.getSingleton(), ElementKind.SHORT_NAME.getSingleton(),
                false);
        // The ids and the map are handed to the authorization model's collectVisibilities before
        // any short name is read.
        AuthModelHolder.getAuthModel().collectVisibilities(shortnames.keySet(), shortnames);
        // only the first related short name is taken as default
        for (Iterator<IElement> iterator = shortnames.values().iterator(); iterator.hasNext();) {
            final IElement shortnamePO = iterator.next();
            final ShortnameTO shortnameTO = de.vw.exam.shared.ws1.base.BaseMeta.FACTORY.createShortnameTO();
            fillElementTO(shortnameTO, shortnamePO.getElementKind(), shortnamePO);
            // The loop body runs at most once because of the break; which entry counts as first
            // depends on the map's iteration order.
            to.setDefaultShortname(shortnameTO);
            break;
        }
        // When no short name was found, the loop does not run and the default short name stays
        // unset, while the py type and full name are still set.
        to.setPyType(mappingVariablePO.getPyType());
        to.setFullname(getFullNameTO(detailsPO));
        return to;
    }
}
