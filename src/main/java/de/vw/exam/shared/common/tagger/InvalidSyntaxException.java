/*
 * Checked exception that wraps an Eclipse IStatus describing syntax errors and takes its message
 * from that status.
 */
package de.vw.exam.shared.common.tagger;

import org.eclipse.core.runtime.IStatus;

/**
 * A selection statement (tagger expression) is not syntactically valid. The status holds one
 * child per syntax error found.
 */
public class InvalidSyntaxException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a copy rebuilt by Java serialization has a null status even though its message
	 * survives.
	 */
	private final transient IStatus status;

	/**
	 * @param status the syntax errors, as a multi-status with one child per error; its message is
	 *            the exception's message
	 */
	public InvalidSyntaxException(IStatus status) {
		super(status.getMessage());
		this.status = status;
	}

	/**
	 * @return the syntax errors, one child status per error
	 */
	public IStatus getStatus() {
		return status;
	}
}
