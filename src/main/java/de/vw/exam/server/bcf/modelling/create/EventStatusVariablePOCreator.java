/*
 * Creates event status variables: makeNewPO wraps a new XmEventStatusVariablePO, and fillPO copies
 * the Python type requested in the CreateEventStatusVariableTO onto it.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.mappings.XmEventStatusVariablePO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateEventStatusVariableTO;

public class EventStatusVariablePOCreator extends
	AbstractPOCreator<XmEventStatusVariablePO, CreateEventStatusVariableTO> {


	protected EventStatusVariablePOCreator(String sessionId,
			IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.EVENT_STATUS_VARIABLE);
	}

	@Override
	public EventStatusVariablePOCreator clone(String realSessionId,
                                            IModelAPI realModelAPI) {
		return new EventStatusVariablePOCreator(realSessionId, realModelAPI);
	}

	@Override
	protected XmEventStatusVariablePO makeNewPO(IdObjBranchVersion newId) {
		return makeNewElementPO(newId, new XmEventStatusVariablePO());
	}

	@Override
	protected void fillPO(IFullNameFetcher fullName, XmEventStatusVariablePO po,
		CreateEventStatusVariableTO createElement) {
		// Enums get a fixed type, but here the type comes straight from the request and is stored
		// without any check in this class.
		po.setPyType(createElement.getPyType());
	}
	
}
