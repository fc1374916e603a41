/*
 * Tests each model repair function against a broken database state built with SQL in a transaction
 * that is rolled back. Each function runs through the repair timer bean as a one-task schedule.
 * repair returns the task description, and repairFails returns the innermost cause of the expected
 * EJBException. The helpers write serialized system configurations, operation bodies and sequence
 * diagrams together with their SHA1 signatures. The readers recheck the signature, so a repair
 * that changes a body without updating its checksum fails the test. One test commits and cleans up
 * its ID range itself, and the last test drives the composition decision logic directly, without a
 * database.
 */
package de.vw.exam.server.bcf.modelling.admin.repair.funcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.bcf.modelling.admin.AdminTestSupport;
import de.vw.exam.server.bcf.modelling.admin.mbean.impl.RepairModelTimer;
import de.vw.exam.server.bcf.modelling.admin.repair.RepairModelFunctionCreator;
import de.vw.exam.server.bcf.modelling.admin.schedule.RepairModelSchedule;
import de.vw.exam.server.bcf.modelling.admin.schedule.RepairModelTask;
import de.vw.exam.server.data.design.po.testdesign.XmTestSequencePO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.testlibrary.XmSystemConfigurationPO;
import de.vw.exam.server.data.design.signature.SignatureGenerator;
import de.vw.exam.server.data.design.so.sc.SCAssignmentSO;
import de.vw.exam.server.data.design.so.sc.SCSystemConfigSO;
import de.vw.exam.server.data.design.so.sc.ScMeta;
import de.vw.exam.server.data.design.so.sd.SDLifelineSO;
import de.vw.exam.server.data.design.so.sd.SDOperationCallSO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.so.sd.SdMeta;
import de.vw.exam.server.data.design.util.SOConverter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.ejb.EJBException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each repair function on the broken state it repairs, built with SQL in a transaction that is
 * rolled back; the function runs as the repair timer runs it (RepairModelTimer.doRepairModel).
 */
class RepairFunctionsTest extends AdminTestSupport {

	/**
	 * Shared converter that turns SOs into the text stored in the ASSIGNMENTSSER and IMPLSER
	 * columns and reads that text back into SOs.
	 */
	private static final SOConverter SO = new SOConverter();

	/** @return the function's result message ("" for plain success) */
	static String repair(String function) throws Exception {
		// The timer is looked up under its global JNDI name, so the test calls the container's
		// bean rather than a new instance.
		RepairModelTimer timer = (RepairModelTimer) lookup(
				"java:global/exam4server/de.vw.exam.server.bcf.modelling/RepairModelTimer");
		// The empty braces make an anonymous subclass, which gives a schedule instance used for
		// this single call.
		RepairModelSchedule schedule = new RepairModelSchedule("repair-test") {
			// a schedule of this test only
		};
		// The schedule holds exactly one task named after the function, so get(0) below reads that
		// task's status and description.
		schedule.addTasks(List.of(new RepairModelTask(function, "now")));
		timer.doRepairModel(MODEL, function, schedule);
		// The status is checked before the description is read, so a task that ends in any state
		// other than Finished fails here instead of returning a message.
		assertEquals("Finished", schedule.getTasks().get(0).getStatus().getName());
		// The description carries the function's result text, for example "Successfully patched 1
		// implementations", or "" for plain success.
		return schedule.getTasks().get(0).getDescription();
	}

	/** @return the failure of the function */
	static String repairFails(String function) {
		// The function's failure reaches the caller wrapped in an EJBException, and assertThrows
		// fails the test if repair returns normally.
		Throwable t = assertThrows(EJBException.class, () -> repair(function));
		// Unwraps to the innermost cause, so the caller compares the function's own message, such
		// as "Found more than the two initial ModelConfigurations", rather than the wrapper's.
		while (t.getCause() != null) {
			t = t.getCause();
		}
		return t.getMessage();
	}

	@Test
	void theCreatorKnowsTheFunctionsByNameInAnyCase() {
		// Function names resolve regardless of case. An upper-case name passes mayCreate, and a
		// lower-case one creates a function whose getFunctionName gives the mixed-case form. An
		// unknown name is refused both by false and by IllegalArgumentException.
		RepairModelFunctionCreator creator = new RepairModelFunctionCreator();
		for (String name : new String[] { "PrepareInitialLatestConfig", "RepairModelPBLinks", "MoveAcrossDomains",
				"MoveGetAttachmentPath", "InsertBusMappingInitCalls", "InsertBusMappingToSysConfigs",
				"InsertRepXTestToSysConfigs", "RepairTestCompositionsInHistory" }) {
			assertTrue(creator.mayCreateRepairModelFunction(name.toUpperCase()), name);
			assertEquals(name, creator.createRepairModelFunction(name.toLowerCase()).getFunctionName());
		}
		assertFalse(creator.mayCreateRepairModelFunction("Repair"));
		assertThrows(IllegalArgumentException.class, () -> creator.createRepairModelFunction("Repair"));
	}

