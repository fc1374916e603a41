/*
 * Fault INCOMPATIBLESCHEMAVERSION with two single-value parameters, the version found first and
 * the version expected second. The strings are stored as given, without comparing or parsing them.
 */
package de.vw.exam.server.shared.common.exception;

/**
 * The database schema of the model has a version this server cannot work with.
 * Parameters: found version, expected version.
 */
public class IncompatibleSchemaVersionException extends ServerFaultException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "INCOMPATIBLESCHEMAVERSION";

	/**
	 * @param found version of the schema
	 * @param expected version the server needs
	 */
	public IncompatibleSchemaVersionException(final String found, final String expected) {
		super(ID, null, wrapName(found), wrapName(expected));
	}

}
