/*
 * Creates parameter group elements of kind PARAMETER_GROUP. All creation steps come from the
 * generic element creator; only the kind and clone are set here.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateParameterGroupTO;

public class ParameterGroupPOCreator extends AbstractElementPOCreator<CreateParameterGroupTO> {

	protected ParameterGroupPOCreator(String sessionId, IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.PARAMETER_GROUP);
	}
	
	@Override
	public ParameterGroupPOCreator clone(String realSessionId, IModelAPI realModelAPI) {
		return new ParameterGroupPOCreator(realSessionId, realModelAPI);
	}

}