	// ------------------------------------------------------------------ system configurations

	private static String assignments(String... interfaceAndClass) throws Exception {
		// The varargs come in pairs: even indexes are interfaces and odd indexes are
		// implementations. For example, ("I9100","I9103") gives one assignment.
		SCSystemConfigSO so = ScMeta.FACTORY.createSCSystemConfigSO();
		for (int i = 0; i < interfaceAndClass.length; i += 2) {
			SCAssignmentSO a = ScMeta.FACTORY.createSCAssignmentSO();
			a.setInterface(interfaceAndClass[i]);
			a.setImplementation(interfaceAndClass[i + 1]);
			so.getAssignments().add(a);
		}
		return SO.doSerializeSO(so);
	}

	/** Inserts a system configuration that assigns the class to the interface. */
	private static void systemConfig(Connection c, long id, String uuid, long interfaceId, long classId)
			throws Exception {
		// Writes the element row, then the XMELMTSYSCONFIG row at branch 1 version 1 with its
		// signature, then two relations. The relations mirror the serialized assignment so the
		// text and the relation table agree.
		nonVersioned(c, id, ElementKind.SYSTEM_CONFIGURATION, 10L, "SC" + id, uuid);
		// The serialized text refers to elements as "I" plus the ID, so interface 9100 becomes
		// "I9100".
		String text = assignments("I" + interfaceId, "I" + classId);
		update(c, "insert into XMELMTSYSCONFIG(ELEMENTID,BRANCHID,VERSIONID,ASSIGNMENTSSER,ASSIGNMENTSSHA1) values(?,1,1,?,?)",
				id, text, SignatureGenerator.signatureOf(text));
		relation(c, id, 1, 1, RelationKind.SYS_CONFIG_ASSIGNS_INTERFACE, interfaceId);
		relation(c, id, 1, 1, RelationKind.SYS_CONFIG_ASSIGNS_IMPLEMENTATION, classId);
	}

	/** @return the assignments of the system configuration as "interface=class" (checksum checked) */
	private static String assignmentsOf(Connection c, long id) throws Exception {
		// get(0) throws if the configuration has no row.
		String[] row = rows(c, "select ASSIGNMENTSSER,ASSIGNMENTSSHA1 from XMELMTSYSCONFIG where ELEMENTID=?", id).get(0);
		// Recomputes the signature of the stored text, which proves that a repair rewrote
		// ASSIGNMENTSSHA1 along with ASSIGNMENTSSER.
		assertEquals(SignatureGenerator.signatureOf(row[0]), row[1]);
		StringBuilder sb = new StringBuilder();
		for (SCAssignmentSO a : SO.deserializeSO(row[0], XmSystemConfigurationPO.class, id, SCSystemConfigSO.class)
				.getAssignments()) {
			// The comma goes only between entries, giving for example "I9100=I9103,I9101=I9102".
			sb.append(sb.length() == 0 ? "" : ",").append(a.getInterface()).append('=').append(a.getImplementation());
		}
		return sb.toString();
	}

	/** @return the relations of the element as "kind>to", ordered */
	private static Set<String> relationsOf(Connection c, long id) throws Exception {
		// A TreeSet keeps the relations sorted and collapses duplicates, and equals compares by
		// content with the Set.of expectations.
		Set<String> result = new TreeSet<>();
		for (String[] r : rows(c, "select RELATIONTYPE,TOELEMENTID from XMRELATION where FROMELEMENTID=?", id)) {
			// RelationKind.get maps the stored integer back to its enum. A row (kind, 9100)
			// becomes for example "SYS_CONFIG_ASSIGNS_INTERFACE>9100".
			result.add(RelationKind.get(Integer.parseInt(r[0])).getName() + ">" + r[1]);
		}
		return result;
	}

