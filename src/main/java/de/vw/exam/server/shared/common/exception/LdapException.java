/*
 * Fault LDAP that keeps the directory failure as its cause and the failure's message as the one
 * parameter; a null cause stores a null entry instead.
 */
package de.vw.exam.server.shared.common.exception;

/**
 * Access to the directory server failed.
 * Parameter: message of the cause.
 */
public class LdapException extends ServerFaultException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "LDAP";

	/**
	 * @param cause the failure of the directory access
	 */
	public LdapException(final Exception cause) {
		super(ID, cause, wrapName(cause == null ? null : cause.getMessage()));
	}

}
