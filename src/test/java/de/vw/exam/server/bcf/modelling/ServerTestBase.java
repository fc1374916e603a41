/*
 * Starts one embedded EJB container per JVM. It first drops the model's database schema and, when
 * LDAP is on, starts an in-memory directory on a free port; SchemaAdministration then rebuilds the
 * schema. Every facade call goes through facade(), which forces this startup first, so any helper
 * may be the first call a test makes. The designer and reader sessions are cached in static fields
 * and reused by all tests. The element helpers drive the modeler facade, the job helpers poll the
 * job handler until a job ends, and the SQL helpers reach the same schema over plain JDBC outside
 * the container.
 */
package de.vw.exam.server.bcf.modelling;

import de.vw.exam.server.api.view.JobLocal;
import de.vw.exam.server.api.view.ModelerLocal;
import de.vw.exam.server.api.view.SessionLocal;
import de.vw.exam.server.bcf.modelling.admin.mbean.SchemaStatus;
import de.vw.exam.server.bcf.modelling.admin.mbean.impl.SchemaAdministration;
import de.vw.exam.server.bo.modelling.modelapi.api.job.ExamJob;
import de.vw.exam.server.bo.modelling.modelapi.api.job.ExamJobHandlerLocal;
import de.vw.exam.server.common.em.ExamModelSettings;
import de.vw.exam.server.shared.common.ExamServerSharedConstants;
import de.vw.exam.server.start.ExamServer;
import de.vw.exam.shared.ws1.base.ObjectTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.create.CreateElementTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateModelDomainTO;
import de.vw.exam.shared.ws1.model.XmLoginSessionTO;
import de.vw.exam.shared.ws1.types.CTOJobResultTO;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;
import de.vw.exam.shared.ws1.types.FileJobResultTO;
import de.vw.exam.shared.ws1.types.FileTO;
import de.vw.exam.shared.ws1.types.JobTO;
import de.vw.exam.shared.ws1.types.SimpleNameTO;
import de.vw.exam.shared.ws1.types.TypesMeta;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import directory.DirectoryStandIn;

/**
 * Runs the module in the embedded container once per test run, on a fresh model schema created
 * by SchemaAdministration, and reaches the facades as the realm's AxisWS user. Holds what the
 * tests share: sessions, elements created through the modeler facade as a client does, waiting for
 * asynchronous jobs and SQL on the model's schema.
 */
public abstract class ServerTestBase {

	/**
	 * One model name serves the settings lookups, the logins and schema initialization, so every
	 * helper works on this single model.
	 */
	protected static final String MODEL = "EXAM";

	/**
	 * Created lazily by container() and never closed here, so it lives for the rest of the JVM and
	 * is shared by every subclass.
	 */
	private static EJBContainer container;

	/**
	 * The tests' directory with LDAP on: the directory stand-in with its users on a free port, which
	 * the container's exam/ldapcfg (ExamServer.containerProperties()) points at; tests add their
	 * entries.
	 */
	protected static InMemoryDirectoryServer directory;

	static {
		// the test server looks users up in LDAP (ExamServerSharedConstants.USE_LDAP)
		if (System.getProperty("exam.useLdap") == null) {
			// Set in the static initializer, before any method of this class can start the
			// container. A value already given on the command line is kept.
			System.setProperty("exam.useLdap", "true");
		}
	}

	protected static synchronized EJBContainer container() throws Exception {
		// synchronized together with this null check ensures that startup, including the schema
		// drop, happens once even when tests call in from several threads.
		if (container == null) {
			// the model's schema (currentSchema of its JDBC URL) is emptied first
			String url = ExamModelSettings.getUrl(MODEL);
			// Keeps only the name after currentSchema= in the JDBC URL; for example,
			// "...:currentSchema=EXAM_T;" gives "EXAM_T".
			String schema = url.replaceAll(".*currentSchema=([A-Za-z0-9_]+).*", "$1");
			try (Connection c = connect(); Statement s = c.createStatement()) {
				// CASCADE removes the schema together with everything in it, so initializeSchema
				// below always starts from nothing.
				s.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
			}
			Properties properties = ExamServer.containerProperties();
			if (ExamServerSharedConstants.USE_LDAP) {
				int port;
				// Binding port 0 lets the operating system pick a free port. The socket closes at
				// the end of the try, so the directory can bind that port next.
				try (ServerSocket free = new ServerSocket(0)) {
					port = free.getLocalPort();
				}
				directory = DirectoryStandIn.start("stubs/directory/users.ldif", port);
				// Added before createEJBContainer, because the properties are passed to the
				// container only once, at creation.
				properties.put(ExamModelSettings.LDAP_CONFIG_NAME + "." + Context.PROVIDER_URL,
						"ldap://localhost:" + port + "/" + DirectoryStandIn.BASE_DN);
			}
			container = EJBContainer.createEJBContainer(properties);
			SchemaAdministration admin = (SchemaAdministration) container.getContext().lookup(
					"java:global/exam4server/de.vw.exam.server.bcf.modelling/SchemaAdministration");
			// Runs once, right after startup; the resulting version and details are printed to
			// standard output.
			SchemaStatus status = admin.initializeSchema(MODEL, "");
			System.out.println("initializeSchema: " + status.getVersion() + " " + status.getDetails());
		}
		return container;
	}