	@Test
	void insertBusMappingToSysConfigsAddsTheBusSetupToConfigsOfThePlatform() throws Exception {
		inRolledBackTransaction(c -> {
			nonVersioned(c, 9100, ElementKind.INTERFACE, 10L, "Platform", "d56f2780-e9cf-42a5-9529-9eeab1fa7c2b");
			nonVersioned(c, 9101, ElementKind.INTERFACE, 10L, "Bus_Setup_Base", "bc51b6c4-0380-4073-93ae-a3348c846006");
			nonVersioned(c, 9102, ElementKind.IMPLEMENTATION_CLASS, 10L, "Bus_Setup_Base",
					"f213a101-72e9-43ad-9878-8c5e320cf786");
			nonVersioned(c, 9103, ElementKind.IMPLEMENTATION_CLASS, 10L, "PlatformImpl", UUID.randomUUID().toString());
			// Configuration 9110 has a random UUID and is the one the function must patch. It
			// assigns PlatformImpl to Platform only.
			systemConfig(c, 9110, UUID.randomUUID().toString(), 9100, 9103);
			// a configuration on the list of those to leave alone
			systemConfig(c, 9111, "6aedc7eb-4271-42ce-81e1-8ce06d624b0d", 9100, 9103);
			// Clears the change log so the assertions below see only the entries the repair
			// writes.
			update(c, "delete from XMGENCHANGELOG");

			// Only 9110 counts: 9111 is skipped by its UUID.
			assertEquals("Successfully patched 1 implementations", repair("InsertBusMappingToSysConfigs"));
			assertEquals("I9100=I9103,I9101=I9102", assignmentsOf(c, 9110));
			assertEquals(Set.of("SYS_CONFIG_ASSIGNS_INTERFACE>9100", "SYS_CONFIG_ASSIGNS_INTERFACE>9101",
					"SYS_CONFIG_ASSIGNS_IMPLEMENTATION>9102", "SYS_CONFIG_ASSIGNS_IMPLEMENTATION>9103"), relationsOf(c, 9110));
			assertEquals("I9100=I9103", assignmentsOf(c, 9111));
			// The patched configuration gets a change log entry, while the skipped one (9111) gets
			// none.
			assertEquals("M", value(c, "select CHANGEKIND from XMGENCHANGELOG where ELEMENTID=9110"));
			assertEquals("0", value(c, "select count(*) from XMGENCHANGELOG where ELEMENTID=9111"));

			// once done, nothing is left to do
			assertEquals("Successfully patched 0 implementations", repair("InsertBusMappingToSysConfigs"));
			// A second run finds 9110 already complete and leaves its assignments as they are.
			assertEquals("I9100=I9103,I9101=I9102", assignmentsOf(c, 9110));
		});
	}

	@Test
	void insertRepXTestToSysConfigsAddsBothTestClassesOrNothing() throws Exception {
		inRolledBackTransaction(c -> {
			nonVersioned(c, 9200, ElementKind.INTERFACE, 10L, "Rep_Report", "6a15ed0f-74e1-4aec-b75e-7e8c698c7083");
			nonVersioned(c, 9201, ElementKind.INTERFACE, 10L, "Rep_SubTest", "edb6e0ed-b563-4f96-a7f4-617c4d8dd7e5");
			nonVersioned(c, 9202, ElementKind.IMPLEMENTATION_CLASS, 10L, "Rep_PythonSubTest",
					"875343e4-2c71-4bfc-bda4-39ee1257a7df");
			nonVersioned(c, 9203, ElementKind.INTERFACE, 10L, "Rep_Test", "cdf9aa5e-6e8f-4905-a987-d8b082869222");
			nonVersioned(c, 9205, ElementKind.IMPLEMENTATION_CLASS, 10L, "ReportImpl", UUID.randomUUID().toString());
			// The configuration starts with the report interface only, assigned to ReportImpl.
			systemConfig(c, 9210, UUID.randomUUID().toString(), 9200, 9205);

			// Rep_PythonTest is missing: nothing is changed
			assertTrue(repair("InsertRepXTestToSysConfigs").startsWith(
					"Success with warnings (did nothing): Class 'ccc01c52-8524-43ab-9579-253e7660b812' (Rep_PythonTest) not found."));
			// With one class absent, neither pair is added, so the result is all or nothing.
			assertEquals("I9200=I9205", assignmentsOf(c, 9210));

			// Once Rep_PythonTest exists, both pairs are appended in one run: I9201=I9202 and
			// I9203=I9204.
			nonVersioned(c, 9204, ElementKind.IMPLEMENTATION_CLASS, 10L, "Rep_PythonTest",
					"ccc01c52-8524-43ab-9579-253e7660b812");
			assertEquals("Successfully patched 1 implementations", repair("InsertRepXTestToSysConfigs"));
			assertEquals("I9200=I9205,I9201=I9202,I9203=I9204", assignmentsOf(c, 9210));
		});
	}

