/*
 * Static helpers for the version configuration code: they fetch the current entity manager of a
 * session and run queries over id collections. inParts splits the ids into IN-list sized parts,
 * runs the caller's query once per part and joins the results in part order.
 */
package de.vw.exam.server.bo.modelling.modelapi.vc;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.core.base.QueryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;

import javax.persistence.EntityManager;

/**
 * Small helpers of the version configuration and authorization code: the current entity manager
 * and queries over long id lists.
 */
public final class VcSupport {

	/** Maximal number of values bound to one IN list. */
	public static final int IN_LIST_SIZE = 1000;

	private VcSupport() {
		// static helper
	}

	/**
	 * @param sessionId session id with model (or plain model id)
	 * @return the entity manager of the current call
	 */
	public static EntityManager em(final String sessionId) {
		return ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
	}

	/**
	 * Runs a query for parts of the ids and joins the results.
	 *
	 * @param ids the ids (duplicates and <code>null</code> are dropped)
	 * @param query runs the query for one part
	 * @return the joined results
	 */
	public static <I, R> List<R> inParts(final Collection<I> ids, final Function<List<I>, List<R>> query) {
		// Null or empty input gives a new mutable list, so the query never runs with an empty IN
		// list.
		if (ids == null || ids.isEmpty()) {
			return new ArrayList<>(0);
		}
		// The LinkedHashSet drops duplicates and keeps first-seen order, so [3, null, 3, 5]
		// becomes [3, 5].
		final LinkedHashSet<I> distinct = new LinkedHashSet<>(ids);
		distinct.remove(null);
		// A collection that held only nulls ends here, also without a query.
		if (distinct.isEmpty()) {
			return new ArrayList<>(0);
		}
		final List<R> result = new ArrayList<>();
		// Results of all parts are appended as they come, so rows returned by more than one part
		// stay duplicated.
		for (final List<I> part : QueryUtil.partition(distinct, IN_LIST_SIZE)) {
			result.addAll(query.apply(part));
		}
		return result;
	}

	/**
	 * @return the list, an empty list for <code>null</code>
	 */
	public static <T> Collection<T> nonNull(final Collection<T> values) {
		return values == null ? Collections.<T> emptyList() : values;
	}
}
