/*
 * Builds main-flow details properties for an admin case: a fresh TO from the factory is filled by
 * the inherited main-flow fill with the ADMIN_CASE kind and returned.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.testdesign.XmAdminCasePO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.MainFlowDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;

public class AdminCasePropertiesAssembler
		extends
		MainFlowPropertiesAssembler<MainFlowDetailsPropertiesTO, XmAdminCasePO> {

	public AdminCasePropertiesAssembler(String sessionId, HasModelAPI modelAPI) {
		super(sessionId, modelAPI);
	}

	@Override
	public MainFlowDetailsPropertiesTO assembleDetails(IFullNameFetcher fetcher, IElement detailsPO) {
		MainFlowDetailsPropertiesTO result = PropertiesMeta.FACTORY.createMainFlowDetailsPropertiesTO();
		// No admin-case specific field follows, so everything in the result comes from
		// fillPropertiesTO.
		fillPropertiesTO(result, ElementKind.ADMIN_CASE, detailsPO);
		return result;
	}

}
