/*
 * Builds the current schema of the EXAM model in a throwaway PostgreSQL schema beside the
 * configured one, then checks it three ways. First, ExamDatabaseSchema refuses to update when
 * opened read-only and reports the current version after an update. Second, Hibernate's validate
 * mode must map every entity class onto the schema. Third, every native versioning and generator
 * query must execute against it. The throwaway schema is dropped before the run and again in a
 * finally block, so a failed run leaves nothing behind. A second test checks the ${Enum.LITERAL}
 * placeholder substitution of the scripts.
 */
package de.vw.exam.server.data.design.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.em.ExamModelSettings;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.DbSql;
import de.vw.exam.server.data.design.po.devel.ENativeGeneratorQueries;
import de.vw.exam.server.data.design.po.devel.ENativeVersioningQueries;
import de.vw.exam.server.data.design.po.schema.repair.BasicRepairModelFunctionCreator;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.persistence.Entity;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.Test;

/**
 * The schema of a new model (SchemaAdministration.initializeSchema): the scripts create it in an
 * empty schema of its own, every persistent class maps to it (Hibernate's hbm2ddl validate) and the
 * native queries run on it.
 */
class ExamDatabaseSchemaTest {

	private static final String MODEL = "EXAM";

	@Test
	void newSchemaMatchesEveryPersistentClass() throws Exception {
		String url = ExamModelSettings.getUrl(MODEL);
		// Takes the currentSchema value from the model URL and appends _ddl, so a URL ending in
		// currentSchema=exam gives exam_ddl. If the URL has no such parameter, the pattern does
		// not match, replaceAll returns the whole URL, and the suffix is appended to that.
		String schema = url.replaceAll(".*currentSchema=([A-Za-z0-9_]+).*", "$1") + "_ddl";
		// Points a second URL at the throwaway schema, so that every later connection and
		// Hibernate work only inside it.
		String schemaUrl = url.replaceAll("currentSchema=[A-Za-z0-9_]+", "currentSchema=" + schema);
		String user = ExamModelSettings.getUser(MODEL);
		String password = ExamModelSettings.getPassword(MODEL);
		// Dropped through the original URL first, so that a leftover from an aborted run cannot
		// already hold a version.
		execute(url, "DROP SCHEMA IF EXISTS " + schema + " CASCADE");
		try {
			try (Connection c = DriverManager.getConnection(schemaUrl, user, password)) {
				BasicRepairModelFunctionCreator creator = new BasicRepairModelFunctionCreator(schema, MODEL, c);
				// Opened with the last argument false: on the empty schema it reports an empty
				// version, and updateSchema throws IllegalStateException instead of creating
				// anything.
				try (ExamDatabaseSchema readOnly = new ExamDatabaseSchema(DatabaseKind.POSTGRESQL, creator, null, false)) {
					assertEquals("", readOnly.schemaVersion());
					assertThrows(IllegalStateException.class, readOnly::updateSchema);
				}
				// Opened with true, the first updateSchema builds the empty schema up to
				// CURRENT_VERSION.
				try (ExamDatabaseSchema db = new ExamDatabaseSchema(DatabaseKind.POSTGRESQL, creator, null, true)) {
					db.updateSchema();
					assertEquals(ExamDatabaseSchema.CURRENT_VERSION, db.schemaVersion());
					// a schema of the current version is left as it is
					db.updateSchema();
				}
			}
			// Every class the entity manager provider lists is registered. With hbm2ddl validate,
			// buildSessionFactory fails if a mapped table or column does not match the schema.
			Configuration cfg = new Configuration();
			for (Class<?> entity : ExamEntityManagerProvider.getEntityClasses()) {
				cfg.addAnnotatedClass(entity);
			}
			cfg.setProperty("hibernate.connection.url", schemaUrl);
			cfg.setProperty("hibernate.connection.username", user);
			cfg.setProperty("hibernate.connection.password", password);
			cfg.setProperty("hibernate.default_schema", schema);
			cfg.setProperty("hibernate.hbm2ddl.auto", "validate");
			try (SessionFactory sf = cfg.buildSessionFactory()) {
				// The metamodel lists entities only, so classes without @Entity are left out of
				// the expected count.
				assertEquals(ExamEntityManagerProvider.getEntityClasses().stream().filter(e -> e.isAnnotationPresent(Entity.class))
						.count(), sf.getMetamodel().getEntities().size());
			}
			// the native queries of the versioning and generator jobs run on it
			List<Supplier<DbSql>> queries = new ArrayList<>(List.of(ENativeVersioningQueries.values()));
			queries.addAll(List.of(ENativeGeneratorQueries.values()));
			try (Connection c = DriverManager.getConnection(schemaUrl, user, password); Statement s = c.createStatement()) {
				for (Supplier<DbSql> query : queries) {
					// Each named parameter such as :id becomes null, so the PostgreSQL text runs
					// without binding. The result set is closed at once because only execution
					// errors matter.
					s.executeQuery(query.get().get(DatabaseKind.POSTGRESQL).replaceAll(":\\w+", "null")).close();
				}
			}
		} finally {
			// Runs even when an assertion fails, and CASCADE removes everything the schema holds.
			execute(url, "DROP SCHEMA IF EXISTS " + schema + " CASCADE");
		}
	}

	@Test
	void placeholdersOfTheScriptsAreEnumValues() {
		// Each ${ElementKind.X} is replaced by the matching X_VALUE constant of that enum.
		assertEquals("select " + ElementKind.PACKAGE_VALUE + ", " + ElementKind.TEST_SUITE_VALUE,
				ExamDatabaseSchema.resolvePlaceholders("select ${ElementKind.PACKAGE}, ${ElementKind.TEST_SUITE}"));
		// An unknown literal and an unknown enum type both raise IllegalStateException instead of
		// staying in the text.
		assertThrows(IllegalStateException.class, () -> ExamDatabaseSchema.resolvePlaceholders("${ElementKind.NOPE}"));
		assertThrows(IllegalStateException.class, () -> ExamDatabaseSchema.resolvePlaceholders("${NoEnum.X}"));
	}

	/**
	 * Opens a short-lived connection with the model's credentials for a single statement. The
	 * drops use the original URL, so they work while the throwaway schema does not exist.
	 */
	private static void execute(final String url, final String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(url, ExamModelSettings.getUser(MODEL),
				ExamModelSettings.getPassword(MODEL)); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}
}
