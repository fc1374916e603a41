/*
 * Drives the properties facade the way the properties panel does: load a property TO for one or
 * more ids, change it, save it, then load it again and compare. setUp creates, as the designer
 * session s, one package with interface Itf holding attributes a1 and a2 and operations o1 and o2,
 * where o1 has arguments x then y. Most tests create their own elements through make, which picks
 * the create TO class by name. The sort tests reorder the shared interface, operation and enum
 * members. The rights, lock and circle tests use extra sessions from reader() and login().
 */
package de.vw.exam.server.bcf.modelling.modul.properties;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.PropertiesLocal;
import de.vw.exam.server.api.view.SessionLocal;
import de.vw.exam.server.api.view.SoftlockLocal;
import de.vw.exam.server.api.view.VariableMappingLocal;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.bcf.modelling.modul.EditorTestBase;
import de.vw.exam.server.shared.common.exception.IllegalOperationException;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.OptimisticLockingException;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.server.shared.common.exception.SoftLockException;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.authorization.AUAssignedRightTO;
import de.vw.exam.shared.ws1.authorization.AUUserRightTO;
import de.vw.exam.shared.ws1.authorization.AuthorizationMeta;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.Confidentiality;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationDiagramType;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;
import de.vw.exam.shared.ws1.basetypes.Mechanism;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.basetypes.TSSGenerator;
import de.vw.exam.shared.ws1.basetypes.TagDefType;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.BrowserMeta;
import de.vw.exam.shared.ws1.browser.UserBrowserTO;
import de.vw.exam.shared.ws1.browser.UserCircleBrowserTO;
import de.vw.exam.shared.ws1.create.CreateAttachmentTO;
import de.vw.exam.shared.ws1.create.CreateCompositionTO;
import de.vw.exam.shared.ws1.create.CreateElementTO;
import de.vw.exam.shared.ws1.create.CreateEventTO;
import de.vw.exam.shared.ws1.create.CreateInterfaceTO;
import de.vw.exam.shared.ws1.create.CreateLegacyTestCaseTO;
import de.vw.exam.shared.ws1.create.CreateMappingClassTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateModelDomainTO;
import de.vw.exam.shared.ws1.create.CreateOperationTO;
import de.vw.exam.shared.ws1.create.CreatePackage;
import de.vw.exam.shared.ws1.create.CreateScriptTO;
import de.vw.exam.shared.ws1.create.CreateSelectionStatementTO;
import de.vw.exam.shared.ws1.create.CreateStereotypeTO;
import de.vw.exam.shared.ws1.create.CreateSynchronizationConfigurationTO;
import de.vw.exam.shared.ws1.create.CreateTagDefinitionTO;
import de.vw.exam.shared.ws1.create.CreateTestCaseTO;
import de.vw.exam.shared.ws1.create.CreateTestSpecToolTO;
import de.vw.exam.shared.ws1.create.CreateVariableMappingTO;
import de.vw.exam.shared.ws1.properties.AssignedRightsTO;
import de.vw.exam.shared.ws1.properties.AttachmentDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.ClassAttributeDetailsTO;
import de.vw.exam.shared.ws1.properties.ClassificationExpressionDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.CompositionDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.DescriptionPropertiesTO;
import de.vw.exam.shared.ws1.properties.DetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.DomainCirclesPropertiesTO;
import de.vw.exam.shared.ws1.properties.DomainRelationItemTO;
import de.vw.exam.shared.ws1.properties.DomainRelationTO;
import de.vw.exam.shared.ws1.properties.EffectiveRightsTO;
import de.vw.exam.shared.ws1.properties.GeneralPropertiesTO;
import de.vw.exam.shared.ws1.properties.OPGeneralTO;
import de.vw.exam.shared.ws1.properties.OperationArgumentPropertiesTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.RelationPropertiesCTO;
import de.vw.exam.shared.ws1.properties.RelationTO;
import de.vw.exam.shared.ws1.properties.StereoTO;
import de.vw.exam.shared.ws1.properties.StereotypeAssignmentTO;
import de.vw.exam.shared.ws1.properties.StereotypeAssignmentsCTO;
import de.vw.exam.shared.ws1.properties.StereotypeDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.TSMetaDataItemTO;
import de.vw.exam.shared.ws1.properties.TagDefTO;
import de.vw.exam.shared.ws1.properties.TagValueTO;
import de.vw.exam.shared.ws1.properties.TestCaseDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.TestSpecToolDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.TestSuiteDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.VariableMappingUsingTO;
import de.vw.exam.shared.ws1.types.FileTO;
import de.vw.exam.shared.ws1.types.devel.NameUtil;
import de.vw.exam.shared.ws1.varmapping.VMImportTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMImportVariableMappingCTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingClassInstanceTO;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the properties panel, called through PropertiesLocal as the client does, on
 * elements created through ModelerLocal.
 */
class PropertiesSessionFacadeTest extends EditorTestBase {

	/**
	 * The designer session id, used by almost every call.
	 */
	static String s;
	static PropertiesLocal props;
	static String pkg;
	/**
	 * Owns a1, a2, op1 and op2, in creation order.
	 */
	static String itf;
	static String a1;
	static String a2;
	static String op1;
	static String op2;
	/**
	 * x and y are the arguments of op1, in that order. op2 gets an argument only in
	 * faultsOfThePropertiesJobs.
	 */
	static String x;
	static String y;

