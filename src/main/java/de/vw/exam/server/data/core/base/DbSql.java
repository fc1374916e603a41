/*
 * Holds a statement's name and its texts for each kind of database. get walks the texts in the
 * given order and returns the first one whose kinds include the requested kind.
 */
package de.vw.exam.server.data.core.base;

/** A named SQL statement with a text per kind of database. */
public class DbSql {

	private final String name;

	private final Sql4Db[] sqls;

	/**
	 * @param name the name of the statement (for messages)
	 * @param sqls the texts per kind of database
	 */
	public DbSql(final String name, final Sql4Db... sqls) {
		this.name = name;
		// Cloning the varargs array keeps later changes to a caller's array out of this object.
		this.sqls = sqls.clone();
	}

	/**
	 * @return the text for the kind of database
	 * @throws IllegalArgumentException when the statement has no text for it
	 */
	public String get(final DatabaseKind kind) {
		// When two texts claim the same kind, the earlier one wins.
		for (Sql4Db sql : sqls) {
			if (sql.isFor(kind)) {
				return sql.getSql();
			}
		}
		throw new IllegalArgumentException("No SQL '" + name + "' for database " + kind);
	}

	@Override
	public String toString() {
		return name;
	}
}
