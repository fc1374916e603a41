/*
 * Reports objects soft locked by another user under the exception id SOFTLOCK, with the object ids
 * as first parameter and the lock holder as second; it never carries a cause.
 */
package de.vw.exam.server.shared.common.exception;

import java.util.Collection;

/**
 * Objects are soft locked by another user.
 * Parameters: ids of the objects, name of the lock holder.
 */
public class SoftLockException extends ServerFaultException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "SOFTLOCK";

	/**
	 * @param ids ids of the locked objects
	 * @param lockedBy user holding the lock
	 */
	public SoftLockException(final Collection<?> ids, final String lockedBy) {
		super(ID, null, wrapNames(ids), wrapName(lockedBy));
	}

}