	/** @return the facade's local view, called as the AxisWS user */
	@SuppressWarnings("unchecked")
	protected static <T> T facade(Class<T> view, String beanName) throws Exception {
		// Called only for its side effect, which guarantees the container runs before the JNDI
		// lookup below.
		container();
		Properties p = new Properties();
		// Each call builds a new InitialContext carrying the service user's principal and
		// credentials; the name follows java:global/app/module/bean!interface.
		p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
		p.put(Context.SECURITY_PRINCIPAL, "axis");
		p.put(Context.SECURITY_CREDENTIALS, "axis");
		return (T) new InitialContext(p).lookup(
				"java:global/exam4server/de.vw.exam.server.bcf.modelling/" + beanName + "!" + view.getName());
	}

	protected static Object lookup(String name) throws NamingException, Exception {
		// Uses the container's own context, without the principal that facade() sets.
		return container().getContext().lookup(name);
	}

	// ---- sessions -------------------------------------------------------------------------------

	private static XmLoginSessionTO designer;
	/**
	 * Cached session id for reader(); like designer it is static, so all tests in one JVM share it
	 * and see each other's work done through it.
	 */
	private static String reader;

	/** @return a new login of the user of the domain */
	protected static XmLoginSessionTO login(String user, String domain) throws Exception {
		return login(user, domain, null);
	}

	/** @return a new login of the user of the domain into the model configuration of the UUID */
	protected static XmLoginSessionTO login(String user, String domain, String configUuid) throws Exception {
		// Every login passes a fresh random UUID string and the fixed locale de_DE; a null
		// configUuid comes from the two-argument overload.
		return facade(SessionLocal.class, "SessionSessionFacade").login(MODEL, user, domain, "de_DE",
				UUID.randomUUID().toString(), configUuid);
	}

	/** @return the session id of a new login of the user (domain TEST) */
	protected static String login(String user) throws Exception {
		return login(user, "TEST").getSessionId();
	}

	/**
	 * @return a session of a user who holds the default role only (USE): a regular user logging in
	 *         after another one (the model's first user gets every role)
	 */
	protected static String plainSession(String user) throws Exception {
		// For example, plainSession("reader") first logs in readerFirst and then reader, so reader
		// is never the model's first user.
		login(user + "First");
		return login(user);
	}

	/** @return the login of the user "designer" of the domain SYSTEM (every functional and data right) */
	protected static synchronized XmLoginSessionTO designerLogin() throws Exception {
		// Logged in once per JVM; later calls return the same TO, with the session id and model
		// list of that first login.
		if (designer == null) {
			designer = login("designer", "SYSTEM");
		}
		return designer;
	}

	/** @return the session of a user holding all rights */
	protected static String designer() throws Exception {
		return designerLogin().getSessionId();
	}

	/** @return the session of a user with the role USE only */
	protected static synchronized String reader() throws Exception {
		// Created on first use and then reused, like the designer login.
		if (reader == null) {
			reader = plainSession("reader");
		}
		return reader;
	}

	/** @return the XML id of the model's root package */
	protected static String root() throws Exception {
		// The root is taken from the first model listed in the designer's cached login.
		return designerLogin().getModels().get(0).getRootElement().getId();
	}

	// ---- elements ---------------------------------------------------------------------------------

	protected static ModelerLocal modeler() throws Exception {
		return facade(ModelerLocal.class, "ModelerSessionFacade");
	}

	/** @return the name as the clients send it */
	protected static SimpleNameTO name(String text) {
		return NameUtil.createSimpleNameTO(text);
	}

	/** @return an expression of plain text */
	protected static ExamExpressionTO expr(String text) {
		ExamExpressionTO to = TypesMeta.FACTORY.createExamExpressionTO();
		to.getFragments().add(NameUtil.createTextPlainTO(text));
		return to;
	}

