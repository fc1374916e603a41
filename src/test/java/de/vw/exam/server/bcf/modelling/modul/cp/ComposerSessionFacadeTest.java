/*
 * Drives the composer facade, which turns a legacy test case into a composition of calls to test
 * flows, each with an assigned parameter set. setUp creates one package, a parameter set ps and a
 * sequence parameterized by ps, and the helpers build test cases and calls on top of them. A test
 * loads a composition, edits the called list of its root call and saves it back. It then checks
 * what a reload shows, what the modeler's deletion impact counts and what the parameter lookups
 * return. Parameter values are written through the parameter manager facade, just as its editor
 * writes them.
 */
package de.vw.exam.server.bcf.modelling.modul.cp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.ComposerLocal;
import de.vw.exam.server.api.view.ModelerLocal;
import de.vw.exam.server.api.view.ParameterManagerLocal;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.bcf.modelling.modul.EditorTestBase;
import de.vw.exam.server.shared.common.exception.CheckFailedException;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.composition.CPParameterContainerTO;
import de.vw.exam.shared.ws1.composition.CPParameterTO;
import de.vw.exam.shared.ws1.composition.CPValueOrigin;
import de.vw.exam.shared.ws1.create.CreateParameterSetTO;
import de.vw.exam.shared.ws1.parameter.PMLoadedParameterSetTO;
import de.vw.exam.shared.ws1.parameter.PMParameterContainerInstanceTO;
import de.vw.exam.shared.ws1.parameter.PMParameterManagedElementCTO;
import de.vw.exam.shared.ws1.parameter.PMParameterValueTO;
import de.vw.exam.shared.ws1.parameter.ParameterMeta;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.ParameterSetTO;
import de.vw.exam.shared.ws1.base.ComposableTestFlowTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.composition.CPComposedCallTO;
import de.vw.exam.shared.ws1.composition.CPPackageTO;
import de.vw.exam.shared.ws1.composition.CPTestCaseCompositionCTO;
import de.vw.exam.shared.ws1.composition.CompositionMeta;
import de.vw.exam.shared.ws1.create.CreateLegacyTestCaseTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateTestSequenceTO;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Most tests reuse the package, set and sequence from setUp. They create further sets and flows in
 * that package under their own names.
 */
class ComposerSessionFacadeTest extends EditorTestBase {

	private static ComposerLocal cp;
	private static String pkg;
	/**
	 * Parameterizes sequence, so any call to sequence may be assigned ps.
	 */
	private static String ps;
	private static String sequence;

	@BeforeAll
	static void setUp() throws Exception {
		cp = facade(ComposerLocal.class, "ComposerSessionFacade");
		pkg = newPackage("cpPkg");
		ps = create(CreateMeta.FACTORY.createCreateParameterSetTO().eClass(), ElementKind.PARAMETER_SET, pkg, "ps");
		sequence = create(CreateMeta.FACTORY.createCreateTestSequenceTO().eClass(), ElementKind.TEST_SEQUENCE, pkg, "seq",
				(CreateTestSequenceTO c) -> c.getParameterizedByIds().add(ps));
	}

	private static String newLegacyTestCase(String name) throws Exception {
		// The test case id equals the name, and ps parameterizes the test case, so its root call
		// needs parameters.
		return create(CreateMeta.FACTORY.createCreateLegacyTestCaseTO().eClass(), ElementKind.LEGACY_TEST_CASE, pkg, name,
				(CreateLegacyTestCaseTO c) -> {
					c.setTestCaseId(name);
					c.getParameterizedByIds().add(ps);
				});
	}

	private static CPTestCaseCompositionCTO load(String testCase) throws Exception {
		// Loads a single test case, so the first context holds its composition.
		return (CPTestCaseCompositionCTO) cp.load(designer(), list(testCase)).get(0).getContextResident();
	}

