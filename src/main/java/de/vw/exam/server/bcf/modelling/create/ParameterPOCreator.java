package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.testdesign.XmParameterPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateParameterTO;

/**
 * Creates parameter POs of kind PARAMETER on top of the Python-typed creator.
 */
public class ParameterPOCreator extends AbstractWithPythonTypePOCreator<XmParameterPO, CreateParameterTO> {
	
	protected ParameterPOCreator(String sessionId, IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.PARAMETER);
	}
	
	@Override
	public ParameterPOCreator clone(String realSessionId, IModelAPI realModelAPI) {
		return new ParameterPOCreator(realSessionId, realModelAPI);
	}

	@Override
	protected XmParameterPO makeNewPO(IdObjBranchVersion newId) {
		return makeNewElementPO(newId, new XmParameterPO());
	}

	@Override
	protected void fillPO(IFullNameFetcher fullName, XmParameterPO po, CreateParameterTO createElement) {
		// The inherited helper fills the PO from the create TO and returns the default value,
		// which is then stored as the parameter's default value.
		String defaultValue = fillPOAndCalculateDefaultValue(po, createElement);
		po.setDefaultValue(defaultValue);
	}


}
