/*
 * Base for repair functions that read and write the model tables directly over SQL. repair() sets
 * up a change-log entry pool, runs the subclass's repairViaSql, flushes the subclass's pending
 * batches, writes the queued change-log entries to XMGENCHANGELOG and then clears the second-level
 * cache. IOException and SQLException are both turned into failures through fail. The lookup
 * helpers query XMELMT, XMRELATION and XMELMTVERSION and map rows into XmElementPO, IdRelation and
 * ElementVersion objects. The remembered maps keep loaded elements and versions so repeated
 * lookups can skip the database; the findRemembered methods can load and store on a miss.
 */
package de.vw.exam.server.bcf.modelling.admin.repair.funcs;

import de.vw.exam.server.common.cle.ChangeLogEntryPool;
import de.vw.exam.server.data.core.base.Batcher;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.generatordata.XmChangeLogEntryPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.SyslogCode;
import de.vw.exam.shared.common.util.ExceptUtil;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.eclipse.jdt.annotation.Checks;

@SuppressWarnings({ "javadoc", "nls" })
public abstract class AbstractSqlRepairFunction extends AbstractErrorRepairFunction {

	// Alias e must match the XMELMT queries, and createElement reads exactly these columns by
	// name, so both must change together.
	protected static final String ELEMENT_ROWNAMES = "e.id,e.domainId,e.elementKind,e.uuid,e.lockv";

	// createRelation reads these five columns by name; the alias r is used in the XMRELATION
	// queries.
	protected static final String RELATION_ROWNAMES = "r.fromElementId,r.fromBranchId,r.fromVersionId,r.relationType,r.toElementId";

	protected static final String VERSION_PKNAMES = "v.elementId,v.branchid,v.versionId";

	// createElementVersion reads the key columns plus parentId, theName and elementkind from this
	// list.
	protected static final String VERSION_ROWNAMES = VERSION_PKNAMES + ",v.parentId,v.theName,v.elementkind";

	/** Column list for ElementId + BranchId + VersionId. */
	protected static final String EBV = "elementid,branchid,versionid";

	/** Version columns that are copied. */
	protected static final String COPIED_VERSION_ROWS = "elementkind,thename,lastwritedate,lastwriteby,isconflicted,isgeneric,isdeprecated,confidentiality,stereovalser,descrser,publishcomment,stereovalsha1,descrsha1,iconstereotypeid";

	// The element, branch and version parameters sit at indexes 3 to 5, after pickerid and
	// isdeleted, so fillEBV would use startIndex 3 here.
	protected static final String ADD_TO_PICKER = "insert into XMVERSIONRELPICKER2ELEMENT(pickerid,isdeleted,elementid,branchid,versionid)values(?,?,?,?,?)";

	// Element, branch and version are parameters 1 to 3 (fillEBV with startIndex 1) and pickerid
	// is parameter 4.
	protected static final String DEL_FROM_PICKER = "delete from XMVERSIONRELPICKER2ELEMENT where elementId=? and branchId=? and versionId=? and pickerid=?";

	// Binds one id to three consecutive parameters on each given statement, element as long and
	// branch and version as int; for example startIndex 3 fills parameters 3, 4 and 5. With no
	// statements nothing is set.
	protected static void fillEBV(final int startIndex, final IdObjBranchVersion id, final PreparedStatement... pStmts)
	        throws SQLException {
		for (final PreparedStatement pStmt : pStmts) {
			pStmt.setLong(startIndex, id.getElementId());
			pStmt.setInt(startIndex + 1, id.getBranchId());
			pStmt.setInt(startIndex + 2, id.getVersionId());
		}
	}

	// Only the string "1" counts as deleted; any other value, including SQL NULL, reads as not
	// deleted.
	protected static boolean isDeleted(final ResultSet rs) throws SQLException {
		String isDel = rs.getString("isdeleted");
		if ("1".equals(isDel)) {
			return true;
		}
		return false;
	}

