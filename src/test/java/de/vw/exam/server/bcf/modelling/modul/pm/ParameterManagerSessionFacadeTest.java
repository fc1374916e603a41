/*
 * Exercises the parameter manager facade the way a client drives it: create elements, load a
 * parameter set, parameter table or flow, change the loaded object, save it, then load it again
 * and compare. setUp builds one shared package with a parameter class holding p1 and p2 (defaults
 * "d1" and "d2") and a parameter group holding g1 to g3 (empty defaults). Every test then creates
 * its own sets, sequences and tables inside that package under its own names. The private helpers
 * read the static fields, so they only work after setUp has run. They build the transfer objects
 * and wrap the repeated load-edit-save steps.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.ParameterManagerLocal;
import de.vw.exam.server.api.view.ComposerLocal;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.MainFlowTO;
import de.vw.exam.shared.ws1.base.ParameterGroupTO;
import de.vw.exam.shared.ws1.base.ParameterSetTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.composition.CPComposedCallTO;
import de.vw.exam.shared.ws1.composition.CPTestCaseCompositionCTO;
import de.vw.exam.shared.ws1.composition.CompositionMeta;
import de.vw.exam.shared.ws1.create.CreateLegacyTestCaseTO;
import de.vw.exam.shared.ws1.parameter.PMCopiedParameterSetTO;
import de.vw.exam.shared.ws1.parameter.PMCreatedParameterSetTO;
import de.vw.exam.shared.ws1.types.NameTO;
import de.vw.exam.server.api.view.SequenceDiagramLocal;
import de.vw.exam.shared.ws1.basetypes.ImplementationDiagramType;
import de.vw.exam.shared.ws1.create.CreateClassificationValueTO;
import de.vw.exam.shared.ws1.create.CreateTestCaseTO;
import de.vw.exam.shared.ws1.parameter.PMParameterContainerTO;
import de.vw.exam.shared.ws1.parameter.PTFilterTO;
import de.vw.exam.shared.ws1.parameter.PTParameterContainerTO;
import de.vw.exam.shared.ws1.parameter.PTParameterTO;
import de.vw.exam.shared.ws1.parameter.PTParameterTableCTO;
import de.vw.exam.shared.ws1.parameter.PTParameterValueTO;
import de.vw.exam.shared.ws1.parameter.PTParameterVariantTO;
import de.vw.exam.shared.ws1.parameter.ToolboxParameterContainerTO;
import de.vw.exam.shared.ws1.parameter.ToolboxParameterGroupTO;
import de.vw.exam.shared.ws1.sd.SDCallStepTO;
import de.vw.exam.shared.ws1.sd.SDSequenceDiagramCTO;
import de.vw.exam.shared.ws1.sd.SDTestFlowRefTO;
import de.vw.exam.shared.ws1.sd.SDTestFlowTO;
import de.vw.exam.shared.ws1.sd.SDWhileTO;
import de.vw.exam.shared.ws1.sd.SequenceDiagramMeta;
import de.vw.exam.shared.ws1.types.ElementVersionIdTO;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;
import de.vw.exam.shared.ws1.types.TextReferenceTO;
import de.vw.exam.shared.ws1.types.TypesMeta;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.bcf.modelling.modul.EditorTestBase;
import de.vw.exam.server.shared.common.exception.ElementKindMismatchException;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.SoftLockException;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.ComposableTestFlowTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateParameterSetTO;
import de.vw.exam.shared.ws1.create.CreateParameterTableTO;
import de.vw.exam.shared.ws1.create.CreateParameterTO;
import de.vw.exam.shared.ws1.create.CreateTestSequenceTO;
import de.vw.exam.shared.ws1.parameter.PMLoadedParameterSetTO;
import de.vw.exam.shared.ws1.parameter.PMParameterContainerInstanceTO;
import de.vw.exam.shared.ws1.parameter.PMParameterManagedElementCTO;
import de.vw.exam.shared.ws1.parameter.PMParameterTO;
import de.vw.exam.shared.ws1.parameter.PMParameterValueTO;
import de.vw.exam.shared.ws1.parameter.PMRelatedParameterSetTO;
import de.vw.exam.shared.ws1.parameter.PMTestFlowCTO;
import de.vw.exam.shared.ws1.parameter.ParameterMeta;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * facade, create, designer, reader, list, ids, idSet, expr, name, value and lockElsewhere are not
 * defined or imported here, so they come from EditorTestBase.
 */
class ParameterManagerSessionFacadeTest extends EditorTestBase {

