/*
 * An unchecked exception declared as an application exception for itself and its subclasses. The
 * container therefore passes it to callers unwrapped and does not mark the transaction for
 * rollback.
 */
package de.vw.exam.server.shared.common;

import javax.ejb.ApplicationException;

/**
 * Thrown by a job's progress monitor when the job was canceled; it ends the job's work. It passes
 * through the beans unwrapped.
 */
@ApplicationException(inherited = true, rollback = false)
public class JobCanceledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            which job was canceled
	 */
	public JobCanceledException(final String message) {
		super(message);
	}
}
