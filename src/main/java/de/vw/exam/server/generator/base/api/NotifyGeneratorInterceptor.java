/*
 * An around-invoke interceptor that first runs the intercepted call, then works out which model
 * the call touched and registers a callback for the end of the current transaction. Only on commit
 * does that callback look up the generator bean and ask it to process the model's change log
 * entries. The model comes from a leading String argument, read as a session id with model, or
 * else from the caller context; with neither, nothing is registered.
 */
package de.vw.exam.server.generator.base.api;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.util.LogJNDIExceptionOnce;
import de.vw.exam.server.generator.base.api.local.RebuildAllHostLocal;
import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.ILogCode;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

/**
 * For calls that change the model: when such a call succeeded, the generator (if deployed) is told
 * to process the change log entries the call wrote - after the call's transaction has committed,
 * so the generator sees them; not at all if the transaction rolls back.
 */
public class NotifyGeneratorInterceptor {

	private static final ExamLogger LOGGER = ExamLogger.getLogger(NotifyGeneratorInterceptor.class);

	private static final ILogCode TRIGGER_GENERATOR = () -> "GEN0001"; //$NON-NLS-1$

	private static final LogJNDIExceptionOnce<RebuildAllHostLocal> GENERATOR = new LogJNDIExceptionOnce<>(
			"java:global/exam/RebuildAllHostLocal", LOGGER, TRIGGER_GENERATOR, null); //$NON-NLS-1$

	/**
	 * @param ctx
	 *            the call
	 * @return the result of the call
	 * @throws Exception
	 *             what the call throws
	 */
	@AroundInvoke
	public Object notifyGenerator(final InvocationContext ctx) throws Exception {
		// The call runs first; if it throws, the exception propagates and no callback is
		// registered.
		final Object result = ctx.proceed();
		final String modelId = modelOf(ctx);
		if (modelId != null) {
			ExamEntityManagerProvider.afterCurrentTransaction(committed -> {
				// Only a true committed flag leads to the notification.
				if (committed.booleanValue()) {
					notify(modelId);
				}
			});
		}
		return result;
	}

	private static String modelOf(final InvocationContext ctx) {
		final Object[] parameters = ctx.getParameters();
		if (parameters != null && parameters.length > 0 && parameters[0] instanceof String) {
			return ModelAndSessionId.getModelName((String) parameters[0]);
		}
		return CallerContext.hasSessionIdWithModel() ? CallerContext.getCurrentModelName() : null;
	}

	private static void notify(final String modelId) {
		final RebuildAllHostLocal generator = GENERATOR.lookup(false);
		if (generator == null) {
			return;
		}
		try {
			generator.processChangeLogEntries(modelId);
		} catch (final RuntimeException e) {
			LOGGER.warn(TRIGGER_GENERATOR, e, "The generator could not be notified of changes in model %s", modelId); //$NON-NLS-1$
		}
	}
}