	// Writes the counterpart of isDeleted: "1" for deleted, otherwise a VARCHAR NULL rather than
	// "0", so the value reads back the same way.
	protected void setDeleted(final PreparedStatement pStmt, final int sqlParameterIndex, final boolean isDeleted)
	        throws SQLException
	{
		if (isDeleted) {
			pStmt.setString(sqlParameterIndex, "1");
		} else {
			pStmt.setNull(sqlParameterIndex, Types.VARCHAR);
		}
	}

	public AbstractSqlRepairFunction(final String modelId, final EntityManager em) {
		super(modelId, em);
	}

	public AbstractSqlRepairFunction(final String modelId, final Connection connection) {
		super(modelId, connection);
	}

	// The pool must be initialized before repairViaSql so the subclass can queue change-log
	// entries, and executeFinalBatches runs before those entries are written. Both exceptions are
	// rethrown as whatever fail returns: the IOException message names filePath, the SQLException
	// message names modelId and recentSQL().
	@Override
	public String repair() {
		useCurrentEntityManagerCreationTime();
		initializeClePool(USER_AND_DOMAIN);
		try {
			String result = repairViaSql();
			executeFinalBatches();
			persistAllChangeLogEntries();
			clearCacheLevel2();
			return result;
		} catch (IOException e) {
			throw fail(e, "Cannot read %s due to %s", filePath, e.getMessage());
		} catch (SQLException e) {
			throw fail(e, "Error accessing Database of %s due to %s. Suspected SQL: \"%s\"", modelId, e.getMessage(), //
			        recentSQL());
		}
	}

	// Returns at once when there is no pool or nothing to persist. Each entry binds eight columns
	// in the order of the insert, and the running batch count is passed back into
	// Batcher.addBatchAndExecute with a limit of 100; executeFinalBatch afterwards handles
	// whatever is still queued.
	protected void persistAllChangeLogEntries() throws SQLException {
		ChangeLogEntryPool pool = clePoolOrNull();
		if (pool == null) {
			return;
		}

		List<XmChangeLogEntryPO> cles = pool.getAllChangeLogEntriesToPersist();
		if (cles.isEmpty()) {
			return;
		}

		String sql = "insert into XMGENCHANGELOG(id,changeKind,txTimestamp,causingUser,elementId,branchId,versionId,propertiesSer)values(?,?,?,?,?,?,?,?)";
		PreparedStatement pStmt = prepStmt(sql);
		int batch = 0;

		for (XmChangeLogEntryPO cle : cles) {
			pStmt.setLong(1, cle.getId());
			pStmt.setString(2, cle.getChangeKind().getLiteral());
			pStmt.setLong(3, cle.getTransactionTimestamp());
			pStmt.setString(4, cle.getCausingUser());
			pStmt.setLong(5, cle.getElementId());
			pStmt.setInt(6, cle.getBranchId());
			pStmt.setInt(7, cle.getVersionId());
			pStmt.setString(8, cle.getPropertiesSerialized());
			batch = Batcher.addBatchAndExecute(batch, 100, pStmt);

			// One debug line per entry, naming change kind, element id and user.
			ExamLogger.syslogDebug(SyslogCode.EDIT_ELEMENT, "%s on %d by %s",
			        new Object[] { cle.getChangeKind().getName(), cle.getElementId(), cle.getCausingUser() });
		}

		executeFinalBatch(pStmt);
	}

	// Does the subclass's repair work; its result string is what repair returns.
	public abstract String repairViaSql() throws IOException, SQLException;

	// Hook for subclasses that hold their own pending batches; it is called after repairViaSql and
	// before the change-log entries are inserted.
	protected void executeFinalBatches() throws SQLException {
		// nothing to do in this implementation
	}

	// Returns null when no row has this id and throws if a second row comes back.
	protected XmElementPO findElement(final long id) throws SQLException {
		PreparedStatement pStmt = prepStmt("select " + ELEMENT_ROWNAMES + " from XMELMT e where id=?");
		pStmt.setLong(1, id);
		return executeQueryForSingleElement(pStmt);
	}

