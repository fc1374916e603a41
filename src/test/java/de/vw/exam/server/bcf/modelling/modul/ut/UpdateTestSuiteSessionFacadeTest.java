/*
 * Exercises the update-test-suite facade, which derives test suites from a package tree. Each test
 * builds its own tree with tree(), reads its structure, runs a refactoring job, and then reads the
 * structure again to see the suites that were made. Refactoring runs as a job: every call answers
 * a job id, and awaitJob waits for it before anything is checked, so a fault in the job surfaces
 * as the exception thrown by awaitJob. The checks reach into the browser, test group and scripting
 * facades to confirm that a generated suite holds a group calling the test cases and that those
 * calls are stored as relations. A selection statement names the suites it produces and fails the
 * job when it does not parse.
 */
package de.vw.exam.server.bcf.modelling.modul.ut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.ScriptingLocal;
import de.vw.exam.server.api.view.TestGroupLocal;
import de.vw.exam.server.api.view.UpdateTestSuiteLocal;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.bcf.modelling.modul.EditorTestBase;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.Direction;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateSelectionStatementTO;
import de.vw.exam.shared.ws1.create.CreateTestCaseTO;
import de.vw.exam.shared.ws1.scripting.SGRelationTO;
import de.vw.exam.shared.ws1.testgroup.TGCalledTestCaseTO;
import de.vw.exam.shared.ws1.testgroup.TGTestGroupCTO;
import de.vw.exam.shared.ws1.updatetestsuite.UTPackageTO;
import de.vw.exam.shared.ws1.updatetestsuite.UTSystemConfigTO;
import de.vw.exam.shared.ws1.updatetestsuite.UTTestSuiteTO;
import de.vw.exam.shared.ws1.updatetestsuite.UTUpdateTestSuiteCTO;
import de.vw.exam.shared.ws1.updatetestsuite.UpdateTestSuiteMeta;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UpdateTestSuiteSessionFacadeTest extends EditorTestBase {

	/**
	 * Set once in setUp and shared by all tests of the class.
	 */
	private static UpdateTestSuiteLocal ut;

	@BeforeAll
	static void setUp() throws Exception {
		ut = facade(UpdateTestSuiteLocal.class, "UpdateTestSuiteSessionFacade");
	}

	/** @return the ids of a package tree: root, its package "area" and below that "cases" with two test cases */
	private static String[] tree(String rootName) throws Exception {
		// Each test passes a different root name, so the trees of different tests share no
		// packages.
		String root = newPackage(rootName);
		String area = create(CreateMeta.FACTORY.createCreatePackageTO().eClass(), ElementKind.PACKAGE, root, "area");
		String cases = create(CreateMeta.FACTORY.createCreatePackageTO().eClass(), ElementKind.PACKAGE, area, "cases");
		String tc1 = newTestCase(cases, "tc1");
		String tc2 = newTestCase(cases, "tc2");
		// Tests index into this array: 0 is the root, 1 is "area", 2 is "cases", and 3 and 4 are
		// the two test cases.
		return new String[] { root, area, cases, tc1, tc2 };
	}

	private static String newTestCase(String parent, String name) throws Exception {
		// The test case id is set to the given name, so tc1 and tc2 also get distinct test case
		// ids.
		return create(CreateMeta.FACTORY.createCreateTestCaseTO().eClass(), ElementKind.TEST_CASE, parent, name,
				(CreateTestCaseTO c) -> c.setTestCaseId(name));
	}

	private static UTUpdateTestSuiteCTO structure(String root) throws Exception {
		// The null argument is where selectionStatementsAndRefusals passes a statement id; only
		// one root is asked for, so the first context is its structure.
		return (UTUpdateTestSuiteCTO) ut.getStructure(designer(), null, list(root)).get(0).getContextResident();
	}

	private static Map<String, String> children(String suite) throws Exception {
		List<BrowserElementTO> groups = modeler().getBrowserChildren(designer(), list(ElementKind.TEST_GROUP), suite);
		// The map is keyed by group name so tests can look up ids by name; toMap throws if two
		// groups share a name.
		return groups.stream().collect(Collectors.toMap(BrowserElementTO::getNameText, BrowserElementTO::getId));
	}

	@Test
	void getStructureGivesThePackagesAboveTestCases() throws Exception {
		String[] t = tree("structRoot");
		UTUpdateTestSuiteCTO cto = structure(t[0]);
		UTPackageTO root = cto.getRoot();
		assertEquals(t[0], root.getPkgId());
		// The root holds only the one package "area"; "cases" is not listed as a child of it.
		assertEquals(1, root.getChildren().size());
		UTPackageTO area = root.getChildren().get(0);
		assertEquals(t[1], area.getPkgId());
		// the package "cases" holds the test cases: its parent gets a suite; no suite exists yet,
		// so the basic test suite is its intended base
		assertTrue(area.getChildren().isEmpty());
		// With no refactoring done yet, the suite slot of "area" is empty and only the intended
		// base is filled in.
		assertNull(area.getTestsuite().getSuite());
		UTTestSuiteTO base = area.getTestsuite().getBaseTestSuites().get(0);
		assertTrue(base.isBasicTestSuite());
		assertEquals(list(base.getId()), area.getTestsuite().getIntendedBaseTestSuites());
	}

	@Test
	void refactorDefaultsBuildsSuitesThatCallTheTestCases() throws Exception {
		String[] t = tree("defaultsRoot");
		// The descriptions are passed through as given, and null is the selection statement slot;
		// the job id is the only answer.
		int jobId = ut.refactorDefaults(designer(), BooleanOrNull.TRUE, t[0], "desc", "beschreibung", null,
				BooleanOrNull.FALSE);
		// awaitJob returns only once the job is finished, and this job leaves no single result.
		assertNull(awaitJob(designer(), jobId).getJobResult());

		UTUpdateTestSuiteCTO cto = structure(t[0]);
		UTTestSuiteTO rootSuite = cto.getRoot().getTestsuite().getSuite();
		UTTestSuiteTO areaSuite = cto.getRoot().getChildren().get(0).getTestsuite().getSuite();
		// Suite names come from the package names with the first letter raised and "_SUITE"
		// appended: "defaultsRoot" gives "DefaultsRoot_SUITE" and "area" gives "Area_SUITE".
		assertEquals("DefaultsRoot_SUITE", rootSuite.getNameText());
		assertEquals("Area_SUITE", areaSuite.getNameText());

		// the area suite's group "cases" calls both test cases, its execute group calls that group
		Map<String, String> groups = children(areaSuite.getId());
		// containsAll allows further groups in the suite; the map is printed if the check fails.
		assertTrue(groups.keySet().containsAll(Set.of("cases", "execute")), groups.toString());
		TestGroupLocal tg = facade(TestGroupLocal.class, "TestGroupSessionFacade");
		TGTestGroupCTO cases = (TGTestGroupCTO) tg.load(designer(), list(groups.get("cases"))).get(0)
				.getContextResident();
		// Compared as sets, so the order of the execution elements is not checked; the cast
		// expects every element to be a called test case.
		assertEquals(Set.of(t[3], t[4]), cases.getExecutionElements().stream()
				.map(e -> ((TGCalledTestCaseTO) e).getTestCase().getId()).collect(Collectors.toSet()));

		// the new group's calls are relations of the group
		List<SGRelationTO> relations = facade(ScriptingLocal.class, "ScriptingSessionFacade").getRelations(designer(),
				list(RelationKind.TEST_GROUP_CALLS_FLOW), Direction.OUTGOING, list(groups.get("cases")));
		assertEquals(Set.of(t[3], t[4]), relations.stream().map(SGRelationTO::getTo).collect(Collectors.toSet()));

		RefContextTO ctx = ut.getTestSuite(designer(), list(areaSuite.getId())).get(0);
		// The context is looked up by the suite id it was asked for.
		UTTestSuiteTO read = (UTTestSuiteTO) ctx.get(areaSuite.getId());
		assertEquals("Area_SUITE", read.getNameText());
		assertTrue(read.getBaseTestSuites().get(0).isBasicTestSuite());
	}

	@Test
	void refactorTheEditedStructureAddsSystemConfigurations() throws Exception {
		String[] t = tree("editedRoot");
		// The system configuration sits under the root of this test's tree.
		String sysConfig = create(CreateMeta.FACTORY.createCreateSystemConfigurationTO().eClass(),
				ElementKind.SYSTEM_CONFIGURATION, t[0], "utConf");
		UTUpdateTestSuiteCTO cto = structure(t[0]);
		UTSystemConfigTO sc = ut.getSystemConfiguration(designer(), list(sysConfig)).get(0);
		assertEquals(sysConfig, sc.getId());
		assertEquals("utConf", sc.getNameText());
		UTSystemConfigTO scTO = UpdateTestSuiteMeta.FACTORY.createUTSystemConfigTO();
		scTO.setId(sysConfig);
		// The structure read before the job is edited in place: the configuration is added to the
		// root's suite, and that edited CTO is what refactor applies.
		cto.getRoot().getTestsuite().getSystemConfigurations().add(scTO);
		awaitJob(designer(), ut.refactor(designer(), list(cto), null));

		UTUpdateTestSuiteCTO read = structure(t[0]);
		// List equality means the root suite ends up with exactly this one system configuration.
		assertEquals(list(sysConfig), read.getRoot().getTestsuite().getSystemConfigurations().stream()
				.map(ModelElementTO::getId).collect(Collectors.toList()));
		assertEquals("EditedRoot_SUITE", read.getRoot().getTestsuite().getSuite().getNameText());
	}

	@Test
	void selectionStatementsAndRefusals() throws Exception {
		String[] t = tree("selectedRoot");
		// Refusals for a reader come from the calls themselves, before any job id is handed out.
		assertThrows(OperationAuthorizationException.class, () -> ut.getStructure(reader(), null, list(t[0])));
		assertThrows(OperationAuthorizationException.class, () -> ut.refactorDefaults(reader(), BooleanOrNull.FALSE,
				t[0], "", "", null, BooleanOrNull.FALSE));
		// the suites built for a selection statement are named after it
		String smoke = create(CreateMeta.FACTORY.createCreateSelectionStatementTO().eClass(),
				ElementKind.SELECTION_STATEMENT, t[0], "Smoke", (CreateSelectionStatementTO c) -> c.setExpression("true"));
		// The statement id goes where the defaults test passes null, and the structure is read
		// back with the same statement.
		awaitJob(designer(), ut.refactorDefaults(designer(), BooleanOrNull.FALSE, t[0], "", "", smoke, BooleanOrNull.FALSE));
		UTUpdateTestSuiteCTO cto = (UTUpdateTestSuiteCTO) ut.getStructure(designer(), smoke, list(t[0])).get(0)
				.getContextResident();
		// With a statement, the suffix is the statement's name: "area" with "Smoke" gives
		// "Area_Smoke" instead of "Area_SUITE".
		assertEquals("Area_Smoke", cto.getRoot().getChildren().get(0).getTestsuite().getSuite().getNameText());
		// a statement that does not parse ends the job with the fault
		String broken = create(CreateMeta.FACTORY.createCreateSelectionStatementTO().eClass(),
				ElementKind.SELECTION_STATEMENT, t[0], "Broken", (CreateSelectionStatementTO c) -> c.setExpression("and ("));
		// Starting the job still succeeds with the broken statement; its parse fault only shows
		// when the job is awaited.
		int job = ut.refactorDefaults(designer(), BooleanOrNull.FALSE, t[0], "", "", broken, BooleanOrNull.FALSE);
		assertThrows(IllegalParameterException.class, () -> awaitJob(designer(), job));
	}
}
