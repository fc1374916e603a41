/*
 * Tests of the debug facade. `elements` builds, once, a package holding an implementation class
 * with a Python-bodied operation and an SD-bodied operation, plus a parameter class with one
 * parameter. The tests only read these shared elements; each test creates any further elements it
 * needs with the same builders. `getDiagramStartLocation` is asked where the diagram of an element
 * begins, and `getEditableElement` which element to open for a uuid and an optional operation
 * name. Every call runs with the designer session, except the rights checks, which use the reader
 * session.
 */
package de.vw.exam.server.bcf.modelling.modul.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.DebugLocal;
import de.vw.exam.server.api.view.SequenceDiagramLocal;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.bcf.modelling.modul.EditorTestBase;
import de.vw.exam.server.shared.common.exception.ElementKindMismatchException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationDiagramType;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.ClassOperationBrowserTO;
import de.vw.exam.shared.ws1.browser.TestActivityBrowserTO;
import de.vw.exam.shared.ws1.browser.TestCaseBrowserTO;
import de.vw.exam.shared.ws1.create.CreateElementTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateOperationTO;
import de.vw.exam.shared.ws1.pythonbody.PBOperationCTO;
import de.vw.exam.shared.ws1.sd.SDCallStepTO;
import de.vw.exam.shared.ws1.sd.SDSequenceDiagramCTO;
import de.vw.exam.shared.ws1.sd.SDWhileTO;
import de.vw.exam.shared.ws1.sd.SequenceDiagramMeta;
import de.vw.exam.shared.ws1.types.DiagramLocationTO;
import de.vw.exam.shared.ws1.types.ElementVersionIdTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Where a debugger starts in a flow diagram, and which element it edits for a running container
 * (given by uuid, as the test run reports it) and operation name.
 */
class DebugSessionFacadeTest extends EditorTestBase {

	/**
	 * Looked up once in `elements` and shared by every test.
	 */
	static DebugLocal debug;
	static String pkg;
	/**
	 * Created once in `elements` and only read by the tests, so their ids and names stay stable
	 * across test methods.
	 */
	static BrowserElementTO implClass, pythonOp, sdOp, paramClass, param;

	@BeforeAll
	static void elements() throws Exception {
		// Order matters here: `implClass` must exist before the two `operation` calls and
		// `paramClass` before `param`, because those builders read the parent's id.
		debug = facade(DebugLocal.class, "DebugSessionFacade");
		pkg = newPackage("debug");
		implClass = element(CreateMeta.FACTORY.createCreateImplementationClassTO(),
				ElementKind.IMPLEMENTATION_CLASS, pkg, "Runner");
		pythonOp = operation("run", ImplementationType.PYTHON);
		sdOp = operation("flow", ImplementationType.SD);
		paramClass = element(CreateMeta.FACTORY.createCreateParameterClassTO(), ElementKind.PARAMETER_CLASS,
				pkg, "Limits");
		param = element(CreateMeta.FACTORY.createCreateParameterTO(), ElementKind.PARAMETER,
				paramClass.getId(), "max");
	}

	/**
	 * Fills kind, parent id and name into the given create TO, creates it through the modeler as
	 * designer, and returns the one browser element the single-item list yields.
	 */
	static BrowserElementTO element(CreateElementTO to, ElementKind kind, String parentId, String name)
			throws Exception {
		to.setType(kind);
		to.setContainerElementId(parentId);
		to.setName(name(name));
		return modeler().createElements(designer(), list(to)).get(0);
	}

	/**
	 * Always creates the operation under `implClass`, so this builder fails if it is called before
	 * `implClass` is set.
	 */
	static BrowserElementTO operation(String name, ImplementationType type) throws Exception {
		CreateOperationTO to = CreateMeta.FACTORY.createCreateOperationTO();
		to.setImplementationType(type);
		return element(to, ElementKind.OPERATION_IMPLEMENTATION, implClass.getId(), name);
	}

