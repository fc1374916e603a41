/*
 * Builds the properties TO for an enum literal: the shared locked-object fields are filled for the
 * ENUM_LITERAL kind, then the literal's value is copied as the default value and its full name is
 * attached.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.testlibrary.XmEnumLiteralPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.LiteralDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;

public class EnumLiteralPropertiesAssembler extends PropertiesTOAssembler<LiteralDetailsPropertiesTO, XmEnumLiteralPO> {

    public EnumLiteralPropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
    }

    @Override
    public LiteralDetailsPropertiesTO assembleDetails(IFullNameFetcher fullName, IElement detailsPO) {
        LiteralDetailsPropertiesTO to = PropertiesMeta.FACTORY.createLiteralDetailsPropertiesTO();
        this.fillLockedObjectTOOnLoad(to, ElementKind.ENUM_LITERAL, detailsPO, true);
        // The detail PO is read as an XmEnumLiteralPO, and its value becomes the TO's default
        // value.
        to.setDefaultValue(this.<XmEnumLiteralPO> getDetailPO(detailsPO).getValue());
        to.setFullname(getFullNameTO(detailsPO));
        return to;
    }

}
