/*
 * Factory methods that only construct plain RuntimeException instances with a message and an
 * optional cause. They return instead of throwing, so callers write throw newRuntimeException(...)
 * and the compiler sees that the branch ends.
 */
package de.vw.exam.shared.common.util;

/**
 * Creates unchecked exceptions for failures that callers cannot handle.
 */
public final class ExceptUtil {

	private ExceptUtil() {
		// static methods only
	}

	/**
	 * @return a new runtime exception with the message, to be thrown by the caller
	 */
	public static RuntimeException newRuntimeException(String message) {
		return new RuntimeException(message);
	}

	/**
	 * @return a new runtime exception with the message and the cause, to be thrown by the caller
	 */
	public static RuntimeException newRuntimeException(String message, Throwable cause) {
		return new RuntimeException(message, cause);
	}
}