	/** creates an element of the Create&lt;cls&gt;TO class as the designer */
	@SuppressWarnings("unchecked")
	static <T extends CreateElementTO> String make(String cls, ElementKind kind, String parent, String name,
			Consumer<T> init) throws Exception {
		// The EClass is found by name: cls "Interface" gives CreateInterfaceTO. The consumer type
		// T is erased, so init is later called with an instance of that class and must be written
		// for it.
		EClass c = (EClass) CreatePackage.eINSTANCE.getEClassifier("Create" + cls + "TO");
		return create(c, kind, parent, name, (Consumer<CreateElementTO>) init);
	}

	/**
	 * Creates the element with no initializer.
	 */
	static String make(String cls, ElementKind kind, String parent, String name) throws Exception {
		return make(cls, kind, parent, name, null);
	}

	/** @return the user of the session */
	static UserBrowserTO user(String session) throws Exception {
		// Refreshes the session through the session facade and takes its user.
		return facade(SessionLocal.class, "SessionSessionFacade").refreshSession(session).getUser();
	}

	/**
	 * @return a model domain of the kind below the root package, for the circle "everyone", managed
	 *         by a user of it
	 */
	static String domain(String session, ElementKind kind, String name, String... used) throws Exception {
		CreateModelDomainTO to = CreateMeta.FACTORY.createCreateModelDomainTO();
		to.setType(kind);
		// Domains are created directly below the root package.
		to.setContainerElementId(root());
		to.setName(name(name));
		// Circle "A1" is the circle that circlesOfAModelDomain expects first.
		to.getUserCircles().add("A1");
		AUAssignedRightTO owner = AuthorizationMeta.FACTORY.createAUAssignedRightTO();
		// The owner right goes to the user of a fresh "propsowner" login, with view, read, write
		// and manage all set.
		owner.setSubject(user(login("propsowner")));
		owner.setView(true);
		owner.setRead(true);
		owner.setWrite(true);
		owner.setManage(true);
		to.getAssignedRights().add(owner);
		// The used domains become the dependencies that domainRelationBaselines reads back as
		// relations.
		for (String u : used) {
			to.getUsedModelDomains().add(u);
		}
		// Created in the given session; only the first result's id is returned.
		return modeler().createModelDomains(session, list(to)).get(0).getId();
	}

	@BeforeAll
	static void setUp() throws Exception {
		// One designer session is shared by all tests, so every element here has the same last
		// writer.
		s = designer();
		props = facade(PropertiesLocal.class, "PropertiesSessionFacade");
		pkg = newPackage("props");
		itf = make("Interface", ElementKind.INTERFACE, pkg, "Itf");
		a1 = make("Attribute", ElementKind.ATTRIBUTE, itf, "a1");
		a2 = make("Attribute", ElementKind.ATTRIBUTE, itf, "a2");
		op1 = make("Operation", ElementKind.OPERATION_DECLARATION, itf, "o1");
		op2 = make("Operation", ElementKind.OPERATION_DECLARATION, itf, "o2");
		x = make("Argument", ElementKind.ARGUMENT, op1, "x");
		y = make("Argument", ElementKind.ARGUMENT, op1, "y");
	}

	@Test
	void generalPropertiesOfAnElementAndAnArgument() throws Exception {
		String e = make("Interface", ElementKind.INTERFACE, pkg, "Gen");
		// An element and an argument are loaded in one call, and the result keeps that order.
		List<GeneralPropertiesTO> gs = props.loadGeneral(s, list(e, x));
		assertEquals(list(e, x), ids(gs));
		for (GeneralPropertiesTO g : gs) {
			assertFalse(g.isDeprecated());
			// Every loaded element is marked deprecated with a replacement text.
			g.setDeprecated(true);
			g.setReplacementText("use Other");
		}
		// The confidentiality change is made only on the first element and checked only on it.
		gs.get(0).setConfidentiality(Confidentiality.CONFIDENTIAL);
		props.saveGeneral(s, gs);
		List<GeneralPropertiesTO> back = props.loadGeneral(s, list(e, x));
		for (GeneralPropertiesTO g : back) {
			assertTrue(g.isDeprecated());
			assertEquals("use Other", g.getReplacementText());
		}
		assertEquals(Confidentiality.CONFIDENTIAL, back.get(0).getConfidentiality());
		// The last writer is recorded as the designer's qualified account name.
		assertEquals("SYSTEM\\designer", back.get(0).getLastWriteBy());
	}

	@Test
	void descriptionRoundTrip() throws Exception {
		String e = make("Interface", ElementKind.INTERFACE, pkg, "Descr");
		// Each of the three text fields is set and must come back unchanged.
		DescriptionPropertiesTO d = props.loadDescription(s, list(e)).get(0);
		d.setBeschreibung("Beschreibung");
		d.setDescription("Description");
		d.setHistory("History");
		props.saveDescription(s, list(d));
		DescriptionPropertiesTO back = props.loadDescription(s, list(e)).get(0);
		assertEquals("Beschreibung", back.getBeschreibung());
		assertEquals("Description", back.getDescription());
		assertEquals("History", back.getHistory());
	}

