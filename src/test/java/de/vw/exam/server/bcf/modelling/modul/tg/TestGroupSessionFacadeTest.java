/*
 * Tests the test group facade on top of EditorTestBase. setUp creates a package holding a test
 * suite and a test case with id TG-1, and each test adds a new test group to that suite. load
 * fetches a group through the facade and casts its context resident to the group's transfer
 * object; tests change that object and send it back with save. groupCall builds a call of another
 * group from its id and a local id. The tests cover saving and reloading calls, refusals by right,
 * id, kind and soft lock, and getTestGroup.
 */
package de.vw.exam.server.bcf.modelling.modul.tg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.ScriptingLocal;
import de.vw.exam.server.api.view.TestGroupLocal;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.shared.common.exception.ElementKindMismatchException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.SoftLockException;
import de.vw.exam.shared.ws1.basetypes.Direction;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.scripting.SGRelationTO;
import de.vw.exam.shared.ws1.testgroup.TGTestGroupTO;
import de.vw.exam.server.bcf.modelling.modul.EditorTestBase;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.TestCaseTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.TestGroupType;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateTestCaseTO;
import de.vw.exam.shared.ws1.testgroup.TGCalledTestCaseTO;
import de.vw.exam.shared.ws1.testgroup.TGCalledTestGroupTO;
import de.vw.exam.shared.ws1.testgroup.TGExecutionElementsCTO;
import de.vw.exam.shared.ws1.testgroup.TGTestGroupCTO;
import de.vw.exam.shared.ws1.testgroup.TestGroupMeta;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The create, list, expr, designer, reader and lockElsewhere helpers used below come from
 * EditorTestBase.
 */
class TestGroupSessionFacadeTest extends EditorTestBase {

	private static TestGroupLocal tg;
	private static String suite;
	private static String testCase;

	@BeforeAll
	static void setUp() throws Exception {
		tg = facade(TestGroupLocal.class, "TestGroupSessionFacade");
		String pkg = newPackage("tgPkg");
		// create takes the EClass of the create transfer object, the element kind, the parent id
		// and the name; for the test case a further lambda sets its test case id.
		suite = create(CreateMeta.FACTORY.createCreateTestSuiteTO().eClass(), ElementKind.TEST_SUITE, pkg, "suite");
		testCase = create(CreateMeta.FACTORY.createCreateTestCaseTO().eClass(), ElementKind.TEST_CASE, pkg, "tc",
				(CreateTestCaseTO c) -> c.setTestCaseId("TG-1"));
	}

	private static String newGroup(String name) throws Exception {
		return create(CreateMeta.FACTORY.createCreateTestGroupTO().eClass(), ElementKind.TEST_GROUP, suite, name);
	}

	private static TGTestGroupCTO load(String group) throws Exception {
		List<RefContextTO> loaded = tg.load(designer(), list(group));
		assertEquals(1, loaded.size());
		// The group comes as the context resident of a RefContextTO, and exactly one result is
		// expected for the one id.
		return (TGTestGroupCTO) loaded.get(0).getContextResident();
	}