	/**
	 * Looked up once in setUp and shared by every test and helper; all calls pass a session from
	 * designer() or reader().
	 */
	private static ParameterManagerLocal pm;
	private static String pkg;
	private static String pclass;
	/**
	 * The parameter that setWithValue fills; p2 stays without a value in the sets built here.
	 */
	private static String p1;
	private static String p2;
	/**
	 * The parameter group whose parameters the table tests put into variants;
	 * getParameterContainer returns nothing for the parameter class.
	 */
	private static String group;
	private static String g1;
	private static String g2;
	private static String g3;

	@BeforeAll
	static void setUp() throws Exception {
		// The facade is resolved by its local interface and bean name. The bean itself is looked
		// up the same way in noInterfaceViewGetsASetAndConvertsAClassToAGroup.
		pm = facade(ParameterManagerLocal.class, "ParameterManagerSessionFacade");
		pkg = newPackage("pmPkg");
		// create takes the EClass of the create TO, the element kind, the parent id and the name,
		// and returns the new element's id.
		pclass = create(CreateMeta.FACTORY.createCreateParameterClassTO().eClass(), ElementKind.PARAMETER_CLASS, pkg, "PC");
		p1 = newParameter(pclass, "p1", "d1");
		p2 = newParameter(pclass, "p2", "d2");
		group = create(CreateMeta.FACTORY.createCreateParameterGroupTO().eClass(), ElementKind.PARAMETER_GROUP, pkg, "PG");
		// The group's parameters get an empty default value, unlike p1 and p2.
		g1 = newParameter(group, "g1", "");
		g2 = newParameter(group, "g2", "");
		g3 = newParameter(group, "g3", "");
	}

	/**
	 * The consumer sets the default value on the create TO before the element is created.
	 */
	private static String newParameter(String container, String name, String defaultValue) throws Exception {
		return create(CreateMeta.FACTORY.createCreateParameterTO().eClass(), ElementKind.PARAMETER, container, name,
				(CreateParameterTO c) -> c.setDefaultValue(defaultValue));
	}

	/**
	 * The given ids become base sets, so the new set inherits their values (see
	 * loadParameterManagedElementGivesTheFlowsSetsWithInheritedValues). With no ids, the set has
	 * no base.
	 */
	private static String newSet(String name, String... bases) throws Exception {
		return create(CreateMeta.FACTORY.createCreateParameterSetTO().eClass(), ElementKind.PARAMETER_SET, pkg, name,
				(CreateParameterSetTO c) -> c.getBaseParameterSets().addAll(list(bases)));
	}

	/**
	 * The given sets parameterize the new sequence, so the sequence appears among the flows of
	 * those sets.
	 */
	private static String newSequence(String name, String... parameterSets) throws Exception {
		return create(CreateMeta.FACTORY.createCreateTestSequenceTO().eClass(), ElementKind.TEST_SEQUENCE, pkg, name,
				(CreateTestSequenceTO c) -> c.getParameterizedByIds().addAll(list(parameterSets)));
	}

	/** @return the set as the parameter set editor loads it */
	private static PMLoadedParameterSetTO loadSet(String ps) throws Exception {
		// loadParameterSet gives one context per id. The cast assumes the resident is a
		// managed-element CTO whose first parameter set is the set that was asked for.
		RefContextTO ctx = pm.loadParameterSet(designer(), list(ps)).get(0);
		return (PMLoadedParameterSetTO) ((PMParameterManagedElementCTO) ctx.getContextResident()).getParameterSets()
				.get(0);
	}

	/**
	 * The text becomes an expression through expr. saveParameterSet drops a value whose text is
	 * empty (checked in saveParameterSetThenLoadIt).
	 */
	private static PMParameterValueTO value(String parameter, String text) {
		PMParameterValueTO value = ParameterMeta.FACTORY.createPMParameterValueTO();
		value.setParameterId(parameter);
		value.setValue(expr(text));
		return value;
	}

	/**
	 * The container id must be the class or group that owns the parameters of the values.
	 */
	private static PMParameterContainerInstanceTO instance(String container, PMParameterValueTO... values) {
		PMParameterContainerInstanceTO instance = ParameterMeta.FACTORY.createPMParameterContainerInstanceTO();
		instance.setParameterContainerId(container);
		instance.getParameterValues().addAll(list(values));
		return instance;
	}

	/** @return a set holding p1 = value, saved in the parameter set editor */
	private static String setWithValue(String name, String p1Value, String... bases) throws Exception {
		String ps = newSet(name, bases);
		PMLoadedParameterSetTO loaded = loadSet(ps);
		// The value goes onto the object loadSet returned, and that same object is saved back.
		loaded.getParameterContainerInstances().add(instance(pclass, value(p1, p1Value)));
		pm.saveParameterSet(designer(), list(loaded));
		return ps;
	}