	// ------------------------------------------------------------------ configurations

	@Test
	void prepareInitialLatestConfigHandsTheBaselinedDomainsToTheLibraryConfig() throws Exception {
		inRolledBackTransaction(c -> {
			// Sets a maintenance window that started an hour ago and ends in an hour before the
			// function runs.
			update(c, "update XMSCHEMA set MAINTENANCESINCE=now()-interval '1 hour', MAINTENANCEENDEXPECTED=now()+interval '1 hour'");
			// With no configuration named LatestConfigByMigration, the function reports success
			// and changes nothing.
			assertEquals("Success: LatestConfigByMigration is not known in this model",
					repair("PrepareInitialLatestConfig"));

			domain(c, 9300, "LibDomain", 9300);
			domain(c, 9310, "OwnDomain", 9310);
			// Picker 9303 of kind 'D' in LibDomain's branch, which configuration 2 already lists
			// below.
			picker(c, 9303, 9300, 'D', 9300);
			element(c, 9320, null, ElementKind.MODEL_CONFIGURATION, "12141a70-c02f-1900-0000-000000000000");
			// The migration configuration lists LibDomain's picker 9301 at local ID 0 and
			// OwnDomain's 9311 at local ID 1.
			update(c, "insert into XMVERSIONCONFIG(ID,CONFIGKIND,THENAME) values(9320,'M','LatestConfigByMigration')");
			String line = "insert into XMVERSIONCONFIGLINE(CONFIGID,LOCALID,PICKERID,ISWRITABLE) values(?,?,?,true)";
			update(c, line, 9320, 0, 9301);
			update(c, line, 9320, 1, 9311);
			// the library configuration (the model's default one) holds the baseline of LibDomain
			update(c, line, 2, 0, 9303);

			// After the repair, configuration 9320 keeps only the 9311 line, the library
			// configuration 2 still holds 9303, and a relation links 9320 to 2.
			assertEquals("", repair("PrepareInitialLatestConfig"));
			flush();
			assertEquals("9311", value(c, "select string_agg(PICKERID::text, ',') from XMVERSIONCONFIGLINE where CONFIGID=9320"));
			assertEquals("9303", value(c, "select string_agg(PICKERID::text, ',') from XMVERSIONCONFIGLINE where CONFIGID=2"));
			assertEquals("2", value(c, "select TOID from XMVERSIONCONFIGRELATION where FROMID=9320"));

			// a third model configuration is not the initial state of a migration
			element(c, 9330, null, ElementKind.MODEL_CONFIGURATION, UUID.randomUUID().toString());
			update(c, "insert into XMVERSIONCONFIG(ID,CONFIGKIND,THENAME) values(9330,'M','Other')");
			// A third model configuration makes the function fail rather than choose which ones
			// are the initial pair.
			assertEquals("Found more than the two initial ModelConfigurations", repairFails("PrepareInitialLatestConfig"));
		});
	}

	// ------------------------------------------------------------------ implementations

	private static void operation(Connection c, long id, long parentId, String name, String uuid, Integer implAs,
			String impl) throws Exception {
		// Element row plus operation row at branch 1 version 1. IMPLSHA1 is null whenever the body
		// is null, so a row without a body has no signature.
		nonVersioned(c, id, ElementKind.OPERATION_IMPLEMENTATION, parentId, name, uuid);
		update(c, "insert into XMELMTOPERATION(ELEMENTID,BRANCHID,VERSIONID,IMPLAS,IMPLSER,IMPLSHA1) values(?,1,1,?,?,?)",
				id, implAs, impl, impl == null ? null : SignatureGenerator.signatureOf(impl));
	}

	/**
	 * The table must have IMPLSER and IMPLSHA1 columns for the element. The stored signature is
	 * rechecked before the body is returned.
	 */
	private static String implOf(Connection c, String table, long id) throws Exception {
		String[] row = rows(c, "select IMPLSER,IMPLSHA1 from " + table + " where ELEMENTID=?", id).get(0);
		assertEquals(SignatureGenerator.signatureOf(row[0]), row[1]);
		return row[0];
	}

