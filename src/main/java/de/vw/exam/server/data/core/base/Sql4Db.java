/*
 * Pairs one SQL text with the set of database kinds it applies to; DbSql searches these sets to
 * pick a text for each kind.
 */
package de.vw.exam.server.data.core.base;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/** An SQL text for some kinds of database. */
public class Sql4Db {

	private final String sql;

	private final Set<DatabaseKind> kinds;

	/**
	 * @param sql the SQL text
	 * @param kinds the kinds of database it is meant for
	 */
	public Sql4Db(final String sql, final DatabaseKind... kinds) {
		this.sql = sql;
		// EnumSet.copyOf rejects an empty plain collection, so no kinds gets an explicit empty
		// set, and such a text matches no kind. Repeated kinds collapse into one.
		this.kinds = kinds.length == 0 ? EnumSet.noneOf(DatabaseKind.class) : EnumSet.copyOf(Arrays.asList(kinds));
	}

	public String getSql() {
		return sql;
	}

	/** @return whether the text is meant for the kind of database */
	public boolean isFor(final DatabaseKind kind) {
		// Membership in an EnumSet is a constant-time bit test.
		return kinds.contains(kind);
	}
}
