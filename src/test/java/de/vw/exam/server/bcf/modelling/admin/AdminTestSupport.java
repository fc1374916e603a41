package de.vw.exam.server.bcf.modelling.admin;

import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.em.ExamModelSettings;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.spi.ContainerSystem;

/**
 * SQL on the test model for the admin tests: committed reads and writes on a connection of their
 * own, and work inside a container transaction that the test rolls back, so the state a repair
 * function needs stays invisible to the other tests.
 */
public abstract class AdminTestSupport extends ServerTestBase {

	/** A piece of test code on the model's connection. */
	@FunctionalInterface
	public interface SqlWork {
		/**
		 * @param c the connection
		 * @throws Exception any failure
		 */
		void run(Connection c) throws Exception;
	}

	/** @return a connection of the model's account, outside the container (auto commit) */
	protected static Connection connect() throws SQLException {
		return DriverManager.getConnection(ExamModelSettings.getUrl(MODEL), ExamModelSettings.getUser(MODEL),
				ExamModelSettings.getPassword(MODEL));
	}

	/** @return the rows of the query, each as an array of its column texts */
	protected static List<String[]> rows(Connection c, String sql, Object... params) throws SQLException {
		try (PreparedStatement s = prepare(c, sql, params); ResultSet rs = s.executeQuery()) {
			List<String[]> result = new ArrayList<>();
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] row = new String[n];
				for (int i = 0; i < n; i++) {
					row[i] = rs.getString(i + 1);
				}
				result.add(row);
			}
			return result;
		}
	}

	/** @return the first column of the first row, null without rows */
	protected static String value(Connection c, String sql, Object... params) throws SQLException {
		List<String[]> rows = rows(c, sql, params);
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/** @return the first column of the first row of a committed read */
	protected static String value(String sql, Object... params) throws SQLException {
		try (Connection c = connect()) {
			return value(c, sql, params);
		}
	}

	/** @return the number of rows changed */
	protected static int update(Connection c, String sql, Object... params) throws SQLException {
		try (PreparedStatement s = prepare(c, sql, params)) {
			return s.executeUpdate();
		}
	}

	/** @return the number of rows changed, committed */
	protected static int update(String sql, Object... params) throws SQLException {
		try (Connection c = connect()) {
			return update(c, sql, params);
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
		PreparedStatement s = c.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			s.setObject(i + 1, params[i]);
		}
		return s;
	}

	/**
	 * Runs the work in a container transaction on the transaction's connection of the model (the one
	 * the beans called inside use as well) and rolls everything back. The beans called inside share
	 * the thread's entity manager (see {@link #flush()}).
	 */
	protected static void inRolledBackTransaction(SqlWork work) throws Exception {
		container();
		TransactionManager tm = SystemInstance.get().getComponent(TransactionManager.class);
		DataSource ds = (DataSource) SystemInstance.get().getComponent(ContainerSystem.class).getJNDIContext()
				.lookup("openejb/Resource/" + ExamModelSettings.getDataSourceName(MODEL));
		ExamEntityManagerProvider provider = ExamEntityManagerProvider.getInstance(MODEL);
		tm.begin();
		try (Connection c = ds.getConnection()) {
			provider.getCurrentEntityManager();
			work.run(c);
		} finally {
			tm.rollback();
			provider.closeEntityManager();
		}
	}

	/** Writes what the beans changed through the entity manager of the transaction. */
	protected static void flush() {
		ExamEntityManagerProvider.getInstance(MODEL).getCurrentEntityManager().flush();
	}

	/** Inserts an element row. */
	protected static void element(Connection c, long id, Long domainId, ElementKind kind, String uuid)
			throws SQLException {
		update(c, "insert into XMELMT(ID,DOMAINID,ELEMENTKIND,UUID) values(?,?,?,?)", id, domainId,
				kind.getValue(), uuid);
	}

	/** Inserts a version row of an element and its picks. */
	protected static void version(Connection c, long id, int branch, int version, ElementKind kind, Long parentId,
			String name, long... pickers) throws SQLException {
		update(c, "insert into XMELMTVERSION(ELEMENTID,BRANCHID,VERSIONID,ELEMENTKIND,PARENTID,THENAME) values(?,?,?,?,?,?)",
				id, branch, version, kind.getValue(), parentId, name);
		for (long picker : pickers) {
			update(c, "insert into XMVERSIONRELPICKER2ELEMENT(PICKERID,ELEMENTID,BRANCHID,VERSIONID) values(?,?,?,?)",
					picker, id, branch, version);
		}
	}

	/** Inserts a relation of an element version. */
	protected static void relation(Connection c, long from, int branch, int version, RelationKind kind, long to)
			throws SQLException {
		update(c, "insert into XMRELATION(FROMELEMENTID,FROMBRANCHID,FROMVERSIONID,RELATIONTYPE,TOELEMENTID) values(?,?,?,?,?)",
				from, branch, version, kind.getValue(), to);
	}

	/**
	 * Inserts an element outside of model domains: version 1 on branch 1, picked by the non-versioned
	 * picker 1.
	 */
	protected static void nonVersioned(Connection c, long id, ElementKind kind, Long parentId, String name,
			String uuid) throws SQLException {
		element(c, id, null, kind, uuid);
		version(c, id, 1, 1, kind, parentId, name, 1L);
	}

	/**
	 * Inserts a picker of a domain (with its element row).
	 */
	protected static void picker(Connection c, long id, long domainId, char kind, int branch) throws SQLException {
		element(c, id, domainId, ElementKind.VERSION_PICKER, UUID.randomUUID().toString());
		update(c, "insert into XMVERSIONPICKER(ID,DOMAINID,THENAME,PICKERKIND,TARGETBRANCHID) values(?,?,?,?,?)", id,
				domainId, "Picker" + id, String.valueOf(kind), branch);
	}

	/**
	 * Inserts a model domain below the root package: its package (version 1 on a new branch "Main"
	 * with the branch's id) picked by a latest picker (id + 1) and a latest published picker (id + 2).
	 */
	protected static void domain(Connection c, long id, String name, int branch) throws SQLException {
		update(c, "insert into XMVERSIONBRANCH(ID,DOMAINID,THENAME,UUID) values(?,?,'Main',?)", branch, id,
				UUID.randomUUID().toString());
		element(c, id, id, ElementKind.PACKAGE, UUID.randomUUID().toString());
		picker(c, id + 1, id, 'W', branch);
		picker(c, id + 2, id, 'P', branch);
		version(c, id, branch, 1, ElementKind.PACKAGE, 10L, name, id + 1, id + 2);
		update(c, "insert into XMELMTPACKAGE(ELEMENTID,BRANCHID,VERSIONID) values(?,?,1)", id, branch);
	}
}