	/** @return a new stereotype for interfaces and its string tag definition */
	static String[] stereotypeWithTag(String stereotype, String tag) throws Exception {
		// The stereotype applies to interfaces only, so it can be assigned to the interfaces in
		// these tests.
		String st = make("Stereotype", ElementKind.STEREOTYPE, pkg, stereotype,
				(CreateStereotypeTO t) -> t.getApplicableTo().add(ElementKind.INTERFACE));
		// A string tag definition with an empty default, owned by the new stereotype. The method
		// returns the stereotype id and then the tag id.
		String td = make("TagDefinition", ElementKind.TAG_DEFINITION, pkg, tag, (CreateTagDefinitionTO t) -> {
			t.setTagDefType(TagDefType.STRING);
			t.setStereotypeId(st);
			t.setDefaultValue("");
		});
		return new String[] { st, td };
	}

	@Test
	void stereotypeWithTagValueAssigned() throws Exception {
		String[] stTd = stereotypeWithTag("Marked", "level");
		String st = stTd[0];
		String td = stTd[1];
		String e = make("Interface", ElementKind.INTERFACE, pkg, "Stereo");
		StereotypeAssignmentsCTO cto = (StereotypeAssignmentsCTO) props.loadAssignedStereotypes(s, list(e)).get(0)
				.getContextResident();
		assertTrue(cto.getAssignedStereotypes().isEmpty());
		StereotypeAssignmentTO sa = PropertiesMeta.FACTORY.createStereotypeAssignmentTO();
		StereoTO stereo = PropertiesMeta.FACTORY.createStereoTO();
		stereo.setId(st);
		sa.setStereotype(stereo);
		TagValueTO tv = PropertiesMeta.FACTORY.createTagValueTO();
		// The tag TO is the string variant, matching the tag definition's STRING type.
		TagDefTO tagDef = PropertiesMeta.FACTORY.createTagDefinitionStringTO();
		tagDef.setId(td);
		tv.setTagDef(tagDef);
		tv.setValue(NameUtil.createSimpleStringTO("high"));
		sa.getValues().add(tv);
		cto.getAssignedStereotypes().add(sa);
		// The assigned stereotype also becomes the icon stereotype.
		cto.setIconStereotypeId(st);
		// The save returns the elements it changed, here only e.
		assertEquals(list(e), ids(props.saveAssignedStereotypes(s, list(cto))));
		StereotypeAssignmentsCTO back = (StereotypeAssignmentsCTO) props.loadAssignedStereotypes(s, list(e)).get(0)
				.getContextResident();
		assertEquals(st, back.getIconStereotypeId());
		StereotypeAssignmentTO assigned = back.getAssignedStereotypes().get(0);
		assertEquals(st, assigned.getStereotype().getId());
		assertEquals("high", assigned.getValues().get(0).getValue().getDisplayText());
	}

	/** new values for the details of each kind: feature name, value */
	static final Map<ElementKind, Object[]> CHANGES = new EnumMap<>(ElementKind.class);
	static {
		CHANGES.put(ElementKind.PACKAGE, new Object[] { "syncId", "S1", "externalBaselineId", "B1" });
		CHANGES.put(ElementKind.INTERFACE, new Object[] { "interfaceGroup", "G1" });
		CHANGES.put(ElementKind.ATTRIBUTE, new Object[] { "defaultValue", "7", "pyType", PythonType.INT });
		CHANGES.put(ElementKind.OPERATION_DECLARATION, new Object[] { "defaultStepText", "step", "defaultDocInReport", true });
		CHANGES.put(ElementKind.OPERATION_IMPLEMENTATION, new Object[] { "defaultStepText", "run step" });
		CHANGES.put(ElementKind.ARGUMENT, new Object[] { "defaultValue", "3", "mechanism", Mechanism.OUT });
		CHANGES.put(ElementKind.ENUM_LITERAL, new Object[] { "defaultValue", "42" });
		CHANGES.put(ElementKind.EVENT_STATUS_VARIABLE, new Object[] { "pyType", PythonType.FLOAT });
		CHANGES.put(ElementKind.MAPPING_CLASS, new Object[] { "routed", true, "busId", "bus1" });
		CHANGES.put(ElementKind.MAPPING_VARIABLE, new Object[] { "busId", "bus2" });
		CHANGES.put(ElementKind.ARTIFICIAL_OPERATION, new Object[] {});
		CHANGES.put(ElementKind.PARAMETER, new Object[] { "defaultValue", "5", "pyType", PythonType.INT });
		CHANGES.put(ElementKind.STEREOTYPE, new Object[] {});
		CHANGES.put(ElementKind.TAG_DEFINITION, new Object[] { "defaultValue", "normal" });
		CHANGES.put(ElementKind.TEST_CASE, new Object[] { "defaultStepText", "tc step" });
		CHANGES.put(ElementKind.LEGACY_TEST_CASE, new Object[] { "defaultStepText", "ltc step" });
		CHANGES.put(ElementKind.ADMIN_CASE, new Object[] { "defaultStepText", "ac step" });
		CHANGES.put(ElementKind.TEST_SEQUENCE, new Object[] { "defaultStepText", "ts step" });
		CHANGES.put(ElementKind.TEST_ACTIVITY, new Object[] { "defaultStepText", "ta step" });
		CHANGES.put(ElementKind.SEQUENCE_DIAGRAM, new Object[] { "showLifelineFullnames", BooleanOrNull.TRUE });
		CHANGES.put(ElementKind.ACTIVITY_DIAGRAM, new Object[] { "showActionClassnames", BooleanOrNull.TRUE });
		CHANGES.put(ElementKind.ATTACHMENT, new Object[] { "fileType", "csv" });
		CHANGES.put(ElementKind.SCRIPT, new Object[] { "group", "grp2" });
		CHANGES.put(ElementKind.SELECTION_STATEMENT, new Object[] {});
		CHANGES.put(ElementKind.COMPOSITION, new Object[] {});
		CHANGES.put(ElementKind.RELATION_DIAGRAM, new Object[] { "showClassAttributes", BooleanOrNull.TRUE });
		CHANGES.put(ElementKind.VARIABLE_MAPPING, new Object[] { "category", "Cat" });
		CHANGES.put(ElementKind.TEST_SUITE, new Object[] {});
		CHANGES.put(ElementKind.TEST_GROUP, new Object[] { "defaultRuns", 3 });
		CHANGES.put(ElementKind.TEST_SPEC_TOOL, new Object[] { "url", "http://tss", "options", "-v" });
		CHANGES.put(ElementKind.SYNCHRONIZATION_CONFIGURATION, new Object[] { "generator", TSSGenerator.TFS });
	}