	/**
	 * Builds a call to sequence that carries only ids. A caller changes the referred flow's id to
	 * target another flow.
	 */
	private static CPComposedCallTO call(String callId, String parameterSet) {
		CPComposedCallTO call = CompositionMeta.FACTORY.createCPComposedCallTO();
		call.setCallID(callId);
		ComposableTestFlowTO flow = BaseMeta.FACTORY.createComposableTestFlowTO();
		flow.setId(sequence);
		call.setReferredTestFlow(flow);
		ParameterSetTO set = BaseMeta.FACTORY.createParameterSetTO();
		set.setId(parameterSet);
		call.setAssignedParameterSet(set);
		return call;
	}

	@Test
	void saveCallsThenLoadThem() throws Exception {
		String testCase = newLegacyTestCase("ltc");
		CPTestCaseCompositionCTO cto = load(testCase);
		// The composition is named after the test case with the suffix "_COMP".
		assertEquals("ltc_COMP", cto.getName().getDisplayText());
		CPComposedCallTO root = cto.getRootCall();
		assertEquals(testCase, root.getReferredTestFlow().getId());
		assertTrue(root.isParamRequired());
		assertTrue(root.getCalled().isEmpty());

		root.getCalled().add(call("c1", ps));
		// save returns the composition it stored, which has the same id as the one sent.
		assertEquals(cto.getId(), cp.save(designer(), list(cto)).get(0).getId());

		CPComposedCallTO read = load(testCase).getRootCall();
		assertEquals(1, read.getCalled().size());
		CPComposedCallTO readCall = read.getCalled().get(0);
		assertEquals("c1", readCall.getCallID());
		assertEquals(sequence, readCall.getReferredTestFlow().getId());
		assertEquals(ps, readCall.getAssignedParameterSet().getId());
		// The call requires parameters because sequence is parameterized.
		assertTrue(readCall.isParamRequired());
	}

	@Test
	void savedAssignmentCountsInTheImpactOfDeletingTheParameterization() throws Exception {
		ModelerLocal modeler = facade(ModelerLocal.class, "ModelerSessionFacade");
		String set = create(CreateMeta.FACTORY.createCreateParameterSetTO().eClass(), ElementKind.PARAMETER_SET, pkg, "impactPs");
		String flow = create(CreateMeta.FACTORY.createCreateTestSequenceTO().eClass(), ElementKind.TEST_SEQUENCE, pkg,
				"impactSeq", (CreateTestSequenceTO c) -> c.getParameterizedByIds().add(set));
		CPTestCaseCompositionCTO cto = load(newLegacyTestCase("impact"));
		CPComposedCallTO call = call("c1", set);
		// Redirects the call from sequence to the flow that set parameterizes.
		call.getReferredTestFlow().setId(flow);
		cto.getRootCall().getCalled().add(call);
		// The composition is only edited in memory so far, so no saved call uses the relation yet.
		assertEquals(0, modeler.calculateDeleteRelationImpact(designer(), RelationshipKind.PARAMETERIZATION, flow, set));
		cp.save(designer(), list(cto));
		// The saved call assigns set to flow, so deleting that parameterization would affect one
		// use.
		assertEquals(1, modeler.calculateDeleteRelationImpact(designer(), RelationshipKind.PARAMETERIZATION, flow, set));
	}

	@Test
	void getPossibleParameterSetsGroupsThemByPackage() throws Exception {
		List<CPPackageTO> packages = cp.getPossibleParameterSets(designer(), sequence);
		// Every parameter set of these tests lives in pkg, so the result has one package group.
		assertEquals(1, packages.size());
		assertEquals(pkg, packages.get(0).getId());
		assertEquals(ps, packages.get(0).getParameterSets().get(0).getId());
	}

