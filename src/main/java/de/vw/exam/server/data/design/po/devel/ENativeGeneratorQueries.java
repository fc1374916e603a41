/*
 * Holds the generator's native SQL as enum constants. Each constant wraps its text in a DbSql
 * named after the constant and built with the kinds Oracle and PostgreSQL, and get returns that
 * prebuilt object.
 */
package de.vw.exam.server.data.design.po.devel;

import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.DbSql;
import de.vw.exam.server.data.core.base.Sql4Db;

import java.util.function.Supplier;

/** Native queries on the generator's tables. */
public enum ENativeGeneratorQueries implements Supplier<DbSql> {

	/**
	 * The code files of the element versions the pickers :pickerId (a list) show (not deleted),
	 * changed after :lastChangeDate. Rows: id of the code file (XMGENCODEMETA).
	 */
	XMGENCODEMETA_ID_ELEMENT_BY_PICKERID("select distinct c.ID from XMGENCODEMETA c"
			+ " join XMVERSIONRELPICKER2ELEMENT pe on pe.ELEMENTID=c.ELEMENTID and pe.BRANCHID=c.BRANCHID"
			+ " and pe.VERSIONID=c.VERSIONID"
			+ " where pe.PICKERID in (:pickerId) and pe.ISDELETED is null and c.LASTCHANGEDATE>:lastChangeDate");

	private final DbSql sql;

	private ENativeGeneratorQueries(final String sql) {
		// name() is already set inside an enum constructor, so each DbSql carries its constant's
		// name.
		this.sql = new DbSql(name(), new Sql4Db(sql, DatabaseKind.ORACLE, DatabaseKind.POSTGRESQL));
	}

	@Override
	public DbSql get() {
		return sql;
	}
}