	@Test
	void saveCallsThenLoadThem() throws Exception {
		String group = newGroup("execute");
		TGTestGroupCTO cto = load(group);
		assertEquals(TestGroupType.EXECUTE, cto.getGroupType());
		assertTrue(cto.getExecutionElements().isEmpty());

		TGCalledTestCaseTO call = TestGroupMeta.FACTORY.createTGCalledTestCaseTO();
		TestCaseTO tc = BaseMeta.FACTORY.createTestCaseTO();
		tc.setId(testCase);
		call.setTestCase(tc);
		// Local ids come from nextLocalId: with n as its value, the test case call takes n and the
		// two group calls take n+1 and n+2.
		call.setLocalId(String.valueOf(cto.getNextLocalId()));
		call.setRuns(expr("2"));
		call.setRetries(expr("1"));
		cto.getExecutionElements().add(call);
		// a call of another group is kept, a call of the group itself is dropped
		String other = newGroup("deInitialization");
		cto.getExecutionElements().add(groupCall(other, cto.getNextLocalId() + 1));
		cto.getExecutionElements().add(groupCall(group, cto.getNextLocalId() + 2));
		// nextLocalId is raised to n+3 so that the saved group knows these three local ids are
		// used.
		cto.setNextLocalId(cto.getNextLocalId() + 3);
		List<LockedObjectTO> saved = tg.save(designer(), list(cto));
		assertEquals(group, saved.get(0).getId());
		// save returns the group's lock state with a raised lock version.
		assertTrue(saved.get(0).getLockVersion() > cto.getLockVersion());

		TGTestGroupCTO reloaded = load(group);
		// Of the three calls sent, the self call was dropped, so two remain after the reload.
		assertEquals(2, reloaded.getExecutionElements().size());
		TGCalledTestGroupTO readGroupCall = (TGCalledTestGroupTO) reloaded.getExecutionElements().get(1);
		assertEquals(other, readGroupCall.getTestGroup().getId());
		// The reloaded group call carries the suite as its parent suite, although groupCall set
		// only the group id.
		assertEquals(suite, readGroupCall.getParentSuite().getId());
		TGCalledTestCaseTO read = (TGCalledTestCaseTO) reloaded.getExecutionElements().get(0);
		assertEquals(testCase, read.getTestCase().getId());
		assertEquals("tc", read.getTestCase().getNameText());
		assertEquals("2", read.getRuns().getDisplayText());
		assertEquals("1", read.getRetries().getDisplayText());
		// nextLocalId is stored as sent, n+3, even though one call was dropped.
		assertEquals(cto.getNextLocalId(), reloaded.getNextLocalId());

		// the call of the test case is a relation of the group now
		List<SGRelationTO> relations = facade(ScriptingLocal.class, "ScriptingSessionFacade").getRelations(designer(),
				list(RelationKind.TEST_GROUP_CALLS_FLOW), Direction.OUTGOING, list(group));
		// Only the test case is among the group's TEST_GROUP_CALLS_FLOW relations.
		assertEquals(Set.of(testCase), relations.stream().map(SGRelationTO::getTo).collect(Collectors.toSet()));
	}

	private static TGCalledTestGroupTO groupCall(String group, int localId) {
		TGCalledTestGroupTO call = TestGroupMeta.FACTORY.createTGCalledTestGroupTO();
		TGTestGroupTO to = TestGroupMeta.FACTORY.createTGTestGroupTO();
		to.setId(group);
		call.setTestGroup(to);
		call.setLocalId(String.valueOf(localId));
		return call;
	}

	@Test
	void refusals() throws Exception {
		String group = newGroup("exception");
		TGTestGroupCTO cto = load(group);
		// without the edit right a group opens read-only and can neither be saved nor called
		assertFalse(((TGTestGroupCTO) tg.load(reader(), list(group)).get(0).getContextResident()).isWritable());
		assertThrows(OperationAuthorizationException.class, () -> tg.save(reader(), list(cto)));
		// Unlike load, getTestGroup refuses the reader outright.
		assertThrows(OperationAuthorizationException.class, () -> tg.getTestGroup(reader(), list(group)));
		assertThrows(NonExistentElementException.class, () -> tg.load(designer(), list("I999999")));
		// A suite id is refused by kind in both load and getTestGroup.
		assertThrows(ElementKindMismatchException.class, () -> tg.load(designer(), list(suite)));
		assertThrows(ElementKindMismatchException.class, () -> tg.getTestGroup(designer(), list(suite)));
		// a group soft-locked in another client cannot be saved
		lockElsewhere(group);
		assertThrows(SoftLockException.class, () -> tg.save(designer(), list(cto)));
	}

	@Test
	void getTestGroupGivesCallsWithParentSuite() throws Exception {
		String group = newGroup("initialization");
		RefContextTO ctx = tg.getTestGroup(designer(), list(group));
		TGExecutionElementsCTO cto = (TGExecutionElementsCTO) ctx.getContextResident();
		// A fresh group gives one element: a call of the group itself with local id 1 and the
		// suite as its parent suite.
		assertEquals(1, cto.getExecutionElements().size());
		TGCalledTestGroupTO call = cto.getExecutionElements().get(0);
		assertEquals(group, call.getTestGroup().getId());
		assertEquals(suite, call.getParentSuite().getId());
		assertEquals("1", call.getLocalId());
	}
}
