/*
 * Shares what the repair functions need to run plain SQL against a model's database beside JPA.
 * The JDBC connection is either given or opened lazily from the entity manager's data source, and
 * prepared statements are kept by SQL text for reuse. IN lists always have exactly 1000
 * placeholders, with unused slots bound to a filler value. Callers prepare and execute statements
 * during repair, then call cleanUp once to close the statements and any connection opened here.
 * The most recent SQL text is kept so error messages can show it.
 */
package de.vw.exam.server.data.design.po.schema.repair;

import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.DbSql;
import de.vw.exam.server.data.core.sql.ReadDatabaseMetaData;
import de.vw.exam.server.data.design.po.structure.XmSchemaPO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.eclipse.emf.common.util.Enumerator;

/**
 * Base of the repair functions: the model, its entity manager and/or a JDBC connection, prepared
 * statements kept for reuse, and the most recent SQL (for error messages).
 */
public abstract class AbstractBaseRepairModelFunction implements IRepairModelFunction {

	/** Number of placeholders in {@link #QUESTIONMARKS}. */
	public static final int MAX_IN_LIST = 1000;

	/** 1000 placeholders separated by commas, for IN lists bound by {@link #setLongs} and {@link #setInts}. */
	public static final String QUESTIONMARKS;

	static {
		// Builds "?" followed by 999 copies of ",?", 1999 characters in all, which fit within the
		// presized capacity of 2000.
		StringBuilder sb = new StringBuilder(2 * MAX_IN_LIST);
		for (int i = 0; i < MAX_IN_LIST; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		QUESTIONMARKS = sb.toString();
	}

	/** The model repaired. */
	protected final String modelId;

	/** The entity manager, null when the function works on a connection only. */
	protected final EntityManager em;

	/** The connection SQL runs on; opened on first use when an entity manager is given. */
	protected RepairConnection conn;

	/** The time of the repair's changes (ms). */
	protected long transactionDate = System.currentTimeMillis();

	/**
	 * Statements by exact SQL text, so identical text reuses one statement and any batch queued on
	 * it.
	 */
	private final Map<String, PreparedStatement> statements = new HashMap<>();

	/**
	 * Statements by the database-neutral SQL object, so getStmt can find one prepared from it
	 * earlier.
	 */
	private final Map<DbSql, PreparedStatement> dbSqlStatements = new HashMap<>();

	private String recentSQL = "";

	/**
	 * Determined once from the connection's metadata by dbKind(), then reused.
	 */
	private DatabaseKind dbKind;

	/** A function working with the entity manager (and its data source for SQL). */
	protected AbstractBaseRepairModelFunction(final String modelId, final EntityManager em) {
		this.modelId = modelId;
		this.em = em;
	}

	/** A function working on the connection. */
	protected AbstractBaseRepairModelFunction(final String modelId, final Connection connection) {
		this.modelId = modelId;
		this.em = null;
		// A null connection leaves conn null, and with no entity manager, connection() then throws
		// IllegalStateException.
		this.conn = connection == null ? null : new RepairConnection(connection);
	}

	/** @throws IllegalStateException when the function has no entity manager */
	protected void checkHasEntityManager() {
		if (em == null) {
			throw new IllegalStateException(getFunctionName() + " needs an entity manager");
		}
	}

	/** @throws IllegalStateException when the function can get no connection */
	protected void checkHasConnection() {
		// Works only through connection() throwing, which also opens the connection as a side
		// effect.
		connection();
	}

	/** @throws IllegalStateException when the model is not in maintenance now */
	protected void checkIsInMaintenanceMode() {
		checkHasEntityManager();
		// Passes when any schema row has a maintenance window that contains the current instant,
		// both ends included. With since at 10:00 and end at 12:00, a call at 12:00 passes and one
		// at 12:01 throws; a window missing either date never counts.
		List<XmSchemaPO> schemas = em.createQuery("SELECT S FROM XmSchemaPO S", XmSchemaPO.class).getResultList();
		Date now = new Date();
		for (XmSchemaPO schema : schemas) {
			Date since = schema.getMaintenanceSince();
			Date end = schema.getMaintenanceEndExpected();
			if (since != null && end != null && !now.before(since) && !now.after(end)) {
				return;
			}
		}
		throw new IllegalStateException(getFunctionName() + " needs the model " + modelId + " to be in maintenance");
	}

	/** @return the connection, opened on first use */
	private RepairConnection connection() {
		if (conn == null) {
			if (em == null) {
				throw new IllegalStateException(getFunctionName() + " needs a database connection");
			}
			// Writes the entity manager's pending changes before SQL runs on another connection.
			// Flushing is done only when a transaction is joined, because JPA refuses to flush
			// without one.
			if (em.isJoinedToTransaction()) {
				em.flush();
			}
			try {
				conn = new RepairConnection(em);
			} catch (SQLException e) {
				throw new IllegalStateException("Cannot connect to the database of " + modelId + ": " + e.getMessage(),
						e);
			}
		}
		return conn;
	}

	/** @return the most recent SQL, for messages */
	protected String recentSQL() {
		return recentSQL;
	}

	/** Remembers the SQL as the most recent one. */
	protected void recentSQL(final String sql) {
		recentSQL = sql;
	}

	/**
	 * @return a prepared statement of the SQL, the same one as before when it is still open
	 * @throws SQLException from the driver
	 */
	protected PreparedStatement prepStmt(final String sql) throws SQLException {
		// Recorded before preparing, so a failure during prepareStatement still reports the SQL
		// that caused it.
		recentSQL(sql);
		PreparedStatement pStmt = statements.get(sql);
		// A statement closed elsewhere is prepared again and replaces the stale map entry.
		if (pStmt == null || pStmt.isClosed()) {
			pStmt = connection().getConnection().prepareStatement(sql);
			statements.put(sql, pStmt);
		}
		return pStmt;
	}

	/**
	 * @return a prepared statement of the SQL's text for the database
	 * @throws SQLException from the driver
	 */
	protected PreparedStatement prepStmt(final DbSql sql) throws SQLException {
		// The text is chosen for the current database kind, and the statement is also registered
		// under the SQL object for getStmt.
		PreparedStatement pStmt = prepStmt(sql.get(dbKind()));
		dbSqlStatements.put(sql, pStmt);
		return pStmt;
	}

	/** @return the statement prepared for the SQL before, null when there is none */
	protected PreparedStatement getStmt(final DbSql sql) {
		return dbSqlStatements.get(sql);
	}

	private DatabaseKind dbKind() throws SQLException {
		if (dbKind == null) {
			dbKind = new ReadDatabaseMetaData(connection().getConnection()).determineDbKind();
		}
		return dbKind;
	}

	/**
	 * Executes the rows batched in the statement (none for null).
	 *
	 * @throws SQLException from the driver
	 */
	protected void executeFinalBatch(final PreparedStatement pStmt) throws SQLException {
		// Accepts null and closed statements so callers can flush whatever getStmt returned
		// without checking it.
		if (pStmt != null && !pStmt.isClosed()) {
			pStmt.executeBatch();
		}
	}

	/**
	 * Binds the values from the parameter index on and fills the rest of the {@value #MAX_IN_LIST}
	 * placeholders of an IN list with the filler.
	 *
	 * @return the index after the IN list
	 * @throws SQLException from the driver, or when there are more values than placeholders
	 */
	protected static int setLongs(final PreparedStatement pStmt, final int startIndex, final Collection<Long> values,
			final long filler) throws SQLException {
		// The size is checked before binding anything, so a list that is too long leaves the
		// statement untouched.
		checkSize(values);
		Iterator<Long> it = values.iterator();
		for (int i = 0; i < MAX_IN_LIST; i++) {
			// With startIndex 2 and three values, parameters 2 to 4 get the values and 5 to 1001
			// get the filler, and the method returns 1002.
			pStmt.setLong(startIndex + i, it.hasNext() ? it.next().longValue() : filler);
		}
		return startIndex + MAX_IN_LIST;
	}

	/**
	 * Binds the values of the enumerators from the parameter index on and fills the rest of the
	 * {@value #MAX_IN_LIST} placeholders of an IN list with the filler's value.
	 *
	 * @return the index after the IN list
	 * @throws SQLException from the driver, or when there are more values than placeholders
	 */
	protected static int setInts(final PreparedStatement pStmt, final int startIndex,
			final Collection<? extends Enumerator> values, final Enumerator filler) throws SQLException {
		checkSize(values);
		Iterator<? extends Enumerator> it = values.iterator();
		for (int i = 0; i < MAX_IN_LIST; i++) {
			pStmt.setInt(startIndex + i, it.hasNext() ? it.next().getValue() : filler.getValue());
		}
		return startIndex + MAX_IN_LIST;
	}

	private static void checkSize(final Collection<?> values) throws SQLException {
		if (values.size() > MAX_IN_LIST) {
			throw new SQLException("More than " + MAX_IN_LIST + " values for an IN list: " + values.size());
		}
	}

	/** Empties the second level cache, after the tables were changed by SQL. */
	protected void clearCacheLevel2() {
		if (em != null) {
			// SQL writes bypass the entity manager, so cached entities could be stale; evicting
			// the whole shared cache avoids reading them.
			em.getEntityManagerFactory().getCache().evictAll();
		}
	}

	/** Closes the statements and the connection opened by this function. */
	@Override
	public void cleanUp() {
		// Every statement is closed even if one fails; only the last failure is rethrown, after
		// the maps are cleared.
		SQLException failure = null;
		for (PreparedStatement pStmt : statements.values()) {
			try {
				pStmt.close();
			} catch (SQLException e) {
				failure = e;
			}
		}
		statements.clear();
		dbSqlStatements.clear();
		// Only a connection opened from the entity manager is closed and dropped; a connection
		// passed to the constructor is left to its owner.
		if (conn != null && em != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				failure = e;
			}
			conn = null;
		}
		if (failure != null) {
			throw new IllegalStateException("Cleaning up " + getFunctionName() + " failed: " + failure.getMessage(),
					failure);
		}
	}
}
