/*
 * Fault OPTIMISTICLOCKING with the object's name as its only parameter. The name is taken either
 * as a string or from a full-name fetcher that is resolved when the fault is created, not when it
 * is read.
 */
package de.vw.exam.server.shared.common.exception;

import de.vw.exam.server.shared.common.IFullNameFetcher;

/**
 * The object was changed by someone else since the caller loaded it.
 * Parameter: name of the object.
 */
public class OptimisticLockingException extends ServerFaultException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "OPTIMISTICLOCKING";

	/**
	 * @param name name of the object
	 */
	public OptimisticLockingException(final String name) {
		super(ID, null, wrapName(name));
	}

	/**
	 * @param fullName full name of the object
	 */
	public OptimisticLockingException(final IFullNameFetcher fullName) {
		super(ID, null, wrapName(fullName));
	}

}
