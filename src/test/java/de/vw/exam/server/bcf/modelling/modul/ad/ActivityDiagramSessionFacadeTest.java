/*
 * Tests the activity diagram facade against a small shared fixture: a package, an implementation
 * class with a python operation, one argument of it, and a test activity that call nodes refer to.
 * Each test creates its own activity, loads its diagram as the designer, edits the loaded transfer
 * objects and saves them back. The helpers action and connect draw local ids from the loaded
 * diagram's counter, so they must use the same diagram object that is later saved. Loads after a
 * save show what the server stored, renumbered or filled in.
 */
package de.vw.exam.server.bcf.modelling.modul.ad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.ActivityDiagramLocal;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.bcf.modelling.modul.EditorTestBase;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.shared.ws1.ad.ADActionNodeTO;
import de.vw.exam.shared.ws1.ad.ADActivityDiagramCTO;
import de.vw.exam.shared.ws1.ad.ADArgumentTO;
import de.vw.exam.shared.ws1.ad.ADArgumentValueTO;
import de.vw.exam.shared.ws1.ad.ADClassTO;
import de.vw.exam.shared.ws1.ad.ADClassesWithOperationCTO;
import de.vw.exam.shared.ws1.ad.ADDecisionNodeTO;
import de.vw.exam.shared.ws1.ad.ADEdgeTO;
import de.vw.exam.shared.ws1.ad.ADNodeTO;
import de.vw.exam.shared.ws1.ad.ADOperationTO;
import de.vw.exam.shared.ws1.ad.ADSubActivityRegionTO;
import de.vw.exam.shared.ws1.ad.ADTestFlowNodeTO;
import de.vw.exam.shared.ws1.ad.ADTestFlowTO;
import de.vw.exam.shared.ws1.ad.ActivityDiagramMeta;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateOperationTO;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * All fixture fields are filled once in setUp and then only read, so the tests may run in any
 * order.
 */
class ActivityDiagramSessionFacadeTest extends EditorTestBase {

	/**
	 * Facade under test, looked up once for the whole class.
	 */
	private static ActivityDiagramLocal ad;
	private static String pkg;
	private static String cls;
	/**
	 * The operation that every action node calls; it is created with a python implementation type.
	 */
	private static String op;
	/**
	 * The only argument of op; argument values that name it are accepted on save.
	 */
	private static String arg;
	/**
	 * A test activity that test flow nodes and getTestFlow refer to.
	 */
	private static String called;

	@BeforeAll
	static void setUp() throws Exception {
		// Order matters here: the class needs the package, the operation needs the class, and the
		// argument needs the operation, because each id is the parent of the next.
		ad = facade(ActivityDiagramLocal.class, "ActivityDiagramSessionFacade");
		pkg = newPackage("adPkg");
		cls = create(CreateMeta.FACTORY.createCreateImplementationClassTO().eClass(), ElementKind.IMPLEMENTATION_CLASS, pkg,
				"Cls");
		op = create(CreateMeta.FACTORY.createCreateOperationTO().eClass(), ElementKind.OPERATION_IMPLEMENTATION, cls, "act",
				(CreateOperationTO c) -> c.setImplementationType(ImplementationType.PYTHON));
		arg = create(CreateMeta.FACTORY.createCreateArgumentTO().eClass(), ElementKind.ARGUMENT, op, "v");
		called = newActivity("called");
	}

	/**
	 * Puts a new test activity into the shared package and returns its id.
	 */
	private static String newActivity(String name) throws Exception {
		return create(CreateMeta.FACTORY.createCreateTestActivityTO().eClass(), ElementKind.TEST_ACTIVITY, pkg, name);
	}

	/**
	 * Loads one diagram as the designer and unwraps the context resident, which the cast assumes
	 * is an activity diagram.
	 */
	private static ADActivityDiagramCTO load(String id) throws Exception {
		return (ADActivityDiagramCTO) ad.load(designer(), list(id)).get(0).getContextResident();
	}

	/** @return a new action node calling the operation of the class with a value of the argument */
	private static ADActionNodeTO action(ADActivityDiagramCTO cto, String argument, String value) {
		// The class, operation and argument are set as id-only transfer objects, and the value is
		// built from the given text by expr.
		ADActionNodeTO action = ActivityDiagramMeta.FACTORY.createADActionNodeTO();
		// Each call advances the diagram's counter, so every node built here gets a local id
		// unique within this diagram.
		action.setLocalId(cto.createNextLocalId());
		ADClassTO clsTO = ActivityDiagramMeta.FACTORY.createADClassTO();
		clsTO.setId(cls);
		action.setClazz(clsTO);
		ADOperationTO opTO = ActivityDiagramMeta.FACTORY.createADOperationTO();
		opTO.setId(op);
		action.setOperation(opTO);
		ADArgumentValueTO argumentValue = ActivityDiagramMeta.FACTORY.createADArgumentValueTO();
		ADArgumentTO argTO = ActivityDiagramMeta.FACTORY.createADArgumentTO();
		argTO.setId(argument);
		argumentValue.setArgument(argTO);
		argumentValue.setValue(expr(value));
		action.getArgumentValues().add(argumentValue);
		return action;
	}

