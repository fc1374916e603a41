/*
 * Common abstract type for faults about a right the caller lacks, so they can be caught as a
 * group. Its constructors only forward the exception id, the optional cause and the ordered
 * parameter collections to ServerFaultException, which stores them and formats the message.
 */
package de.vw.exam.server.shared.common.exception;

import java.util.Collection;

/**
 * Base of the faults reporting that the caller lacks a right.
 */
public abstract class AbstractRightsException extends ServerFaultException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param anExceptionId
	 *            the kind of the fault
	 * @param cause
	 *            the cause, may be <code>null</code>
	 */
	protected AbstractRightsException(final String anExceptionId, final Throwable cause) {
		super(anExceptionId, cause);
	}

	/**
	 * @param anExceptionId
	 *            the kind of the fault
	 * @param cause
	 *            the cause, may be <code>null</code>
	 * @param someParameters
	 *            the parameters, in order
	 */
	protected AbstractRightsException(final String anExceptionId, final Throwable cause,
			final Collection<?>... someParameters) {
		super(anExceptionId, cause, someParameters);
	}
}