	@Test
	void detailsOfEveryKindSavedAndReloaded() throws Exception {
		String p = newPackage("props details");
		// ids is grown below, so it must be a modifiable list.
		List<String> ids = list(p, itf, a1, op1, x);
		String impl = make("ImplementationClass", ElementKind.IMPLEMENTATION_CLASS, p, "Impl");
		String run = make("Operation", ElementKind.OPERATION_IMPLEMENTATION, impl, "run",
				(CreateOperationTO t) -> t.setImplementationType(ImplementationType.SD));
		ids.add(run);
		// A diagram has no id of its own here: it is addressed as the owner's id, "~", and the
		// diagram kind's name.
		ids.add(run + "~" + ElementKind.SEQUENCE_DIAGRAM.getName());
		String en = make("Enum", ElementKind.ENUM, p, "En");
		ids.add(make("Literal", ElementKind.ENUM_LITERAL, en, "L1"));
		String ev = make("Event", ElementKind.EVENT, p, "Ev", (CreateEventTO t) -> t.setBaseId(""));
		ids.add(make("EventStatusVariable", ElementKind.EVENT_STATUS_VARIABLE, ev, "esv"));
		String mc = make("MappingClass", ElementKind.MAPPING_CLASS, p, "Mc", (CreateMappingClassTO t) -> t.setBusId(""));
		ids.add(mc);
		ids.add(make("MappingVariable", ElementKind.MAPPING_VARIABLE, mc, "mv"));
		// The mapping class comes with an operation that no call here created, so its id is read
		// from loadClassOperations.
		ids.add(props.loadClassOperations(s, list(mc)).get(0).getOperations().get(0).getId());
		String pc = make("ParameterClass", ElementKind.PARAMETER_CLASS, p, "Pc");
		ids.add(make("Parameter", ElementKind.PARAMETER, pc, "par"));
		String st = make("Stereotype", ElementKind.STEREOTYPE, p, "St");
		ids.add(st);
		ids.add(make("TagDefinition", ElementKind.TAG_DEFINITION, p, "td", (CreateTagDefinitionTO t) -> {
			t.setTagDefType(TagDefType.STRING);
			t.setStereotypeId(st);
			t.setDefaultValue("low");
		}));
		String tc = make("TestCase", ElementKind.TEST_CASE, p, "Tc", (CreateTestCaseTO t) -> {
			t.setTestCaseId("");
			t.setDiagramType(ImplementationDiagramType.AD);
		});
		ids.add(tc);
		ids.add(tc + "~" + ElementKind.ACTIVITY_DIAGRAM.getName());
		// Each id below is added in creation order, which loadDetails must keep.
		ids.add(make("LegacyTestCase", ElementKind.LEGACY_TEST_CASE, p, "Ltc", (CreateLegacyTestCaseTO t) -> t.setTestCaseId("")));
		ids.add(make("AdminCase", ElementKind.ADMIN_CASE, p, "Ac"));
		ids.add(make("TestSequence", ElementKind.TEST_SEQUENCE, p, "Ts"));
		ids.add(make("TestActivity", ElementKind.TEST_ACTIVITY, p, "Ta"));
		ids.add(make("Attachment", ElementKind.ATTACHMENT, p, "Att", (CreateAttachmentTO t) -> t.setFileType("txt")));
		ids.add(make("Script", ElementKind.SCRIPT, p, "Scr", (CreateScriptTO t) -> {
			t.setFileType("groovy");
			t.setGroup("grp1");
		}));
		ids.add(make("SelectionStatement", ElementKind.SELECTION_STATEMENT, p, "Sel", (CreateSelectionStatementTO t) -> {
			t.setFileType("txt");
			t.setExpression("true");
		}));
		ids.add(make("Composition", ElementKind.COMPOSITION, p, "Comp", (CreateCompositionTO t) -> t.setTestFlow(tc)));
		ids.add(make("RelationDiagram", ElementKind.RELATION_DIAGRAM, p, "Rd"));
		ids.add(make("VariableMapping", ElementKind.VARIABLE_MAPPING, p, "Vm"));
		String suite = make("TestSuite", ElementKind.TEST_SUITE, p, "Suite");
		ids.add(suite);
		ids.add(make("TestGroup", ElementKind.TEST_GROUP, suite, "Grp"));
		String tool = make("TestSpecTool", ElementKind.TEST_SPEC_TOOL, p, "Tool", (CreateTestSpecToolTO t) -> t.setAdapter("DOORS"));
		ids.add(tool);
		ids.add(make("SynchronizationConfiguration", ElementKind.SYNCHRONIZATION_CONFIGURATION, p, "Sync",
				(CreateSynchronizationConfigurationTO t) -> t.setTestSpecToolId(tool)));

		List<DetailsPropertiesTO> details = props.loadDetails(s, ids);
		// loadDetails returns one details TO per id in the same order.
		assertEquals(ids, ids(details));
		for (DetailsPropertiesTO d : details) {
			Object[] change = CHANGES.get(d.getType());
			// A kind missing from CHANGES fails here with its id and kind in the message.
			assertTrue(change != null, d.getId() + " " + d.getType());
			// The index steps by two over the name/value pairs; an empty array skips the loop.
			for (int i = 0; i < change.length; i += 2) {
				// The feature is looked up by name on the TO's own EClass, so the name must exist
				// on that kind's details class.
				d.eSet(d.eClass().getEStructuralFeature((String) change[i]), change[i + 1]);
			}
			// Changes not expressed by name/value pairs: the stereotype gains TEST_CASE and a
			// background colour, the suite gains an own metadata item, and the test case gets a
			// test case id expression.
			if (d instanceof StereotypeDetailsPropertiesTO) {
				((StereotypeDetailsPropertiesTO) d).getApplicableTo().add(ElementKind.TEST_CASE);
				((StereotypeDetailsPropertiesTO) d).getViewData().setBgColor("#00ff00");
			} else if (d instanceof TestSuiteDetailsPropertiesTO) {
				TSMetaDataItemTO meta = PropertiesMeta.FACTORY.createTSMetaDataOwnItemTO();
				meta.setKey("owner");
				meta.setValue("tester");
				((TestSuiteDetailsPropertiesTO) d).getMetadata().add(meta);
			} else if (d.getType() == ElementKind.TEST_CASE) {
				((TestCaseDetailsPropertiesTO) d).setTestCaseId(expr("TC-1"));
			}
		}
		// the expression of a selection statement is saved through the classification facade
		details.removeIf(d -> d.getType() == ElementKind.SELECTION_STATEMENT);
		props.saveDetails(s, details);
		// The reload still asks for every id, including the selection statement that was not
		// saved.
		List<DetailsPropertiesTO> back = props.loadDetails(s, ids);
		// The map keeps the last details TO seen for each kind and serves the special checks
		// below.
		Map<ElementKind, DetailsPropertiesTO> byKind = new EnumMap<>(ElementKind.class);
		for (DetailsPropertiesTO d : back) {
			byKind.put(d.getType(), d);
			Object[] change = CHANGES.get(d.getType());
			for (int i = 0; i < change.length; i += 2) {
				EStructuralFeature f = d.eClass().getEStructuralFeature((String) change[i]);
				// The message names the kind and the feature that did not survive the save.
				assertEquals(change[i + 1], d.eGet(f), d.getType() + "." + change[i]);
			}
		}
		StereotypeDetailsPropertiesTO std = (StereotypeDetailsPropertiesTO) byKind.get(ElementKind.STEREOTYPE);
		assertTrue(std.getApplicableTo().contains(ElementKind.TEST_CASE));
		assertEquals("#00ff00", std.getViewData().getBgColor());
		TestSuiteDetailsPropertiesTO ts = (TestSuiteDetailsPropertiesTO) byKind.get(ElementKind.TEST_SUITE);
		assertTrue(ts.getMetadata().stream().anyMatch(m -> "owner".equals(m.getKey()) && "tester".equals(m.getValue())));
		assertEquals("TC-1", ((TestCaseDetailsPropertiesTO) byKind.get(ElementKind.TEST_CASE)).getTestCaseId().getDisplayText());
		assertEquals(tc, ((CompositionDetailsPropertiesTO) byKind.get(ElementKind.COMPOSITION)).getTestFlow().getId());
		// The selection statement's expression is still "true", the value it was created with.
		assertEquals("true", ((ClassificationExpressionDetailsPropertiesTO) byKind.get(ElementKind.SELECTION_STATEMENT))
				.getExpression().getDisplayText());
	}

