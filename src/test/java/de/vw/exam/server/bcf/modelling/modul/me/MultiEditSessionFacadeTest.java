/*
 * Exercises the multi edit facade against one shared setup made once: a designer session, the
 * facade, a package, a stereotype applicable to interfaces and a string tag definition on it with
 * the default "low". Each test makes its own interfaces with element(), builds a model for them,
 * saves actions that carry the ids and lock versions of that build, waits for the returned job
 * with awaitJob and then builds again to check the stored state. A save only returns a job id, so
 * each save is awaited before the next build reads its result. Lock versions always come from the
 * latest build, because a save with versions of an older build fails its job.
 */
package de.vw.exam.server.bcf.modelling.modul.me;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.ComposerLocal;
import de.vw.exam.server.api.view.MultiEditLocal;
import de.vw.exam.server.api.view.PropertiesLocal;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.bcf.modelling.modul.EditorTestBase;
import de.vw.exam.server.shared.common.exception.OptimisticLockingException;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.LockedTO;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.ComposableTestFlowTO;
import de.vw.exam.shared.ws1.base.ParameterSetTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.TagDefType;
import de.vw.exam.shared.ws1.composition.CPComposedCallTO;
import de.vw.exam.shared.ws1.composition.CPTestCaseCompositionCTO;
import de.vw.exam.shared.ws1.composition.CompositionMeta;
import de.vw.exam.shared.ws1.create.CreateLegacyTestCaseTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateStereotypeTO;
import de.vw.exam.shared.ws1.create.CreateTagDefinitionTO;
import de.vw.exam.shared.ws1.create.CreateTestSequenceTO;
import de.vw.exam.shared.ws1.multiedit.APAssignParameterSetsModelCTO;
import de.vw.exam.shared.ws1.multiedit.APParameterSetAssignmentTO;
import de.vw.exam.shared.ws1.multiedit.APRegularParameterSetTO;
import de.vw.exam.shared.ws1.multiedit.ASAssignStereotypesModelCTO;
import de.vw.exam.shared.ws1.multiedit.ASElementTO;
import de.vw.exam.shared.ws1.multiedit.ASSaveActionTO;
import de.vw.exam.shared.ws1.multiedit.ETEditTagValuesModelCTO;
import de.vw.exam.shared.ws1.multiedit.ETTagDefValueTO;
import de.vw.exam.shared.ws1.multiedit.ETTagDefValuesTO;
import de.vw.exam.shared.ws1.multiedit.MultiEditMeta;
import de.vw.exam.shared.ws1.properties.StereotypeAssignmentsCTO;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the multi edit perspective (assign stereotypes, assign parameter sets, edit tag
 * values), called through MultiEditLocal as the client does; the saving jobs are fetched through
 * JobLocal.
 */
class MultiEditSessionFacadeTest extends EditorTestBase {

	/**
	 * Session of the designer role; every call that should succeed passes it.
	 */
	static String s;
	static MultiEditLocal me;
	/**
	 * Container of every element and definition this class creates; each test gives its elements
	 * their own names.
	 */
	static String pkg;
	static String stereo;
	static String level;

	/**
	 * Creates an interface in pkg and returns the id create hands back; interfaces are the kind
	 * stereo is applicable to.
	 */
	static String element(String name) throws Exception {
		return create(CreateMeta.FACTORY.createCreateInterfaceTO().eClass(), ElementKind.INTERFACE, pkg, name);
	}

	/** @return the action of the model element with the stereotypes to assign and remove */
	static ASSaveActionTO action(ASElementTO element, List<String> assign, List<String> remove) {
		// Id and lock version are copied from the built element, so the save is checked against
		// the version seen at build time.
		ASSaveActionTO a = MultiEditMeta.FACTORY.createASSaveActionTO();
		a.setId(element.getId());
		a.setLockVersion(element.getLockVersion());
		a.getAssign().addAll(assign);
		a.getRemove().addAll(remove);
		return a;
	}

