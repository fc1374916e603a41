/*
 * Saves an attached file. After the base handling, the requested file type is checked against the
 * file extension pattern and then stored on the attachment record.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.base.AttachedFileTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.util.BasetypesValidator;
import de.vw.exam.shared.ws1.scripting.SGElementTO;

import java.util.EnumSet;

/**
 * Persister class for SG Attachment
 */
public class SGAttachedFilePersister<T extends AttachedFileTO & SGElementTO> 
extends SGElementTOPersister<T, XmAttachmentPO> 
{
	/**
	 * The type bound lets one persister serve any transfer object that is both an attached file
	 * and a scripting element.
	 */
	public SGAttachedFilePersister(String sessionId, IModelAPI modelAPI) {
		super(sessionId, modelAPI, EnumSet.of(ElementKind.ATTACHMENT));
	}

	@Override
	protected void save(IFullNameFetcher fullName, XmAttachmentPO po, T to, SaveContext ctx) 
	{
		super.save(fullName, po, to, ctx);

		String fileType = to.getFileType();
		BasetypesValidator validator = new BasetypesValidator();
		// An invalid extension throws after the base save has already applied description,
		// stereotype and icon changes to the record, so only the file type is left unchanged.
		if(!validator.validateFileExtension_Pattern(fileType, null, null)) {
			throw new IllegalParameterException(RejectedOperation.CREATE, "File extension '" + fileType + "' is not valid. Extensions must only contain letters and numbers.");
		}
		po.setFileType(fileType);
	}
}
