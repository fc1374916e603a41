/*
 * Checks which schema version a model's database holds and, when it holds none, creates the schema
 * by running the create and initial-data scripts for the database kind. updateSchema reads the
 * version and loads every script. It then runs them on one statement inside a transaction of its
 * own when the connection lets auto-commit be switched off, committing only when all scripts
 * succeed. Script lines are cut into statements at a trailing semicolon, and enum placeholders are
 * replaced by their numeric values. Marker lines hand control to registered callbacks or repair
 * functions at their place in the script. The connection is opened on first use and kept until
 * close.
 */
package de.vw.exam.server.data.design.migration;

import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.sql.DatabaseSchemaAccess;
import de.vw.exam.server.data.design.po.schema.repair.BasicRepairModelFunctionCreator;
import de.vw.exam.server.data.design.po.schema.repair.IRepairModelFunction;
import de.vw.exam.server.data.design.po.schema.repair.RepairConnection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.Enumerator;

/**
 * The database schema of a model: its version, and its creation (tables, sequences, indexes and the
 * data of a new model) from the scripts in the resource folder
 * {@value #SCRIPT_FOLDER}&lt;database kind&gt;/. The scripts are run in one transaction where the
 * connection allows it.
 * <p>
 * Script syntax: SQL statements end with ";" at the end of a line; lines starting with "--" are
 * comments, except "--@callback &lt;name&gt;" (runs the step registered under the name with
 * {@link DatabaseSchemaAccess#addCallback}) and "--@repair &lt;name&gt;" (runs the repair function of
 * that name). "${Enum.LITERAL}" stands for the value of that literal of the enumeration
 * de.vw.exam.shared.ws1.basetypes.Enum.
 */
public class ExamDatabaseSchema implements AutoCloseable {

	/** The schema version this server works with. */
	public static final String CURRENT_VERSION = "5.0.k";

	/** Resource folder of the scripts. */
	public static final String SCRIPT_FOLDER = "de/vw/exam/server/data/design/schema/";

	/** Scripts creating a new schema, in the order they run. */
	private static final String[] CREATE_SCRIPTS = { "create.sql", "initialdata.sql" };

	/**
	 * Enum names in placeholders are simple class names that are looked up in this package.
	 */
	private static final String ENUM_PACKAGE = "de.vw.exam.shared.ws1.basetypes.";

	/**
	 * Matches "${Name.LITERAL}"; the first group is the enum class and the second its literal,
	 * both made of word characters only.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\.(\\w+)\\}");

	/**
	 * Schema and table space names are checked against this before they are written into SQL text,
	 * since identifiers cannot be bound as parameters.
	 */
	private static final Pattern IDENTIFIER = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");

	private static final String CALLBACK = "--@callback ";

	private static final String REPAIR = "--@repair ";

	private final DatabaseKind dbKind;

	private final BasicRepairModelFunctionCreator creator;

	private final String[] tableSpaces;

	/**
	 * When false, updateSchema refuses to run and only the version can be read.
	 */
	private final boolean forUpdate;

	private final DatabaseSchemaAccess access = new DatabaseSchemaAccess();

	/**
	 * Opened lazily by connection() and shared by all steps until close.
	 */
	private RepairConnection connection;

	/**
	 * @param dbKind the kind of the model's database
	 * @param creator gives the model's schema and connection, and the repair functions
	 * @param tableSpaces the table spaces for new tables and indexes (the first one is used), may
	 *            be null
	 * @param forUpdate whether the schema may be changed
	 */
	public ExamDatabaseSchema(final DatabaseKind dbKind, final BasicRepairModelFunctionCreator creator,
			final String[] tableSpaces, final boolean forUpdate) {
		this.dbKind = dbKind;
		this.creator = creator;
		// Copied so that later changes to the caller's array do not change the table space used.
		this.tableSpaces = tableSpaces == null ? null : tableSpaces.clone();
		this.forUpdate = forUpdate;
	}

	/** @return the steps the update scripts may call */
	public DatabaseSchemaAccess getDatabaseSchemaAccess() {
		return access;
	}

	private Connection connection() throws SQLException {
		if (connection == null) {
			connection = creator.openConnection();
		}
		return connection.getConnection();
	}

