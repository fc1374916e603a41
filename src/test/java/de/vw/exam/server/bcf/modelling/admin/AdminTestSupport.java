/*
 * Lets admin tests set up model state with plain SQL and call beans inside one container
 * transaction that is always rolled back. The insert helpers build on one another: domain writes a
 * branch, then calls element, picker (twice) and version, and nonVersioned calls element and
 * version. All of them go through the base class's update. inRolledBackTransaction gives the work
 * a connection taken after the transaction began. flush pushes pending bean changes into that same
 * transaction, so SQL on the connection can read them.
 */
package de.vw.exam.server.bcf.modelling.admin;

import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.em.ExamModelSettings;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;

import javax.sql.DataSource;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.spi.ContainerSystem;

/**
 * SQL on the test model for the admin tests: work inside a container transaction that the test
 * rolls back, so the state a repair function needs stays invisible to the other tests, and the rows
 * such a state is made of.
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

	/**
	 * Runs the work in a container transaction on the transaction's connection of the model (the one
	 * the beans called inside use as well) and rolls everything back. The beans called inside share
	 * the thread's entity manager (see {@link #flush()}).
	 */
	protected static void inRolledBackTransaction(SqlWork work) throws Exception {
		// The container must be running before SystemInstance can supply the transaction manager
		// and the container system looked up below.
		container();
		TransactionManager tm = SystemInstance.get().getComponent(TransactionManager.class);
		// The data source is found under the "openejb/Resource/" prefix plus the data source name
		// configured for the model.
		DataSource ds = (DataSource) SystemInstance.get().getComponent(ContainerSystem.class).getJNDIContext()
				.lookup("openejb/Resource/" + ExamModelSettings.getDataSourceName(MODEL));
		ExamEntityManagerProvider provider = ExamEntityManagerProvider.getInstance(MODEL);
		// The transaction begins before the connection is taken, so the connection is obtained
		// inside it and its inserts are undone by the rollback.
		tm.begin();
		try (Connection c = ds.getConnection()) {
			// Creates this thread's entity manager while the transaction is active, so beans
			// called by the work share it and flush() reaches it.
			provider.getCurrentEntityManager();
			work.run(c);
		} finally {
			// Runs even when the work throws. The try-with-resources has already closed the
			// connection by now. Closing the entity manager afterwards means the next call starts
			// with a fresh one.
			tm.rollback();
			provider.closeEntityManager();
		}
	}

	/** Writes what the beans changed through the entity manager of the transaction. */
	protected static void flush() {
		// Without this, changes the beans made stay pending in the entity manager, and SQL on the
		// work's connection does not see them.
		ExamEntityManagerProvider.getInstance(MODEL).getCurrentEntityManager().flush();
	}

	/** Inserts an element row. */
	protected static void element(Connection c, long id, Long domainId, ElementKind kind, String uuid)
			throws SQLException {
		// The domainId may be null, as nonVersioned passes for elements outside model domains. The
		// kind is stored as its getValue().
		update(c, "insert into XMELMT(ID,DOMAINID,ELEMENTKIND,UUID) values(?,?,?,?)", id, domainId,
				kind.getValue(), uuid);
	}

	/** Inserts a version row of an element and its picks. */
	protected static void version(Connection c, long id, int branch, int version, ElementKind kind, Long parentId,
			String name, long... pickers) throws SQLException {
		// The parentId may be null. Each picker adds one pick row for the same element, branch and
		// version; with no pickers only the version row is written.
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
		// Example: nonVersioned(c, 20, kind, 10L, "x", u) writes element 20 with a null domain,
		// version (20, 1, 1) under parent 10, and a pick of that version by picker 1.
		version(c, id, 1, 1, kind, parentId, name, 1L);
	}

	/**
	 * Inserts a picker of a domain (with its element row).
	 */
	protected static void picker(Connection c, long id, long domainId, char kind, int branch) throws SQLException {
		// A fresh random UUID keeps repeated picker inserts from sharing a UUID. The picker is
		// named "Picker" plus its id, and its kind char is stored as a one-character string.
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
		// The pickers are inserted before the version that lists them. Example: domain(c, 100,
		// "D", 5) writes branch 5, element 100, picker 101 ('W') and picker 102 ('P') on branch 5,
		// version (100, 5, 1) under parent 10 picked by both, and the package row (100, 5, 1).
		version(c, id, branch, 1, ElementKind.PACKAGE, 10L, name, id + 1, id + 2);
		update(c, "insert into XMELMTPACKAGE(ELEMENTID,BRANCHID,VERSIONID) values(?,?,1)", id, branch);
	}
}
