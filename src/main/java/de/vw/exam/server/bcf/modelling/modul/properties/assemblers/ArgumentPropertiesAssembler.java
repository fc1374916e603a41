package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.ArgumentDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;

/**
 * Assembles a {@link ArgumentDetailsPropertiesTO} for reading the properties
 * details of an operation argument.
 * 
 */
public class ArgumentPropertiesAssembler
		extends
		PropertiesTOAssembler<ArgumentDetailsPropertiesTO, XmElementDetailPO> {

	/**
	 * Id of the argument to look up inside the detail PO's operation. It is fixed for the lifetime
	 * of this assembler.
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
	 *            Id of the argument
	 */
	public ArgumentPropertiesAssembler(String sessionId,
			HasModelAPI modelAPI, String id) {
		super(sessionId, modelAPI);
		this.id = id;
	}

	@Override
	public ArgumentDetailsPropertiesTO assembleDetails(
			IFullNameFetcher fetcher, IElement detailsPO) {

		// If no argument with this id exists, the method returns null instead of an empty TO, so
		// callers must handle null.
		OpArgumentSO arg = SOGetterSetter.findArgumentSOBy(fetcher, getDetailPO(detailsPO), id);
		if (arg == null) {
			return null;
		}

		ArgumentDetailsPropertiesTO result = PropertiesMeta.FACTORY
				.createArgumentDetailsPropertiesTO();
		/* Updates the locked status on load. */
		fillLockedObjectTOOnLoad(result, ElementKind.ARGUMENT, detailsPO, true);
		// The argument values come from the SO. The TO then always carries the id this assembler
		// was created with.
		fillOperationArgumentPropertiesTO(arg, result);
		result.setId(id);
		return result;
	}

	

}