	@Test
	void insertBusMappingInitCallsCallsInitBusMappingBeforeEachInitMapping() throws Exception {
		inRolledBackTransaction(c -> {
			nonVersioned(c, 9400, ElementKind.INTERFACE, 10L, "Platform", "d56f2780-e9cf-42a5-9529-9eeab1fa7c2b");
			nonVersioned(c, 9401, ElementKind.OPERATION_DECLARATION, 9400L, "initMapping",
					"41ca9cc4-da69-4fc0-ba08-e7a000bb0246");
			nonVersioned(c, 9402, ElementKind.INTERFACE, 10L, "Bus_Setup_Base", "bc51b6c4-0380-4073-93ae-a3348c846006");
			nonVersioned(c, 9403, ElementKind.OPERATION_DECLARATION, 9402L, "initBusMapping",
					"9f56ca74-6d45-46be-a996-aa328bd37497");
			nonVersioned(c, 9404, ElementKind.IMPLEMENTATION_CLASS, 10L, "PlatformImpl", UUID.randomUUID().toString());
			relation(c, 9404, 1, 1, RelationKind.INTERFACE_IMPLEMENTATION, 9400);
			operation(c, 9405, 9404, "initMapping", UUID.randomUUID().toString(), 10, "pass\n");
			// An implementation of initMapping that nothing calls leaves the function with nothing
			// to patch, and it reports that instead of failing.
			assertEquals("Platform.initMapping is not called anywhere. Did not do anything.",
					repair("InsertBusMappingInitCalls"));

			// a Python body and a sequence diagram that call the implementation of initMapping
			String body = "def run():\n    x = 1\n    @I9404@.@I9405@()\n";
			operation(c, 9406, 9404, "run", UUID.randomUUID().toString(), 10, body);
			// The relation mirrors the reference in the body, just as the system configuration
			// helper mirrors its assignments.
			relation(c, 9406, 1, 1, RelationKind.OPERATION_REFERS, 9405);
			// A sequence diagram with one lifeline on class 9404 whose only step, inside a return
			// step as root, calls 9405.
			SDSequenceDiagramSO sd = SdMeta.FACTORY.createSDSequenceDiagramSO();
			SDLifelineSO lifeline = SdMeta.FACTORY.createSDLifelineSO();
			lifeline.setClazz("I9404");
			sd.getLifelines().add(lifeline);
			sd.setRootStep(SdMeta.FACTORY.createSDReturnSO());
			SDOperationCallSO call = SdMeta.FACTORY.createSDOperationCallSO();
			call.setOperation("I9405");
			call.setTargetLifeline(lifeline);
			sd.getRootStep().getContainedSteps().add(call);
			String sdText = SO.doSerializeSO(sd);
			nonVersioned(c, 9407, ElementKind.TEST_SEQUENCE, 10L, "Sequence", UUID.randomUUID().toString());
			update(c, "insert into XMELMTTESTSEQUENCE(ELEMENTID,BRANCHID,VERSIONID,IMPLSER,IMPLSHA1) values(9407,1,1,?,?)",
					sdText, SignatureGenerator.signatureOf(sdText));
			relation(c, 9407, 1, 1, RelationKind.FLOW_IMPLEMENTATION_REFERS, 9405);

			// Both callers are patched, the Python operation and the sequence diagram, so the
			// count is 2.
			assertEquals("Successfully patched 2 implementations", repair("InsertBusMappingInitCalls"));
			// The marker comment and the call of Bus_Setup_Base.initBusMapping go just before the
			// initMapping call, with the same four-space indent, and the earlier lines stay
			// untouched.
			assertEquals("def run():\n    x = 1\n    # inserted by RepairModelFunction InsertBusMappingInitCalls\n"
					+ "    @I9402@.@I9403@()\n    @I9404@.@I9405@()\n", implOf(c, "XMELMTOPERATION", 9406));
			// References to the interface 9402 and to initBusMapping 9403 are added next to the
			// existing 9405.
			assertEquals(Set.of("OPERATION_REFERS>9402", "OPERATION_REFERS>9403", "OPERATION_REFERS>9405"),
					relationsOf(c, 9406));
			SDSequenceDiagramSO patched = SO.deserializeSO(implOf(c, "XMELMTTESTSEQUENCE", 9407),
					XmTestSequencePO.class, 9407, SDSequenceDiagramSO.class);
			// In the diagram the new call is step 0, aimed at a lifeline of class I9402, and the
			// original call moves to step 1.
			SDOperationCallSO inserted = (SDOperationCallSO) patched.getRootStep().getContainedSteps().get(0);
			assertEquals("I9403", inserted.getOperation());
			assertEquals("I9402", inserted.getTargetLifeline().getClazz());
			assertEquals("I9405", ((SDOperationCallSO) patched.getRootStep().getContainedSteps().get(1)).getOperation());
			assertEquals(Set.of("FLOW_IMPLEMENTATION_REFERS>9402", "FLOW_IMPLEMENTATION_REFERS>9403",
					"FLOW_IMPLEMENTATION_REFERS>9405"), relationsOf(c, 9407));
			// Each patched element gets one change log entry: 2 for 9406 and 9407.
			assertEquals("2", value(c, "select count(*) from XMGENCHANGELOG where ELEMENTID in(9406,9407)"));

			// done once, the calls are there
			assertEquals("Successfully patched 0 implementations", repair("InsertBusMappingInitCalls"));
		});
	}