	/** @return an expression referring to the elements */
	private static ExamExpressionTO refs(String... ids) {
		// Each id becomes one text reference fragment in call order; with no ids the expression
		// has no fragments.
		ExamExpressionTO to = TypesMeta.FACTORY.createExamExpressionTO();
		for (String id : ids) {
			TextReferenceTO ref = TypesMeta.FACTORY.createTextReferenceTO();
			ref.setId(id);
			to.getFragments().add(ref);
		}
		return to;
	}

	/** Saves a sequence diagram whose loop condition refers to the parameters and that calls the flow. */
	private static void implement(String flow, String calledFlow, String... parameters) throws Exception {
		SequenceDiagramLocal sd = facade(SequenceDiagramLocal.class, "SequenceDiagramSessionFacade");
		ElementVersionIdTO evi = TypesMeta.FACTORY.createElementVersionIdTO();
		evi.setId(flow);
		// The diagram is addressed by the flow's id through an element-version id.
		SDSequenceDiagramCTO cto = (SDSequenceDiagramCTO) sd.load(designer(), list(evi)).get(0).getContextResident();
		SDWhileTO loop = SequenceDiagramMeta.FACTORY.createSDWhileTO();
		loop.setLocalId(String.valueOf(cto.getNextLocalId()));
		loop.setGuardCondition(refs(parameters));
		cto.getRootStep().getContainedSteps().add(loop);
		// Without a called flow only the loop is added, but the counter still advances by three.
		if (calledFlow != null) {
			SDCallStepTO step = SequenceDiagramMeta.FACTORY.createSDCallStepTO();
			step.setLocalId(String.valueOf(cto.getNextLocalId() + 1));
			SDTestFlowRefTO ref = SequenceDiagramMeta.FACTORY.createSDTestFlowRefTO();
			ref.setLocalId(String.valueOf(cto.getNextLocalId() + 2));
			SDTestFlowTO called = SequenceDiagramMeta.FACTORY.createSDTestFlowTO();
			// Only the id of the called flow is set; the reference identifies the flow by that id.
			called.setId(calledFlow);
			ref.setTestFlow(called);
			step.setCall(ref);
			cto.getRootStep().getContainedSteps().add(step);
		}
		cto.setNextLocalId(cto.getNextLocalId() + 3);
		sd.save(designer(), list(cto));
	}

	/**
	 * The owner can be a parameter table or a test case; tests load the table of a test case and
	 * of a converted main flow this way.
	 */
	private static PTParameterTableCTO loadTable(String owner) throws Exception {
		return (PTParameterTableCTO) pm.loadParameterTable(designer(), list(owner)).get(0).getContextResident();
	}

	/** Adds a variant giving the parameter of the group the value and saves the table. */
	private static void saveVariant(PTParameterTableCTO cto, String variant, String parameter, String text)
			throws Exception {
		// Each call appends a new container entry for the group that holds only the one parameter.
		// After a single save, the reloaded table lists the group once.
		PTParameterContainerTO containerTO = ParameterMeta.FACTORY.createPTParameterContainerTO();
		containerTO.setId(group);
		PTParameterTO parameterTO = ParameterMeta.FACTORY.createPTParameterTO();
		parameterTO.setId(parameter);
		containerTO.getParameters().add(parameterTO);
		cto.getParameterGroups().add(containerTO);
		PTParameterVariantTO variantTO = ParameterMeta.FACTORY.createPTParameterVariantTO();
		variantTO.setName(variant);
		PTParameterValueTO value = ParameterMeta.FACTORY.createPTParameterValueTO();
		// The value's local id is taken from the table's own counter.
		value.setLocalId(cto.createNextLocalId());
		// The value points at the same PTParameterTO placed in the container, which links the
		// variant value to the table's parameter.
		value.setParameter(parameterTO);
		value.setValue(expr(text));
		variantTO.getParameterValues().add(value);
		cto.getVariants().add(variantTO);
		pm.saveParameterTable(designer(), list(cto));
	}

