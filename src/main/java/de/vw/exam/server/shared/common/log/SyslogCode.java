/*
 * Lists the kinds of system log events; each constant's code is its name prefixed with SYSLOG_,
 * and ExamLogger writes that code at the start of the entry.
 */
package de.vw.exam.server.shared.common.log;

/**
 * The kinds of security relevant events written to the system log (see
 * {@link ExamLogger#syslogInfo(SyslogCode, String, Object...)}).
 */
public enum SyslogCode implements ILogCode {
	/** a user logged in or out */
	LOGIN,
	/** a user was created or changed */
	MODIFY_USER,
	/** a user group or its members were changed */
	MODIFY_GROUP,
	/** a user circle or its members were changed */
	MODIFY_CIRCLE,
	/** roles were assigned to a user */
	ASSIGN_ROLES,
	/** roles were taken from a user */
	REVOKE_ROLES,
	/** a user became emergency user */
	ASSIGN_EMERGENCY_USER,
	/** a user is no longer emergency user */
	REVOKE_EMERGENCY_USER,
	/** a model was imported */
	IMPORT_MODEL,
	/** an element was changed outside the modelling functions */
	EDIT_ELEMENT;

	@Override
	public String code() {
		// Example: LOGIN yields "SYSLOG_LOGIN", so renaming a constant changes the code written to
		// the system log.
		return "SYSLOG_" + name(); //$NON-NLS-1$
	}
}
