package de.vw.exam.server.shared.common.em;

import javax.persistence.EntityManager;

/**
 * Gives the entity managers of one model (one database schema).
 */
public interface IExamEntityManagerProvider {

	/**
	 * @return the entity manager of the current call on this thread; if the thread has none (code
	 *         running outside an intercepted bean call), one is opened and stays bound to the thread
	 *         until {@link #closeEntityManager()}
	 */
	EntityManager getCurrentEntityManager();

	/**
	 * @return the entity manager of the current call on this thread, <code>null</code> if the thread
	 *         has none
	 */
	EntityManager findCurrentEntityManager();

	/**
	 * @return {@link System#currentTimeMillis()} when the current entity manager was opened; used
	 *         as the time of the current transaction
	 */
	long getCurrentEntityManagerCreationTime();

	/**
	 * @return a new entity manager, not bound to the thread; the caller closes it
	 */
	EntityManager createEntityManager();

	/**
	 * Closes the entity manager bound to this thread (if any) and unbinds it.
	 */
	void closeEntityManager();
}
