/*
 * Times intercepted calls for the thread activity log: while that log is on, it takes the start
 * time, runs the call and writes the duration in finally, so calls that throw are logged too.
 */
package de.vw.exam.server.shared.common.log;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

/**
 * Writes the duration of each call to the thread activity log, while that log is switched on
 * ({@link ExamLogger#setLogActivity(boolean, ActivityLogFileKind)}).
 */
public class LogActivityInterceptor {

	/**
	 * @param ctx
	 *            the call
	 * @return the result of the call
	 * @throws Exception
	 *             what the call throws
	 */
	@AroundInvoke
	public Object logActivity(final InvocationContext ctx) throws Exception {
		// When the log is off, the call runs with no timing at all; the only cost is one
		// synchronized map lookup.
		if (!ExamLogger.getLogActivity(ActivityLogFileKind.THREAD)) {
			return ctx.proceed();
		}
		final long start = System.currentTimeMillis();
		try {
			return ctx.proceed();
		} finally {
			ExamLogger.threadActivityLog(ctx.getTarget().getClass().getSimpleName(), ctx.getMethod().getName(), start);
		}
	}
}