	/**
	 * Runs once before all tests; the stereotype is created first because the tag definition
	 * refers to it by its id.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		s = designer();
		me = facade(MultiEditLocal.class, "MultiEditSessionFacade");
		pkg = newPackage("multiedit");
		// Applicable only to INTERFACE, which is why the interfaces of element() list it among
		// their possible stereotypes.
		stereo = create(CreateMeta.FACTORY.createCreateStereotypeTO().eClass(), ElementKind.STEREOTYPE, pkg, "Checked",
				(CreateStereotypeTO t) -> t.getApplicableTo().add(ElementKind.INTERFACE));
		// The default "low" is the value a fresh assignment of stereo shows for this tag
		// definition.
		level = create(CreateMeta.FACTORY.createCreateTagDefinitionTO().eClass(), ElementKind.TAG_DEFINITION, pkg, "level",
				(CreateTagDefinitionTO t) -> {
					t.setTagDefType(TagDefType.STRING);
					t.setStereotypeId(stereo);
					t.setDefaultValue("low");
				});
	}

	@Test
	void stereotypesAssignedAndRemoved() throws Exception {
		String a = element("AsA");
		String b = element("AsB");
		// Two fresh interfaces: stereo is possible for both and assigned to none yet.
		ASAssignStereotypesModelCTO model = me.buildASModel(s, list(a, b));
		assertTrue(ids(model.getPossibleStereotypes()).contains(stereo));
		assertTrue(model.getAssignedStereotypes().isEmpty());
		// Only the first element gets stereo; the second keeps an empty action list.
		awaitJob(s, me.saveASModel(s, list(action(model.getElements().get(0), list(stereo), list()))));

		// Built again, since the save changed both the assignments and the lock version of the
		// first element.
		model = me.buildASModel(s, list(a, b));
		assertEquals(list(stereo), ids(model.getElements().get(0).getAssignedStereotypes()));
		assertTrue(model.getElements().get(1).getAssignedStereotypes().isEmpty());
		// Partially assigned because only one of the two built elements holds stereo.
		assertTrue(model.getAssignedStereotypes().get(0).isPartiallyAssigned());
		// the new assignment carries the default of the tag definition, as the properties show
		StereotypeAssignmentsCTO props = (StereotypeAssignmentsCTO) facade(PropertiesLocal.class, "PropertiesSessionFacade")
				.loadAssignedStereotypes(s, list(a)).get(0).getContextResident();
		assertEquals("low", props.getAssignedStereotypes().get(0).getValues().get(0).getValue().getDisplayText());

		// removing wins over assigning the same stereotype
		awaitJob(s, me.saveASModel(s, list(action(model.getElements().get(0), list(stereo), list(stereo)),
				action(model.getElements().get(1), list(stereo), list()))));
		// Element one ends empty although its action both assigned and removed stereo, while
		// element two now holds it.
		model = me.buildASModel(s, list(a, b));
		assertTrue(model.getElements().get(0).getAssignedStereotypes().isEmpty());
		assertEquals(list(stereo), ids(model.getElements().get(1).getAssignedStereotypes()));
	}

	@Test
	void tagValuesEdited() throws Exception {
		String a = element("EtA");
		String b = element("EtB");
		// Both elements get stereo first, so its tag definition applies to each and the tag value
		// model has a column to edit.
		ASAssignStereotypesModelCTO as = me.buildASModel(s, list(a, b));
		awaitJob(s, me.saveASModel(s, list(action(as.getElements().get(0), list(stereo), list()),
				action(as.getElements().get(1), list(stereo), list()))));

		// The elements come back in the order of the ids passed, as the next assertion checks.
		ETEditTagValuesModelCTO model = me.buildETModel(s, list(a, b), 100, 10);
		assertEquals(list(a, b), model.getElements().stream().map(LockedTO::getId).collect(Collectors.toList()));
		ETTagDefValuesTO values = model.getStereotypes().get(0).getTagValues().get(0);
		assertEquals(level, values.getTagDefinition().getId());
		assertEquals("low", values.getValue().getDisplayText());

		ETTagDefValueTO value = MultiEditMeta.FACTORY.createETTagDefValueTO();
		value.setTagDefinition(level);
		value.setValue(NameUtil.createSimpleStringTO("high"));
		// Uses the lock versions of the build just before, which are current because the assigning
		// job was awaited before that build.
		awaitJob(s, me.saveETModel(s, model.getElements(), list(value)));
		values = me.buildETModel(s, list(a, b), 100, 10).getStereotypes().get(0).getTagValues().get(0);
		assertEquals("high", values.getValue().getDisplayText());

		// the lock versions of the first build are outdated now: the job fails
		value.setValue(NameUtil.createSimpleStringTO("medium"));
		// The save call itself still returns a job id; the failure shows only when the job is
		// awaited.
		int stale = me.saveETModel(s, model.getElements(), list(value));
		assertThrows(OptimisticLockingException.class, () -> awaitJob(s, stale));
	}

	@Test
	void parameterSetsAssignedToTheCalledFlows() throws Exception {
		String ps1 = create(CreateMeta.FACTORY.createCreateParameterSetTO().eClass(), ElementKind.PARAMETER_SET, pkg, "Ps1");
		String ps2 = create(CreateMeta.FACTORY.createCreateParameterSetTO().eClass(), ElementKind.PARAMETER_SET, pkg, "Ps2");
		// The sequence is parameterized by both sets, so both are possible for it later.
		String seq = create(CreateMeta.FACTORY.createCreateTestSequenceTO().eClass(), ElementKind.TEST_SEQUENCE, pkg, "Seq",
				(CreateTestSequenceTO t) -> t.getParameterizedByIds().addAll(list(ps1, ps2)));
		String ltc = create(CreateMeta.FACTORY.createCreateLegacyTestCaseTO().eClass(), ElementKind.LEGACY_TEST_CASE, pkg,
				"Ltc", (CreateLegacyTestCaseTO t) -> t.setTestCaseId("ltc"));
		// the composition of the test case calls the sequence with the first parameter set
		ComposerLocal cp = facade(ComposerLocal.class, "ComposerSessionFacade");
		// load returns one context per id; its resident object is the composition of the legacy
		// test case.
		CPTestCaseCompositionCTO comp = (CPTestCaseCompositionCTO) cp.load(s, list(ltc)).get(0).getContextResident();
		CPComposedCallTO call = CompositionMeta.FACTORY.createCPComposedCallTO();
		call.setCallID("c1");
		ComposableTestFlowTO flow = BaseMeta.FACTORY.createComposableTestFlowTO();
		flow.setId(seq);
		call.setReferredTestFlow(flow);
		ParameterSetTO set = BaseMeta.FACTORY.createParameterSetTO();
		set.setId(ps1);
		call.setAssignedParameterSet(set);
		// The call to seq with ps1 is added below the root call and stored with a direct save, not
		// a job.
		comp.getRootCall().getCalled().add(call);
		cp.save(s, list(comp));

		// The model lists the compositions of the given test case and each flow they call, with
		// the set now assigned.
		APAssignParameterSetsModelCTO model = me.buildAPModel(s, list(ltc));
		assertEquals(list(comp.getId()), model.getCompositions().stream().map(LockedTO::getId).collect(Collectors.toList()));
		assertEquals(list(seq), ids(model.getTestFlows()));
		assertEquals(ps1, ((APRegularParameterSetTO) model.getTestFlows().get(0).getAssigned()).getId());
		List<APRegularParameterSetTO> possible = me.getPossibleParameterSets(s, seq);
		// Sorted before comparing, since the test does not rely on the order of the possible sets.
		assertEquals(List.of(ps1, ps2), ids(possible).stream().sorted().collect(Collectors.toList()));

		APParameterSetAssignmentTO assignment = MultiEditMeta.FACTORY.createAPParameterSetAssignmentTO();
		assignment.setId(seq);
		assignment.setParameterSet(ps2);
		// The assignment names the flow, not a call, and is applied within the compositions passed
		// with their lock versions.
		awaitJob(s, me.saveAPModel(s, model.getCompositions(), list(assignment)));
		model = me.buildAPModel(s, list(ltc));
		assertEquals(ps2, ((APRegularParameterSetTO) model.getTestFlows().get(0).getAssigned()).getId());
		// Loading the composition again shows the change reached the stored call itself.
		CPComposedCallTO read = ((CPTestCaseCompositionCTO) cp.load(s, list(ltc)).get(0).getContextResident()).getRootCall()
				.getCalled().get(0);
		assertEquals(ps2, read.getAssignedParameterSet().getId());
	}

	@Test
	void faultsOfTheMultiEditJobs() throws Exception {
		String a = element("Refused");
		// the role USE does no multi editing
		String r = reader();
		// The refusals of the reader come at the call, before any job exists, so no awaitJob is
		// needed.
		assertThrows(OperationAuthorizationException.class, () -> me.buildASModel(r, list(a)));
		assertThrows(OperationAuthorizationException.class, () -> me.buildETModel(r, list(a), 10, 10));
		assertThrows(OperationAuthorizationException.class, () -> me.getPossibleParameterSets(r, a));
		LockedTO locked = AnyEditorMeta.FACTORY.createLockedTO();
		locked.setId(a);
		// A LockedTO holding only an id is enough, as the refusal comes before the element is
		// read.
		assertThrows(OperationAuthorizationException.class, () -> me.saveAPModel(r, list(locked), list()));
		// a stereotype not applicable to the kind is not assigned
		String onlyForCases = create(CreateMeta.FACTORY.createCreateStereotypeTO().eClass(), ElementKind.STEREOTYPE, pkg,
				"CasesOnly", (CreateStereotypeTO t) -> t.getApplicableTo().add(ElementKind.TEST_CASE));
		// Element taken from a build by the designer, whose lock version the later actions reuse.
		ASElementTO element = me.buildASModel(s, list(a)).getElements().get(0);
		assertFalse(ids(me.buildASModel(s, list(a)).getPossibleStereotypes()).contains(onlyForCases));
		// The job ends without fault, yet the next build shows that the stereotype not applicable
		// to interfaces was left out.
		awaitJob(s, me.saveASModel(s, list(action(element, list(onlyForCases), list()))));
		assertTrue(me.buildASModel(s, list(a)).getElements().get(0).getAssignedStereotypes().isEmpty());
		// an unknown element ends the job with its fault
		ASSaveActionTO unknown = action(element, list(stereo), list());
		// Only the id is replaced; the lock version of the real element stays, and the fault is
		// raised from awaitJob.
		unknown.setId("I999999");
		assertThrows(RuntimeException.class, () -> awaitJob(s, me.saveASModel(s, list(unknown))));
	}
}
