/*
 * Server fault raised when uploading a file into a model element fails; it carries the fault id
 * UPLOAD, the cause and two message parameters.
 */
package de.vw.exam.server.shared.modelapi.util.exceptions;

import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.ServerFaultException;

/**
 * Uploading a file into the model failed.
 * Parameters: full name of the target, message.
 */
public class UploadException extends ServerFaultException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "UPLOAD";

	/**
	 * @param fullName full name of the element the file was uploaded to
	 * @param message what went wrong
	 * @param cause the cause
	 */
	public UploadException(final IFullNameFetcher fullName, final String message, final Throwable cause) {
		// The parameters go in the order the class comment lists, target name first, each wrapped
		// by wrapName.
		super(ID, cause, wrapName(fullName), wrapName(message));
	}

}
