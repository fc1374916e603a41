/*
 * Builds the properties transfer object for a script element, whose detail is an attachment
 * record. After the inherited lock and element fields are filled, the file type, stored size,
 * script group and applicable element kinds are read from the attachment. The full list of script
 * groups is taken from the model API and added alongside the script's own group.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bcf.modelling.util.AttachmentUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.ScriptDetailsPropertiesTO;

import java.util.Set;

/**
 * Assembler for ScriptDetailsPropertiesTO
 */
public class ScriptPropertiesAssembler extends PropertiesTOAssembler<ScriptDetailsPropertiesTO, XmAttachmentPO> {
	/**
	 * Constructor
	 * 
	 * @param sessionId
	 *            sessionId
	 * @param hasModelAPI
	 *            hasModelAPI
	 */
	public ScriptPropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	@Override
	public ScriptDetailsPropertiesTO assembleDetails(IFullNameFetcher fullName, IElement detailsPO) {
		ScriptDetailsPropertiesTO to = PropertiesMeta.FACTORY.createScriptDetailsPropertiesTO();

		// filling baseElement, detailElement, lockedObject
		fillLockedObjectTOOnLoad(to, ElementKind.SCRIPT, detailsPO, true);

		// load detail in PO
		XmAttachmentPO attachmentPO = getDetailPO(detailsPO);

		to.setFileType(attachmentPO.getFileType());
		// The size is whatever AttachmentUtil reports as the attachment's database size; it is not
		// derived from the file type or contents here.
		to.setFileSize(AttachmentUtil.getDatabaseSizeOfAttachment(attachmentPO));
		to.setGroup(attachmentPO.getScriptGroup());

		// filter possible wrong values
		@SuppressWarnings("unchecked")
		Set<ElementKind> applicableTo = ElementKind.getEnumeratorClass().intersectionOf(
				attachmentPO.getApplicableTo(), ElementKindUtil.ELEMENT_ALL_FOR_BROWSER);

		// Only kinds present both in the stored set and in ELEMENT_ALL_FOR_BROWSER survive the
		// intersection, so a stored kind outside the browser set never reaches the TO.
		to.getApplicableTo().addAll(applicableTo);

		to.getAllGroups().addAll(modelAPI.findScriptGroups());

		return to;
	}

}