	@Test
	void saveParameterSetThenLoadIt() throws Exception {
		String ps = newSet("edited");
		PMLoadedParameterSetTO loaded = loadSet(ps);
		assertEquals(ps, loaded.getId());
		// A new set has no container instances.
		assertTrue(loaded.getParameterContainerInstances().isEmpty());
		// an empty value is not stored, an instance without values neither
		loaded.getParameterContainerInstances().add(instance(pclass, value(p1, "7"), value(p2, "")));
		assertEquals(ps, pm.saveParameterSet(designer(), list(loaded)).get(0).getId());

		RefContextTO ctx = pm.loadParameterSet(designer(), list(ps)).get(0);
		PMLoadedParameterSetTO read = (PMLoadedParameterSetTO) ((PMParameterManagedElementCTO) ctx.getContextResident())
				.getParameterSets().get(0);
		PMParameterContainerInstanceTO readInstance = read.getParameterContainerInstances().get(0);
		assertEquals(pclass, readInstance.getParameterContainerId());
		// Only p1's value is read back, because the empty value for p2 was not stored.
		assertEquals(1, readInstance.getParameterValues().size());
		assertEquals(p1, readInstance.getParameterValues().get(0).getParameterId());
		assertEquals("7", readInstance.getParameterValues().get(0).getValue().getDisplayText());
		// the pool holds the class with all its parameters
		assertEquals(Set.of(pclass, p1, p2), idSet(ctx.getContainedElementsPool()));
	}

	@Test
	void noInterfaceViewGetsASetAndConvertsAClassToAGroup() throws Exception {
		// The bean class itself is looked up instead of ParameterManagerLocal, and its methods are
		// called directly.
		ParameterManagerSessionFacade bean = facade(ParameterManagerSessionFacade.class, "ParameterManagerSessionFacade");
		String ps = setWithValue("viaBean", "5");
		PMParameterManagedElementCTO cto = (PMParameterManagedElementCTO) bean.getParameterSet(designer(), list(ps)).get(0)
				.getContextResident();
		assertEquals(ps, ((PMLoadedParameterSetTO) cto.getParameterSets().get(0)).getId());

		String converted = create(CreateMeta.FACTORY.createCreateParameterClassTO().eClass(), ElementKind.PARAMETER_CLASS, pkg, "PCtoPG");
		List<ParameterGroupTO> groups = bean.convertParameterClassToGroup(designer(), list(converted));
		assertEquals(list(converted), ids(groups));
		// The conversion is checked in the database: the element kind column of the converted id
		// (mapped with IdUtil.asPO) must hold the group kind's numeric value as a string.
		assertEquals(String.valueOf(ElementKind.PARAMETER_GROUP.getValue()),
				value("SELECT ELEMENTKIND FROM XMELMT WHERE ID = ?", IdUtil.asPO(converted)));
	}

	@Test
	void loadParameterManagedElementGivesTheFlowsSetsWithInheritedValues() throws Exception {
		String base = setWithValue("base", "1");
		// derived has no value of its own; p1 = "1" lives only in base.
		String derived = newSet("derived", base);
		String flow = newSequence("flowPM", derived);
		RefContextTO ctx = pm.loadParameterManagedElement(designer(), list(flow)).get(0);
		PMTestFlowCTO cto = (PMTestFlowCTO) ctx.getContextResident();
		assertEquals(flow, cto.getId());
		PMLoadedParameterSetTO set = (PMLoadedParameterSetTO) cto.getParameterSets().get(0);
		assertEquals(derived, set.getId());
		// The set is marked derived because it has a base set.
		assertTrue(set.isDerivedParameterSet());
		PMParameterValueTO inherited = set.getParameterContainerInstances().get(0).getParameterValues().get(0);
		assertEquals(p1, inherited.getParameterId());
		// The value shows up as the inherited value, read through derived from base.
		assertEquals("1", inherited.getInheritedValue().getDisplayText());
	}

	@Test
	void getParameterGivesDefaultAndClass() throws Exception {
		// The result keeps the requested order, p2 before p1.
		List<PMParameterTO> parameters = pm.getParameter(designer(), list(p2, p1));
		assertEquals(list(p2, p1), ids(parameters));
		assertEquals("d2", parameters.get(0).getDefaultValue().getDisplayText());
		assertEquals(pclass, parameters.get(0).getParameterClassId());
	}

