/*
 * Chooses a database sequence by the type of the persistent class and asks the database for its
 * next value with one native query per call.
 */
package de.vw.exam.server.data.design.util;

import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;

import javax.persistence.EntityManager;

/**
 * New ids of persistent objects, from the sequences of the model's schema: XMBRANCHIDSEQ for
 * branches, XMAUTHIDSEQ for users, groups and circles, XMIDSEQ for everything else (elements,
 * pickers, configurations, change log entries, blobs, ...).
 */
public final class IdGeneratorSharedUtil {

	private IdGeneratorSharedUtil() {
		// utility
	}

	/**
	 * @param sessionId the session (with model) the id is for
	 * @param poClass the class of the object that gets the id
	 * @param em an entity manager of the session's model
	 * @return a new id
	 */
	public static Long generateNextId(final String sessionId, final Class<?> poClass, final EntityManager em) {
		// The driver returns some subtype of Number, so the value is read through Number and
		// widened to long.
		Number next = (Number) em.createNativeQuery("select nextval('" + sequenceOf(poClass) + "')").getSingleResult();
		return Long.valueOf(next.longValue());
	}

	/** @return the sequence giving the ids of the class's objects */
	private static String sequenceOf(final Class<?> poClass) {
		// isAssignableFrom lets subclasses share their parent's sequence; branches are tested
		// first, and a class matching neither check falls back to the general sequence.
		if (XmVersionBranchPO.class.isAssignableFrom(poClass)) {
			return "XMBRANCHIDSEQ";
		}
		if (XmAuthUserGroupOrCirclePO.class.isAssignableFrom(poClass)) {
			return "XMAUTHIDSEQ";
		}
		return "XMIDSEQ";
	}
}