	/**
	 * The edge is stored only on the target's in-edges; the source node gets no link to it. Edges
	 * are read back through in-edges and getAllEdges.
	 */
	private static ADEdgeTO connect(ADActivityDiagramCTO cto, ADNodeTO from, ADNodeTO to) {
		ADEdgeTO edge = ActivityDiagramMeta.FACTORY.createADEdgeTO();
		edge.setLocalId(cto.createNextLocalId());
		edge.setFromNode(from);
		to.getInEdges().add(edge);
		return edge;
	}

	/**
	 * A new diagram comes with a start node and one end node. The test puts an action and a test
	 * flow call between them and checks that everything comes back after the save.
	 */
	@Test
	void saveNodesAndEdgesThenLoadThem() throws Exception {
		String activity = newActivity("act");
		ADActivityDiagramCTO cto = load(activity);
		ADSubActivityRegionTO root = cto.getRoot();
		// An empty new diagram already has exactly one end node, which is the target of the last
		// edge below.
		assertEquals(1, root.getEndNodes().size());
		assertTrue(root.getPassageNodes().isEmpty());

		ADActionNodeTO action = action(cto, arg, "42");
		action.setX(10);
		ADTestFlowNodeTO flowNode = ActivityDiagramMeta.FACTORY.createADTestFlowNodeTO();
		flowNode.setLocalId(cto.createNextLocalId());
		ADTestFlowTO flow = ActivityDiagramMeta.FACTORY.createADTestFlowTO();
		flow.setId(called);
		flowNode.setTestFlow(flow);
		flowNode.setName("callIt");
		// Passage nodes keep this order through the save, so the read-back uses index 0 for the
		// action and 1 for the flow node.
		root.getPassageNodes().addAll(list(action, flowNode));
		connect(cto, root.getStartNode(), action);
		connect(cto, action, flowNode).setGuardCondition(expr("ok"));
		connect(cto, flowNode, root.getEndNodes().get(0));
		// The save returns the stored diagrams in request order, with the same id as the one sent.
		assertEquals(cto.getId(), ad.save(designer(), list(cto)).get(0).getId());

		ADActivityDiagramCTO read = load(activity);
		assertEquals(2, read.getRoot().getPassageNodes().size());
		ADActionNodeTO readAction = (ADActionNodeTO) read.getRoot().getPassageNodes().get(0);
		assertEquals(op, readAction.getOperation().getId());
		assertEquals(cls, readAction.getClazz().getId());
		assertEquals(10, readAction.getX());
		assertEquals(arg, readAction.getArgumentValues().get(0).getArgument().getId());
		assertEquals("42", readAction.getArgumentValues().get(0).getValue().getDisplayText());
		ADTestFlowNodeTO readFlow = (ADTestFlowNodeTO) read.getRoot().getPassageNodes().get(1);
		assertEquals(called, readFlow.getTestFlow().getId());
		assertEquals("callIt", readFlow.getName());
		// Three edges: start to action, action to flow (guarded) and flow to end.
		assertEquals(3, read.getAllEdges().size());
		ADEdgeTO guarded = (ADEdgeTO) readFlow.getInEdges().get(0);
		// On reload, the from node of the guarded edge resolves to the loaded action node.
		assertEquals(readAction, guarded.getFromNode());
		assertEquals("ok", guarded.getGuardCondition().getDisplayText());
	}

	@Test
	void getOperationWithClassGivesThePairAndItsArguments() throws Exception {
		// Asking with both class and operation gives one class line for that pair, and the pool
		// also holds the operation's argument.
		RefContextTO ctx = ad.getOperationWithClass(designer(), cls, op);
		ADClassesWithOperationCTO cto = (ADClassesWithOperationCTO) ctx.getContextResident();
		assertEquals(1, cto.getClasses().size());
		assertEquals(cls, cto.getClasses().get(0).getClazz().getId());
		assertEquals(op, cto.getClasses().get(0).getOperation().getId());
		assertEquals(Set.of(cls, op, arg), idSet(ctx.getContainedElementsPool()));
	}