	@Test
	void repairModelPBLinksReportsCallsOfOperationsTheClassDoesNotHave(@TempDir File dir) throws Exception {
		String property = "de.vw.exam.server.modelling.modelimport";
		// Before the import directory property is set, the function returns this message instead
		// of failing.
		assertEquals("The default directory for ModelImport is not configured!", repair("RepairModelPBLinks"));
		// The property is cleared in finally, so later tests again see it unset.
		System.setProperty(property, dir.getAbsolutePath());
		try {
			inRolledBackTransaction(c -> {
				domain(c, 9500, "Lib", 9500);
				// All the versions below share picker w.
				long w = 9501;
				version(c, 9510, 9500, 1, ElementKind.IMPLEMENTATION_CLASS, 9500L, "Base", w);
				version(c, 9511, 9500, 1, ElementKind.OPERATION_IMPLEMENTATION, 9510L, "op", w);
				version(c, 9512, 9500, 1, ElementKind.IMPLEMENTATION_CLASS, 9500L, "Derived", w);
				// Derived inherits from Base, so op is visible in Derived too.
				relation(c, 9512, 9500, 1, RelationKind.IMPLEMENTATION_INHERITANCE, 9510);
				version(c, 9513, 9500, 1, ElementKind.IMPLEMENTATION_CLASS, 9500L, "Other", w);
				version(c, 9514, 9500, 1, ElementKind.OPERATION_IMPLEMENTATION, 9513L, "caller", w);
				// Element rows take their kind back from XMELMTVERSION, so both tables agree for
				// 9510 to 9514.
				for (long id = 9510; id <= 9514; id++) {
					element(c, id, 9500L, ElementKind.get(Integer.parseInt(
							value(c, "select ELEMENTKIND from XMELMTVERSION where ELEMENTID=?", id))), UUID.randomUUID().toString());
				}
				// Three calls of op: on Base, which owns it; on Derived, which inherits it; and on
				// Other, which has neither. Only the last is a mismatch.
				String body = "@I9510@.@I9511@()\n@I9512@.@I9511@()\n@I9513@.@I9511@()\n";
				update(c, "insert into XMELMTOPERATION(ELEMENTID,BRANCHID,VERSIONID,IMPLAS,IMPLSER) values(9514,9500,1,10,?)", body);

				// The function returns "" and writes its findings to PythonBodyAnalysis.txt in the
				// import directory rather than into the result.
				assertEquals("", repair("RepairModelPBLinks"));
			});
			List<String> lines = Files.readAllLines(dir.toPath().resolve("PythonBodyAnalysis.txt"));
			// Exactly one line means the calls on Base and Derived were accepted.
			assertEquals(1, lines.size(), lines.toString());
			// endsWith is used because the line has text before the model name.
			assertTrue(lines.get(0).endsWith(MODEL + ": OperationCall link mismatch in Lib.Other.caller (Branch 9500)."
					+ " Method op (I9511) is not visible in Class I9513"), lines.get(0));
		} finally {
			System.clearProperty(property);
		}
	}

	// ------------------------------------------------------------------ moves

