/*
 * Looks up a JNDI name on every call and returns a fixed fallback when the lookup fails. One
 * atomic flag per instance, shared by all its callers, makes only the first failure of a run of
 * failures get logged. Any successful lookup clears the flag, so the next failure after it is
 * logged again.
 */
package de.vw.exam.server.common.util;

import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.ILogCode;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up an optional component (e.g. of another deployment) in JNDI. A failing lookup gives a
 * fallback value; it is logged the first time only (until a lookup succeeds again), so a missing
 * component does not flood the log.
 *
 * @param <T>
 *            type of the component
 */
public class LogJNDIExceptionOnce<T> {

	private final String jndiName;

	private final ExamLogger logger;

	private final ILogCode logCode;

	private final T fallback;

	/**
	 * True once a failure has been logged since the last successful lookup.
	 */
	private final AtomicBoolean logged = new AtomicBoolean();

	/**
	 * @param aJndiName
	 *            name of the component
	 * @param aLogger
	 *            logs a failing lookup
	 * @param aLogCode
	 *            code of that log entry
	 * @param aFallback
	 *            what a failing lookup gives, may be <code>null</code>
	 */
	public LogJNDIExceptionOnce(final String aJndiName, final ExamLogger aLogger, final ILogCode aLogCode,
			final T aFallback) {
		this.jndiName = aJndiName;
		this.logger = aLogger;
		this.logCode = aLogCode;
		this.fallback = aFallback;
	}

	/**
	 * @param alwaysLog
	 *            log a failure even if one was logged before
	 * @return the component, or the fallback if it cannot be looked up
	 */
	@SuppressWarnings("unchecked")
	public T lookup(final boolean alwaysLog) {
		try {
			// A fresh initial context is used on every call, so a component that appears after an
			// earlier failure is found on the next call.
			final T result = (T) new InitialContext().lookup(this.jndiName);
			// Clearing the flag on success re-arms logging for the next failure.
			this.logged.set(false);
			return result;
		} catch (final NamingException | ClassCastException e) {
			// getAndSet runs before alwaysLog is checked, so the flag is set either way. When
			// threads fail at the same time, only one of them sees false and logs, unless
			// alwaysLog forces the entry.
			if (!this.logged.getAndSet(true) || alwaysLog) {
				this.logger.warn(this.logCode, e, "%s is not available: %s", this.jndiName, e.getMessage()); //$NON-NLS-1$
			}
			return this.fallback;
		}
	}
}
