/*
 * Keeps the native SQL that compares two pickers' views of elements; each constant builds its
 * DbSql once from a single text for Oracle and PostgreSQL. Every query joins
 * XMVERSIONRELPICKER2ELEMENT with itself. A left or full outer join exposes rows missing on one
 * side, and branch, version and deleted flag are compared where both sides exist. The multi-parent
 * variant finds the other side through the picker of kind 'W' that has the same target branch.
 * Callers use get() for the DbSql or get(kind) for one database's text.
 */
package de.vw.exam.server.data.design.po.devel;

import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.DbSql;
import de.vw.exam.server.data.core.base.Sql4Db;

import java.util.function.Supplier;

/**
 * Native queries comparing what pickers show (XMVERSIONRELPICKER2ELEMENT). A picked element differs
 * from another picker's when that picker shows another version of the element, shows it with
 * another deleted flag, or does not show it.
 */
public enum ENativeVersioningQueries implements Supplier<DbSql> {

	/**
	 * Children of :parentId (as published by :publishedPickerId) that are deleted in the latest
	 * picker :pickerId (deleted there, or not shown any more). Rows: element id, branch id, version
	 * id, name and kind of the published version.
	 */
	XMGETDELETEDCHILDREN("select v.ELEMENTID,v.BRANCHID,v.VERSIONID,v.THENAME,v.ELEMENTKIND"
			+ " from XMVERSIONRELPICKER2ELEMENT pe"
			+ " join XMELMTVERSION v on v.ELEMENTID=pe.ELEMENTID and v.BRANCHID=pe.BRANCHID and v.VERSIONID=pe.VERSIONID"
			+ " left join XMVERSIONRELPICKER2ELEMENT we on we.PICKERID=:pickerId and we.ELEMENTID=pe.ELEMENTID"
			+ " where pe.PICKERID=:publishedPickerId and pe.ISDELETED is null and v.PARENTID=:parentId"
			+ " and (we.ELEMENTID is null or we.ISDELETED='1')"
			+ " order by v.ELEMENTKIND,v.THENAME"),

	/**
	 * Children of the parents :parentId (a list) published by :pickerId that are deleted in the
	 * latest picker of the same branch. Rows: element id.
	 */
	XMGETDELETEDCHILDREN_FROM_MULTIPLE_PARENTS("select distinct pe.ELEMENTID"
			+ " from XMVERSIONRELPICKER2ELEMENT pe"
			+ " join XMELMTVERSION v on v.ELEMENTID=pe.ELEMENTID and v.BRANCHID=pe.BRANCHID and v.VERSIONID=pe.VERSIONID"
			+ " join XMVERSIONPICKER pp on pp.ID=pe.PICKERID"
			+ " join XMVERSIONPICKER wp on wp.TARGETBRANCHID=pp.TARGETBRANCHID and wp.PICKERKIND='W'"
			+ " left join XMVERSIONRELPICKER2ELEMENT we on we.PICKERID=wp.ID and we.ELEMENTID=pe.ELEMENTID"
			+ " where pe.PICKERID=:pickerId and pe.ISDELETED is null and v.PARENTID in (:parentId)"
			+ " and (we.ELEMENTID is null or we.ISDELETED='1')"),

	/**
	 * Elements of the latest pickers :pickerId (a list) that differ from the published picker of
	 * the same branch among :publishedPickerId (a list). Rows: element id, latest picker id,
	 * deleted flag in the latest picker, element id in the published picker (null: not published).
	 * Elements created and deleted again without publishing are left out.
	 */
	MODIFIED_AGAINST_PUBLISHED("select w.ELEMENTID,w.PICKERID,w.ISDELETED,p.ELEMENTID PELEMENTID"
			+ " from XMVERSIONRELPICKER2ELEMENT w"
			+ " join XMVERSIONPICKER wp on wp.ID=w.PICKERID"
			+ " join XMVERSIONPICKER pp on pp.TARGETBRANCHID=wp.TARGETBRANCHID and pp.ID in (:publishedPickerId)"
			+ " left join XMVERSIONRELPICKER2ELEMENT p on p.PICKERID=pp.ID and p.ELEMENTID=w.ELEMENTID"
			+ " where w.PICKERID in (:pickerId)"
			+ " and ((p.ELEMENTID is null and w.ISDELETED is null) or (p.ELEMENTID is not null"
			+ " and (p.BRANCHID<>w.BRANCHID or p.VERSIONID<>w.VERSIONID"
			+ " or coalesce(p.ISDELETED,'0')<>coalesce(w.ISDELETED,'0'))))"),