	@Test
	void moveGetAttachmentPathMovesTheMethodsBelowTheirClasses() throws Exception {
		inRolledBackTransaction(c -> {
			// The declaration starts under parent 11 rather than under the interface 9600 that
			// must own it.
			nonVersioned(c, 9600, ElementKind.INTERFACE, 10L, "Attachments", "f8d6239e-2a91-43dc-8132-3b87a8987f47");
			nonVersioned(c, 9601, ElementKind.OPERATION_DECLARATION, 11L, "getAttachmentPath",
					"08ab25ad-d42c-4dbc-a265-d3f98c3e5fa5");
			update(c, "insert into XMELMTINTERFACE(ELEMENTID,BRANCHID,VERSIONID) values(9600,1,1)");
			update(c, "insert into XMELMTOPDECL(ELEMENTID,BRANCHID,VERSIONID) values(9601,1,1)");

			// After the move, exactly one version named getAttachmentPath that is not deleted in
			// its picker sits under 9600, and none remains under 11.
			assertEquals("", repair("MoveGetAttachmentPath"));
			flush();
			assertEquals("1", value(c, "select count(*) from XMELMTVERSION v join XMVERSIONRELPICKER2ELEMENT p"
					+ " on p.ELEMENTID=v.ELEMENTID and p.BRANCHID=v.BRANCHID and p.VERSIONID=v.VERSIONID"
					+ " where v.PARENTID=9600 and v.THENAME='getAttachmentPath' and p.ISDELETED is null"));
			assertEquals("0", value(c, "select count(*) from XMELMTVERSION v join XMVERSIONRELPICKER2ELEMENT p"
					+ " on p.ELEMENTID=v.ELEMENTID and p.BRANCHID=v.BRANCHID and p.VERSIONID=v.VERSIONID"
					+ " where v.PARENTID=11 and v.THENAME='getAttachmentPath' and p.ISDELETED is null"));
			// the move ran in a session of the scheduled import user, closed again
			assertEquals("0", value(c, "select count(*) from XMSESSION s join XMAUTHUSERGROUP u on u.ID=s.USERID"
					+ " where u.THENAME='examscheduledimport'"));
		});
	}

	@Test
	void repairTestCompositionsInHistoryJoinsTheVersionsOfAParentsCompositions() throws Exception {
		// First run on the unbroken state, in its own rolled-back transaction.
		assertEquals("Nothing needs to be fixed", repairInTransaction("RepairTestCompositionsInHistory"));
		// The cleanup is in finally because the function commits each parent, which the rollback
		// cannot undo.
		try {
			inRolledBackTransaction(c -> {
				domain(c, 9700, "Flows", 9700);
				long w = 9701;
				long p = 9702;
				element(c, 9710, 9700L, ElementKind.LEGACY_TEST_CASE, UUID.randomUUID().toString());
				// The parent test case is picked by both w and p.
				version(c, 9710, 9700, 1, ElementKind.LEGACY_TEST_CASE, 9700L, "TestCase", w, p);
				// the composition was published as A, later replaced by B, which is the latest one
				element(c, 9711, 9700L, ElementKind.TEST_COMPOSITION, UUID.randomUUID().toString());
				// Version A exists only in picker p, and B, a separate element, only in w.
				version(c, 9711, 9700, 1, ElementKind.TEST_COMPOSITION, 9710L, "A", p);
				element(c, 9712, 9700L, ElementKind.TEST_COMPOSITION, UUID.randomUUID().toString());
				version(c, 9712, 9700, 2, ElementKind.TEST_COMPOSITION, 9710L, "B", w);
				String comp = "insert into XMELMTTESTCOMPOSITION(ELEMENTID,BRANCHID,VERSIONID,COMPSER) values(?,9700,?,?)";
				update(c, comp, 9711, 1, "a");
				update(c, comp, 9712, 2, "b");
				// The relation starts on B's element and must move with it.
				relation(c, 9712, 9700, 2, RelationKind.FLOW_CALLS_FLOW, 9710);
				update(c, "delete from XMGENCHANGELOG");

				// 9712 becomes version 2 of 9711 named B. Picker w then points to 9711/2, p keeps
				// 9711/1, and B's composition body and relation move over. The change log records
				// C for 9711/2 and D for 9712.
				assertEquals("Fixed all 1 parents", repair("RepairTestCompositionsInHistory"));
				assertEquals("9711/1/A,9711/2/B", value(c, "select string_agg(ELEMENTID||'/'||VERSIONID||'/'||THENAME, ','"
						+ " order by VERSIONID) from XMELMTVERSION where PARENTID=9710"));
				assertEquals("9701:9711/2,9702:9711/1", value(c, "select string_agg(PICKERID||':'||ELEMENTID||'/'||VERSIONID,"
						+ " ',' order by PICKERID) from XMVERSIONRELPICKER2ELEMENT where ELEMENTID in(9711,9712)"));
				assertEquals("b", value(c, "select COMPSER from XMELMTTESTCOMPOSITION where ELEMENTID=9711 and VERSIONID=2"));
				assertEquals("0", value(c, "select count(*) from XMELMTTESTCOMPOSITION where ELEMENTID=9712"));
				assertEquals(Set.of("FLOW_CALLS_FLOW>9710"), relationsOf(c, 9711));
				assertEquals("9711/2/C,9712/2/D", value(c, "select string_agg(ELEMENTID||'/'||VERSIONID||'/'||CHANGEKIND,"
						+ " ',' order by ELEMENTID) from XMGENCHANGELOG"));
			});
		} finally {
			// the function commits each repaired parent
			try (Connection c = connect()) {
				// This is a fresh connection outside the rolled-back transaction. Rows that refer
				// to the elements go before XMELMT, and the branch is deleted last.
				update(c, "delete from XMGENCHANGELOG where ELEMENTID between 9700 and 9799");
				update(c, "delete from XMRELATION where FROMELEMENTID between 9700 and 9799");
				update(c, "delete from XMELMTTESTCOMPOSITION where ELEMENTID between 9700 and 9799");
				update(c, "delete from XMELMTPACKAGE where ELEMENTID between 9700 and 9799");
				update(c, "delete from XMVERSIONRELPICKER2ELEMENT where ELEMENTID between 9700 and 9799");
				update(c, "delete from XMELMTVERSION where ELEMENTID between 9700 and 9799");
				update(c, "delete from XMVERSIONPICKER where ID between 9700 and 9799");
				update(c, "delete from XMELMT where ID between 9700 and 9799");
				update(c, "delete from XMVERSIONBRANCH where ID=9700");
			}
		}
	}

