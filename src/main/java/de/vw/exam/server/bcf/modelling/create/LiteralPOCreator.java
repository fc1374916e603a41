/*
 * Creates enum literal POs of kind ENUM_LITERAL. The literal's value is taken from the create TO's
 * default value.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.testlibrary.XmEnumLiteralPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateLiteralTO;

public class LiteralPOCreator extends AbstractPOCreator<XmEnumLiteralPO, CreateLiteralTO>{
	
	protected LiteralPOCreator(String sessionId, IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.ENUM_LITERAL);
	}
	
	@Override
	public LiteralPOCreator clone(String realSessionId, IModelAPI realModelAPI) {
		return new LiteralPOCreator(realSessionId, realModelAPI);
	}

	@Override
	protected XmEnumLiteralPO makeNewPO(IdObjBranchVersion newId) {
		// The new literal PO is given its id by makeNewElementPO.
		return makeNewElementPO(newId, new XmEnumLiteralPO());
	}

	@Override
	protected void fillPO(IFullNameFetcher fullName, XmEnumLiteralPO po, CreateLiteralTO createElement) {
		// The default value is copied as the literal's value; the full name fetcher is not used.
		po.setValue(createElement.getDefaultValue());
	}


}
