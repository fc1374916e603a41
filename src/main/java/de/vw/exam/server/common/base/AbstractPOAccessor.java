/*
 * Base for classes that work on persistent objects directly, holding the session id and the entity
 * manager. The manager is fetched once in the constructor, so a later change of the provider's
 * current manager does not reach an existing instance.
 */
package de.vw.exam.server.common.base;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;

import javax.persistence.EntityManager;

/**
 * Base of classes that read or write persistent objects directly, with the entity manager of the
 * current call.
 */
public abstract class AbstractPOAccessor {

	/** session id with model */
	protected final String sessionId;

	/** the entity manager of the current call */
	protected final EntityManager em;

	/**
	 * @param aSessionId
	 *            session id with model
	 */
	protected AbstractPOAccessor(final String aSessionId) {
		this.sessionId = aSessionId;
		this.em = ExamEntityManagerProvider.getInstance(aSessionId).getCurrentEntityManager();
	}
}