	@Test
	void relatedSetsAndFlowsFollowInheritanceAndParameterization() throws Exception {
		// Chain top ← middle ← bottom (each built on the one before), with only top parameterizing
		// the flow.
		String top = newSet("top");
		String middle = newSet("middle", top);
		String bottom = newSet("bottom", middle);
		String flow = newSequence("flowRel", top);

		// For a flow, the children are its sets, and each set has its descendants nested below it:
		// top, then middle, then bottom.
		List<PMRelatedParameterSetTO> children = pm.getChildParameterSets(designer(), flow);
		assertEquals(top, children.get(0).getId());
		assertEquals(middle, children.get(0).getRelatedParameterSets().get(0).getId());
		assertEquals(bottom, children.get(0).getRelatedParameterSets().get(0).getRelatedParameterSets().get(0).getId());
		assertEquals(middle, pm.getChildParameterSets(designer(), top).get(0).getId());

		// Parents nest upward: bottom's parent is middle, and middle's parent is top.
		List<PMRelatedParameterSetTO> parents = pm.getParentParameterSets(designer(), bottom);
		assertEquals(middle, parents.get(0).getId());
		assertEquals(top, parents.get(0).getRelatedParameterSets().get(0).getId());

		List<ComposableTestFlowTO> flows = pm.getParameterizedTestFlows(designer(), top);
		assertEquals(list(flow), ids(flows));
		// Parameterization is not inherited: middle derives from top but does not list top's flow.
		assertFalse(pm.getParameterizedTestFlows(designer(), middle).stream().anyMatch(f -> flow.equals(f.getId())));
	}

	@Test
	void saveParameterTableThenLoadItAndTheToolboxOffersTheUnusedParameters() throws Exception {
		String table = create(CreateMeta.FACTORY.createCreateParameterTableTO().eClass(), ElementKind.PARAMETER_TABLE, pkg,
				"table");
		PTParameterTableCTO cto = loadTable(table);
		assertEquals(table, cto.getId());
		assertTrue(cto.getVariants().isEmpty());
		// A new table has no variants, only a default variant named "<default>".
		assertEquals("<default>", cto.getDefaultVariant().getName());
		saveVariant(cto, "v1", g1, "5");

		PTParameterTableCTO read = loadTable(table);
		assertEquals(1, read.getVariants().size());
		PTParameterVariantTO variant = read.getVariants().get(0);
		assertEquals("v1", variant.getName());
		assertEquals(g1, variant.getParameterValues().get(0).getParameter().getId());
		assertEquals("5", variant.getParameterValues().get(0).getValue().getDisplayText());
		assertEquals(list(group), ids(read.getParameterGroups()));

		// the table uses g1, so the toolbox offers the group's other parameters
		List<ToolboxParameterGroupTO> toolbox = pm.getParametersForTableToolbox(designer(), table);
		assertEquals(1, toolbox.size());
		assertEquals(group, toolbox.get(0).getId());
		assertEquals(Set.of(g2, g3), idSet(toolbox.get(0).getParameters()));

		// the table's own filter stays when the loaded table is saved again
		PTFilterTO filter = ParameterMeta.FACTORY.createPTFilterTO();
		filter.setName("ownFilter");
		read.getFilters().add(filter);
		pm.saveParameterTable(designer(), list(read));
		// The reloaded table is saved again unchanged, so a load-save round trip must keep the
		// filter and must not add a second one.
		pm.saveParameterTable(designer(), list(loadTable(table)));
		assertEquals(list("ownFilter"), loadTable(table).getFilters().stream().map(PTFilterTO::getName)
				.collect(Collectors.toList()));
	}

	@Test
	void tableReachingOneBaseThroughTwoParentsGetsItsFilterOnceAndTheNearerValue() throws Exception {
		// Diamond: near and other both build on far, and leaf builds on near and other.
		String far = create(CreateMeta.FACTORY.createCreateParameterTableTO().eClass(), ElementKind.PARAMETER_TABLE, pkg,
				"diamondFar");
		String near = create(CreateMeta.FACTORY.createCreateParameterTableTO().eClass(), ElementKind.PARAMETER_TABLE, pkg,
				"diamondNear", (CreateParameterTableTO c) -> c.getBaseTableIds().add(far));
		String other = create(CreateMeta.FACTORY.createCreateParameterTableTO().eClass(), ElementKind.PARAMETER_TABLE, pkg,
				"diamondOther", (CreateParameterTableTO c) -> c.getBaseTableIds().add(far));
		String leaf = create(CreateMeta.FACTORY.createCreateParameterTableTO().eClass(), ElementKind.PARAMETER_TABLE, pkg,
				"diamondLeaf", (CreateParameterTableTO c) -> c.getBaseTableIds().addAll(list(near, other)));
		// near gives g1 the value "near". far gives g1 "far" and also owns the filter.
		saveVariant(loadTable(near), "v", g1, "near");
		PTParameterTableCTO farCTO = loadTable(far);
		PTFilterTO filter = ParameterMeta.FACTORY.createPTFilterTO();
		filter.setName("farFilter");
		farCTO.getFilters().add(filter);
		saveVariant(farCTO, "v", g1, "far");

		PTParameterTableCTO read = loadTable(leaf);
		// far is reached through two parents, yet its filter appears only once.
		assertEquals(list("farFilter"), read.getFilters().stream().map(PTFilterTO::getName).collect(Collectors.toList()));
		// The inherited value comes from near, the direct base, not from far; other gives g1 no
		// value.
		assertEquals("near", read.getVariants().get(0).getParameterValues().get(0).getInheritedValue().getDisplayText());
	}

