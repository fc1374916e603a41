package de.vw.exam.server.shared.common.em;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.shared.common.callercontext.CallerContext;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

/**
 * Binds a bean call to its session and model: the call's first parameter, if it is a string, is
 * the session id with model (or a plain model id). For the call
 * <ul>
 * <li>the {@link CallerContext} holds that session and model (a call for the caller's own session
 * keeps the caller's context, with its model configuration and pickers),</li>
 * <li>the model's entity manager of the call is current on the thread (the caller's, if the call
 * runs in the caller's transaction; else a new one joined to the call's transaction),</li>
 * <li>if any exception leaves a call that opened its own entity manager, the call's transaction is
 * rolled back (faults themselves do not doom a transaction, so a caller may catch them and go
 * on).</li>
 * </ul>
 * When the call ends, the caller's entity manager is current again, and so is the caller's
 * context if the caller had one; the context of an outermost call stays on the thread (it is
 * thread-bound), so that a later call for the same session goes on in it.
 */
public class CreateCurrentEntityManagerInterceptor {

	/**
	 * @param ctx
	 *            the call
	 * @return the result of the call
	 * @throws Exception
	 *             what the call throws
	 */
	@AroundInvoke
	public Object createCurrentEntityManager(final InvocationContext ctx) throws Exception {
		final Object[] parameters = ctx.getParameters();
		if (parameters == null || parameters.length == 0 || !(parameters[0] instanceof String)) {
			return ctx.proceed();
		}
		final String sessionIdWithModel = (String) parameters[0];
		final CallerContext.State callerState = CallerContext.save();
		try {
			if (!sessionIdWithModel.equals(callerState.getSessionIdWithModel())) {
				CallerContext.setCurrentSessionIdWithModel(sessionIdWithModel);
			}
			final ExamEntityManagerProvider provider = ExamEntityManagerProvider.getInstance(sessionIdWithModel);
			final ExamEntityManagerProvider.CallScope scope = provider.beginCall();
			try {
				return ctx.proceed();
			} catch (final Exception | Error e) {
				if (scope.isOwner()) {
					ExamEntityManagerProvider.setCurrentTransactionRollbackOnly();
				}
				throw e;
			} finally {
				provider.endCall(scope);
			}
		} finally {
			if (callerState.getSessionIdWithModel() != null) {
				CallerContext.restore(callerState);
			}
		}
	}
}
