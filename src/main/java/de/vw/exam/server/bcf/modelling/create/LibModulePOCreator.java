/*
 * Creates library module elements as attachment POs of kind LIB_MODULE. The attachment filling of
 * the superclass runs first, and the file type is then fixed to "zip".
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.types.XmAttachmentKind;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateLibModuleTO;

public class LibModulePOCreator extends AbstractAttachmentPOCreator<CreateLibModuleTO> {

	protected LibModulePOCreator(String sessionId, IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.LIB_MODULE, false);
		// attachmentKind is an inherited field, assigned after the superclass constructor has run.
		attachmentKind = XmAttachmentKind.LIB_MODULE;
	}

	@Override
	public LibModulePOCreator clone(String realSessionId, IModelAPI realModelAPI) {
		return new LibModulePOCreator(realSessionId, realModelAPI);
	}

	@Override
	protected void fillPO(IFullNameFetcher fullName, XmAttachmentPO po, CreateLibModuleTO createElement) {
		// The file type is set after the superclass filling, so "zip" replaces any file type set
		// there.
		super.fillPO(fullName, po, createElement);
		String fileType = "zip";
		po.setFileType(fileType);
	}


}
