/*
 * Common base of the facades, whose one hook tells whether a facade works on model elements.
 */
package de.vw.exam.server.shared.common.em;

/**
 * Base of the business component facades. A facade's calls run with the interceptors its
 * {@code ExamInterceptors} annotation lists; {@link CreateCurrentEntityManagerInterceptor} binds
 * the session, the model and the model's entity manager to the call, which the facade reaches via
 * {@code ExamEntityManagerProvider.getInstance(CallerContext.getSessionIdWithModel())}.
 */
public abstract class BCF {

	/**
	 * @return whether the facade works on the elements of the model (and so in the caller's model
	 *         configuration); facades for sessions, configurations, version control, search and
	 *         authorization override this with <code>false</code>
	 */
	protected boolean isModelElementSessionFacade() {
		// The default is true, so a new facade counts as working on model elements until it
		// overrides this.
		return true;
	}
}