	@Test
	void getParameterContainerGivesGroupsWithTheirParameters() throws Exception {
		// Asking for the group returns it with all three parameters in creation order.
		List<PTParameterContainerTO> all = pm.getParameterContainer(designer(), list(group));
		assertEquals(1, all.size());
		assertEquals(list(g1, g2, g3), all.get(0).getParameters().stream().map(ModelElementTO::getId)
				.collect(Collectors.toList()));
		// Asking for a parameter returns its group holding only that parameter.
		List<PTParameterContainerTO> one = pm.getParameterContainer(designer(), list(g2));
		assertEquals(list(g2), ids(one.get(0).getParameters()));
		// parameter classes are no containers of parameter tables
		assertTrue(pm.getParameterContainer(designer(), list(pclass)).isEmpty());
	}

	@Test
	void parametersReferredByImplementationsAreMissingOrOffered() throws Exception {
		// The called sequence's diagram refers to g3. The test case's diagram refers to g1 and g2
		// and calls that sequence.
		String called = newSequence("calledImpl");
		implement(called, null, g3);
		String testCase = create(CreateMeta.FACTORY.createCreateTestCaseTO().eClass(), ElementKind.TEST_CASE, pkg, "tcImpl",
				(CreateTestCaseTO c) -> {
					c.setTestCaseId("TC-IMPL");
					c.setDiagramType(ImplementationDiagramType.SD);
				});
		implement(testCase, called, g1, g2);

		// the test case and the flow it calls refer to g1, g2, g3; g1 is known
		List<PTParameterContainerTO> missing = pm.getMissingParameters(designer(), testCase, list(g1));
		// g3 counts as missing even though only the called flow refers to it.
		assertEquals(Set.of(g2, g3), idSet(missing.get(0).getParameters()));

		// the test case's own parameter table uses g1: the toolbox of the flow offers its getter
		saveVariant(loadTable(testCase), "tv", g1, "1");
		List<ToolboxParameterContainerTO> offered = pm.getParametersForTestFlow(designer(), testCase);
		assertEquals(list(group), ids(offered));
		assertEquals(1, offered.get(0).getGetters().size());
		// The getter's id begins with g1's id.
		assertTrue(offered.get(0).getGetters().get(0).getId().startsWith(g1));

		// a flow whose set gives p1 a value and whose diagram refers to p1 and p2 misses p2
		String ps = setWithValue("complete", "3");
		String flow = newSequence("flowComplete", ps);
		implement(flow, null, p1, p2);
		// completeParameterSet offers what the flow's diagram needs but its set lacks. p1 has "3",
		// so the pool holds only pclass and p2.
		RefContextTO completion = pm.completeParameterSet(designer(), list(flow)).get(0);
		assertEquals(Set.of(pclass, p2), idSet(completion.getContainedElementsPool()));
		// The container entry for the class lists only p2.
		assertEquals(list(p2), ((PMParameterContainerTO) completion.get(pclass)).getParameterIds());
	}

	@Test
	void getClassificationDimensionFindsTheDimensionOfValues() throws Exception {
		String dimension = create(CreateMeta.FACTORY.createCreateClassificationDimensionTO().eClass(),
				ElementKind.CLASSIFICATION_DIMENSION, pkg, "dim");
		String value = create(CreateMeta.FACTORY.createCreateClassificationValueTO().eClass(),
				ElementKind.CLASSIFICATION_VALUE, dimension, "val",
				(CreateClassificationValueTO c) -> c.setDimensionId(dimension));
		// A classification value maps to its dimension, and a dimension maps to itself.
		assertEquals(list(dimension), pm.getClassificationDimension(designer(), list(value)).stream()
				.map(ModelElementTO::getId).collect(Collectors.toList()));
		assertEquals("dim", pm.getClassificationDimension(designer(), list(dimension)).get(0).getNameText());
		// A package has no dimension, so the result is empty.
		assertTrue(pm.getClassificationDimension(designer(), list(pkg)).isEmpty());
	}