	@Test
	void relationsOfAnInterface() throws Exception {
		String base = make("Interface", ElementKind.INTERFACE, pkg, "Base");
		String derived = make("Interface", ElementKind.INTERFACE, pkg, "Derived",
				(CreateInterfaceTO t) -> t.getBaseInterfaceIds().add(base));
		// The derived interface has an outgoing relation to its base.
		RelationPropertiesCTO out = (RelationPropertiesCTO) props.loadRelations(s, list(derived)).get(0).getContextResident();
		RelationTO rel = out.getRelations().stream().filter(r -> !r.isIncoming()).findFirst().get();
		assertEquals(list(base), ids(rel.getReferenced()));
		// The base shows the same link as an incoming relation back to the derived interface.
		RelationPropertiesCTO in = (RelationPropertiesCTO) props.loadRelations(s, list(base)).get(0).getContextResident();
		rel = in.getRelations().stream().filter(RelationTO::isIncoming).findFirst().get();
		assertEquals(list(derived), ids(rel.getReferenced()));
	}

	@Test
	void relationsOfAStereotypedInterfaceAndOfATagDefinition() throws Exception {
		String[] stTd = stereotypeWithTag("Rel", "relTag");
		String base = make("Interface", ElementKind.INTERFACE, pkg, "StereoBase");
		String e = make("Interface", ElementKind.INTERFACE, pkg, "StereoDerived",
				(CreateInterfaceTO t) -> t.getBaseInterfaceIds().add(base));
		StereotypeAssignmentsCTO cto = (StereotypeAssignmentsCTO) props.loadAssignedStereotypes(s, list(e)).get(0)
				.getContextResident();
		StereotypeAssignmentTO sa = PropertiesMeta.FACTORY.createStereotypeAssignmentTO();
		sa.setStereotype(PropertiesMeta.FACTORY.createStereoTO());
		sa.getStereotype().setId(stTd[0]);
		cto.getAssignedStereotypes().add(sa);
		props.saveAssignedStereotypes(s, list(cto));
		// The interface and the tag definition are loaded in one call, and the results come back
		// in that order.
		List<RefContextTO> contexts = props.loadRelations(s, list(e, stTd[1]));
		// the stereotype and its tag definition are no relationship: only the base interface is shown
		List<RelationTO> relations = ((RelationPropertiesCTO) contexts.get(0).getContextResident()).getRelations();
		assertEquals(1, relations.size());
		assertEquals(RelationshipKind.INHERITANCE, relations.get(0).getRelation());
		assertEquals(list(base), ids(relations.get(0).getReferenced()));
		// The tag definition shows no relations.
		assertTrue(((RelationPropertiesCTO) contexts.get(1).getContextResident()).getRelations().isEmpty());
	}

