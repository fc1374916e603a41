/*
 * Checks the schema operations against the shared test model in two ways: through the platform
 * MBean server by operation and attribute name, and directly on the SchemaAdministration bean.
 * Over JMX the results arrive as CompositeData keyed _1_modelId to _4_details; directly they
 * arrive as SchemaStatus. For unknown models or bad accounts, failures are expected in the details
 * text, not thrown. The exception is activateVersionControl, whose failure comes as a
 * RuntimeMBeanException. The activation test writes the saved schema parameters back and drops
 * cached entries, so later tests still see a model without version control.
 */
package de.vw.exam.server.bcf.modelling.admin.mbean.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.bcf.modelling.admin.mbean.SchemaStatus;
import de.vw.exam.server.common.em.ExamModelSettings;
import de.vw.exam.server.data.core.hibernate.SecondLevelCacheUtil;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.openmbean.CompositeData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The schema operations as an administrator calls them: over JMX through the "Schema" MBean, and
 * on the SchemaAdministration bean it delegates to.
 */
class SchemaAdministrationTest extends ServerTestBase {

	/**
	 * S is the signature entry used for every plain String argument in invoke.
	 */
	private static final String S = String.class.getName();
	private static MBeanServer jmx;
	private static ObjectName schemaMBean;
	private static SchemaAdministration admin;

	@BeforeAll
	static void setUp() throws Exception {
		container();
		jmx = ManagementFactory.getPlatformMBeanServer();
		schemaMBean = new ObjectName("de.vw.exam.server:type=Schema");
		admin = (SchemaAdministration) lookup(
				"java:global/exam4server/de.vw.exam.server.bcf.modelling/SchemaAdministration");
	}

	/**
	 * Only String and String[] arguments are supported. An array gets its class name
	 * ("[Ljava.lang.String;") in the signature, and anything else is typed as String.
	 */
	private static Object invoke(String operation, Object... params) throws Exception {
		String[] signature = new String[params.length];
		for (int i = 0; i < params.length; i++) {
			signature[i] = params[i] instanceof String[] ? String[].class.getName() : S;
		}
		return jmx.invoke(schemaMBean, operation, params, signature);
	}

	@Test
	void schemaStatusOverJmx() throws Exception {
		CompositeData status = (CompositeData) invoke("getSchemaStatusForModel", MODEL);
		assertEquals(MODEL, status.get("_1_modelId"));
		assertEquals("5.0.k", status.get("_2_version"));
		assertTrue(((String) status.get("_3_database")).startsWith("PostgreSQL"), (String) status.get("_3_database"));
		// An empty details string is what a status without failure carries here.
		assertEquals("", status.get("_4_details"));

		CompositeData[] all = (CompositeData[]) jmx.getAttribute(schemaMBean, "SchemaStatusForAllModels");
		assertEquals(MODEL, all[0].get("_1_modelId"));
		assertEquals("5.0.k", all[0].get("_2_version"));
		// unknown attributes are left out of a list
		List<Attribute> attributes = jmx.getAttributes(schemaMBean, new String[] { "Colour", "SchemaStatusForAllModels" })
				.asList();
		// Only SchemaStatusForAllModels comes back, so the unknown "Colour" makes the list one
		// shorter rather than failing the call.
		assertEquals(1, attributes.size());
		assertEquals("5.0.k", ((CompositeData[]) attributes.get(0).getValue())[0].get("_2_version"));
		// The (Object) cast passes the array as the one varargs element instead of spreading it
		// into separate String arguments.
		CompositeData[] some = (CompositeData[]) invoke("getSchemaStatusForModels", (Object) new String[] { MODEL });
		assertEquals(MODEL, some[0].get("_1_modelId"));
	}

	@Test
	void statusOfAnUnknownModelTellsTheFailureAndTheOthersStillCome() {
		// The unknown model comes first to show that its failure does not keep the status of the
		// model after it from being returned.
		SchemaStatus[] states = admin.getSchemaStatusForModels(new String[] { "NOPE", MODEL });
		assertEquals("", states[0].getVersion());
		assertTrue(states[0].getDetails().startsWith("Tried retrieving schema status for model NOPE"),
				states[0].getDetails());
		assertEquals("5.0.k", states[1].getVersion());
	}