	// On a hit, a name known from id2Name for this uuid is passed to setNameIfAbsent for the
	// element's XML id; on a miss nothing is named and null is returned.
	protected XmElementPO findElementByUUID(final String uuid) throws SQLException {
		PreparedStatement pStmt = prepStmt("select " + ELEMENT_ROWNAMES + " from XMELMT e where uuid=?");
		pStmt.setString(1, uuid);
		XmElementPO element = executeQueryForSingleElement(pStmt);
		if (element == null) {
			return null;
		}

		String name = id2Name(uuid);
		if (name != null) {
			setNameIfAbsent(IdUtilPO.asXML(element), name);
		}

		return element;
	}

	// On a miss a warning is queued via warnLater and null is returned; what defaults to
	// "Element", and the known name is added in parentheses.
	protected XmElementPO findElementByUUIDAndWarn(final String what, final String uuid) throws SQLException {
		XmElementPO element = findElementByUUID(uuid);
		if (element != null) {
			return element;
		}

		String name = id2Name(uuid);
		String what2 = what == null ? "Element" : what;
		if (name != null) {
			warnLater("%s '%s' (%s) not found.", what2, uuid, name);
		} else {
			warnLater("%s '%s' not found.", what2, uuid);
		}
		return null;
	}

	// Like findElementByUUIDAndWarn but queues an error with failLater and calls failNow; the
	// IllegalStateException is only reached if failNow returns normally.
	protected XmElementPO getElementByUUID(final String what, final String uuid) throws SQLException {
		XmElementPO element = findElementByUUID(uuid);
		if (element != null) {
			return element;
		}

		String name = id2Name(uuid);
		String what2 = what == null ? "Element" : what;
		if (name != null) {
			failLater("%s '%s' (%s) not found!", what2, uuid, name);
		} else {
			failLater("%s '%s' not found!", what2, uuid);
		}
		failNow();
		throw new IllegalStateException("Unreachable Code");
	}

	// Single relation kind and single target, so each in(?) holds one placeholder.
	protected Collection<IdRelation> findRelations( //
	        final RelationKind relKind, final long to) throws SQLException {
		PreparedStatement pStmt = prepStmt("select " + RELATION_ROWNAMES + " from XMRELATION r where relationType in(?)and toElementId in(?)");
		pStmt.setInt(1, relKind.getValue());
		pStmt.setLong(2, to);
		return executeQueryForRelations(pStmt);
	}

	// One kind with one target takes the single-value query; an empty collection on either side
	// throws. Otherwise both in-lists are built from QUESTIONMARKS, and setInts returns the next
	// free parameter index, which is where setLongs starts binding the target ids.
	protected Collection<IdRelation> findRelations( //
	        final Collection<RelationKind> relKinds, final Collection<Long> to) throws SQLException {
		if (relKinds.size() == 1 && to.size() == 1) {
			return findRelations(relKinds.iterator().next(), to.iterator().next());
		}
		if (relKinds.size() == 0 || to.size() == 0) {
			throw ExceptUtil.newRuntimeException(
			        "Cannot search if RelationKinds or 'to' ElementIds are not specified");
		}

		PreparedStatement pStmt = prepStmt(
		        "select " + RELATION_ROWNAMES + " from XMRELATION r where relationType in(" + QUESTIONMARKS
		                + ")and toElementId in(" + QUESTIONMARKS + ")");
		int index = setInts(pStmt, 1, relKinds, relKinds.iterator().next());
		setLongs(pStmt, index, to, IdUtil.NULLID_PO);
		return executeQueryForRelations(pStmt);
	}

	// Returns every version of the element in no particular order, or an empty collection.
	protected Collection<ElementVersion> findVersions(final long elementId) throws SQLException {
		PreparedStatement pStmt = prepStmt("select " + VERSION_ROWNAMES + " from XMELMTVERSION v where elementId in(?)");
		pStmt.setLong(1, elementId);
		return executeQueryForVersions(pStmt);
	}

	protected ElementVersion findVersion(final long elementId, final int branchId, final int versionId)
	        throws SQLException {
		PreparedStatement pStmt = prepStmt(
		        "select " + VERSION_ROWNAMES + " from XMELMTVERSION v where elementId=? and branchid=? and versionid=?");
		pStmt.setLong(1, elementId);
		pStmt.setInt(2, branchId);
		pStmt.setInt(3, versionId);
		return executeQueryForSingleVersion(pStmt);
	}