	@Test
	void classAttributesSorted() throws Exception {
		// the literals of an enum keep their order (attributes of an interface have none)
		String en = make("Enum", ElementKind.ENUM, pkg, "Colour");
		String red = make("Literal", ElementKind.ENUM_LITERAL, en, "RED");
		String blue = make("Literal", ElementKind.ENUM_LITERAL, en, "BLUE");
		// Before sorting, the literals come back in creation order.
		assertEquals(list(red, blue), ids(props.loadClassAttributes(s, list(en)).get(0).getAttributes()));
		// The sort returns the new order and also stores it, as the reload shows.
		List<ClassAttributeDetailsTO> sorted = props.sortClassAttributes(s, list(blue, red), en).getAttributes();
		assertEquals(list(blue, red), ids(sorted));
		assertEquals(list(blue, red), ids(props.loadClassAttributes(s, list(en)).get(0).getAttributes()));
		// The interface's attributes keep creation order.
		assertEquals(list(a1, a2), ids(props.loadClassAttributes(s, list(itf)).get(0).getAttributes()));
	}

	@Test
	void classOperationsSorted() throws Exception {
		assertEquals(list(op1, op2), ids(props.loadClassOperations(s, list(itf)).get(0).getOperations()));
		// The new operation order is stored and stays in place for the rest of the run.
		props.sortClassOperations(s, list(op2, op1), itf);
		assertEquals(list(op2, op1), ids(props.loadClassOperations(s, list(itf)).get(0).getOperations()));
	}

	@Test
	void operationArgumentsSorted() throws Exception {
		List<OperationArgumentPropertiesTO> args = props.loadOperationArguments(s, list(op1)).get(0).getArguments();
		assertEquals(list(x, y), ids(args));
		assertEquals(list(y, x), ids(props.sortOperationArguments(s, list(y, x), op1).getArguments()));
		assertEquals(list(y, x), ids(props.loadOperationArguments(s, list(op1)).get(0).getArguments()));
		// The arguments are put back in the order x, y that setUp gave them.
		props.sortOperationArguments(s, list(x, y), op1);
	}

	@Test
	void rightsGivenToAUserLetHimWrite() throws Exception {
		String p = newPackage("props rights");
		String e = make("Interface", ElementKind.INTERFACE, p, "Guarded");
		String r = reader();
		UserBrowserTO user = user(r);
		DescriptionPropertiesTO d = props.loadDescription(r, list(e)).get(0);
		d.setDescription("by the reader");
		// Before any right is given, the reader cannot save the description.
		assertThrows(ServerFaultException.class, () -> props.saveDescription(r, list(d)));

		// The right is given on the package p, not on the interface.
		AssignedRightsTO rights = props.loadRights(s, list(p)).get(0);
		AUAssignedRightTO right = AuthorizationMeta.FACTORY.createAUAssignedRightTO();
		// The subject is a copy of the user TO, not the TO itself.
		right.setSubject(EcoreUtil.copy(user));
		right.setView(true);
		right.setRead(true);
		right.setWrite(true);
		rights.getUserRights().add(right);
		AssignedRightsTO saved = props.saveRights(s, list(rights)).get(0);
		AUUserRightTO stored = saved.getUserRights().stream().filter(u -> u.getSubject().getId().equals(user.getId()))
				.findFirst().get();
		// The stored right has write but not manage, as set above.
		assertTrue(stored.isWrite() && !stored.isManage());

		EffectiveRightsTO eff = props.loadEffectiveRights(s, list(e)).get(0);
		AUUserRightTO effective = eff.getUserRights().stream().filter(u -> u.getSubject().getId().equals(user.getId()))
				.findFirst().get();
		// On the interface the write right is only inherited from p, not assigned directly.
		assertTrue(!effective.isWrite() && effective.isWriteInherited());
		// With the inherited write right, the reader's save now succeeds.
		props.saveDescription(r, list(props.loadDescription(r, list(e)).get(0)));
	}

