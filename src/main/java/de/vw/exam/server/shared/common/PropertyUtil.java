/*
 * Turns a system property into a long, falling back to a given default and logging only values
 * that are set but are not a number.
 */
package de.vw.exam.server.shared.common;

import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.ILogCode;

/**
 * Reads settings given as Java system properties.
 */
public final class PropertyUtil {

	private PropertyUtil() {
		// static helper
	}

	/**
	 * Reads a number from a system property.
	 *
	 * @param name
	 *            name of the property
	 * @param defaultValue
	 *            value if the property is not set or not a number
	 * @param logger
	 *            logs a value that is not a number
	 * @param logCode
	 *            code for that log entry
	 * @return the value
	 */
	public static long getSystemProperty(final String name, final long defaultValue, final ExamLogger logger,
			final ILogCode logCode) {
		final String value = System.getProperty(name);
		// A missing or blank property gives the default without a log entry.
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			// Surrounding blanks are dropped, so " 30 " gives 30; "30s" or a number outside the
			// long range is logged and gives the default.
			return Long.parseLong(value.trim());
		} catch (final NumberFormatException e) {
			logger.error(logCode, e, "System property %s has the value '%s', which is not a number; using %d", name, //$NON-NLS-1$
					value, Long.valueOf(defaultValue));
			return defaultValue;
		}
	}
}
