package de.vw.exam.server.data.core.base;

/** The kinds of database a model may be stored in. */
public enum DatabaseKind {

	/** Oracle */
	ORACLE,

	/** PostgreSQL */
	POSTGRESQL;
}
