/*
 * Draws a new id for a class of persistent object by handing the shared generator the entity
 * manager currently bound to the session's model. The id is therefore drawn in whatever
 * transaction that manager is in.
 */
package de.vw.exam.server.common.util;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.util.IdGeneratorSharedUtil;

/**
 * New ids of persistent objects, drawn in the current call's transaction.
 */
public final class IdGeneratorUtil {

	private IdGeneratorUtil() {
		// static access only
	}

	/**
	 * @param sessionId
	 *            session id with model (or a plain model id)
	 * @param poClass
	 *            class of the persistent object the id is for (elements, branches, ...)
	 * @return a new id
	 */
	public static Long generateNextId(final String sessionId, final Class<?> poClass) {
		// The provider is looked up by session id on every call; nothing is cached here.
		return IdGeneratorSharedUtil.generateNextId(sessionId, poClass,
				ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager());
	}
}
