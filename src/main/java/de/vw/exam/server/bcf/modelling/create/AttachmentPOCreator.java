/*
 * Creates attachment elements of kind ATTACHMENT from a CreateAttachmentTO and checks the
 * requested file type before storing it. fillPO first runs the inherited filling. It then rejects
 * the type if BasetypesValidator's pattern check fails or if the lower-cased type is on a fixed
 * deny list. Only after both checks pass does it write the type and choose the attachment kind.
 * clone builds a new creator bound to another session and model API, and the only thing it shares
 * with this one is the static deny list.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.types.XmAttachmentKind;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.util.BasetypesValidator;
import de.vw.exam.shared.ws1.create.CreateAttachmentTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AttachmentPOCreator extends
		AbstractAttachmentPOCreator<CreateAttachmentTO> {

	/**
	 * Lower-case extensions that may not be uploaded. Lookups lower-case the input first, so "JAR"
	 * and "Jar" also match "jar". The static block fills the list once, and the shown code adds
	 * nothing to it afterwards.
	 */
	private static final List<String> FORBIDDEN_FILE_EXTENSIONS = new ArrayList<String>();
	
	static {
		FORBIDDEN_FILE_EXTENSIONS.add("dll");
		FORBIDDEN_FILE_EXTENSIONS.add("docm");
		FORBIDDEN_FILE_EXTENSIONS.add("jar");
		FORBIDDEN_FILE_EXTENSIONS.add("m");
		FORBIDDEN_FILE_EXTENSIONS.add("pptm");
	}
	
	
	protected AttachmentPOCreator(String sessionId,
			IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.ATTACHMENT, false);
	}

	@Override
	public AttachmentPOCreator clone(String realSessionId,
			IModelAPI realModelAPI) {
		return new AttachmentPOCreator(realSessionId, realModelAPI);
	}

	@Override
	protected void fillPO(IFullNameFetcher fullName, XmAttachmentPO po,
			CreateAttachmentTO createElement) {

		super.fillPO(fullName, po, createElement);

		String fileType = createElement.getFileType();
		
		BasetypesValidator validator = new BasetypesValidator();
		// This check runs before the deny-list check, so a malformed type is reported as invalid
		// (letters and numbers only, as the message states) rather than as forbidden.
		if(!validator.validateFileExtension_Pattern(fileType, null, null)) {
			throw new IllegalParameterException(RejectedOperation.CREATE,
					"File extension '" + fileType + "' is not valid. Extensions must only contain letters and numbers.");
		}
		
		// Locale.ROOT makes the case folding independent of the server's default locale, so "JAR"
		// always becomes "jar" and is rejected.
		if(FORBIDDEN_FILE_EXTENSIONS.contains(fileType.toLowerCase(Locale.ROOT))) {
			throw new IllegalParameterException(RejectedOperation.CREATE,
					"Upload of file type '" + fileType + "' is forbidden.");
		}
		
		// The type is stored exactly as given, with its case preserved. Only the deny-list check
		// and the rtf test ignore case.
		po.setFileType(fileType);

		// The comparison ignores case, so "RTF" and "rtf" both give RICH_TEXT_FILE. Every other
		// permitted type becomes GENERIC.
		if(fileType.equalsIgnoreCase("rtf")){
  		po.setAttachmentType(XmAttachmentKind.RICH_TEXT_FILE);
    } else {
    	po.setAttachmentType(XmAttachmentKind.GENERIC);
    }
	}
}
