/*
 * Runs name searches as native SQL through the inherited entity manager and returns the ids of the
 * matching rows. Every search binds the caller's pattern to a case-insensitive LIKE with backslash
 * as escape character, so any wildcards and escapes must already be in the pattern. Element
 * searches turn element kinds into stored codes and rank matches by how many relations point at
 * each element; the picker-scoped variant chooses Oracle or PostgreSQL SQL text from the current
 * model's database kind. Private helpers map element kinds to the discriminator, picker-kind and
 * config-kind literals bound in the other queries.
 */
package de.vw.exam.server.bcf.modelling.modul.se;

import de.vw.exam.server.common.base.AbstractPOAccessor;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.DatabaseKindUtil;
import de.vw.exam.server.data.core.base.DbSql;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.core.base.Sql4Db;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.modelapi.util.callercontext.CallerContextExtended;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.Query;

public class SearchAPI extends AbstractPOAccessor {

	/**
	 * Name of the bind parameter that carries the caller's LIKE pattern in every query below.
	 */
	private static final String																			SEARCH_EXPRESSION														= "searchExpr";
	/**
	 * Picker-scoped element search with one SQL text per database kind. Both texts keep versions
	 * whose upper-cased name matches and whose kind is listed, join them to non-deleted picker
	 * rows for the given pickers, and cap those candidates. They then count relations targeting
	 * each element and keep the best-linked elements. Finally they join back to versions and
	 * picker rows and sort by that count, then by name. Oracle caps with ROWNUM and PostgreSQL
	 * with fetch first. Because the last joins run per version, an element with several versions
	 * in the pickers yields several rows.
	 */
	private static final DbSql																			SEARCH_ELEMENT_BY_NAME_AND_MODELCONFIG	= new DbSql("QuickSearch", //$NON-NLS-1$
			new Sql4Db[] {
					new Sql4Db(
							"select /*+ ORDERED */ s.elementid"
							+ " from"
							+ "(select elementid,cnt "
							+ "from"
							+ "("
							+ "select /*+ FIRST_ROWS(10000) "
							+ "INDEX(r IDXRELATION1TO) */"
							+ " vp.elementid,count(r.TOELEMENTID)cnt"
							+ " from"
							+ "("
							+ "select elementid,branchid,versionid "
							+ "from"
							+ "("
							+ "select /*+ FIRST_ROWS(300000) "
							+ " ORDERED */"
							+ " v.ELEMENTID,v.BRANCHID,v.VERSIONID "
							+ "from"
							+ "("
							+ "select /*+ INDEX(v IDXELMTVERSION1KINDUPNAME) INDEX(w PKRELPICK2ELMT) */"
							+ " ELEMENTID"
							+ ",BRANCHID"
							+ ",VERSIONID"
							+ " from XMELMTVERSION"
							+ " where upper(THENAME) like upper(:searchExpr) escape '\\'"
							+ " and ELEMENTKIND in (:elementKind)"
							+ ")v"
							+ " join XMVERSIONRELPICKER2ELEMENT w"
							+ " on w.ELEMENTID=v.ELEMENTID and w.BRANCHID=v.BRANCHID and w.VERSIONID=v.VERSIONID"
							+ " and PICKERID in(:pickerId)and ISDELETED is null"
							+ ")where ROWNUM<300000"
							+ ")vp"
							+ " left join XMRELATION r"
							+ " on vp.elementid=r.TOELEMENTID"
							+ " group by vp.elementid"
							+ " order by count(r.TOELEMENTID)DESC"
							+ ")where ROWNUM<10000"
							+ ")s"
							+ " join XMELMTVERSION vn"
							+ " on s.elementid=vn.ELEMENTID"
							+ " join XMVERSIONRELPICKER2ELEMENT wn"
							+ " on wn.ELEMENTID=vn.ELEMENTID and wn.BRANCHID=vn.BRANCHID and wn.VERSIONID=vn.VERSIONID"
							+ " and PICKERID in(:pickerId)and ISDELETED is null"
							+ " order by s.cnt DESC,vn.THENAME ASC",
							new DatabaseKind[] { DatabaseKind.ORACLE }),
					new Sql4Db(
							"select /*+ ORDERED */ s.elementid"
							+ " from"
							+ "(select "
							+ "/*+ FIRST_ROWS(10000) "
							+ "INDEX(r IDXRELATION1TO) */"
							+ " vp.elementid,count(r.TOELEMENTID)cnt"
							+ " from"
							+ "("
							+ "select "
							+ "/*+ FIRST_ROWS(300000) "
							+ " ORDERED */"
							+ " v.ELEMENTID,v.BRANCHID,v.VERSIONID "
							+ "from"
							+ "("
							+ "select /*+ INDEX(v IDXELMTVERSION1KINDUPNAME) INDEX(w PKRELPICK2ELMT) */"
							+ " ELEMENTID"
							+ ",BRANCHID"
							+ ",VERSIONID"
							+ " from XMELMTVERSION"
							+ " where upper(THENAME) like upper(:searchExpr) escape '\\'"
							+ " and ELEMENTKIND in (:elementKind)"
							+ ")v"
							+ " join XMVERSIONRELPICKER2ELEMENT w"
							+ " on w.ELEMENTID=v.ELEMENTID and w.BRANCHID=v.BRANCHID and w.VERSIONID=v.VERSIONID"
							+ " and PICKERID in(:pickerId)and ISDELETED is null"
							+ " fetch first 300000 rows only"
							+ ")vp"
							+ " left join XMRELATION r"
							+ " on vp.elementid=r.TOELEMENTID"
							+ " group by vp.elementid"
							+ " order by count(r.TOELEMENTID)DESC"
							+ " fetch first 10000 rows only"
							+ ")s"
							+ " join XMELMTVERSION vn"
							+ " on s.elementid=vn.ELEMENTID"
							+ " join XMVERSIONRELPICKER2ELEMENT wn"
							+ " on wn.ELEMENTID=vn.ELEMENTID and wn.BRANCHID=vn.BRANCHID and wn.VERSIONID=vn.VERSIONID"
							+ " and PICKERID in(:pickerId)and ISDELETED is null"
							+ " order by s.cnt DESC,vn.THENAME ASC",
							new DatabaseKind[] { DatabaseKind.POSTGRESQL }),
			});

