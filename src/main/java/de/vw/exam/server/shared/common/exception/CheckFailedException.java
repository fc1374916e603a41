/*
 * Fault CHECKFAILED with two single-value parameters, the object's name then the reason. No cause
 * is kept, and null arguments are stored as null entries.
 */
package de.vw.exam.server.shared.common.exception;

/**
 * A consistency check on an object failed.
 * Parameters: name of the object, reason.
 */
public class CheckFailedException extends AbstractRequestParametersException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "CHECKFAILED";

	/**
	 * @param name name of the object checked
	 * @param reason what the check found
	 */
	public CheckFailedException(final String name, final String reason) {
		super(ID, null, wrapName(name), wrapName(reason));
	}

}