	static BrowserElementTO sequence(String name) throws Exception {
		return element(CreateMeta.FACTORY.createCreateTestSequenceTO(), ElementKind.TEST_SEQUENCE, pkg, name);
	}

	/**
	 * Takes the diagram's next free local id and advances the counter, so every step added to one
	 * diagram gets a distinct id; for example, a counter of 5 gives a step "5" with text "step 5"
	 * and leaves the counter at 6.
	 */
	static SDCallStepTO step(SDSequenceDiagramCTO cto, boolean commentedOut) {
		SDCallStepTO step = SequenceDiagramMeta.FACTORY.createSDCallStepTO();
		step.setLocalId(String.valueOf(cto.getNextLocalId()));
		cto.setNextLocalId(cto.getNextLocalId() + 1);
		step.setStepText("step " + step.getLocalId());
		step.setCommentedOut(commentedOut);
		return step;
	}

	@Test
	void startOfAnActivityIsItsStartNode() throws Exception {
		BrowserElementTO activity = element(CreateMeta.FACTORY.createCreateTestActivityTO(),
				ElementKind.TEST_ACTIVITY, pkg, "activity");
		DiagramLocationTO start = debug.getDiagramStartLocation(designer(), activity.getId());
		assertEquals(ImplementationDiagramType.AD, start.getType());
		// The start location points into the activity's own diagram, identified by the activity's
		// uuid.
		assertEquals(activity.getUuid(), start.getUuid());
		assertEquals("2", start.getLocalId());
	}

	@Test
	void startOfASequenceIsItsFirstActiveStep() throws Exception {
		BrowserElementTO sequence = sequence("sequence");
		// A new sequence has no active step yet, so it has no start location.
		assertNull(debug.getDiagramStartLocation(designer(), sequence.getId()));

		SequenceDiagramLocal sd = facade(SequenceDiagramLocal.class, "SequenceDiagramSessionFacade");
		ElementVersionIdTO evi = TypesMeta.FACTORY.createElementVersionIdTO();
		evi.setId(sequence.getId());
		// The diagram is loaded and edited as a CTO; each new element draws its local id from
		// `nextLocalId`, so it cannot collide with ids the diagram already uses.
		SDSequenceDiagramCTO cto = (SDSequenceDiagramCTO) sd.load(designer(), list(evi)).get(0).getContextResident();
		// a commented out loop (with an active step inside), then an active loop with an active step
		SDWhileTO off = SequenceDiagramMeta.FACTORY.createSDWhileTO();
		// Loops draw their ids by hand in the same way as `step` does.
		off.setLocalId(String.valueOf(cto.getNextLocalId()));
		cto.setNextLocalId(cto.getNextLocalId() + 1);
		off.setCommentedOut(true);
		off.getContainedSteps().add(step(cto, false));
		SDWhileTO on = SequenceDiagramMeta.FACTORY.createSDWhileTO();
		on.setLocalId(String.valueOf(cto.getNextLocalId()));
		cto.setNextLocalId(cto.getNextLocalId() + 1);
		// `inner` takes its id before the commented-out step, so the local ids inside `on` do not
		// follow list order.
		SDCallStepTO inner = step(cto, false);
		on.getContainedSteps().add(step(cto, true));
		on.getContainedSteps().add(inner);
		cto.getRootStep().getContainedSteps().addAll(list(off, on));
		// Saved before the facade is asked again, because the start is computed from the stored
		// diagram.
		sd.save(designer(), list(cto));

		DiagramLocationTO start = debug.getDiagramStartLocation(designer(), sequence.getId());
		assertEquals(ImplementationDiagramType.SD, start.getType());
		assertEquals(sequence.getUuid(), start.getUuid());
		// `off` is skipped even though it holds an active step, and the start is the active loop
		// itself, not the first step inside it.
		assertEquals(on.getLocalId(), start.getLocalId());
		// an operation with a python body has no diagram
		assertNull(debug.getDiagramStartLocation(designer(), pythonOp.getId()));
	}

