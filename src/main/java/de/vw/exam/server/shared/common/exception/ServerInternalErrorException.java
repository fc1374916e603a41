/*
 * Carries an unexpected server error under the exception id SERVERINTERNALERROR; the message and
 * the name of the concerned object are stored as its two parameters, and getMessage rebuilds
 * readable text from them.
 */
package de.vw.exam.server.shared.common.exception;

/**
 * An unexpected error inside the server.
 * Parameters: message, name of the object concerned.
 */
public class ServerInternalErrorException extends ServerFaultException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "SERVERINTERNALERROR";

	/**
	 * @param message what went wrong
	 * @param name name of the object concerned, may be <code>null</code>
	 * @param cause the cause, may be <code>null</code>
	 */
	public ServerInternalErrorException(final String message, final String name, final Throwable cause) {
		super(ID, cause, wrapName(message), wrapName(name));
	}

	@Override
	public String getMessage() {
		// String.valueOf turns a null message into "null" instead of failing.
		final String message = String.valueOf(getRawParameter(0).iterator().next());
		final Object name = getRawParameter(1).iterator().next();
		// Example: message "Cannot read" with name "a.txt" gives "Cannot read (a.txt)"; a null
		// name gives the message alone.
		return name == null ? message : message + " (" + name + ")";
	}

}
