/*
 * Builds main-flow properties for a legacy admin case, reusing the main-flow filling chain with
 * the LEGACY_ADMIN_CASE kind and adding no fields of its own.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.testdesign.XmLegacyAdminCasePO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.MainFlowDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;

public class LegacyAdminCasePropertiesAssembler extends MainFlowPropertiesAssembler<MainFlowDetailsPropertiesTO, XmLegacyAdminCasePO> {
    public LegacyAdminCasePropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
    }

    @Override
    public MainFlowDetailsPropertiesTO assembleDetails(IFullNameFetcher fullName, IElement detailsPO) {
        MainFlowDetailsPropertiesTO to = PropertiesMeta.FACTORY.createMainFlowDetailsPropertiesTO();
        // This fills the test-flow fields through the superclass chain and then the duration in
        // MainFlowPropertiesAssembler.
        fillPropertiesTO(to, ElementKind.LEGACY_ADMIN_CASE, detailsPO);
        return to;
    }
}