	@Test
	void saveParameterManagedElementRenamesCreatesCopiesAndDeletesSets() throws Exception {
		String kept = newSet("kept");
		String dropped = newSet("dropped");
		String flow = newSequence("flowManaged", kept, dropped);
		RefContextTO ctx = pm.loadParameterManagedElement(designer(), list(flow)).get(0);
		PMTestFlowCTO cto = (PMTestFlowCTO) ctx.getContextResident();
		PMLoadedParameterSetTO keptTO = (PMLoadedParameterSetTO) cto.getParameterSets().stream()
				.filter(c -> kept.equals(((PMLoadedParameterSetTO) c).getId())).findFirst().get();
		// The dropped set is both removed from the loaded list and named for deletion.
		cto.getParameterSets().removeIf(c -> dropped.equals(((PMLoadedParameterSetTO) c).getId()));
		cto.getParameterSetsToDelete().add(dropped);
		// The kept set is renamed through its new-name field; its id stays the same.
		keptTO.setNewName(name("renamed"));

		// A new set is described inline: kind, name, container package, the flows it parameterizes
		// and its values.
		PMCreatedParameterSetTO created = ParameterMeta.FACTORY.createPMCreatedParameterSetTO();
		created.setType(ElementKind.PARAMETER_SET);
		created.setName(name("created"));
		created.setContainerElementId(pkg);
		created.getParameterizedFlows().add(flow);
		created.getParameterContainerInstances().add(instance(pclass, value(p1, "c")));
		// The copy of kept goes into a child package named "copies" and does not inherit like the
		// original.
		PMCopiedParameterSetTO copy = ParameterMeta.FACTORY.createPMCopiedParameterSetTO();
		copy.setCopiedFromParameterSet(kept);
		copy.setName(name("copy"));
		copy.setChildPackage("copies");
		copy.setDoNotInheritLikeOriginal(true);
		cto.getParameterSets().addAll(list(created, copy));
		// The save returns the packages involved, which include pkg.
		List<ModelElementTO> packages = pm.saveParameterManagedElement(designer(), list(cto));
		assertTrue(idSet(packages).contains(pkg));

		PMTestFlowCTO read = (PMTestFlowCTO) pm.loadParameterManagedElement(designer(), list(flow)).get(0)
				.getContextResident();
		Set<String> names = read.getParameterSets().stream().map(c -> ((PMLoadedParameterSetTO) c).getNameText())
				.collect(Collectors.toSet());
		assertEquals(Set.of("renamed", "created", "copy"), names);
		PMLoadedParameterSetTO readCreated = (PMLoadedParameterSetTO) read.getParameterSets().stream()
				.filter(c -> "created".equals(((PMLoadedParameterSetTO) c).getNameText())).findFirst().get();
		assertEquals("c", readCreated.getParameterContainerInstances().get(0).getParameterValues().get(0).getValue()
				.getDisplayText());
		// the copy went into the new child package
		PMLoadedParameterSetTO readCopy = (PMLoadedParameterSetTO) read.getParameterSets().stream()
				.filter(c -> "copy".equals(((PMLoadedParameterSetTO) c).getNameText())).findFirst().get();
		List<NameTO> parts = readCopy.getPackageFullname().getParts();
		assertEquals("copies", parts.get(parts.size() - 1).getDisplayText());
		// the dropped set is deleted
		assertThrows(ServerFaultException.class, () -> pm.getParameterizedTestFlows(designer(), dropped));
	}

	/** @return a legacy test case whose composition calls a flow with a set giving the parameter of the container the value */
	private static String legacyComposedWith(String name, String container, String parameter, String text)
			throws Exception {
		// Builds a set holding the one value, a sequence parameterized by it, and a legacy test
		// case with an AD diagram. The composition then calls the sequence with that set assigned.
		String ps = newSet(name + "Values");
		PMLoadedParameterSetTO loaded = loadSet(ps);
		loaded.getParameterContainerInstances().add(instance(container, value(parameter, text)));
		pm.saveParameterSet(designer(), list(loaded));
		String flow = newSequence(name + "Called", ps);
		String legacy = create(CreateMeta.FACTORY.createCreateLegacyTestCaseTO().eClass(), ElementKind.LEGACY_TEST_CASE, pkg,
				name, (CreateLegacyTestCaseTO c) -> {
					c.setTestCaseId(name);
					c.setDiagramType(ImplementationDiagramType.AD);
				});
		ComposerLocal cp = facade(ComposerLocal.class, "ComposerSessionFacade");
		CPTestCaseCompositionCTO composition = (CPTestCaseCompositionCTO) cp.load(designer(), list(legacy)).get(0)
				.getContextResident();
		CPComposedCallTO call = CompositionMeta.FACTORY.createCPComposedCallTO();
		// The call id "c1" is a fixed value; each legacy test case gets a new composition.
		call.setCallID("c1");
		ComposableTestFlowTO flowTO = BaseMeta.FACTORY.createComposableTestFlowTO();
		flowTO.setId(flow);
		call.setReferredTestFlow(flowTO);
		ParameterSetTO psTO = BaseMeta.FACTORY.createParameterSetTO();
		psTO.setId(ps);
		call.setAssignedParameterSet(psTO);
		// The call is added under the composition's root call and saved through the composer
		// facade.
		composition.getRootCall().getCalled().add(call);
		cp.save(designer(), list(composition));
		return legacy;
	}

