/*
 * Creates generator directives as attachment objects of kind TFS_GENERATOR_DIRECTIVE with the
 * fixed file type "tfsGen". All other filling and all relations come from the parent class.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.types.XmAttachmentKind;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateGeneratorDirectiveTO;

public class GeneratorDirectivePOCreator extends
		AbstractAttachmentPOCreator<CreateGeneratorDirectiveTO> {

	protected GeneratorDirectivePOCreator(String sessionId,
			IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.GENERATOR_DIRECTIVE, true);
		// Assigned after super(...), so it replaces the inherited field's value for this creator.
		// Clones get the same kind because clone runs this constructor again.
		attachmentKind = XmAttachmentKind.TFS_GENERATOR_DIRECTIVE;
	}

	@Override
	public GeneratorDirectivePOCreator clone(String realSessionId,
			IModelAPI realModelAPI) {
		return new GeneratorDirectivePOCreator(realSessionId,
				realModelAPI);
	}

	@Override
	protected void fillPO(IFullNameFetcher fullName, XmAttachmentPO po,
			CreateGeneratorDirectiveTO createElement) {
		super.fillPO(fullName, po, createElement);
		// Set after the inherited fill, so this fixed type is the one kept.
		po.setFileType("tfsGen");
	}
}