	@Test
	void getOperationWithClassWithoutOperationGivesTheClassLines() throws Exception {
		// With no operation given, there is one line per operation of the class; the fixture class
		// has only op.
		ADClassesWithOperationCTO cto = (ADClassesWithOperationCTO) ad.getOperationWithClass(designer(), cls, null)
				.getContextResident();
		assertEquals(list(op), cto.getClasses().stream().map(c -> c.getOperation().getId()).collect(Collectors.toList()));
		assertEquals(cls, cto.getClasses().get(0).getClazz().getId());
	}

	@Test
	void contentRulesAndRefusals() throws Exception {
		String activity = newActivity("rules");
		ADActivityDiagramCTO cto = load(activity);
		// The reader may load the diagram but gets it marked as not writable.
		assertFalse(((ADActivityDiagramCTO) ad.load(reader(), list(activity)).get(0).getContextResident()).isWritable());
		// The save is refused because of the reader's session, even though the diagram was loaded
		// by the designer.
		assertThrows(OperationAuthorizationException.class, () -> ad.save(reader(), list(cto)));
		assertThrows(OperationAuthorizationException.class, () -> ad.getTestFlow(reader(), list(called)));
		// Class and operation both missing is a parameter error, not an empty answer.
		assertThrows(IllegalParameterException.class, () -> ad.getOperationWithClass(designer(), null, null));

		// an argument value must name an argument of the operation
		ADActionNodeTO action = action(cto, op, "1");
		// The action above passes the operation's own id as its argument, so the value names
		// something that is not an argument of op.
		ADArgumentValueTO value = action.getArgumentValues().get(0);
		cto.getRoot().getPassageNodes().add(action);
		assertThrows(IllegalParameterException.class, () -> ad.save(designer(), list(cto)));
		// A value with no argument at all is refused the same way.
		value.setArgument(null);
		assertThrows(IllegalParameterException.class, () -> ad.save(designer(), list(cto)));

		// local ids out of range are renumbered; the ids of call nodes stay
		ADActivityDiagramCTO other = load(activity);
		ADDecisionNodeTO decision = ActivityDiagramMeta.FACTORY.createADDecisionNodeTO();
		decision.setLocalId("77");
		other.getRoot().getPassageNodes().add(decision);
		ad.save(designer(), list(other));
		ADActivityDiagramCTO read = load(activity);
		// The decision node asked for 77; the stored id is read back as a number and must lie
		// below the counter.
		int decisionId = Integer.parseInt(read.getRoot().getPassageNodes().get(0).getLocalId());
		assertTrue(decisionId < read.getNextLocalId(), decisionId + " < " + read.getNextLocalId());
	}

	@Test
	void renumberingKeepsTheCounterAboveACallNodeId() throws Exception {
		// A call node's local id is kept as sent, and the counter is raised above it, so later
		// nodes can never get the same id.
		String activity = newActivity("blocked");
		ADActivityDiagramCTO cto = load(activity);
		ADDecisionNodeTO decision = ActivityDiagramMeta.FACTORY.createADDecisionNodeTO();
		decision.setLocalId("77");
		// The action first takes an id from the counter, which the next line replaces.
		cto.getRoot().getPassageNodes().addAll(list(decision, action(cto, arg, "1")));
		// Index 1 is the action node, and 50 is the id it must keep.
		cto.getRoot().getPassageNodes().get(1).setLocalId("50");
		ad.save(designer(), list(cto));
		ADActivityDiagramCTO read = load(activity);
		assertEquals("50", read.getRoot().getPassageNodes().get(1).getLocalId());
		// For example, a counter of 51 or more after the save keeps the next new node from
		// repeating 50.
		assertTrue(50 < read.getNextLocalId(), "50 < " + read.getNextLocalId());
	}

	@Test
	void diagramStoredWithoutRootLoadsWithADefaultRoot() throws Exception {
		String activity = newActivity("rootless");
		ADActivityDiagramCTO cto = load(activity);
		// A diagram without a root is accepted on save.
		cto.setRoot(null);
		ad.save(designer(), list(cto));
		// On load the server supplies a root with a start node and one end node, the same shape a
		// new diagram has.
		ADSubActivityRegionTO root = load(activity).getRoot();
		assertEquals(1, root.getEndNodes().size());
		assertTrue(root.getStartNode() != null);
	}

	@Test
	void getTestFlowGivesTheFlows() throws Exception {
		// Returns one test flow per requested id; its name text is the name given at creation.
		List<ADTestFlowTO> flows = ad.getTestFlow(designer(), list(called));
		assertEquals(called, flows.get(0).getId());
		assertEquals("called", flows.get(0).getNameText());
	}
}
