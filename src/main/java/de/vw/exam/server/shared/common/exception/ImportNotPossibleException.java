/*
 * Fault IMPORTNOTPOSSIBLE with one parameter, the reason. Unlike most faults here, it keeps the
 * given cause, which may be null.
 */
package de.vw.exam.server.shared.common.exception;

/**
 * An import file cannot be imported.
 * Parameter: reason.
 */
public class ImportNotPossibleException extends AbstractRequestParametersException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "IMPORTNOTPOSSIBLE";

	/**
	 * @param reason why the import is not possible
	 * @param cause the cause, may be <code>null</code>
	 */
	public ImportNotPossibleException(final String reason, final Throwable cause) {
		super(ID, cause, wrapName(reason));
	}

}