	/** @return the browser element of the element the create TO describes, created as a client does */
	protected static BrowserElementTO createTO(String session, String parent, ElementKind kind, String name,
			CreateElementTO to) throws Exception {
		// The caller's TO has its type, name and container overwritten, so values set on it
		// beforehand are replaced.
		to.setType(kind);
		to.setName(name(name));
		to.setContainerElementId(parent);
		// Only one TO is sent, so the first result element is the created element.
		return modeler().createElements(session, List.of(to)).get(0);
	}

	/** @return the XML id of the element the complete create TO describes, created as a client does */
	protected static String create(String session, CreateElementTO to) throws Exception {
		// Unlike createTO, this overload leaves type, name and container as the caller set them.
		return modeler().createElements(session, List.of(to)).get(0).getId();
	}

	/** @return the XML id of the element the create TO describes, created as a client does */
	protected static String create(String session, String parent, ElementKind kind, String name, CreateElementTO to)
			throws Exception {
		return createTO(session, parent, kind, name, to).getId();
	}

	/** @return a new model domain of the kind below the root package, writable for the session */
	protected static BrowserElementTO createDomain(String session, ElementKind kind, String name) throws Exception {
		// Uses createModelDomains instead of createElements, with the root package as container.
		CreateModelDomainTO to = CreateMeta.FACTORY.createCreateModelDomainTO();
		to.setType(kind);
		to.setName(name(name));
		to.setContainerElementId(root());
		return modeler().createModelDomains(session, List.of(to)).get(0);
	}

	/** @return the ids of the transfer objects */
	protected static List<String> ids(List<? extends ObjectTO> tos) {
		// Keeps order and duplicates; a null TO in the list throws NullPointerException in the
		// method reference.
		return tos.stream().map(ObjectTO::getId).collect(Collectors.toList());
	}

	/** @return the ids of the transfer objects, in no order */
	protected static Set<String> idSet(Collection<? extends ObjectTO> tos) {
		// Duplicate ids collapse, so the set can be smaller than the input.
		return tos.stream().map(ObjectTO::getId).collect(Collectors.toSet());
	}

	/** @return a file of the content as the clients send it */
	protected static FileTO file(String name, byte[] content) {
		FileTO file = TypesMeta.FACTORY.createFileTO();
		file.setName(name);
		// The DataSource opens a new stream over the same array on each getInputStream call, so
		// the content can be read more than once; writing is refused.
		file.setFileContent(new DataHandler(new DataSource() {
			@Override
			public InputStream getInputStream() {
				return new ByteArrayInputStream(content);
			}

			@Override
			public OutputStream getOutputStream() throws IOException {
				throw new IOException("read only");
			}

			@Override
			public String getContentType() {
				// Always a generic binary type, whatever the file name suggests.
				return "application/octet-stream";
			}

			@Override
			public String getName() {
				return name;
			}
		}));
		return file;
	}

	// ---- jobs -------------------------------------------------------------------------------------

	/** the questions the job awaited last asked (answered with resume) */
	protected static final List<String> questions = new ArrayList<>();

	/**
	 * Waits until the asynchronous job ended, its transaction included, answering its questions as a
	 * client does (resume), and fetches its outcome through the job facade, which throws the fault of
	 * a failed job.
	 */
	protected static CTOJobResultTO awaitJob(String session, int jobId) throws Exception {
		// Waits first, so getResult is called only after the wait loop has ended.
		waitForJob(session, jobId);
		return facade(JobLocal.class, "JobSessionFacade").getResult(session, jobId);
	}

	/** Like {@link #awaitJob}, for a job whose result is a file. */
	protected static FileJobResultTO awaitFileJob(String session, int jobId) throws Exception {
		waitForJob(session, jobId);
		return facade(JobLocal.class, "JobSessionFacade").getFileResult(session, jobId);
	}