	/**
	 * Registers a child under element, branch 5 and version with the given pickers, in insertion
	 * order of the LinkedHashMap.
	 */
	private static RepairTestCompositionsInHistory.ChildState child(Map<IdObjBranchVersion,
			RepairTestCompositionsInHistory.ChildState> children, long element, int version,
			RepairTestCompositionsInHistory.PickerState... picks) {
		RepairTestCompositionsInHistory.ChildState state = new RepairTestCompositionsInHistory.ChildState();
		state.picked.addAll(List.of(picks));
		// The branch is fixed at 5, which is why the expected new IDs below read (10, 5, 2).
		children.put(new IdObjBranchVersion(element, 5, version), state);
		return state;
	}

	@Test
	void compositionVersionsAreAppendedInOrderOrNotAtAll() {
		RepairTestCompositionsInHistory.DomainState domain = new RepairTestCompositionsInHistory.DomainState(1, 2);
		Map<IdObjBranchVersion, RepairTestCompositionsInHistory.ChildState> children = new LinkedHashMap<>();
		// A was published, then deleted in the latest view; B (not picked) and C replaced it
		RepairTestCompositionsInHistory.PickerState deletedInLatest = new RepairTestCompositionsInHistory.PickerState(1,
				true, VersionPickerKind.LATEST);
		RepairTestCompositionsInHistory.ChildState a = child(children, 10, 1,
				new RepairTestCompositionsInHistory.PickerState(2, false, VersionPickerKind.LATEST_PUBLISHED),
				deletedInLatest);
		RepairTestCompositionsInHistory.ChildState b = child(children, 11, 2);
		RepairTestCompositionsInHistory.ChildState c = child(children, 12, 3,
				new RepairTestCompositionsInHistory.PickerState(3, false, VersionPickerKind.RELEASE_BASELINE));
		// decide returns true when the parent's children can be joined into one element's version
		// chain.
		assertTrue(new RepairTestCompositionsInHistory.DecideState().decide(10, domain, children));
		// A loses the deleted LATEST pick, which moves to its notLongerpicked list.
		assertEquals(List.of(deletedInLatest), a.notLongerpicked);
		// B is dropped, C becomes version 2 of A and takes the deleted mark of the latest view
		assertEquals(new IdObjBranchVersion(10, 5, 2), b.newId);
		assertFalse(b.shouldVersionBeCopied());
		assertEquals(new IdObjBranchVersion(10, 5, 2), c.newId);
		// C keeps its own release-baseline pick and appends the deleted LATEST mark it took over
		// from A.
		assertEquals("[PickerState [id=3,kind=R], PickerState [id=1,kind=Wdeleted]]", c.picked.toString());

		// a version of A after a moved one would collide with it
		children.clear();
		child(children, 10, 1, new RepairTestCompositionsInHistory.PickerState(2, false, VersionPickerKind.LATEST_PUBLISHED));
		child(children, 11, 2, new RepairTestCompositionsInHistory.PickerState(1, false, VersionPickerKind.LATEST));
		child(children, 10, 2);
		assertFalse(new RepairTestCompositionsInHistory.DecideState().decide(10, domain, children));
	}

	private static String repairInTransaction(String function) throws Exception {
		// A one-element array holds the result, since the lambda cannot assign a local variable.
		String[] result = new String[1];
		inRolledBackTransaction(c -> result[0] = repair(function));
		return result[0];
	}
}
