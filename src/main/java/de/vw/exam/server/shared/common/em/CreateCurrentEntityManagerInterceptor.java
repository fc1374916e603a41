/*
 * Wraps intercepted bean calls whose first parameter is a string, taken as the session id with
 * model. It switches the CallerContext to that session, opens a call scope on the model's entity
 * manager provider and proceeds. If the scope owner's call throws, it marks the transaction
 * rollback-only. The inner finally ends the scope; the outer finally records the context the call
 * left and restores the caller's.
 */
package de.vw.exam.server.shared.common.em;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.shared.common.callercontext.CallerContext;

import java.util.HashMap;
import java.util.Map;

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
 * When the call ends, the caller's context and entity manager are current again. The context is
 * thread-bound per session: a later call for the same session within the same outermost call goes
 * on in the context an earlier one left (e.g. the pickers it set).
 */
public class CreateCurrentEntityManagerInterceptor {

	/** the contexts the calls of the thread's outermost call left, by session id with model */
	private static final ThreadLocal<Map<String, CallerContext.State>> LEFT = ThreadLocal.withInitial(HashMap::new);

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
		// Calls without a string first parameter pass straight through, with the caller's context
		// and entity manager untouched.
		if (parameters == null || parameters.length == 0 || !(parameters[0] instanceof String)) {
			return ctx.proceed();
		}
		final String sessionIdWithModel = (String) parameters[0];
		final CallerContext.State callerState = CallerContext.save();
		try {
			// A call for the caller's own session keeps the caller's context as is. For another
			// session, the context an earlier call left for it is resumed, or else a fresh one is
			// set.
			if (!sessionIdWithModel.equals(callerState.getSessionIdWithModel())) {
				final CallerContext.State left = LEFT.get().get(sessionIdWithModel);
				if (left != null) {
					CallerContext.restore(left);
				} else {
					CallerContext.setCurrentSessionIdWithModel(sessionIdWithModel);
				}
			}
			final ExamEntityManagerProvider provider = ExamEntityManagerProvider.getInstance(sessionIdWithModel);
			final ExamEntityManagerProvider.CallScope scope = provider.beginCall();
			try {
				return ctx.proceed();
			} catch (final Exception | Error e) {
				// Only a scope that opened its own entity manager dooms the transaction; a call
				// joined to the caller's transaction leaves that decision to the caller.
				if (scope.isOwner()) {
					ExamEntityManagerProvider.setCurrentTransactionRollbackOnly();
				}
				throw e;
			} finally {
				provider.endCall(scope);
			}
		} finally {
			// A null caller session marks the outermost call, which drops the whole thread map so
			// the thread's next request starts empty. Nested calls store what they left for later
			// calls of the same session.
			if (callerState.getSessionIdWithModel() != null) {
				LEFT.get().put(sessionIdWithModel, CallerContext.save());
			} else {
				LEFT.remove();
			}
			CallerContext.restore(callerState);
		}
	}
}