	/**
	 * Element search with no picker filter: it keeps elements that have no domain or whose domain
	 * id equals their own id, groups per version, and sorts by incoming relation count descending,
	 * then by name, giving one row per matching version.
	 */
	private static final String																			SEARCH_ELEMENT_BY_NAME_EXCLUDING_ELEMENTS_INSIDE_DOMAINS						=
		"SELECT /*+ INDEX(v IDXELMTVERSION1KINDNAME) */ " +
				"v.elementid " +
				"FROM xmelmtversion v " +
				"INNER JOIN xmelmt e ON v.elementid = e.id " +
				"LEFT JOIN xmrelation r ON v.elementid = r.toelementid " +
				"WHERE v.elementkind IN (:elementKind) " +
				"AND (e.domainid IS NULL OR e.domainid = e.id)" +
				"AND UPPER(v.thename) LIKE UPPER(:searchExpr) ESCAPE '\\' " +
				"GROUP BY v.elementid, v.branchid, v.versionid, v.thename " +
				"ORDER BY COUNT(r.toelementid) DESC, v.thename ASC";

	/**
	 * Configs of the listed kinds whose name matches, sorted by name.
	 */
	private static final String																			SEARCH_MODELCONFIG_BY_NAME_AND_KIND										=
		"SELECT id FROM XMVERSIONCONFIG " + "WHERE configkind IN (:versionConfigKind) " + "AND UPPER(thename) LIKE UPPER(:searchExpr) ESCAPE '\\' "
				+ "ORDER BY thename ASC";
	/**
	 * Users and groups filtered by the discriminator letters from mapElementKind2PossibleAuthKind,
	 * sorted by name.
	 */
	private static final String																			SEARCH_USER_BY_NAME_AND_KIND															=
		"SELECT id FROM XMAUTHUSERGROUP WHERE discriminator IN (:discr) " + "AND UPPER(thename) LIKE UPPER(:searchExpr) ESCAPE '\\' "
				+ "ORDER BY thename ASC";
	/**
	 * Ranks pickers of the listed kinds by how many config lines use them; the left join keeps
	 * pickers with no config line at count 0, so they sort after used ones and then by name.
	 */
	private static final String																			SEARCH_BASELINE_BY_NAME_AND_KIND														=
		"SELECT p.id FROM XMVERSIONPICKER p LEFT JOIN XMVERSIONCONFIGLINE l ON p.id = l.pickerid "
				+ "WHERE p.pickerkind IN (:pickerKind) AND UPPER(p.thename) LIKE UPPER(:searchExpr) ESCAPE '\\'"
				+ "GROUP BY p.id, p.thename ORDER BY COUNT(l.configid) DESC, p.thename ASC";
	/**
	 * Only branches with a domain id are found, and no kind parameter is bound.
	 */
	private static final String																			SEARCH_BRANCH_BY_NAME																=
		"SELECT id FROM XMVERSIONBRANCH WHERE not domainid is null and UPPER(thename) LIKE UPPER(:searchExpr) ESCAPE '\\' " + "ORDER BY thename ASC";