	protected ElementVersion findVersion(final IdObjBranchVersion id) throws SQLException {
		return findVersion(id.getElementId(), id.getBranchId(), id.getVersionId());
	}

	// Same rows as findVersions but ordered by element, branch and version, and the statement is
	// closed by try-with-resources afterwards.
	protected List<ElementVersion> fetchVersions(final long elementId) throws SQLException {
		try (PreparedStatement pStmtVersionIds = prepStmt("select " + VERSION_ROWNAMES + " from XMELMTVERSION v "
		        + "where elementId=? order by elementId,branchid,versionId")) {
			pStmtVersionIds.setLong(1, elementId);
			return executeQueryForVersions(pStmtVersionIds);
		}
	}

	// Can return several versions, since the match is only on parent id and name.
	protected Collection<ElementVersion> getChildrenNamed(final long parentId, final String childName)
	        throws SQLException {
		PreparedStatement pStmt = prepStmt(
		        "select " + VERSION_ROWNAMES + " from XMELMTVERSION v where parentId=? and theName=?");
		pStmt.setLong(1, parentId);
		pStmt.setString(2, childName);
		return executeQueryForVersions(pStmt);
	}

	// Null on no row; a second row throws with the recent SQL so the ambiguous query can be found.
	private XmElementPO executeQueryForSingleElement(final PreparedStatement pStmt) throws SQLException {
		try (ResultSet rs = pStmt.executeQuery()) {
			if (!rs.next()) {
				return null;
			}
			XmElementPO result = createElement(rs);
			if (rs.next()) {
				throw ExceptUtil.newRuntimeException("Unexpected second result for " + recentSQL());
			}
			return result;
		}
	}

	// Collects every row; no rows gives an empty list.
	private static Collection<IdRelation> executeQueryForRelations(final PreparedStatement pStmt) throws SQLException {
		List<IdRelation> result = new ArrayList<>();
		try (ResultSet rs = pStmt.executeQuery()) {
			while (rs.next()) {
				result.add(createRelation(rs));
			}
		}
		return result;
	}

	private ElementVersion executeQueryForSingleVersion(final PreparedStatement pStmt) throws SQLException {
		try (ResultSet rs = pStmt.executeQuery()) {
			if (!rs.next()) {
				return null;
			}
			ElementVersion result = createElementVersion(rs);
			if (rs.next()) {
				throw ExceptUtil.newRuntimeException("Unexpected second result for " + recentSQL());
			}
			return result;
		}
	}

	private static List<ElementVersion> executeQueryForVersions(final PreparedStatement pStmt) throws SQLException {
		List<ElementVersion> result = new ArrayList<>();
		try (ResultSet rs = pStmt.executeQuery()) {
			while (rs.next()) {
				ElementVersion ev = createElementVersion(rs);
				result.add(ev);
			}
		}
		return result;
	}

	// A domainId of 0, which is also what getLong returns for SQL NULL, leaves the domain unset.
	protected static XmElementPO createElement(final ResultSet rs) throws SQLException {
		XmElementPO result = new XmElementPO();
		result.setId(rs.getLong("id"));
		long domainId = rs.getLong("domainId");
		if (domainId != 0L) {
			result.setDomainId(domainId);
		}
		result.setElementKindImpl(rs.getShort("elementKind"));
		result.setUuid(rs.getString("uuid"));
		result.setLockv(rs.getShort("lockv"));
		return result;
	}

	protected static IdRelation createRelation(final ResultSet rs) throws SQLException {
		IdRelation result = new IdRelation();
		result.setFromElementId(rs.getLong("fromElementId"));
		result.setFromBranchId(rs.getInt("fromBranchId"));
		result.setFromVersionId(rs.getInt("fromVersionId"));
		result.setRelationTypeImpl(rs.getShort("relationType"));
		result.setToElementId(rs.getLong("toElementId"));
		return result;
	}