	@Test
	void convertLegacyMainFlowMakesATestCaseWithAVariantOfTheComposedValues() throws Exception {
		String legacy = legacyComposedWith("legacy", group, g1, "9");
		List<MainFlowTO> converted = pm.convertLegacyMainFlowToMainFlow(designer(), list(legacy), null, pkg,
				BooleanOrNull.FALSE);
		assertEquals(1, converted.size());
		// The converted main flow takes the legacy name with "_NEW" appended and becomes a
		// TEST_CASE.
		assertEquals("legacy_NEW", converted.get(0).getNameText());
		assertEquals(ElementKind.TEST_CASE, converted.get(0).getType());
		PTParameterVariantTO variant = loadTable(converted.get(0).getId()).getVariants().get(0);
		// The variant is named "legacy", which here is both the legacy element's name and its test
		// case id. It carries g1 = "9" from the composed set.
		assertEquals("legacy", variant.getName());
		assertEquals(g1, variant.getParameterValues().get(0).getParameter().getId());
		assertEquals("9", variant.getParameterValues().get(0).getValue().getDisplayText());
	}

	@Test
	void refusalsAndRules() throws Exception {
		String ps = newSet("refused");
		PMLoadedParameterSetTO loaded = loadSet(ps);
		// A reader may load a set, but the loaded view is not writable.
		PMParameterManagedElementCTO readerView = (PMParameterManagedElementCTO) pm.loadParameterSet(reader(), list(ps))
				.get(0).getContextResident();
		assertFalse(readerView.isWritable());
		// Saving, reading parameters and completing sets are all refused for the reader.
		assertThrows(OperationAuthorizationException.class, () -> pm.saveParameterSet(reader(), list(loaded)));
		assertThrows(OperationAuthorizationException.class, () -> pm.getParameter(reader(), list(p1)));
		assertThrows(OperationAuthorizationException.class, () -> pm.completeParameterSet(reader(), list(ps)));
		// Passing a parameter class id where a set is expected is rejected as a kind mismatch.
		assertThrows(ElementKindMismatchException.class, () -> pm.loadParameterSet(designer(), list(pclass)));

		// the variants of a table need distinct names
		String table = create(CreateMeta.FACTORY.createCreateParameterTableTO().eClass(), ElementKind.PARAMETER_TABLE, pkg,
				"twice");
		PTParameterTableCTO cto = loadTable(table);
		// Two variants share the name "same" and differ only in description; saving them is
		// refused.
		for (int i = 0; i < 2; i++) {
			PTParameterVariantTO variant = ParameterMeta.FACTORY.createPTParameterVariantTO();
			variant.setName("same");
			variant.setDescription("d" + i);
			cto.getVariants().add(variant);
		}
		assertThrows(IllegalParameterException.class, () -> pm.saveParameterTable(designer(), list(cto)));

		// a legacy flow whose values belong to a parameter class cannot become a main flow
		String legacy = legacyComposedWith("classValues", pclass, p1, "1");
		assertThrows(OperationNotPossibleException.class,
				() -> pm.convertLegacyMainFlowToMainFlow(designer(), list(legacy), null, pkg, BooleanOrNull.FALSE));

		// a set soft-locked in another client can be neither saved nor deleted
		String flow = newSequence("lockedFlow", ps);
		// ps is soft-locked on behalf of another client. The loaded object from the start of the
		// test is then saved again and must fail.
		lockElsewhere(ps);
		assertThrows(SoftLockException.class, () -> pm.saveParameterSet(designer(), list(loaded)));
		PMTestFlowCTO flowCTO = (PMTestFlowCTO) pm.loadParameterManagedElement(designer(), list(flow)).get(0)
				.getContextResident();
		// All sets are removed from the flow and ps is marked for deletion, so deleting the locked
		// set is refused too.
		flowCTO.getParameterSets().clear();
		flowCTO.getParameterSetsToDelete().add(ps);
		assertThrows(SoftLockException.class, () -> pm.saveParameterManagedElement(designer(), list(flowCTO)));
	}
}
