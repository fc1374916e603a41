/*
 * Builds the script generation TO for an artificial operation: the base assembler fills the common
 * fields, then an operation template built from the element supplies the implementation type.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGArtificialOperationTO;

/**
 * Creates the script generation DTO of an artificial operation.
 */
public class SGArtificialOperationTOAssembler extends
		SGElementTOAssembler<SGArtificialOperationTO, XmElementDetailPO> {

	/**
	 * @param hasModelAPI
	 * @param elementKind
	 */
	public SGArtificialOperationTOAssembler(final String sessionId,
			final HasModelAPI hasModelAPI, final ElementKind elementKind) {
		super(sessionId, hasModelAPI, elementKind);
	}

	@Override
	public SGArtificialOperationTO assemble() {
		final SGArtificialOperationTO artOp = super.assemble();
		// A null enum id is passed because only the implementation type is read from this
		// template.
		final OperationTemplate opTemplate = OperationTemplate
				.getOperationTemplate(artOp.getId(), getElement(), null);
		artOp.setImplementationType(opTemplate.getImplementationType());
		artOp.setWritable(false); // artificial operations are read-only
		return artOp;
	}

}
