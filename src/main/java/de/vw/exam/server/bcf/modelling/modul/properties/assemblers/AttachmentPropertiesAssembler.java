/*
 * Builds attachment details properties. Lock information is filled using the element's own kind.
 * The attachment PO then supplies its file type, and AttachmentUtil supplies the file size stored
 * in the database.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bcf.modelling.util.AttachmentUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.properties.AttachmentDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;

public class AttachmentPropertiesAssembler
		extends
		PropertiesTOAssembler<AttachmentDetailsPropertiesTO, XmAttachmentPO> {

	public AttachmentPropertiesAssembler(String sessionId, HasModelAPI modelAPI) {
		super(sessionId, modelAPI);
	}

	@Override
	public AttachmentDetailsPropertiesTO assembleDetails(
			IFullNameFetcher fetcher, IElement detailsPO) {
		AttachmentDetailsPropertiesTO result = PropertiesMeta.FACTORY
				.createAttachmentDetailsPropertiesTO();
		// The kind is taken from detailsPO instead of a constant, so this assembler serves any
		// element kind whose detail PO is an XmAttachmentPO.
		fillLockedObjectTOOnLoad(result, detailsPO.getElementKind(), detailsPO, true);
		XmAttachmentPO attachmentPO = getDetailPO(detailsPO);
		result.setFileType(attachmentPO.getFileType());
		// The size is what AttachmentUtil reports for the database copy of the attachment, not a
		// field read off the PO.
		result.setFileSize(AttachmentUtil
				.getDatabaseSizeOfAttachment(attachmentPO));
		

		return result;
	}

}
