/*
 * Server fault that carries only its exception id, so clients recognise the missing generator by
 * ID alone.
 */
package de.vw.exam.server.common.exception;

import de.vw.exam.server.shared.common.exception.ServerFaultException;

/**
 * The code generator is not deployed or not reachable.
 */
public class GeneratorNotAvailableException extends ServerFaultException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "GENERATORNOTAVAILABLE";

	/**
	 * Creates the fault.
	 */
	public GeneratorNotAvailableException() {
		super(ID, null);
	}

}
