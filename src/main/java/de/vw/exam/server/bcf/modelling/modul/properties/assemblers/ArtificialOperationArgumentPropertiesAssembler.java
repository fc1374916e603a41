package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.artificial.ArtificialOperationsEnum;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.properties.ArgumentDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;

/**
 * Assembles a {@link ArgumentDetailsPropertiesTO} for reading the properties details
 * of an artificial operation arguments.
 *
 */
public class ArtificialOperationArgumentPropertiesAssembler extends
		PropertiesTOAssembler<ArgumentDetailsPropertiesTO, XmElementDetailPO> {
	
	/**
	 * Id of the artificial argument. Both the operation template and the argument's position are
	 * derived from it.
	 */
	private String id;
	

	/**
	 * Initializes this assembler.
	 * 
	 * @param sessionId
	 *            The ID of the user's session.
	 * @param modelAPI
	 *            The {@link HasModelAPI} to be used for searching for
	 *            elements, applying conversions, etc.
	 * @param id
	 *            of the artificial operation
	 */
	public ArtificialOperationArgumentPropertiesAssembler(String sessionId,
			HasModelAPI modelAPI, String id) {
		super(sessionId, modelAPI);
		this.id = id;
	}

		
	@Override
	public ArgumentDetailsPropertiesTO assembleDetails(
			IFullNameFetcher fetcher, IElement detailsPO) {

		OperationTemplate opTemplate=OperationTemplate.getOperationTemplate(id, detailsPO, null);
		// The position of the argument within the template's argument list. It must lie inside
		// that list, or get throws IndexOutOfBoundsException.
		int index =ArtificialOperationsEnum.getArgumentIndex(id);
		
		// The template's argument list must hold OpArgumentSO entries, otherwise the cast throws
		// ClassCastException.
		OpArgumentSO argTemplate =(OpArgumentSO) opTemplate.getArguments().get(index);
		
		ArgumentDetailsPropertiesTO result = PropertiesMeta.FACTORY
				.createArgumentDetailsPropertiesTO();
		
		fillOperationArgumentPropertiesTO(argTemplate, result);
		result.setId(id);
    	// Artificial arguments are always read-only. No lock state is filled for them.
    	result.setWritable(Boolean.FALSE);
		
		return result;
	}

	

}
