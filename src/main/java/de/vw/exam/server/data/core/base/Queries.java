/*
 * Builds a native JPA query from a DbSql obtained through a supplier, using that statement's text
 * for the given kind of database.
 */
package de.vw.exam.server.data.core.base;

import java.util.function.Supplier;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/** Creates native queries from statements with a text per kind of database. */
public final class Queries {

	private Queries() {
		// utility
	}

	/** @return the native query of the statement's text for the kind of database */
	public static Query createNativeQuery(final EntityManager em, final DatabaseKind kind,
			final Supplier<DbSql> statement) {
		// The supplier is called on every invocation. A missing text for the kind throws
		// IllegalArgumentException from DbSql.get before the entity manager is used.
		return em.createNativeQuery(statement.get().get(kind));
	}
}