	@Test
	void circlesOfAModelDomain() throws Exception {
		String lib = domain(s, ElementKind.LIBRARY, "props circles");
		DomainCirclesPropertiesTO dc = props.loadDomainUserCircles(s, list(lib)).get(0);
		// The new domain starts with the circle "A1" that domain() adds.
		assertEquals(list("A1"), ids(dc.getCircles()));
		UserCircleBrowserTO support = BrowserMeta.FACTORY.createUserCircleBrowserTO();
		support.setId("A2");
		dc.getCircles().add(support);
		// The save returns both circles.
		DomainCirclesPropertiesTO back = props.saveDomainUserCircles(s, list(dc)).get(0);
		assertEquals(2, back.getCircles().size());
		back.getCircles().clear();
		// A domain left with no circle is refused.
		assertThrows(OperationNotPossibleException.class, () -> props.saveDomainUserCircles(s, list(back)));
	}

	/** @return the baseline range of the domain's dependency as the relations show it */
	static List<String> baselines(String domain) throws Exception {
		RelationPropertiesCTO cto = (RelationPropertiesCTO) props.loadRelations(s, list(domain)).get(0).getContextResident();
		// Takes the first domain relation and its first referenced domain. The returned list is
		// the referenced id, then the minimum and maximum baseline names, which are null when no
		// range is set.
		DomainRelationItemTO item = cto.getRelations().stream().filter(DomainRelationTO.class::isInstance)
				.map(r -> ((DomainRelationTO) r).getReferencedDomains().get(0)).findFirst().get();
		return Arrays.asList(item.getReferenced().getId(), item.getMinBaselineName(), item.getMaxBaselineName());
	}

	@Test
	void domainRelationBaselines() throws Exception {
		String lib = domain(s, ElementKind.LIBRARY, "props used");
		String logic = domain(s, ElementKind.TEST_LOGIC, "props using", lib);
		// A new dependency has no baseline range.
		assertEquals(Arrays.asList(lib, null, null), baselines(logic));
		// The minimum is set to the latest published version and the maximum to the latest
		// version.
		RelationPropertiesCTO cto = props.editDomainRelationBaselines(s, logic, list(lib),
				VersionPickerKind.LATEST_PUBLISHED, VersionPickerKind.LATEST);
		DomainRelationItemTO item = ((DomainRelationTO) cto.getRelations().get(0)).getReferencedDomains().get(0);
		assertEquals(lib, item.getReferenced().getId());
		// Through loadRelations the names carry the " [Main]" suffix. The item returned by the
		// edit shows them without it.
		assertEquals(Arrays.asList(lib, "Latest Published [Main]", "Latest [Main]"), baselines(logic));
		// the range as loaded, saved back unchanged, keeps its limits
		assertEquals(Arrays.asList("Latest Published", "Latest"), Arrays.asList(item.getMinBaselineName(), item.getMaxBaselineName()));
		// Saving the returned item unchanged keeps the range.
		props.saveDomainRelation(s, logic, list(item));
		assertEquals(Arrays.asList(lib, "Latest Published [Main]", "Latest [Main]"), baselines(logic));
		// a range given by the baselines themselves
		DomainRelationItemTO range = PropertiesMeta.FACTORY.createDomainRelationItemTO();
		BrowserElementTO ref = BrowserMeta.FACTORY.createBrowserElementTO();
		ref.setId(lib);
		range.setReferenced(ref);
		// An item that names only the domain, with no baselines, clears the range again.
		props.saveDomainRelation(s, logic, list(range));
		assertEquals(Arrays.asList(lib, null, null), baselines(logic));
	}

	@Test
	void objectGeneralOfTheModelConfiguration() throws Exception {
		// The model configuration's id is read from the designer's refreshed session.
		String config = facade(SessionLocal.class, "SessionSessionFacade").refreshSession(s).getModelConfig().getId();
		OPGeneralTO g = props.loadObjectGeneral(s, config);
		g.setDescription("configured by the properties test");
		assertEquals("configured by the properties test", props.saveObjectGeneral(s, g).getDescription());
		assertEquals("configured by the properties test", props.loadObjectGeneral(s, config).getDescription());
	}