	/**
	 * The session id goes to AbstractPOAccessor, and the em field used by every query here is
	 * inherited from it.
	 */
	public SearchAPI(final String sessionId) {
		super(sessionId);
	}

	/**
	 * Returns element ids in the ranking order of the picker-scoped query.
	 */
	public List<Long> findElementByKindAndSearchExpression(final Collection<ElementKind> elementKinds, final String searchExpression, final Collection<Long> pickerIds) {
		final List<Short> elementKindLiterals = StructureUtil.elementKindToPO(elementKinds);
		// The SQL text is chosen on each call from the database kind of the current model, and
		// only Oracle and PostgreSQL have a variant.
		final DatabaseKind dbKind = DatabaseKindUtil.getDbKind(CallerContext.getCurrentModelName());
		final Query query = this.em.createNativeQuery(SearchAPI.SEARCH_ELEMENT_BY_NAME_AND_MODELCONFIG.get(dbKind));
		// The same pickerId parameter fills both IN lists of the query, the candidate join and the
		// final join.
		query.setParameter("pickerId", CallerContextExtended.enlargePickerIds(pickerIds)); //$NON-NLS-1$
		// Kind codes pass through QueryUtil.enlarge with the same fixed count array used in
		// findElementOutsideDomainsByKindAndSearchExpression, so both element searches prepare
		// their kind lists alike.
		query.setParameter("elementKind", QueryUtil.enlarge(elementKindLiterals, new int[] { 1, 4, 16, 64, 128 })); //$NON-NLS-1$
		query.setParameter(SearchAPI.SEARCH_EXPRESSION, searchExpression);
		@SuppressWarnings("unchecked")
		final List<Number> elementIds = query.getResultList();
		// Rows come back as Number and are converted to Long.
		return QueryUtil.asListOfLong(elementIds);
	}

	/**
	 * Same ranking idea as the picker-scoped search, but it uses one query for all databases and
	 * binds no pickers, so any version of an element outside domains can match.
	 */
	public List<Long> findElementOutsideDomainsByKindAndSearchExpression(final Collection<ElementKind> elementKinds, final String searchExpression) {
		final List<Short> elementKindLiterals = StructureUtil.elementKindToPO(elementKinds);
		final Query query = this.em.createNativeQuery(SearchAPI.SEARCH_ELEMENT_BY_NAME_EXCLUDING_ELEMENTS_INSIDE_DOMAINS);
		query.setParameter("elementKind", QueryUtil.enlarge(elementKindLiterals, new int[] { 1, 4, 16, 64, 128 })); //$NON-NLS-1$
		query.setParameter(SearchAPI.SEARCH_EXPRESSION, searchExpression);
		@SuppressWarnings("unchecked")
		final List<Number> elementIds = query.getResultList();
		return QueryUtil.asListOfLong(elementIds);
	}

	/**
	 * Returns Integer ids, unlike the Long ids of the element, baseline and config searches.
	 */
	public List<Integer> findAuthBySearchExpression(final Collection<ElementKind> elementKinds, final String searchExpression) {
		final Query query = this.em.createNativeQuery(SearchAPI.SEARCH_USER_BY_NAME_AND_KIND);
		query.setParameter("discr", mapElementKind2PossibleAuthKind(elementKinds)); //$NON-NLS-1$
		query.setParameter(SearchAPI.SEARCH_EXPRESSION, searchExpression);
		@SuppressWarnings("unchecked")
		final List<Number> elementIds = query.getResultList();
		return QueryUtil.asListOfInt(elementIds);
	}

	/**
	 * Binds the picker-kind literals mapped from the element kinds and returns picker ids ranked
	 * by config usage.
	 */
	public List<Long> findBaselineByKindAndSearchExpression(final Collection<ElementKind> elementKinds, final String searchExpression) {
		final Query query = this.em.createNativeQuery(SearchAPI.SEARCH_BASELINE_BY_NAME_AND_KIND);
		query.setParameter("pickerKind", mapElementKind2PossiblePickerKind(elementKinds)); //$NON-NLS-1$
		query.setParameter(SearchAPI.SEARCH_EXPRESSION, searchExpression);
		@SuppressWarnings("unchecked")
		final List<Number> elementIds = query.getResultList();
		return QueryUtil.asListOfLong(elementIds);
	}

