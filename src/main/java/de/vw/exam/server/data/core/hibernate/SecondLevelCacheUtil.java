/*
 * Evicts every entry from the JPA second-level cache of a model's entity manager factory.
 */
package de.vw.exam.server.data.core.hibernate;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;

/** Empties the second level cache of a model, after its tables were changed behind its back. */
public final class SecondLevelCacheUtil {

	private SecondLevelCacheUtil() {
		// utility
	}

	/** Removes everything the second level cache of the model holds. */
	public static void removeAllElements(final String modelId) {
		// evictAll covers every entity type of the factory, not only those of changed tables. The
		// next reads of any entity therefore go to the database.
		ExamEntityManagerProvider.getInstance(modelId).getEntityManagerFactory().getCache().evictAll();
	}
}
