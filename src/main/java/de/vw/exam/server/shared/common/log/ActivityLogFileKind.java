/*
 * Names the activity logs and derives each one's java.util.logging logger name from the constant,
 * e.g. THREAD gives "de.vw.exam.activity.thread"; Locale.ROOT keeps that name independent of the
 * default locale.
 */
package de.vw.exam.server.shared.common.log;

/**
 * The activity logs, each written to a logger (and so a file) of its own when switched on.
 */
public enum ActivityLogFileKind {
	/** duration of each call and each streamed read, with the thread that did it */
	THREAD;

	/**
	 * @return name of the logger the activity log is written to
	 */
	public String getLoggerName() {
		return "de.vw.exam.activity." + name().toLowerCase(java.util.Locale.ROOT); //$NON-NLS-1$
	}
}
