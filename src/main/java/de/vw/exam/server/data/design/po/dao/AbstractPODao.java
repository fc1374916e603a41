/*
 * Base for DAOs that look objects up by key, either one at a time through EntityManager.find or in
 * bulk with a JPQL IN query. Subclasses supply the class and a function that reads the key back
 * from each loaded object, and that function fills the result map.
 */
package de.vw.exam.server.data.design.po.dao;

import de.vw.exam.server.data.core.base.QueryUtil;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

/**
 * Finds persistent objects of one class by their keys, many at once with few queries.
 *
 * @param <K> the key
 * @param <T> the persistent class
 */
public abstract class AbstractPODao<K, T> {

	/** Keys per query. */
	private static final int PART_SIZE = 500;

	private final Class<T> poClass;

	private final Function<T, K> keyOf;

	/**
	 * @param poClass the persistent class, whose key attribute is named "id"
	 * @param keyOf gives the key of an object
	 */
	protected AbstractPODao(final Class<T> poClass, final Function<T, K> keyOf) {
		this.poClass = poClass;
		this.keyOf = keyOf;
	}

	/** @return the object with the key, null when there is none */
	public T find(final EntityManager em, final K key) {
		return em.find(poClass, key);
	}

	/** @return the objects found for the keys, by key (keys without object are missing) */
	public Map<K, T> find(final EntityManager em, final Collection<K> keys) {
		Map<K, T> result = new HashMap<>(keys.size() * 2);
		if (keys.isEmpty()) {
			return result;
		}
		// The entity name is the class's simple name, so this works only for entities that keep
		// the default name. One query object is reused, and only its parameter changes for each
		// part.
		TypedQuery<T> query = em.createQuery(
				"SELECT P FROM " + poClass.getSimpleName() + " P WHERE P.id IN (:ids)", poClass);
		// The set drops duplicate keys, so each key is sent once; with 1200 distinct keys the loop
		// runs three queries of at most 500 keys each.
		for (List<K> part : QueryUtil.partition(new LinkedHashSet<>(keys), PART_SIZE)) {
			query.setParameter("ids", part);
			for (T po : query.getResultList()) {
				result.put(keyOf.apply(po), po);
			}
		}
		return result;
	}
}