	/**
	 * Children of :parentId (in the latest picker :pickerId) that differ from the published picker
	 * :publishedPickerId. Rows: element id, element id in the published picker (null: not
	 * published), deleted flag in the latest picker.
	 */
	MODIFIED_AGAINST_PUBLISHED_FOR_PARENT("select w.ELEMENTID,p.ELEMENTID PELEMENTID,w.ISDELETED"
			+ " from XMVERSIONRELPICKER2ELEMENT w"
			+ " join XMELMTVERSION v on v.ELEMENTID=w.ELEMENTID and v.BRANCHID=w.BRANCHID and v.VERSIONID=w.VERSIONID"
			+ " left join XMVERSIONRELPICKER2ELEMENT p on p.PICKERID=:publishedPickerId and p.ELEMENTID=w.ELEMENTID"
			+ " where w.PICKERID=:pickerId and v.PARENTID=:parentId"
			+ " and ((p.ELEMENTID is null and w.ISDELETED is null) or (p.ELEMENTID is not null"
			+ " and (p.BRANCHID<>w.BRANCHID or p.VERSIONID<>w.VERSIONID"
			+ " or coalesce(p.ISDELETED,'0')<>coalesce(w.ISDELETED,'0'))))"),

	/**
	 * Elements the latest picker :pickerId shows differently from the baseline :baselinePickerId
	 * (deleted elements count as not shown). Rows: element id in the latest picker (null: only in
	 * the baseline), element id in the baseline (null: only in the latest picker).
	 */
	MODIFIED_AGAINST_DOMAIN_BASELINE("select l.ELEMENTID LELEMENTID,b.ELEMENTID BELEMENTID from"
			+ " (select ELEMENTID,BRANCHID,VERSIONID from XMVERSIONRELPICKER2ELEMENT"
			+ " where PICKERID=:pickerId and ISDELETED is null) l"
			+ " full outer join"
			+ " (select ELEMENTID,BRANCHID,VERSIONID from XMVERSIONRELPICKER2ELEMENT"
			+ " where PICKERID=:baselinePickerId and ISDELETED is null) b"
			+ " on l.ELEMENTID=b.ELEMENTID"
			+ " where l.ELEMENTID is null or b.ELEMENTID is null or l.BRANCHID<>b.BRANCHID or l.VERSIONID<>b.VERSIONID"),

	/** As {@link #MODIFIED_AGAINST_DOMAIN_BASELINE}, for the elements :elementId (a list) only. */
	MODIFIED_AGAINST_DOMAIN_BASELINE_FOR_ELEM("select l.ELEMENTID LELEMENTID,b.ELEMENTID BELEMENTID from"
			+ " (select ELEMENTID,BRANCHID,VERSIONID from XMVERSIONRELPICKER2ELEMENT"
			+ " where PICKERID=:pickerId and ISDELETED is null and ELEMENTID in (:elementId)) l"
			+ " full outer join"
			+ " (select ELEMENTID,BRANCHID,VERSIONID from XMVERSIONRELPICKER2ELEMENT"
			+ " where PICKERID=:baselinePickerId and ISDELETED is null and ELEMENTID in (:elementId)) b"
			+ " on l.ELEMENTID=b.ELEMENTID"
			+ " where l.ELEMENTID is null or b.ELEMENTID is null or l.BRANCHID<>b.BRANCHID or l.VERSIONID<>b.VERSIONID");

	/**
	 * Built once per constant when the enum loads, so every call to get returns the same DbSql.
	 * Worked case for the deleted-flag comparison: null against '0' coalesces to '0'<>'0', so the
	 * pair counts as equal; null against '1' gives '0'<>'1', so the pair counts as changed. A
	 * plain <> against null would be unknown and would silently drop the row.
	 */
	private final DbSql sql;

	/**
	 * In the baseline queries the full outer join yields one row per element id from either side.
	 * Element 7 only in the latest picker gives LELEMENTID 7 and BELEMENTID null, element 8 only
	 * in the baseline gives the reverse, and an element present in both is kept only when its
	 * branch or version differs. Deleted rows are filtered out before the join, so they behave as
	 * absent.
	 */
	private ENativeVersioningQueries(final String sql) {
		// The same text is passed for both kinds, so it has to run unchanged on Oracle and
		// PostgreSQL. coalesce, ANSI joins and list parameters written as in (:name) are common to
		// both.
		this.sql = new DbSql(name(), new Sql4Db(sql, DatabaseKind.ORACLE, DatabaseKind.POSTGRESQL));
	}

	@Override
	public DbSql get() {
		return sql;
	}

	/** @return the query's text for the kind of database */
	public String get(final DatabaseKind kind) {
		// Reads from the same DbSql that get() returns, so both accessors always agree.
		return sql.get(kind);
	}
}