	/**
	 * @return the version of the model's schema, "" when the schema has no model yet
	 * @throws SQLException from the database
	 */
	public String schemaVersion() throws SQLException {
		// A schema without the version table counts as new, which makes updateSchema create it.
		if (!hasSchemaTable()) {
			return "";
		}
		try (Statement st = connection().createStatement();
				ResultSet rs = st.executeQuery("select SCHEMAVERSION from XMSCHEMA order by ID")) {
			// Only the first row by ID is read; an empty table or a null value gives "", the same
			// as a missing table.
			String version = rs.next() ? rs.getString(1) : null;
			return version == null ? "" : version.trim();
		}
	}

	private boolean hasSchemaTable() throws SQLException {
		DatabaseMetaData meta = connection().getMetaData();
		// Tables are searched only in the connection's current schema; with no schema set, the
		// model is taken as not created yet.
		String schema = connection().getSchema();
		if (schema == null) {
			return false;
		}
		try (ResultSet rs = meta.getTables(null, schema, null, new String[] { "TABLE" })) {
			while (rs.next()) {
				// Compared ignoring case, as databases differ in how they store unquoted names.
				if ("XMSCHEMA".equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Creates the model in an empty schema; leaves a schema of the current version as it is.
	 *
	 * @throws SQLException from the database
	 * @throws IllegalStateException when the schema is opened read only, has another version, or
	 *             there are no scripts for the database
	 */
	public void updateSchema() throws SQLException {
		if (!forUpdate) {
			throw new IllegalStateException("The schema of model " + creator.getModelId() + " is opened read only");
		}
		String version = schemaVersion();
		// A schema of the current version is left untouched, so a second call does nothing.
		if (CURRENT_VERSION.equals(version)) {
			return;
		}
		// Any other non-empty version is refused, as no update steps exist from it.
		if (!version.isEmpty()) {
			throw new IllegalStateException("No update known from schema version " + version + " to " + CURRENT_VERSION);
		}
		List<String> scripts = new ArrayList<>();
		// All scripts are read before any runs, so a missing or unreadable script fails before the
		// database is changed.
		for (String name : CREATE_SCRIPTS) {
			scripts.add(readScript(name));
		}
		runInTransaction(scripts);
	}

	private String readScript(final String name) {
		// The folder is the lower-case name of the database kind, e.g. POSTGRESQL reads its
		// scripts from the "postgresql" subfolder.
		String path = SCRIPT_FOLDER + dbKind.name().toLowerCase(Locale.ROOT) + "/" + name;
		try (InputStream is = ExamDatabaseSchema.class.getClassLoader().getResourceAsStream(path)) {
			if (is == null) {
				throw new IllegalStateException("No schema script " + path + " for database " + dbKind);
			}
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read schema script " + path + ": " + e.getMessage(), e);
		}
	}

	private void runInTransaction(final List<String> scripts) throws SQLException {
		Connection c = connection();
		boolean autoCommit = c.getAutoCommit();
		// A transaction is owned only when auto-commit was on and could be switched off; otherwise
		// the statements run in the caller's transaction and are left for the caller to end.
		boolean ownTransaction = autoCommit && trySetAutoCommit(c, false);
		boolean done = false;
		try (Statement st = c.createStatement()) {
			createSchemaIfMissing(c, st);
			useTableSpace(st);
			for (String script : scripts) {
				runScript(st, script);
			}
			// Set only after every script has run, so any exception, including one from a callback
			// or repair, leads to a rollback below.
			done = true;
		} finally {
			if (ownTransaction) {
				if (done) {
					c.commit();
				} else {
					c.rollback();
				}
				// Restored to true because owning the transaction means auto-commit was on before.
				c.setAutoCommit(true);
			}
		}
	}

	private static boolean trySetAutoCommit(final Connection c, final boolean autoCommit) {
		try {
			c.setAutoCommit(autoCommit);
			return true;
		} catch (SQLException e) {
			// the connection takes part in a managed transaction
			return false;
		}
	}

	/** Creates the model's database schema when it does not exist yet, and works in it. */
	private void createSchemaIfMissing(final Connection c, final Statement st) throws SQLException {
		// A connection already working in a schema is used as it is.
		if (c.getSchema() != null) {
			return;
		}
		String schema = creator.getSchemaName();
		if (schema == null || !IDENTIFIER.matcher(schema).matches()) {
			throw new IllegalStateException("Not a schema name: " + schema);
		}
		// Only PostgreSQL creates a missing schema here; for other kinds the schema must exist
		// beforehand.
		if (dbKind != DatabaseKind.POSTGRESQL) {
			throw new IllegalStateException("The schema " + schema + " does not exist");
		}
		st.execute("CREATE SCHEMA " + schema);
		// Points the session at the new schema so that the scripts' unqualified table names land
		// in it.
		st.execute("SET search_path TO " + schema);
	}

	private void useTableSpace(final Statement st) throws SQLException {
		// Only the first table space counts; a null, empty or blank one leaves the database
		// default.
		if (tableSpaces == null || tableSpaces.length == 0 || tableSpaces[0].trim().isEmpty()) {
			return;
		}
		String tableSpace = tableSpaces[0].trim();
		if (!IDENTIFIER.matcher(tableSpace).matches()) {
			throw new IllegalArgumentException("Not a table space name: " + tableSpace);
		}
		if (dbKind == DatabaseKind.POSTGRESQL) {
			// SET LOCAL lasts only until the end of the current transaction; for other kinds the
			// name is checked but has no effect.
			st.execute("SET LOCAL default_tablespace = " + tableSpace);
		}
	}

	private void runScript(final Statement st, final String script) throws SQLException {
		StringBuilder statement = new StringBuilder();
		// Both Unix and Windows line ends are accepted.
		for (String line : script.split("\r?\n")) {
			String trimmed = line.trim();
			// Marker lines run at once and in script order, even between the lines of an
			// unfinished statement.
			if (trimmed.startsWith(CALLBACK)) {
				access.runCallback(trimmed.substring(CALLBACK.length()).trim());
			} else if (trimmed.startsWith(REPAIR)) {
				runRepair(trimmed.substring(REPAIR.length()).trim());
			} else if (!trimmed.startsWith("--") && !trimmed.isEmpty()) {
				statement.append(line).append('\n');
				// A statement ends only where a line ends with ";". For example, "insert into T"
				// followed by "values (1);" runs as "insert into T\nvalues (1)", with the
				// semicolon cut off and the placeholders resolved.
				if (trimmed.endsWith(";")) {
					String sql = statement.toString().trim();
					execute(st, resolvePlaceholders(sql.substring(0, sql.length() - 1)));
					statement.setLength(0);
				}
			}
		}
		// Text left after the last line has no closing semicolon; it is reported instead of being
		// dropped.
		if (statement.toString().trim().length() > 0) {
			throw new IllegalStateException("Schema script ends inside a statement: " + statement);
		}
	}

	private static void execute(final Statement st, final String sql) throws SQLException {
		try {
			st.execute(sql);
		} catch (SQLException e) {
			// Keeps the SQL state and vendor code, and adds the failing statement to the message.
			throw new SQLException(e.getMessage() + " in: " + sql, e.getSQLState(), e.getErrorCode(), e);
		}
	}

	private void runRepair(final String name) {
		IRepairModelFunction function = creator.createRepairModelFunction(name);
		// Preconditions are checked before the try, so cleanUp runs only for a function whose
		// repair has begun, and then always, even when repair fails.
		function.checkPreconditions();
		try {
			function.repair();
		} finally {
			function.cleanUp();
		}
	}

	/** Replaces "${Enum.LITERAL}" by the value of the literal. */
	static String resolvePlaceholders(final String sql) {
		Matcher m = PLACEHOLDER.matcher(sql);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			// The replacement is an integer's digits, which hold no "$" or backslash for
			// appendReplacement to treat specially; "KIND = ${Kind.A}" becomes "KIND = " followed
			// by the value of literal A of Kind.
			m.appendReplacement(sb, String.valueOf(enumValue(m.group(1), m.group(2))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int enumValue(final String enumName, final String literal) {
		try {
			// Raw types let any enum in the package be loaded by name; the enum must implement
			// EMF's Enumerator to give its integer value.
			Class enumClass = Class.forName(ENUM_PACKAGE + enumName);
			return ((Enumerator) Enum.valueOf(enumClass, literal)).getValue();
		} catch (ClassNotFoundException | IllegalArgumentException | ClassCastException e) {
			// An unknown class, an unknown literal and an enum without Enumerator all end in the
			// same error, which names the placeholder.
			throw new IllegalStateException("Unknown value ${" + enumName + "." + literal + "} in a schema script", e);
		}
	}

	/** Releases the connection (a given connection stays open). */
	@Override
	public void close() throws SQLException {
		// Set to null so that a later call opens a new connection.
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}
}