	protected static ElementVersion createElementVersion(final ResultSet rs) throws SQLException {
		long elementId = rs.getLong("elementId");
		int branchId = rs.getInt("branchId");
		int versionId = rs.getInt("versionId");
		IdObjBranchVersion id = new IdObjBranchVersion(elementId, branchId, versionId);

		// A version row with a NULL theName fails here instead of producing a nameless
		// ElementVersion.
		String name = Checks.requireNonNull(rs.getString("theName"));
		// A NULL parentId reads as 0.
		long parentId = rs.getLong("parentId");
		short elementKind = rs.getShort("elementKind");
		ElementVersion result = new ElementVersion(id, name, parentId, elementKind);
		return result;
	}

	// Duplicates collapse in the set; for example versions with parents 7, 7 and 9 yield {7, 9}.
	protected static Collection<Long> parentIds(final Collection<ElementVersion> elementVersions) {
		Set<Long> result = CollectionUtil.newSet(elementVersions.size());
		for (ElementVersion elementVersion : elementVersions) {
			result.add(elementVersion.getParentId());
		}
		return result;
	}

	/* we remember elements and versions in order to reuse data we have already loaded */

	protected Map<Long, XmElementPO> rememberedElementByLong = CollectionUtil.newMap(0);

	// Element id to the remembered versions of that element, filled by remember(Long,
	// ElementVersion).
	protected Map<Long, Set<ElementVersion>> rememberedVersionsByLong = CollectionUtil.newMap(0);

	// The same versions keyed by their full element, branch and version id.
	protected Map<IdObjBranchVersion, ElementVersion> rememberedVersionsByEBV = CollectionUtil.newMap(0);

	// Used in the IOException message of repair; the default is an empty string.
	protected String filePath = "";

	// A null element is ignored. The given Long is reused as key only when it equals the element's
	// id, otherwise the id is boxed; an existing entry is replaced.
	protected void remember(final Long knownId, final XmElementPO element) {
		if (element == null) {
			return;
		}
		long val = element.getId();
		Long id = knownId != null && knownId.longValue() == val ? knownId : Long.valueOf(val);
		rememberedElementByLong.put(id, element);
	}

	// Stores the version in both maps. Since ElementVersion equality uses only its id, an equal
	// version already in the per-element set stays there, while the full-id map takes the new
	// instance.
	protected void remember(final Long knownId, final ElementVersion elementVersion) {
		if (elementVersion == null) {
			return;
		}
		long val = elementVersion.getId().getElementId();
		Long id = knownId != null && knownId.longValue() == val ? knownId : Long.valueOf(val);
		CollectionUtil.getSet(rememberedVersionsByLong, id, 0).add(elementVersion);
		rememberedVersionsByEBV.put(elementVersion.getId(), elementVersion);
	}

	// Without the load flag a miss returns null. With it the element is queried and remembered,
	// but a null result is not stored, so a later call queries again.
	protected XmElementPO findRememberedElement(final Long id, final boolean loadIfUnknownAndRemember)
	        throws SQLException {
		XmElementPO element = rememberedElementByLong.get(id);
		if (element == null && loadIfUnknownAndRemember) {
			element = findElement(id);
			remember(id, element);
			return element;
		}
		return element;
	}

	// If any version of this element was remembered earlier, for instance through the full-id
	// lookup, the database is not queried and the result holds only those remembered versions. An
	// element with no versions stores nothing, so each later call queries again.
	protected Collection<ElementVersion> findRememberedVersions(final Long elementId,
	        final boolean loadIfUnknownAndRemember) throws SQLException {
		Set<ElementVersion> remembered = rememberedVersionsByLong.get(elementId);
		if (remembered == null && loadIfUnknownAndRemember) {
			Collection<ElementVersion> result = findVersions(elementId);
			for (ElementVersion elementVersion : result) {
				remember(elementId, elementVersion);
			}
			return result;
		}
		return CollectionUtil.newList(remembered);
	}

	// On a miss with the load flag the version is queried and remembered under a freshly boxed
	// element id; a null result is not stored.
	protected ElementVersion findRememberedVersions(final IdObjBranchVersion id, final boolean loadIfUnknownAndRemember)
	        throws SQLException {
		ElementVersion elementVersion = rememberedVersionsByEBV.get(id);
		if (elementVersion == null && loadIfUnknownAndRemember) {
			elementVersion = findVersion(id);
			remember(null, elementVersion);
			return elementVersion;
		}
		return elementVersion;
	}
}