	private static void waitForJob(String session, int jobId) throws Exception {
		// The handler is fetched through lookup(), which has no service user; progress and resume
		// go through the job facade.
		ExamJobHandlerLocal handler = (ExamJobHandlerLocal) lookup("java:global/exam/ExamJobHandlerLocal");
		JobLocal jobs = facade(JobLocal.class, "JobSessionFacade");
		// Cleared on every wait, so questions holds only the questions asked by this job.
		questions.clear();
		// The deadline is 120 000 ms, two minutes, after which an AssertionError ends the test
		// instead of letting it hang.
		long end = System.currentTimeMillis() + 120_000;
		// The job is fetched once and its isFinished is read on every pass; a null job ends the
		// wait at once.
		ExamJob job = handler.getJob(jobId);
		while (job != null && !job.isFinished()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("job " + jobId + " did not end");
			}
			JobTO progress = jobs.getProgress(session, List.of(jobId)).get(0);
			// A pending question is recorded and then answered with resume, as a client would.
			if (progress.getQuestionID() != null) {
				questions.add(progress.getQuestionID());
				jobs.resume(session, List.of(jobId));
			}
			// Pauses 50 ms between polls; each pass also asks the job facade for progress.
			Thread.sleep(50);
		}
	}

	// ---- SQL on the model's schema ------------------------------------------------------------------

	/** @return a connection of the model's account, outside the container (auto commit) */
	protected static Connection connect() throws SQLException {
		// Opens a new connection on every call from the model's settings; the caller must close
		// it.
		return DriverManager.getConnection(ExamModelSettings.getUrl(MODEL), ExamModelSettings.getUser(MODEL),
				ExamModelSettings.getPassword(MODEL));
	}

	/** @return the rows of the query, each as an array of its column texts */
	protected static List<String[]> rows(Connection c, String sql, Object... params) throws SQLException {
		// Statement and result set close with the try, while the connection stays with the caller.
		try (PreparedStatement s = prepare(c, sql, params); ResultSet rs = s.executeQuery()) {
			List<String[]> result = new ArrayList<>();
			// The column count is read once. Each value is fetched as text by getString, so
			// numbers come back in string form and SQL NULL as null.
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] row = new String[n];
				for (int i = 0; i < n; i++) {
					// JDBC columns count from 1, while the array counts from 0.
					row[i] = rs.getString(i + 1);
				}
				result.add(row);
			}
			return result;
		}
	}

	/** @return the rows of a committed read */
	protected static List<String[]> rows(String sql, Object... params) throws SQLException {
		try (Connection c = connect()) {
			// Uses a new auto-commit connection, closed afterwards, so the read runs outside any
			// caller's transaction.
			return rows(c, sql, params);
		}
	}

	/** @return the first column of the first row, null without rows */
	protected static String value(Connection c, String sql, Object... params) throws SQLException {
		List<String[]> rows = rows(c, sql, params);
		// Extra rows and columns are ignored, so rows [["7","x"],["8","y"]] give "7".
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/** @return the first column of the first row of a committed read */
	protected static String value(String sql, Object... params) throws SQLException {
		try (Connection c = connect()) {
			return value(c, sql, params);
		}
	}

	/** @return the rows of a committed read, each by its lower case column labels */
	protected static List<Map<String, Object>> query(String sql, Object... params) throws SQLException {
		// Keys are lower-cased labels in a TreeMap, so SELECT ID, Name gives {id=..., name=...}
		// sorted by key. Values keep their JDBC object types, unlike in rows().
		try (Connection c = connect(); PreparedStatement s = prepare(c, sql, params); ResultSet rs = s.executeQuery()) {
			List<Map<String, Object>> rows = new ArrayList<>();
			while (rs.next()) {
				Map<String, Object> row = new TreeMap<>();
				// Two columns with the same label, ignoring case, collapse into one key, and the
				// later value wins.
				for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++) {
					row.put(rs.getMetaData().getColumnLabel(col).toLowerCase(), rs.getObject(col));
				}
				rows.add(row);
			}
			return rows;
		}
	}

	/** @return the UUID of the element */
	protected static String uuidOf(long element) throws SQLException {
		// element is bound as a Long through setObject; no row gives null.
		return value("SELECT UUID FROM XMELMT WHERE ID = ?", element);
	}

	/** @return the number of rows changed */
	protected static int update(Connection c, String sql, Object... params) throws SQLException {
		try (PreparedStatement s = prepare(c, sql, params)) {
			// Returns executeUpdate's count; when the change is committed depends on the caller's
			// connection.
			return s.executeUpdate();
		}
	}

	/** @return the number of rows changed, committed */
	protected static int update(String sql, Object... params) throws SQLException {
		try (Connection c = connect()) {
			// The change commits on this new auto-commit connection as soon as the statement
			// finishes.
			return update(c, sql, params);
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
		// Parameters bind by position with setObject, so the driver picks each SQL type from the
		// Java type of the value.
		PreparedStatement s = c.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			s.setObject(i + 1, params[i]);
		}
		return s;
	}
}