	@Test
	void updateSchemaLeavesACurrentSchemaAsItIs() throws Exception {
		// Counts the rows with one fixed UUID. It must be 1 before and after all three updates, so
		// an update of a current schema neither drops nor duplicates them.
		String rootPackages = "select count(*) from XMELMT where UUID='8ca8b602-9ebf-4ade-b64a-012d1023cfd8'";
		CompositeData status = (CompositeData) invoke("updateSchema", MODEL);
		assertEquals("5.0.k", status.get("_2_version"));
		assertEquals("", status.get("_4_details"));
		assertEquals("1", value(rootPackages));

		// The second argument is a table space name. The three-argument form below takes a user
		// and password, here the model's own configured account.
		SchemaStatus withTableSpaces = admin.updateSchema(MODEL, "pg_default");
		assertEquals("", withTableSpaces.getDetails());
		SchemaStatus withAccount = admin.updateSchema(MODEL, ExamModelSettings.getUser(MODEL),
				ExamModelSettings.getPassword(MODEL));
		assertEquals("5.0.k", withAccount.getVersion());
		assertEquals("", withAccount.getDetails());
		assertEquals("1", value(rootPackages));
	}

	@Test
	void updateSchemaFailuresComeBackInTheDetails() {
		SchemaStatus unknown = admin.updateSchema("NOPE");
		assertTrue(unknown.getDetails().startsWith("Tried updating schema for model NOPE"), unknown.getDetails());
		// A wrong account does not throw: the version comes back empty and the details start with
		// the model's name.
		SchemaStatus badAccount = admin.updateSchema(MODEL, "no_such_account", "wrong");
		assertEquals("", badAccount.getVersion());
		assertTrue(badAccount.getDetails().startsWith("Tried updating schema for model " + MODEL),
				badAccount.getDetails());
	}

	@Test
	void initializeSchemaOverJmxKeepsTheModelOfAnInitializedSchema() throws Exception {
		// the test base created the model with initializeSchema: its initial data is there
		assertEquals("EXAM", value("select THENAME from XMSCHEMA where ID=1"));
		assertEquals("Hidden_Root_Package", value("select THENAME from XMELMTVERSION where ELEMENTID=10"));
		CompositeData status = (CompositeData) invoke("initializeSchema", MODEL, "");
		assertEquals("5.0.k", status.get("_2_version"));
		assertEquals("", status.get("_4_details"));
		// Still one schema row, so initializing an initialized schema added no second one.
		assertEquals("1", value("select count(*) from XMSCHEMA"));
		// without table spaces nothing is done
		assertNull(invoke("initializeSchema", MODEL, null));
	}

	@Test
	void activateVersionControlOverJmxOnceThenNothingChanges() throws Exception {
		// The serialized parameters and their SHA-1 column are saved before activation, so the
		// finally block can write them back.
		String params = value("select PARAMSSER from XMSCHEMA where ID=1");
		String sha1 = value("select PARAMSSHA1 from XMSCHEMA where ID=1");
		try {
			CompositeData first = (CompositeData) invoke("activateVersionControl", MODEL);
			assertEquals("Activation of EXAM Version Control was successful", first.get("_4_details"));
			assertEquals("5.0.k", first.get("_2_version"));
			assertTrue(login("vcadmin", "TEST").getModels().get(0).isVersioningActive());

			CompositeData second = (CompositeData) invoke("activateVersionControl", MODEL);
			assertEquals("Nothing changed. EXAM Version Control is already active", second.get("_4_details"));
		} finally {
			// the other tests of the run work on a model without version control
			update("update XMSCHEMA set PARAMSSER=?, PARAMSSHA1=? where ID=1", params, sha1);
			// The direct SQL write does not go through the second-level cache, so the model's
			// cached entries are removed as well.
			SecondLevelCacheUtil.removeAllElements(MODEL);
		}
		// After the restore, no schema row mentions versioningActive any more.
		assertEquals("0", value("select count(*) from XMSCHEMA where PARAMSSER like '%versioningActive%'"));
	}

	@Test
	void failureOverJmxComesInJdkClassesOnly() {
		// a JMX client without the container's classes can read it
		RuntimeMBeanException e = assertThrows(RuntimeMBeanException.class,
				() -> invoke("activateVersionControl", "NOPE"));
		// The cause is exactly RuntimeException, not a subclass, as the comment above requires for
		// a client with only JDK classes.
		assertEquals(RuntimeException.class, e.getCause().getClass());
		assertTrue(e.getCause().getMessage().startsWith("Could not activate versioning"), e.getCause().getMessage());
	}
}
