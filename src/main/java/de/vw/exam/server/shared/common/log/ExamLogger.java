/*
 * Wraps java.util.logging loggers so that every entry starts with its ILogCode and is built from a
 * String.format pattern. The instance methods and the static syslog methods all lead into the
 * private log, which checks the level first, builds the LogRecord, chooses the exception and
 * records the calling class and method. The activity switches live in one shared map, guarded by
 * synchronizing on it. The thread activity log writes to the logger named by ActivityLogFileKind,
 * and only while its switch is on.
 */
package de.vw.exam.server.shared.common.log;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The server's logger: every entry carries an {@link ILogCode}; messages are
 * {@link String#format(String, Object...)} patterns. Writes through java.util.logging, so the
 * container's logging configuration decides where entries go. Besides the class loggers there
 * are the system log (security relevant events, logger <code>de.vw.exam.syslog</code>) and the
 * activity logs (durations of calls, see {@link ActivityLogFileKind}), which are off until
 * switched on.
 */
public final class ExamLogger {

	/** Name of the system log's logger. */
	public static final String SYSLOG_NAME = "de.vw.exam.syslog"; //$NON-NLS-1$

	/**
	 * One logger shared by all system log entries; the static syslog methods write here, never to
	 * a class logger.
	 */
	private static final Logger SYSLOG = Logger.getLogger(SYSLOG_NAME);

	/**
	 * A kind missing from the map counts as switched off, so every activity log starts disabled;
	 * EnumMap is not thread-safe, hence every access is inside synchronized (ACTIVITY).
	 */
	private static final Map<ActivityLogFileKind, Boolean> ACTIVITY = new EnumMap<>(ActivityLogFileKind.class);

	private final Logger logger;

	private ExamLogger(final Logger aLogger) {
		this.logger = aLogger;
	}

	/**
	 * @param clazz
	 *            the class that logs
	 * @return the logger of the class
	 */
	public static ExamLogger getLogger(final Class<?> clazz) {
		// Each call makes a new wrapper, but java.util.logging returns the same Logger for the
		// same name, so level and handlers are shared per class.
		return new ExamLogger(Logger.getLogger(clazz.getName()));
	}

	/**
	 * Logs a debug entry.
	 *
	 * @param code
	 *            code of the entry
	 * @param format
	 *            message pattern
	 * @param args
	 *            arguments of the pattern
	 */
	public void debug(final ILogCode code, final String format, final Object... args) {
		log(this.logger, Level.FINE, code, null, format, args);
	}

	/**
	 * Logs an info entry.
	 *
	 * @param code
	 *            code of the entry
	 * @param format
	 *            message pattern
	 * @param args
	 *            arguments of the pattern
	 */
	public void info(final ILogCode code, final String format, final Object... args) {
		log(this.logger, Level.INFO, code, null, format, args);
	}

	/**
	 * Logs a warning.
	 *
	 * @param code
	 *            code of the entry
	 * @param format
	 *            message pattern
	 * @param args
	 *            arguments of the pattern
	 * @return the formatted message
	 */
	public String warn(final ILogCode code, final String format, final Object... args) {
		log(this.logger, Level.WARNING, code, null, format, args);
		// The message is returned even when the level is off, so the caller can reuse the text; it
		// is formatted a second time here.
		return format(format, args);
	}

	/**
	 * Logs a warning with an exception.
	 *
	 * @param code
	 *            code of the entry
	 * @param t
	 *            the exception
	 * @param format
	 *            message pattern
	 * @param args
	 *            arguments of the pattern
	 * @return the formatted message
	 */
	public String warn(final ILogCode code, final Throwable t, final String format, final Object... args) {
		log(this.logger, Level.WARNING, code, t, format, args);
		return format(format, args);
	}

	/**
	 * Logs an error with an exception.
	 *
	 * @param code
	 *            code of the entry
	 * @param t
	 *            the exception
	 * @param format
	 *            message pattern
	 * @param args
	 *            arguments of the pattern
	 */
	public void error(final ILogCode code, final Throwable t, final String format, final Object... args) {
		log(this.logger, Level.SEVERE, code, t, format, args);
	}

	/**
	 * Writes an event to the system log.
	 *
	 * @param code
	 *            kind of the event
	 * @param format
	 *            message pattern
	 * @param args
	 *            arguments of the pattern
	 */
	public static void syslogInfo(final SyslogCode code, final String format, final Object... args) {
		log(SYSLOG, Level.INFO, code, null, format, args);
	}

	/**
	 * Writes a detail event to the system log (written if the system log's level is FINE).
	 *
	 * @param code
	 *            kind of the event
	 * @param format
	 *            message pattern
	 * @param args
	 *            arguments of the pattern
	 */
	public static void syslogDebug(final SyslogCode code, final String format, final Object... args) {
		log(SYSLOG, Level.FINE, code, null, format, args);
	}

	/**
	 * Switches an activity log on or off.
	 *
	 * @param enable
	 *            on or off
	 * @param kind
	 *            the activity log
	 */
	public static void setLogActivity(final boolean enable, final ActivityLogFileKind kind) {
		synchronized (ACTIVITY) {
			ACTIVITY.put(kind, Boolean.valueOf(enable));
		}
	}

	/**
	 * @param kind
	 *            the activity log
	 * @return whether the activity log is on
	 */
	public static boolean getLogActivity(final ActivityLogFileKind kind) {
		synchronized (ACTIVITY) {
			// Boolean.TRUE.equals turns an absent entry into false.
			return Boolean.TRUE.equals(ACTIVITY.get(kind));
		}
	}

	/**
	 * Writes the duration of an activity to the thread activity log, if it is on.
	 *
	 * @param className
	 *            who did it
	 * @param activity
	 *            what was done (e.g. the method)
	 * @param startTimeMillis
	 *            {@link System#currentTimeMillis()} at the start of the activity
	 */
	public static void threadActivityLog(final String className, final String activity, final long startTimeMillis) {
		// Checked again here, so no entry is written if the log was switched off while the timed
		// call ran.
		if (!getLogActivity(ActivityLogFileKind.THREAD)) {
			return;
		}
		final long duration = System.currentTimeMillis() - startTimeMillis;
		// Example: thread "worker-1", class "Foo", activity "bar" and 250 ms give
		// "worker-1;Foo.bar;250 ms", with semicolons separating the fields.
		Logger.getLogger(ActivityLogFileKind.THREAD.getLoggerName()).info(
				String.format("%s;%s.%s;%d ms", Thread.currentThread().getName(), className, activity, //$NON-NLS-1$
						Long.valueOf(duration)));
	}

	private static void log(final Logger target, final Level level, final ILogCode code, final Throwable t,
			final String format, final Object[] args) {
		// Returning before anything else means a disabled level costs no formatting and no stack
		// walk.
		if (!target.isLoggable(level)) {
			return;
		}
		Throwable thrown = t;
		// Without an explicit exception, a trailing Throwable argument is logged as the thrown
		// one; it still counts as a format argument as well.
		if (thrown == null && args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
			thrown = (Throwable) args[args.length - 1];
		}
		// Example: code MAU0001 and message "x" give "MAU0001: x"; a null code leaves the prefix
		// off.
		final LogRecord entry = new LogRecord(level, (code == null ? "" : code.code() + ": ") + format(format, args)); //$NON-NLS-1$ //$NON-NLS-2$
		// A LogRecord built by hand has no logger name, so it is set here for handlers and
		// formatters.
		entry.setLoggerName(target.getName());
		entry.setThrown(thrown);
		// Setting the source explicitly names the code that called ExamLogger instead of
		// ExamLogger itself.
		final StackTraceElement caller = findCaller();
		if (caller != null) {
			entry.setSourceClassName(caller.getClassName());
			entry.setSourceMethodName(caller.getMethodName());
		}
		target.log(entry);
	}

	/**
	 * @param format
	 *            message pattern
	 * @param args
	 *            arguments of the pattern
	 * @return the message; the pattern with the arguments appended if they do not fit it
	 */
	public static String format(final String format, final Object... args) {
		if (format == null) {
			return "null"; //$NON-NLS-1$
		}
		if (args == null || args.length == 0) {
			// Without arguments the pattern is returned as it is, so a text such as "100%" is
			// never parsed and cannot fail.
			return format;
		}
		try {
			return String.format(format, args);
		} catch (final IllegalFormatException e) {
			// A pattern that does not fit its arguments still yields text: "%d" with "x" gives "%d
			// [x]".
			return format + " " + Arrays.toString(args); //$NON-NLS-1$
		}
	}

	private static StackTraceElement findCaller() {
		// The first frames of a fresh stack trace lie inside ExamLogger; the first frame outside
		// it is the caller, and null is returned only if there is none.
		for (final StackTraceElement e : new Throwable().getStackTrace()) {
			if (!e.getClassName().equals(ExamLogger.class.getName())) {
				return e;
			}
		}
		return null;
	}
}