	@Test
	void mappingsUsingAMappingVariable() throws Exception {
		String p = newPackage("props mappings");
		String mapping = make("VariableMapping", ElementKind.VARIABLE_MAPPING, p, "Hil",
				(CreateVariableMappingTO t) -> t.setCategory("HIL"));
		// the mapping row is imported as a client does (the mapping class and variable are created)
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VariableMapping><Category>HIL</Category>"
				+ "<Mapping mappingClassName=\"Engine\" mappingVariableName=\"speed\"><ShortName>speed</ShortName>"
				+ "<SimulationVariable>sim.speed</SimulationVariable><Unit>rpm</Unit><Description>d</Description>"
				+ "</Mapping></VariableMapping>";
		// The XML describes one mapping row for class Engine and variable speed; file wraps the
		// bytes under a file name.
		FileTO file = file("import.vmx.xml", xml.getBytes(UTF_8));
		VariableMappingLocal vm = facade(VariableMappingLocal.class, "VariableMappingSessionFacade");
		// The import plan is made by a job. awaitJob waits for the job, and its result is a
		// context whose resident is the plan.
		VMImportVariableMappingCTO plan = (VMImportVariableMappingCTO) ((RefContextTO) awaitJob(s,
				vm.createImportTasks(s, mapping, file)).getJobResult()).getContextResident();
		// The update task and every class and variable task of the plan are collected, so the
		// import runs all of them.
		List<VMImportTaskTO> tasks = new BasicEList<>();
		tasks.add(plan.getUpdateTask());
		for (VMMappingClassInstanceTO cls : plan.getClasses()) {
			tasks.addAll(cls.getTasks());
			cls.getVariables().forEach(v -> tasks.addAll(v.getTasks()));
		}
		awaitJob(s, vm.importVariableMapping(s, mapping, tasks));
		// the import puts new mapping classes into a new package beside the mapping
		String imported = modeler().getBrowserChildren(s, list(ElementKind.PACKAGE), p).get(0).getId();
		String engine = modeler().getBrowserChildren(s, list(ElementKind.MAPPING_CLASS), imported).get(0).getId();
		String speed = modeler().getBrowserChildren(s, list(ElementKind.MAPPING_VARIABLE), engine).get(0).getId();

		// The first mapping that uses speed is the imported mapping, with the simulation variable
		// and unit from the XML.
		VariableMappingUsingTO row = props.loadMappings(s, list(speed)).get(0).getMappings().get(0);
		assertEquals(mapping, row.getId());
		assertEquals("sim.speed", row.getSimulationVariable());
		assertEquals("rpm", row.getUnit());
	}

	@Test
	void faultsOfThePropertiesJobs() throws Exception {
		// unknown element, wrong id kinds
		assertThrows(NonExistentElementException.class, () -> props.loadGeneral(s, list("I999999")));
		GeneralPropertiesTO branch = PropertiesMeta.FACTORY.createGeneralPropertiesTO();
		// The id "B1" is not an element id; saving general properties under it is an illegal
		// operation.
		branch.setId("B1");
		assertThrows(IllegalOperationException.class, () -> props.saveGeneral(s, list(branch)));
		// a stale lock version
		DescriptionPropertiesTO d = props.loadDescription(s, list(a1)).get(0);
		// A saved copy moves the stored version on, so saving the original TO with its older
		// version fails. The same happens for the general properties of a2.
		props.saveDescription(s, list(EcoreUtil.copy(d)));
		assertThrows(OptimisticLockingException.class, () -> props.saveDescription(s, list(d)));
		GeneralPropertiesTO g = props.loadGeneral(s, list(a2)).get(0);
		props.saveGeneral(s, list(EcoreUtil.copy(g)));
		assertThrows(OptimisticLockingException.class, () -> props.saveGeneral(s, list(g)));
		// an element soft-locked by another session
		String locker = login("propslocker", "SYSTEM").getSessionId();
		SoftlockLocal locks = facade(SoftlockLocal.class, "SoftlockSessionFacade");
		// The other session locks op1. Saving general properties of its argument x is then
		// refused.
		locks.acquire(locker, list(op1));
		try {
			assertThrows(SoftLockException.class, () -> props.saveGeneral(s, props.loadGeneral(s, list(x))));
		} finally {
			// The lock is released even if the assertion fails, so op1 and x stay usable.
			locks.release(locker, list(op1));
		}
		// details: the adapter of a test spec tool stays, a file extension holds letters and digits only
		String tool = make("TestSpecTool", ElementKind.TEST_SPEC_TOOL, pkg, "Tool", (CreateTestSpecToolTO t) -> t.setAdapter("DOORS"));
		TestSpecToolDetailsPropertiesTO td = (TestSpecToolDetailsPropertiesTO) props.loadDetails(s, list(tool)).get(0);
		// The tool was created with one adapter; switching it to another on save is refused.
		td.setAdapter("TSS");
		assertThrows(OperationNotPossibleException.class, () -> props.saveDetails(s, list(td)));
		String att = make("Attachment", ElementKind.ATTACHMENT, pkg, "Att", (CreateAttachmentTO t) -> t.setFileType("txt"));
		AttachmentDetailsPropertiesTO ad = (AttachmentDetailsPropertiesTO) props.loadDetails(s, list(att)).get(0);
		// "t.x" contains a dot, which is not a letter or digit.
		ad.setFileType("t.x");
		assertThrows(IllegalParameterException.class, () -> props.saveDetails(s, list(ad)));
		// argument order: wrong count, an argument of another operation
		assertThrows(IllegalParameterException.class, () -> props.sortOperationArguments(s, list(x), op1));
		String z = make("Argument", ElementKind.ARGUMENT, op2, "z");
		// z belongs to op2, so it cannot take part in op1's order.
		assertThrows(IllegalParameterException.class, () -> props.sortOperationArguments(s, list(x, z), op1));
		// functional rights of the user with the role USE only
		String r = reader();
		// The reader may not load domain circles or save rights.
		assertThrows(OperationAuthorizationException.class, () -> props.loadDomainUserCircles(r, list(pkg)));
		assertThrows(OperationAuthorizationException.class, () -> props.saveRights(r, list(props.loadRights(r, list(pkg)).get(0))));
		RefContextTO c = props.loadRelations(r, list(itf)).get(0);
		// The reader may load relations, but the loaded view is not writable.
		assertFalse(((RelationPropertiesCTO) c.getContextResident()).isWritable());
	}
}