	@Test
	void getParameterSetDetailsTellsWhereTheValuesComeFrom() throws Exception {
		String pclass = create(CreateMeta.FACTORY.createCreateParameterClassTO().eClass(), ElementKind.PARAMETER_CLASS, pkg,
				"CPC");
		String p1 = create(CreateMeta.FACTORY.createCreateParameterTO().eClass(), ElementKind.PARAMETER, pclass, "p1");
		String p2 = create(CreateMeta.FACTORY.createCreateParameterTO().eClass(), ElementKind.PARAMETER, pclass, "p2");
		String p3 = create(CreateMeta.FACTORY.createCreateParameterTO().eClass(), ElementKind.PARAMETER, pclass, "p3");
		String base = create(CreateMeta.FACTORY.createCreateParameterSetTO().eClass(), ElementKind.PARAMETER_SET, pkg, "base");
		String derived = create(CreateMeta.FACTORY.createCreateParameterSetTO().eClass(), ElementKind.PARAMETER_SET, pkg,
				"derived", (CreateParameterSetTO c) -> c.getBaseParameterSets().add(base));
		// Fixture: base has p1=1 and p2=2, while derived inherits from base and has p1=10 and
		// p3=3.
		saveValues(base, pclass, p1, "1", p2, "2");
		saveValues(derived, pclass, p1, "10", p3, "3");

		List<CPParameterContainerTO> details = cp.getParameterSetDetails(designer(), derived);
		assertEquals(1, details.size());
		assertEquals(pclass, details.get(0).getId());
		List<CPParameterTO> values = details.get(0).getAttributes();
		// The details merge both sets per parameter, in the order p1, p2, p3.
		assertEquals(list(p1, p2, p3), values.stream().map(CPParameterTO::getId).collect(Collectors.toList()));
		assertEquals(list("10", "2", "3"), values.stream().map(v -> v.getValue().getDisplayText()).collect(Collectors.toList()));
		// p1 overrides base's 1 with 10, p2 comes only from base, and p3 exists only in derived.
		assertEquals(list(CPValueOrigin.OVERWRITTEN, CPValueOrigin.INHERITED, CPValueOrigin.DEFINED_HERE),
				values.stream().map(CPParameterTO::getValueOrigin).collect(Collectors.toList()));
	}

	/** Stores the values (parameter id, value, ...) of the parameter class in the set, as the parameter set editor does. */
	private static void saveValues(String ps, String pclass, String... values) throws Exception {
		ParameterManagerLocal pm = facade(ParameterManagerLocal.class, "ParameterManagerSessionFacade");
		RefContextTO ctx = pm.loadParameterSet(designer(), list(ps)).get(0);
		PMLoadedParameterSetTO loaded = (PMLoadedParameterSetTO) ((PMParameterManagedElementCTO) ctx.getContextResident())
				.getParameterSets().get(0);
		PMParameterContainerInstanceTO instance = ParameterMeta.FACTORY.createPMParameterContainerInstanceTO();
		instance.setParameterContainerId(pclass);
		for (int i = 0; i < values.length; i += 2) {
			PMParameterValueTO value = ParameterMeta.FACTORY.createPMParameterValueTO();
			value.setParameterId(values[i]);
			value.setValue(expr(values[i + 1]));
			instance.getParameterValues().add(value);
		}
		// The instance is appended to what was loaded, and then the whole set is saved.
		loaded.getParameterContainerInstances().add(instance);
		pm.saveParameterSet(designer(), list(loaded));
	}

	@Test
	void refusals() throws Exception {
		String testCase = newLegacyTestCase("refused");
		CPTestCaseCompositionCTO cto = load(testCase);
		// A USE session can load the composition but gets it marked not writable.
		assertFalse(((CPTestCaseCompositionCTO) cp.load(reader(), list(testCase)).get(0).getContextResident()).isWritable());
		assertThrows(OperationAuthorizationException.class, () -> cp.save(reader(), list(cto)));
		// a call may only use a parameter set that parameterizes its flow
		String unrelated = create(CreateMeta.FACTORY.createCreateParameterSetTO().eClass(), ElementKind.PARAMETER_SET, pkg,
				"unrelated");
		cto.getRootCall().getCalled().add(call("c2", unrelated));
		// unrelated does not parameterize sequence, which the new call refers to, so the save
		// fails its check.
		assertThrows(CheckFailedException.class, () -> cp.save(designer(), list(cto)));
	}
}
