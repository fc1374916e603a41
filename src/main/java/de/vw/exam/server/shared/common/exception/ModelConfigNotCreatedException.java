/*
 * Fault MODELCONFIGNOTCREATED with two single-value parameters, the configuration's name and the
 * reason it was not created. There is no cause, and null arguments are stored as null entries.
 */
package de.vw.exam.server.shared.common.exception;

/**
 * A model configuration could not be created.
 * Parameters: name of the configuration, reason.
 */
public class ModelConfigNotCreatedException extends ServerFaultException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "MODELCONFIGNOTCREATED";

	/**
	 * @param name name of the configuration
	 * @param reason why it was not created
	 */
	public ModelConfigNotCreatedException(final String name, final String reason) {
		super(ID, null, wrapName(name), wrapName(reason));
	}

}
