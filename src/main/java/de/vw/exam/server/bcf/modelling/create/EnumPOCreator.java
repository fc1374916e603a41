/*
 * Creates enum elements: makeNewPO wraps a new XmEnumPO, and fillPO fixes its Python type.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.testlibrary.XmEnumPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.create.CreateEnumTO;

public class EnumPOCreator extends
		AbstractPOCreator<XmEnumPO, CreateEnumTO> {

	protected EnumPOCreator(String sessionId, IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.ENUM);
	}

	@Override
	public EnumPOCreator clone(String realSessionId,
                             IModelAPI realModelAPI) {
		return new EnumPOCreator(realSessionId, realModelAPI);
	}

	@Override
	protected XmEnumPO makeNewPO(IdObjBranchVersion newId) {
		return makeNewElementPO(newId, new XmEnumPO());
	}

	@Override
	protected void fillPO(IFullNameFetcher fullName, XmEnumPO po,
		CreateEnumTO createElement) {
		// Every new enum gets INT. The CreateEnumTO is not read at all here.
		po.setPyType(PythonType.INT);
	}
}