	@Test
	void editableElementOfATestFlowIsTheFlow() throws Exception {
		BrowserElementTO testCase = element(CreateMeta.FACTORY.createCreateTestCaseTO(), ElementKind.TEST_CASE,
				pkg, "case");
		// The operation name may be null for a test case, and the result is the case's browser
		// element itself.
		ModelElementTO edited = debug.getEditableElement(designer(), testCase.getUuid(), null);
		assertTrue(edited instanceof TestCaseBrowserTO);
		assertEquals(testCase.getId(), edited.getId());
		assertEquals("case", edited.getNameText());
		BrowserElementTO activity = element(CreateMeta.FACTORY.createCreateTestActivityTO(),
				ElementKind.TEST_ACTIVITY, pkg, "edited activity");
		// For an activity the operation name is not used.
		assertTrue(debug.getEditableElement(designer(), activity.getUuid(), "ignored") instanceof TestActivityBrowserTO);
	}

	@Test
	void editableElementOfAnOperationDependsOnItsImplementation() throws Exception {
		// An SD-bodied operation gives its browser element, while a Python-bodied one gives its
		// body CTO.
		ModelElementTO diagram = debug.getEditableElement(designer(), sdOp.getUuid(), null);
		assertTrue(diagram instanceof ClassOperationBrowserTO);
		assertEquals(ElementKind.OPERATION_IMPLEMENTATION, diagram.getType());
		assertEquals("flow", diagram.getNameText());
		PBOperationCTO body = (PBOperationCTO) debug.getEditableElement(designer(), pythonOp.getUuid(), null);
		assertEquals(pythonOp.getId(), body.getId());
		// a class gives its operation of that name
		assertEquals(pythonOp.getId(), debug.getEditableElement(designer(), implClass.getUuid(), "run").getId());
		assertTrue(debug.getEditableElement(designer(), implClass.getUuid(), "flow") instanceof ClassOperationBrowserTO);
		// An operation name the class does not have gives null rather than an exception.
		assertNull(debug.getEditableElement(designer(), implClass.getUuid(), "missing"));
	}

	@Test
	void editableElementOfAnArtificialOperationIsItsPythonView() throws Exception {
		// The editable view of a parameter's getter has the parameter's id with "_pget" appended;
		// for an id X it is "X_pget". It is reached either through the class and "get" plus the
		// parameter name, or through the parameter's uuid with the same suffix.
		String getter = param.getId() + "_pget";
		assertEquals(getter, debug.getEditableElement(designer(), paramClass.getUuid(), "getmax").getId());
		assertEquals(getter, debug.getEditableElement(designer(), param.getUuid() + "_pget", null).getId());
		// "getmin" names no parameter of the class, so nothing is found.
		assertNull(debug.getEditableElement(designer(), paramClass.getUuid(), "getmin"));
	}

	@Test
	void unknownElementsOtherKindsAndMissingRightsAreRefused() throws Exception {
		assertThrows(NonExistentElementException.class,
				() -> debug.getEditableElement(designer(), UUID.randomUUID().toString(), null));
		// a package runs nothing
		BrowserElementTO plain = element(CreateMeta.FACTORY.createCreatePackageTO(), ElementKind.PACKAGE, pkg,
				"no flow");
		// For a package, `getEditableElement` returns null, while `getDiagramStartLocation` throws
		// a kind mismatch.
		assertNull(debug.getEditableElement(designer(), plain.getUuid(), "run"));
		assertThrows(ElementKindMismatchException.class, () -> debug.getDiagramStartLocation(designer(), plain.getId()));
		// debugging is a functional right the role USE does not give
		assertThrows(OperationAuthorizationException.class, () -> debug.getDiagramStartLocation(reader(), sdOp.getId()));
		assertThrows(OperationAuthorizationException.class,
				() -> debug.getEditableElement(reader(), sdOp.getUuid(), null));
	}
}