	/**
	 * Binds the config-kind literals for release and model configurations and returns config ids
	 * sorted by name.
	 */
	public List<Long> findConfigByKindAndSearchExpression(final Collection<ElementKind> elementKinds, final String searchExpression) {
		final Query query = this.em.createNativeQuery(SearchAPI.SEARCH_MODELCONFIG_BY_NAME_AND_KIND);
		query.setParameter("versionConfigKind", mapElementKind2PossibleConfigKind(elementKinds)); //$NON-NLS-1$
		query.setParameter(SearchAPI.SEARCH_EXPRESSION, searchExpression);
		@SuppressWarnings("unchecked")
		final List<Number> elementIds = query.getResultList();
		return QueryUtil.asListOfLong(elementIds);
	}

	/**
	 * Only the pattern is bound; the result holds Integer ids.
	 */
	public List<Integer> findBranchBySearchExpression(final String searchExpression) {
		final Query query = this.em.createNativeQuery(SearchAPI.SEARCH_BRANCH_BY_NAME);
		query.setParameter(SearchAPI.SEARCH_EXPRESSION, searchExpression);
		@SuppressWarnings("unchecked")
		final List<Number> elementIds = query.getResultList();
		return QueryUtil.asListOfInt(elementIds);
	}

	/**
	 * DOMAIN_BASELINE maps to four picker kinds, the model-domain baseline plus the three latest
	 * kinds, while RELEASE_BASELINE and BACKUP_BASELINE map to one each. For example,
	 * {DOMAIN_BASELINE, BACKUP_BASELINE} gives five literals in that order before enlarge; element
	 * kinds outside these three add nothing.
	 */
	private static List<String> mapElementKind2PossiblePickerKind(final Collection<ElementKind> elementKinds) {
		final List<String> pickerKinds = new ArrayList<String>();
		if (elementKinds.contains(ElementKind.DOMAIN_BASELINE)) {
			pickerKinds.add(VersionPickerKind.MODEL_DOMAIN_BASELINE.getLiteral());
			pickerKinds.add(VersionPickerKind.LATEST.getLiteral());
			pickerKinds.add(VersionPickerKind.LATEST_PUBLISHED.getLiteral());
			pickerKinds.add(VersionPickerKind.LATEST_READONLY.getLiteral());
		}
		if (elementKinds.contains(ElementKind.RELEASE_BASELINE)) {
			pickerKinds.add(VersionPickerKind.RELEASE_BASELINE.getLiteral());
		}
		if (elementKinds.contains(ElementKind.BACKUP_BASELINE)) {
			pickerKinds.add(VersionPickerKind.BACKUP_BASELINE.getLiteral());
		}
		// The list is passed through QueryUtil.enlarge with a single count, and the config and
		// auth lists are handled the same way with their own counts.
		return QueryUtil.enlarge(pickerKinds, new int[] { 6 });
	}

	/**
	 * The initial capacity of two matches the two config kinds that can be added; all other
	 * element kinds are ignored.
	 */
	private static List<String> mapElementKind2PossibleConfigKind(final Collection<ElementKind> elementKinds) {
		final List<String> configKinds = new ArrayList<String>(2);
		if (elementKinds.contains(ElementKind.RELEASE_CONFIGURATION)) {
			configKinds.add(VersionConfigKind.RELEASE_CONFIG.getLiteral());
		}
		if (elementKinds.contains(ElementKind.MODEL_CONFIGURATION)) {
			configKinds.add(VersionConfigKind.MODEL_CONFIG.getLiteral());
		}
		return QueryUtil.enlarge(configKinds, new int[] { 2 });
	}

	/**
	 * USER, USER_GROUP and USER_CIRCLE map to the discriminator letters U, G and C in that order,
	 * so a set holding all three gives [U, G, C] before enlarge.
	 */
	private static List<String> mapElementKind2PossibleAuthKind(final Collection<ElementKind> elementKinds) {
		final List<String> authKinds = new ArrayList<String>();
		if (elementKinds.contains(ElementKind.USER)) {
			authKinds.add("U");
		}
		if (elementKinds.contains(ElementKind.USER_GROUP)) {
			authKinds.add("G");
		}
		if (elementKinds.contains(ElementKind.USER_CIRCLE)) {
			authKinds.add("C");
		}
		return QueryUtil.enlarge(authKinds, new int[] { 3 });
	}
}
