package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bcf.modelling.artificial.ArtificialHelper;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.OperationDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;

/**
 * Assembles a {@link OperationDetailsPropertiesTO} for reading the properties details
 * of an artificial operation.
 *
 */
public class ArtificialOperationPropertiesAssembler extends
		PropertiesTOAssembler<OperationDetailsPropertiesTO, XmElementDetailPO> {
	
	/**
	 * Id of the artificial operation. Its operation template is looked up by this id.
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
	public ArtificialOperationPropertiesAssembler(String sessionId,
			HasModelAPI modelAPI, String id) {
		super(sessionId, modelAPI);
		this.id = id;
	}

	@Override
	public OperationDetailsPropertiesTO assembleDetails(
			IFullNameFetcher fetcher, IElement attributeDetailsPO) {
		// The template is resolved from the id and the given element.
		OperationTemplate opTemplate=OperationTemplate.getOperationTemplate(id, attributeDetailsPO, null);
		OperationDetailsPropertiesTO result = PropertiesMeta.FACTORY
				.createOperationDetailsPropertiesTO();

		fillLockedObjectTOOnLoad(result, ElementKind.ARTIFICIAL_OPERATION, attributeDetailsPO, true);
		// The signature is built from the template, this assembler and the parent id of the given
		// element.
		result.setSignature(ArtificialHelper.getSignature(opTemplate, this, attributeDetailsPO.getParentId()));
		// The id is taken from the resolved template, not from the id passed to the constructor.
		result.setId(opTemplate.getId());
		// Always reported as not writable, whatever the lock fill above set.
		result.setWritable(Boolean.FALSE);
		return result;
	}

}
