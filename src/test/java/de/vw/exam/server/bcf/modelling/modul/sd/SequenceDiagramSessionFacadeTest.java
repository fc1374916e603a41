/*
 * Tests the sequence diagram facade on fixtures that are built once: a package, a base class with
 * a Python operation "run" and its argument, a class derived from the base, and a test sequence
 * that other diagrams can call. Diagrams are loaded as transfer objects, changed in place and
 * saved whole. load then reads them back to compare. Every new diagram element needs a local id.
 * nextLocalId hands these out from the diagram's own counter, and the counter is saved with the
 * diagram.
 */
package de.vw.exam.server.bcf.modelling.modul.sd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.SequenceDiagramLocal;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.bcf.modelling.modul.EditorTestBase;
import de.vw.exam.server.shared.common.exception.ElementKindMismatchException;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;
import de.vw.exam.shared.ws1.create.CreateArgumentTO;
import de.vw.exam.shared.ws1.create.CreateImplementationClassTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateOperationTO;
import de.vw.exam.shared.ws1.sd.SDArgumentTO;
import de.vw.exam.shared.ws1.sd.SDArgumentValueTO;
import de.vw.exam.shared.ws1.sd.SDCallStepTO;
import de.vw.exam.shared.ws1.sd.SDClassTO;
import de.vw.exam.shared.ws1.sd.SDClassesWithOperationCTO;
import de.vw.exam.shared.ws1.sd.SDLifelineTO;
import de.vw.exam.shared.ws1.sd.SDOperationCallTO;
import de.vw.exam.shared.ws1.sd.SDOperationTO;
import de.vw.exam.shared.ws1.sd.SDSequenceDiagramCTO;
import de.vw.exam.shared.ws1.sd.SDTestFlowRefTO;
import de.vw.exam.shared.ws1.sd.SDTestFlowTO;
import de.vw.exam.shared.ws1.sd.SDWhileTO;
import de.vw.exam.shared.ws1.sd.SequenceDiagramMeta;
import de.vw.exam.shared.ws1.types.ElementVersionIdTO;
import de.vw.exam.shared.ws1.types.NameTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SequenceDiagramSessionFacadeTest extends EditorTestBase {

	/**
	 * Shared by all tests; derived inherits op and arg from base, which the class-operation tests
	 * rely on.
	 */
	private static SequenceDiagramLocal sd;
	private static String pkg;
	private static String base;
	private static String derived;
	private static String op;
	private static String arg;
	private static String called;

	@BeforeAll
	static void setUp() throws Exception {
		sd = facade(SequenceDiagramLocal.class, "SequenceDiagramSessionFacade");
		pkg = newPackage("sdPkg");
		base = create(CreateMeta.FACTORY.createCreateImplementationClassTO().eClass(), ElementKind.IMPLEMENTATION_CLASS,
				pkg, "Base");
		// The lambda adjusts the creation data before it is sent, here naming base as the base
		// class.
		derived = create(CreateMeta.FACTORY.createCreateImplementationClassTO().eClass(),
				ElementKind.IMPLEMENTATION_CLASS, pkg, "Derived",
				(CreateImplementationClassTO c) -> c.getBaseClassIds().add(base));
		// The Python implementation type gives run an operation that a diagram can call with
		// arguments. The one test that loads an operation as a diagram creates its own operation
		// of type SD.
		op = create(CreateMeta.FACTORY.createCreateOperationTO().eClass(), ElementKind.OPERATION_IMPLEMENTATION, base,
				"run", (CreateOperationTO c) -> c.setImplementationType(ImplementationType.PYTHON));
		arg = create(CreateMeta.FACTORY.createCreateArgumentTO().eClass(), ElementKind.ARGUMENT, op, "x",
				(CreateArgumentTO c) -> c.setPosition(0));
		// The sequence named "called" is the target of the test flow reference in
		// saveStepsThenLoadThem and the flow that getTestFlow looks up.
		called = newSequence("called");
	}

	private static String newSequence(String name) throws Exception {
		return create(CreateMeta.FACTORY.createCreateTestSequenceTO().eClass(), ElementKind.TEST_SEQUENCE, pkg, name);
	}

	/**
	 * An ElementVersionIdTO holding only an id, with no branch or version, asks for the current
	 * diagram; the designer session gets it writable.
	 */
	private static SDSequenceDiagramCTO load(String id) throws Exception {
		ElementVersionIdTO evi = TypesMeta.FACTORY.createElementVersionIdTO();
		evi.setId(id);
		return (SDSequenceDiagramCTO) sd.load(designer(), list(evi)).get(0).getContextResident();
	}

	/**
	 * Returns the counter's current value and advances the counter on the transfer object. With 5
	 * stored it returns "5" and leaves 6, so ids stay unique within the diagram only while every
	 * new element goes through here.
	 */
	private static String nextLocalId(SDSequenceDiagramCTO cto) {
		int id = cto.getNextLocalId();
		cto.setNextLocalId(id + 1);
		return String.valueOf(id);
	}

	/**
	 * Each step uses one local id and carries only its text; callers attach the call afterwards.
	 */
	private static SDCallStepTO step(SDSequenceDiagramCTO cto, String text) {
		SDCallStepTO step = SequenceDiagramMeta.FACTORY.createSDCallStepTO();
		step.setLocalId(nextLocalId(cto));
		step.setStepText(text);
		return step;
	}

	@Test
	void saveStepsThenLoadThem() throws Exception {
		String sequence = newSequence("seq");
		SDSequenceDiagramCTO cto = load(sequence);
		assertTrue(cto.getLifelines().isEmpty());
		// A new sequence starts with no lifelines and an empty root step.
		assertTrue(cto.getRootStep().getContainedSteps().isEmpty());

		// The lifeline's class is derived, while the operation called on it belongs to base, so
		// the call goes through an inherited operation.
		SDLifelineTO lifeline = SequenceDiagramMeta.FACTORY.createSDLifelineTO();
		lifeline.setLocalId(nextLocalId(cto));
		lifeline.setXPos(120);
		SDClassTO cls = SequenceDiagramMeta.FACTORY.createSDClassTO();
		cls.setId(derived);
		lifeline.setClazz(cls);
		cto.getLifelines().add(lifeline);

		SDCallStepTO opStep = step(cto, "call run");
		SDOperationCallTO call = SequenceDiagramMeta.FACTORY.createSDOperationCallTO();
		call.setLocalId(nextLocalId(cto));
		SDOperationTO opTO = SequenceDiagramMeta.FACTORY.createSDOperationTO();
		opTO.setId(op);
		call.setOperation(opTO);
		call.setTargetLifeline(lifeline);
		// The argument value binds the fixture argument x of run to the expression 5.
		SDArgumentValueTO value = SequenceDiagramMeta.FACTORY.createSDArgumentValueTO();
		SDArgumentTO argTO = SequenceDiagramMeta.FACTORY.createSDArgumentTO();
		argTO.setId(arg);
		value.setArgument(argTO);
		value.setValue(expr("5"));
		call.getArgumentValues().add(value);
		opStep.setCall(call);

		// A test flow reference calls another sequence instead of an operation.
		SDCallStepTO flowStep = step(cto, "call flow");
		SDTestFlowRefTO ref = SequenceDiagramMeta.FACTORY.createSDTestFlowRefTO();
		ref.setLocalId(nextLocalId(cto));
		SDTestFlowTO flow = SequenceDiagramMeta.FACTORY.createSDTestFlowTO();
		flow.setId(called);
		ref.setTestFlow(flow);
		flowStep.setCall(ref);

		// The loop's own step also takes an id. With the counter at N when the diagram is loaded,
		// the lifeline, two steps, the call, the reference, the loop and its inner step use N to
		// N+6 and leave the counter at N+7.
		SDWhileTO loop = SequenceDiagramMeta.FACTORY.createSDWhileTO();
		loop.setLocalId(nextLocalId(cto));
		loop.setGuardCondition(expr("i < 3"));
		loop.getContainedSteps().add(step(cto, "empty"));
		cto.getRootStep().getContainedSteps().addAll(list(opStep, flowStep, loop));
		// save returns one result per saved diagram, with the same id as the diagram sent.
		assertEquals(cto.getId(), sd.save(designer(), list(cto)).get(0).getId());

		SDSequenceDiagramCTO read = load(sequence);
		// The advanced counter is stored, so a later edit will not reuse ids that are already
		// taken.
		assertEquals(cto.getNextLocalId(), read.getNextLocalId());
		assertEquals(derived, read.getLifelines().get(0).getClazz().getId());
		assertEquals(120, read.getLifelines().get(0).getXPos());
		assertEquals(3, read.getRootStep().getContainedSteps().size());
		SDCallStepTO readOpStep = (SDCallStepTO) read.getRootStep().getContainedSteps().get(0);
		assertEquals("call run", readOpStep.getStepText());
		SDOperationCallTO readCall = (SDOperationCallTO) readOpStep.getCall();
		assertEquals(op, readCall.getOperation().getId());
		// After the round trip the call still points at the diagram's lifeline rather than at a
		// separate object.
		assertEquals(read.getLifelines().get(0), readCall.getTargetLifeline());
		SDArgumentValueTO readValue = readCall.getArgumentValues().get(0);
		assertEquals(arg, readValue.getArgument().getId());
		assertEquals("5", readValue.getValue().getDisplayText());
		SDTestFlowRefTO readRef = (SDTestFlowRefTO) ((SDCallStepTO) read.getRootStep().getContainedSteps().get(1))
				.getCall();
		assertEquals(called, readRef.getTestFlow().getId());
		SDWhileTO readLoop = (SDWhileTO) read.getRootStep().getContainedSteps().get(2);
		assertEquals("i < 3", readLoop.getGuardCondition().getDisplayText());
		assertEquals(1, readLoop.getContainedSteps().size());
	}

	@Test
	void loadOperationDiagramGivesItsOwnArguments() throws Exception {
		String sdOp = create(CreateMeta.FACTORY.createCreateOperationTO().eClass(), ElementKind.OPERATION_IMPLEMENTATION,
				base, "sdOp", (CreateOperationTO c) -> c.setImplementationType(ImplementationType.SD));
		String sdArg = create(CreateMeta.FACTORY.createCreateArgumentTO().eClass(), ElementKind.ARGUMENT, sdOp, "y");
		SDSequenceDiagramCTO cto = load(sdOp);
		// An operation of type SD opens as a diagram whose own arguments are exactly the
		// operation's arguments.
		assertEquals(list(sdArg), ids(cto.getOwnArguments()));
	}

	@Test
	void getClassOperationsIncludesInheritedOperations() throws Exception {
		RefContextTO ctx = sd.getClassOperations(designer(), list(derived)).get(0);
		Set<String> ids = idSet(ctx.getContainedElementsPool());
		// For the derived class the pool also holds what it inherits: the operation and argument
		// of base, and both classes.
		assertTrue(ids.containsAll(list(op, arg, base, derived)), ids.toString());
	}

	@Test
	void getOperationGivesClassArgumentsAndOperation() throws Exception {
		RefContextTO ctx = sd.getOperation(designer(), list(op));
		// The pool is ordered class, arguments, operation, which is why index 2 is read as the
		// operation below.
		assertEquals(list(base, arg, op),
				ids(ctx.getContainedElementsPool()));
		SDOperationTO opTO = (SDOperationTO) ctx.getContainedElementsPool().get(2);
		assertEquals("run", opTO.getNameText());
		assertEquals(base, opTO.getClazz().getId());
	}

	@Test
	void getOperationWithClassesGivesTheDerivedClasses() throws Exception {
		RefContextTO ctx = sd.getOperationWithClasses(designer(), op);
		SDClassesWithOperationCTO cto = (SDClassesWithOperationCTO) ctx.getContextResident();
		// The operation is offered for the class declaring it and for the derived class that
		// inherits it, each paired with the same operation id.
		assertEquals(Set.of(base, derived), cto.getClasses().stream().map(c -> c.getClazz().getId()).collect(Collectors.toSet()));
		assertTrue(cto.getClasses().stream().allMatch(c -> op.equals(c.getOperation().getId())));
	}

	@Test
	void getClassAndGetTestFlowGiveTheirTOs() throws Exception {
		List<SDClassTO> classes = sd.getClass(designer(), list(derived));
		assertEquals("Derived", classes.get(0).getNameText());
		List<NameTO> parts = classes.get(0).getPackageName().getParts();
		// The package name is a list of parts, and the last part is the package itself.
		assertEquals("sdPkg", parts.get(parts.size() - 1).getDisplayText());
		List<SDTestFlowTO> flows = sd.getTestFlow(designer(), list(called));
		assertEquals(called, flows.get(0).getId());
		assertEquals("called", flows.get(0).getNameText());
	}

	@Test
	void versionsRightsAndRefusals() throws Exception {
		String sequence = newSequence("versioned");
		assertTrue(load(sequence).isWritable());
		// a version asked for by its number is shown read-only
		ElementVersionIdTO version = TypesMeta.FACTORY.createElementVersionIdTO();
		version.setId(sequence);
		version.setVersioned(true);
		version.setBranchId(1);
		version.setVersionId(1);
		// Asking for branch 1, version 1 through the versioned flag returns the same element, but
		// read-only.
		SDSequenceDiagramCTO old = (SDSequenceDiagramCTO) sd.load(designer(), list(version)).get(0).getContextResident();
		assertFalse(old.isWritable());
		assertEquals(load(sequence).getId(), old.getId());

		ElementVersionIdTO plain = TypesMeta.FACTORY.createElementVersionIdTO();
		plain.setId(sequence);
		// Even the current version is read-only for a reader session.
		assertFalse(((SDSequenceDiagramCTO) sd.load(reader(), list(plain)).get(0).getContextResident()).isWritable());
		SDSequenceDiagramCTO cto = load(sequence);
		assertThrows(OperationAuthorizationException.class, () -> sd.save(reader(), list(cto)));
		// Besides save, the lookups that prepare editing are refused for a reader.
		assertThrows(OperationAuthorizationException.class, () -> sd.getClass(reader(), list(base)));
		assertThrows(OperationAuthorizationException.class, () -> sd.getOperation(reader(), list(op)));
		ElementVersionIdTO aPackage = TypesMeta.FACTORY.createElementVersionIdTO();
		aPackage.setId(pkg);
		// Loading an element of the wrong kind, here a package, fails instead of returning an
		// empty diagram.
		assertThrows(ElementKindMismatchException.class, () -> sd.load(designer(), list(aPackage)));
	}

}
