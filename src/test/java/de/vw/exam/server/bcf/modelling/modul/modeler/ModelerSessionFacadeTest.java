/*
 * Tests the modeler session facade end to end: browsing, lookup by id, UUID, fullname and
 * test-case id, creating elements and relations, test-case state and variants, duration import,
 * attachments, execution-structure exports, domain deletion, and the refusal and error paths. The
 * static sessions and the "ModelerDomain" domain are set once in setUp and shared by every test.
 * Each test works under its own uniquely named package from pkg, so the tests do not see each
 * other's children even though they share the domain and the store. Requests are built by cto from
 * the EMF create package and sent as admin. Results are checked by display names, element kinds or
 * direct SQL through value and count. Long operations return a job number that awaitJob or
 * awaitFileJob resolves, and assertThrows around such a call expects a job fault to come out as
 * the named exception.
 */
package de.vw.exam.server.bcf.modelling.modul.modeler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.ModelerLocal;
import de.vw.exam.server.api.view.RefactoringLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.common.exception.ParentKindMismatchException;
import de.vw.exam.server.shared.common.exception.ElementKindMismatchException;
import de.vw.exam.server.shared.common.exception.IllegalOperationException;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.shared.ws1.anyeditor.ElementPairsCTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.basetypes.TagDefType;
import de.vw.exam.shared.ws1.basetypes.TestCaseState;
import de.vw.exam.shared.ws1.basetypes.TestGroupType;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.TestCaseBrowserTO;
import de.vw.exam.shared.ws1.create.CreateArgumentTO;
import de.vw.exam.shared.ws1.create.CreateAttachmentTO;
import de.vw.exam.shared.ws1.create.CreateClassificationExpressionTO;
import de.vw.exam.shared.ws1.create.CreateElementTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateModelDomainTO;
import de.vw.exam.shared.ws1.create.CreatePackage;
import de.vw.exam.shared.ws1.create.CreateSynchronizationConfigurationTO;
import de.vw.exam.shared.ws1.create.CreateTagDefinitionTO;
import de.vw.exam.shared.ws1.create.CreateTestCampaignTO;
import de.vw.exam.shared.ws1.create.CreateTestCaseTO;
import de.vw.exam.shared.ws1.create.CreateTestSuiteTO;
import de.vw.exam.shared.ws1.model.FoundElementTO;
import de.vw.exam.shared.ws1.model.GroupedBrowserElementTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.RelationPropertiesCTO;
import de.vw.exam.shared.ws1.properties.RelationTO;
import de.vw.exam.shared.ws1.properties.TSMetaDataOwnItemTO;
import de.vw.exam.shared.ws1.types.FileTO;
import de.vw.exam.shared.ws1.types.FullnameTO;
import de.vw.exam.shared.ws1.types.StatusTO;
import de.vw.exam.shared.ws1.types.TestCaseDurationInfoByFullNameTO;
import de.vw.exam.shared.ws1.types.TestCaseDurationInfoByTestCaseIDTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.emf.ecore.EClass;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Builds on ServerTestBase, which supplies the sessions, createDomain, awaitJob, value, file, ids
 * and facade used here.
 */
public class ModelerSessionFacadeTest extends ServerTestBase {

	/**
	 * The facade under test. It is static so the helpers and every test share one instance after
	 * setUp.
	 */
	public static ModelerLocal modeler;
	/** session of a system user: every functional and data right */
	public static String admin;
	/** session of a plain user: role USE, the rights of circle "everyone" (root visible/readable) */
	public static String reader;
	/**
	 * The root element's id. Listing its browser children shows the model domains and the fixed
	 * top entries, and elements created under it lie outside any domain.
	 */
	public static String root;
	/**
	 * Id of the test-logic domain "ModelerDomain". Every pkg package is created under it, so
	 * fullnames in these tests start with "ModelerDomain.".
	 */
	public static String domain;

	/**
	 * The fields are static and public, so the admin check turns a second run into a no-op. A
	 * second run would otherwise try to create "ModelerDomain" again, and a later test expects
	 * that duplicate to be refused with OperationNotPossibleException.
	 */
	@BeforeAll
	public static void setUp() throws Exception {
		if (admin != null) {
			return;
		}
		modeler = modeler();
		admin = designer();
		root = root();
		reader = reader();
		// The domain is created last because it needs the admin session obtained just before.
		domain = createDomain(admin, ElementKind.TEST_LOGIC, "ModelerDomain").getId();
	}

	// ---- helpers ------------------------------------------------------------------------------

	/** a create request of the create TO class named, e.g. "Interface" for CreateInterfaceTO */
	public static <T extends CreateElementTO> T cto(String cls, ElementKind kind, String parent, String name) {
		// Looks up the EClass named "Create" + cls + "TO" in CreatePackage and instantiates it
		// through the factory. For example, cto("TestSuite", TEST_SUITE, p, "S1") yields a
		// CreateTestSuiteTO. The cast is unchecked, so asking for the wrong T fails only at the
		// caller's assignment with a ClassCastException.
		@SuppressWarnings("unchecked")
		T t = (T) CreateMeta.FACTORY.create((EClass) CreatePackage.eINSTANCE.getEClassifier("Create" + cls + "TO"));
		t.setType(kind);
		// The container id is passed through as given. Tests rely on this to send null or a
		// malformed id and expect the server to reject it.
		t.setContainerElementId(parent);
		t.setName(name(name));
		return t;
	}

	/**
	 * Wraps a single request sent as admin and insists on exactly one result. Requests that bring
	 * extra elements along, such as legacy test cases or suites with test groups, go through
	 * createElements and byKind instead.
	 */
	public static BrowserElementTO create(CreateElementTO t) {
		List<BrowserElementTO> r = modeler.createElements(admin, List.of(t));
		assertEquals(1, r.size());
		return r.get(0);
	}

	/** a new package below the test domain */
	public static String pkg(String name) {
		// The package sits directly under the test domain, so an element X in pkg("Find") has the
		// fullname "ModelerDomain.Find.X".
		return create(cto("Package", ElementKind.PACKAGE, domain, name)).getId();
	}

	/**
	 * Keeps the server's order, so assertions on the returned list also check ordering.
	 */
	public static List<String> names(List<? extends ModelElementTO> tos) {
		return tos.stream().map(t -> t.getName().getDisplayText()).collect(Collectors.toList());
	}

	/** the number the counting query gives */
	public static long count(String sql, Object... params) throws Exception {
		// value returns the single result as text, and that text is parsed as a long. A count(*)
		// query always yields one row.
		return Long.parseLong(value(sql, params));
	}

	// ---- browsing -----------------------------------------------------------------------------

	@Test
	void browserChildrenOfRootAndOfAPackage() {
		// A null kind list means no filter. Only containment is checked here, because other tests
		// add further domains under the root.
		List<String> top = names(modeler.getBrowserChildren(admin, null, root));
		assertTrue(top.containsAll(List.of("Lost_and_Found", "BasicTestSuite", "ModelerDomain")), top.toString());
		String p = pkg("Browse");
		create(cto("Interface", ElementKind.INTERFACE, p, "IfB"));
		create(cto("Package", ElementKind.PACKAGE, p, "SubB"));
		// An exact list, so the fresh package must hold these two children and nothing else. The
		// second query filters by kind and drops the package.
		assertEquals(List.of("IfB", "SubB"), names(modeler.getBrowserChildren(admin, null, p)));
		assertEquals(List.of("IfB"), names(modeler.getBrowserChildren(admin, List.of(ElementKind.INTERFACE), p)));
	}

	@Test
	void browserElementAndParent() {
		String p = pkg("Parent");
		BrowserElementTO i = create(cto("Interface", ElementKind.INTERFACE, p, "IfP"));
		// Results follow the order of the requested ids, not the tree: the child comes before its
		// parent.
		List<BrowserElementTO> got = modeler.getBrowserElement(admin, List.of(i.getId(), p));
		assertEquals(List.of("IfP", "Parent"), names(got));
		assertEquals(ElementKind.INTERFACE, got.get(0).getType());
		assertEquals(List.of("Parent"), names(modeler.getParent(admin, List.of(i.getId()))));
	}

	@Test
	void findByIdUuidAndFullname() {
		String p = pkg("Find");
		BrowserElementTO i = create(cto("Interface", ElementKind.INTERFACE, p, "IfF"));
		// The unknown id is dropped silently rather than raising an error, so one id yields a
		// one-element result.
		assertEquals(List.of("IfF"), names(modeler.findById(admin, List.of(i.getId(), "I999999"))));
		String uuid = modeler.getElementUUID(admin, List.of(i.getId())).get(0);
		assertEquals(i.getUuid(), uuid);
		// A random UUID matches nothing and is left out, as is the unknown fullname below.
		assertEquals(List.of(i.getId()), ids(modeler.findByUuid(admin, List.of(uuid, UUID.randomUUID().toString()))));
		// A fullname is the dotted path of domain, package and element names.
		assertEquals(List.of(i.getId()), ids(modeler.findByFullname(admin, List.of("ModelerDomain.Find.IfF", "ModelerDomain.Find.Nope"))));
	}

	@Test
	void fullnames() {
		String p = pkg("Names");
		BrowserElementTO i = create(cto("Interface", ElementKind.INTERFACE, p, "IfN"));
		FullnameTO fn = modeler.getFullname(admin, List.of(i.getId())).get(0);
		assertEquals("ModelerDomain.Names.IfN", fn.getDisplayText());
	}

	@Test
	void createModelDomainsOfBothKinds() throws Exception {
		// A domain of kind LIBRARY reports its own id as its domain id.
		BrowserElementTO lib = createDomain(admin, ElementKind.LIBRARY, "ModelerLib");
		assertEquals(ElementKind.LIBRARY, lib.getType());
		assertEquals(lib.getId(), lib.getDomainId());
		assertTrue(names(modeler.getBrowserChildren(admin, null, root)).contains("ModelerLib"));
	}

	@Test
	void createElementsOfEveryKind() throws Exception {
		String p = pkg("Kinds");
		// Pairs of create-TO class suffix and ElementKind constant name. ElementKind.valueOf
		// throws if a constant name is misspelt.
		String[][] top = { { "Package", "PACKAGE" }, { "Interface", "INTERFACE" }, { "ImplementationClass", "IMPLEMENTATION_CLASS" },
				{ "MappingClass", "MAPPING_CLASS" }, { "ParameterClass", "PARAMETER_CLASS" }, { "ParameterGroup", "PARAMETER_GROUP" },
				{ "Event", "EVENT" }, { "Enum", "ENUM" }, { "ClassificationDimension", "CLASSIFICATION_DIMENSION" },
				{ "TestSuite", "TEST_SUITE" }, { "TestCase", "TEST_CASE" }, { "AdminCase", "ADMIN_CASE" },
				{ "LegacyTestCase", "LEGACY_TEST_CASE" }, { "LegacyAdminCase", "LEGACY_ADMIN_CASE" },
				{ "TestActivity", "TEST_ACTIVITY" }, { "TestSequence", "TEST_SEQUENCE" }, { "ParameterSet", "PARAMETER_SET" },
				{ "ParameterTable", "PARAMETER_TABLE" }, { "Placeholder", "PLACEHOLDER" }, { "RelationDiagram", "RELATION_DIAGRAM" },
				{ "Shortname", "SHORT_NAME" }, { "Stereotype", "STEREOTYPE" }, { "SystemConfiguration", "SYSTEM_CONFIGURATION" },
				{ "TestSpecTool", "TEST_SPEC_TOOL" }, { "TestCampaign", "TEST_CAMPAIGN" }, { "VariableMapping", "VARIABLE_MAPPING" },
				{ "EventMapping", "EVENT_MAPPING" }, { "Attachment", "ATTACHMENT" }, { "LibModule", "LIB_MODULE" },
				{ "GeneratorDirective", "GENERATOR_DIRECTIVE" }, { "Script", "SCRIPT" },
				{ "ClassificationConstraint", "CLASSIFICATION_CONSTRAINT" }, { "SelectionStatement", "SELECTION_STATEMENT" },
				{ "Composition", "COMPOSITION" } };
		List<CreateElementTO> req = new ArrayList<>();
		for (String[] k : top) {
			CreateElementTO t = cto(k[0], ElementKind.valueOf(k[1]), p, "N" + k[0]);
			// Attachments get a file type and classification expressions an expression before they
			// are sent. A malformed file type is refused elsewhere in this class.
			if (t instanceof CreateAttachmentTO) {
				((CreateAttachmentTO) t).setFileType("txt");
			}
			if (t instanceof CreateClassificationExpressionTO) {
				((CreateClassificationExpressionTO) t).setExpression("true");
			}
			req.add(t);
		}
		// Both maps are keyed by kind, and each kind occurs once in the request.
		Map<ElementKind, String> ids = byKind(modeler.createElements(admin, req));
		Map<ElementKind, String> read = byKind(modeler.getBrowserChildren(admin, null, p));
		for (String[] k : top) {
			assertTrue(read.containsKey(ElementKind.valueOf(k[1])), k[1] + " missing in " + read.keySet());
		}
		// the legacy cases bring their test compositions along
		ids.remove(ElementKind.TEST_COMPOSITION);
		// Once the composition is removed, the created elements equal the package's direct
		// children by kind and id. This shows that every first-level element landed in p and
		// nothing else did.
		assertEquals(read, ids);
		// The composition sits under its legacy test case and is named after it with "_COMP"
		// appended.
		assertEquals(List.of("NLegacyTestCase_COMP"), names(modeler.getBrowserChildren(admin, null, ids.get(ElementKind.LEGACY_TEST_CASE))));

		// Triples of create-TO class suffix, kind to create, and kind of the parent taken from the
		// first batch. "Operation" appears twice because one create TO serves both declarations
		// and implementations.
		String[][] sub = { { "Operation", "OPERATION_DECLARATION", "INTERFACE" }, { "Attribute", "ATTRIBUTE", "INTERFACE" },
				{ "Operation", "OPERATION_IMPLEMENTATION", "IMPLEMENTATION_CLASS" }, { "MappingVariable", "MAPPING_VARIABLE", "MAPPING_CLASS" },
				{ "Parameter", "PARAMETER", "PARAMETER_CLASS" }, { "EventStatusVariable", "EVENT_STATUS_VARIABLE", "EVENT" },
				{ "Literal", "ENUM_LITERAL", "ENUM" }, { "ClassificationValue", "CLASSIFICATION_VALUE", "CLASSIFICATION_DIMENSION" },
				{ "TestGroup", "TEST_GROUP", "TEST_SUITE" } };
		req.clear();
		for (String[] k : sub) {
			// The parent id is looked up by the third column's kind in the first batch's map.
			req.add(cto(k[0], ElementKind.valueOf(k[1]), ids.get(ElementKind.valueOf(k[2])), "N" + k[1]));
		}
		// A tag definition needs a value type and a stereotype from the first batch. A
		// synchronization configuration needs a test spec tool.
		CreateTagDefinitionTO tag = cto("TagDefinition", ElementKind.TAG_DEFINITION, p, "NTag");
		tag.setTagDefType(TagDefType.STRING);
		tag.setStereotypeId(ids.get(ElementKind.STEREOTYPE));
		req.add(tag);
		CreateSynchronizationConfigurationTO sync = cto("SynchronizationConfiguration", ElementKind.SYNCHRONIZATION_CONFIGURATION, p, "NSync");
		sync.setTestSpecToolId(ids.get(ElementKind.TEST_SPEC_TOOL));
		req.add(sync);
		List<BrowserElementTO> created = modeler.createElements(admin, req);
		// 9 sub-elements plus the tag definition and the synchronization configuration give 11
		// results.
		assertEquals(sub.length + 2, created.size());
		for (String[] k : sub) {
			// Filtering by the child's kind isolates it from anything else the parent holds.
			List<BrowserElementTO> children = modeler.getBrowserChildren(admin, List.of(ElementKind.valueOf(k[1])), ids.get(ElementKind.valueOf(k[2])));
			assertEquals(List.of("N" + k[1]), names(children), k[1]);
		}

		// arguments live in their operation's data: two arguments, the second put first
		String op = byKind(created).get(ElementKind.OPERATION_DECLARATION);
		CreateArgumentTO a1 = cto("Argument", ElementKind.ARGUMENT, op, "a");
		CreateArgumentTO a2 = cto("Argument", ElementKind.ARGUMENT, op, "a");
		a2.setPosition(0);
		List<BrowserElementTO> args = modeler.createElements(admin, List.of(a1, a2));
		// The reply keeps request order, and the clashing second name becomes "a_1". The browser
		// shows a_1 first because position 0 placed it before the existing argument.
		assertEquals(List.of("a", "a_1"), names(args));
		assertEquals(List.of("a_1", "a"), names(modeler.getBrowserChildren(admin, List.of(ElementKind.ARGUMENT), op)));
		// the package goes again: every release configuration takes in all library modules of the
		// model, and this one is never published
		awaitJob(admin, facade(RefactoringLocal.class, "RefactoringSessionFacade").deleteElements(admin, List.of(p)));
	}

	/**
	 * Keeps the last id seen for each kind. If a result holds two elements of one kind, such as
	 * two test groups, only one survives. Map equality ignores order, so the TreeMap only makes
	 * printed key sets sorted.
	 */
	public static Map<ElementKind, String> byKind(List<BrowserElementTO> tos) {
		Map<ElementKind, String> m = new java.util.TreeMap<>();
		for (BrowserElementTO t : tos) {
			m.put(t.getType(), t.getId());
		}
		return m;
	}

	@Test
	void createRelationThenInheritanceTreeThenDeleteIt() {
		String p = pkg("Rel");
		String a = create(cto("Interface", ElementKind.INTERFACE, p, "A")).getId();
		String b = create(cto("Interface", ElementKind.INTERFACE, p, "B")).getId();
		String c = create(cto("Interface", ElementKind.INTERFACE, p, "C")).getId();
		// A null relationship kind between interfaces is expected to produce inheritance, since
		// the tree below shows b as a's base.
		modeler.createRelation(admin, null, a, List.of(b));
		// The same target listed twice, and the a→b repeat on the next line, must each leave a
		// single relation, as the size check of one confirms.
		modeler.createRelation(admin, RelationshipKind.INHERITANCE, b, List.of(c, c));
		modeler.createRelation(admin, RelationshipKind.INHERITANCE, a, List.of(b)); // no duplicate
		// FALSE walks toward the bases and nests further levels: a → b, then b → c in the next
		// level. TRUE walks toward the derived elements, so from c it finds b.
		RelationPropertiesCTO bases = (RelationPropertiesCTO) modeler.getInheritanceTree(admin, BooleanOrNull.FALSE, a).getContextResident();
		assertEquals(1, bases.getRelations().size());
		RelationTO ab = bases.getRelations().get(0);
		assertEquals(b, ab.getReferenced().get(0).getId());
		assertEquals(c, ab.getNextLevel().get(0).getReferenced().get(0).getId());
		RelationPropertiesCTO derived = (RelationPropertiesCTO) modeler.getInheritanceTree(admin, BooleanOrNull.TRUE, c).getContextResident();
		assertEquals(b, derived.getRelations().get(0).getReferenced().get(0).getId());

		// deleteRelationFrom names the source and its targets. deleteRelationTo names the sources
		// and the one target. Both directions must come back empty afterwards.
		modeler.deleteRelationFrom(admin, null, a, List.of(b));
		modeler.deleteRelationTo(admin, RelationshipKind.INHERITANCE, List.of(b), c);
		assertTrue(((RelationPropertiesCTO) modeler.getInheritanceTree(admin, BooleanOrNull.FALSE, a).getContextResident()).getRelations().isEmpty());
		assertTrue(((RelationPropertiesCTO) modeler.getInheritanceTree(admin, BooleanOrNull.TRUE, c).getContextResident()).getRelations().isEmpty());
	}

	@Test
	void dependencyTreeOfModelDomains() throws Exception {
		String d1 = createDomain(admin, ElementKind.LIBRARY, "ModelerDep1").getId();
		String d2 = createDomain(admin, ElementKind.TEST_LOGIC, "ModelerDep2").getId();
		// d2 depends on d1. FALSE lists d2's outgoing dependencies and TRUE lists the domains
		// depending on d1.
		modeler.createRelation(admin, RelationshipKind.DEPENDENCY, d2, List.of(d1));
		RelationPropertiesCTO out = (RelationPropertiesCTO) modeler.getDependencyTree(admin, BooleanOrNull.FALSE, d2).getContextResident();
		assertEquals(List.of(d1), out.getRelations().stream().map(r -> r.getReferenced().get(0).getId()).collect(Collectors.toList()));
		RelationPropertiesCTO in = (RelationPropertiesCTO) modeler.getDependencyTree(admin, BooleanOrNull.TRUE, d1).getContextResident();
		assertEquals(List.of(d2), in.getRelations().stream().map(r -> r.getReferenced().get(0).getId()).collect(Collectors.toList()));
	}

	@Test
	void implementationsOfAnInterfaceOperation() {
		String p = pkg("Impl");
		String itf = create(cto("Interface", ElementKind.INTERFACE, p, "Itf")).getId();
		String op = create(cto("Operation", ElementKind.OPERATION_DECLARATION, itf, "run")).getId();
		String cls = create(cto("ImplementationClass", ElementKind.IMPLEMENTATION_CLASS, p, "Cls")).getId();
		String impl = create(cto("Operation", ElementKind.OPERATION_IMPLEMENTATION, cls, "run")).getId();
		// After the class inherits the interface, the query on the declared operation pairs the
		// implementing class as main element with its operation as additional element.
		modeler.createRelation(admin, RelationshipKind.INHERITANCE, cls, List.of(itf));
		ElementPairsCTO pairs = (ElementPairsCTO) modeler.getImplementation(admin, op).getContextResident();
		assertEquals(1, pairs.getPairs().size());
		assertEquals(cls, pairs.getPairs().get(0).getMainElement().getId());
		assertEquals(impl, pairs.getPairs().get(0).getAdditionalElement().getId());
	}

	@Test
	void parameterizationRelationAndItsDeleteImpact() throws Exception {
		String p = pkg("Param");
		String ps = create(cto("ParameterSet", ElementKind.PARAMETER_SET, p, "PS")).getId();
		String flow = create(cto("TestSequence", ElementKind.TEST_SEQUENCE, p, "Seq")).getId();
		modeler.createRelation(admin, RelationshipKind.PARAMETERIZATION, flow, List.of(ps));
		// Ids are converted with IdUtil.asPO before binding as SQL parameters. Exactly one
		// relation row must link the sequence to the set.
		assertEquals(1, count("select count(*) from XMRELATION where FROMELEMENTID = ? and TOELEMENTID = ?", IdUtil.asPO(flow), IdUtil.asPO(ps)));
		// The test expects a delete impact of zero for this fresh parameterization before the
		// relation is removed.
		assertEquals(0, modeler.calculateDeleteRelationImpact(admin, RelationshipKind.PARAMETERIZATION, flow, ps));
		modeler.deleteRelationTo(admin, RelationshipKind.PARAMETERIZATION, List.of(flow), ps);
		assertEquals(0, count("select count(*) from XMRELATION where FROMELEMENTID = ? and TOELEMENTID = ?", IdUtil.asPO(flow), IdUtil.asPO(ps)));
	}

	// ---- test cases ---------------------------------------------------------------------------

	@Test
	void findByTestCaseId() {
		String p = pkg("TcId");
		CreateTestCaseTO t1 = cto("TestCase", ElementKind.TEST_CASE, p, "T1");
		// Two cases may share one test-case id, and both are found under it.
		t1.setTestCaseId("TC-4711");
		CreateTestCaseTO t2 = cto("TestCase", ElementKind.TEST_CASE, p, "T2");
		t2.setTestCaseId("TC-4711");
		modeler.createElements(admin, List.of(t1, t2));
		// The duplicate key yields no second group and the unknown key yields no group at all. The
		// element order within a group is not fixed, so names are sorted before comparing.
		List<GroupedBrowserElementTO> groups = modeler.findByTestCaseId(admin, List.of("TC-4711", "TC-none", "TC-4711"));
		assertEquals(1, groups.size());
		assertEquals("TC-4711", groups.get(0).getKey());
		assertEquals(List.of("T1", "T2"), names(groups.get(0).getElements()).stream().sorted().collect(Collectors.toList()));
	}

	@Test
	void updateTestCaseStateAsJob() throws Exception {
		String p = pkg("State");
		String tc = create(cto("TestCase", ElementKind.TEST_CASE, p, "T")).getId();
		// The state change runs as a job and is visible only after awaiting it. A null state
		// resets the case to NOT_YET_SPECIFIED.
		awaitJob(admin, modeler.updateTestCaseState(admin, TestCaseState.REVIEWED, List.of(tc)));
		TestCaseBrowserTO to = (TestCaseBrowserTO) modeler.getBrowserElement(admin, List.of(tc)).get(0);
		assertEquals(TestCaseState.REVIEWED, to.getTestCaseState());
		awaitJob(admin, modeler.updateTestCaseState(admin, null, List.of(tc)));
		to = (TestCaseBrowserTO) modeler.getBrowserElement(admin, List.of(tc)).get(0);
		assertEquals(TestCaseState.NOT_YET_SPECIFIED, to.getTestCaseState());
	}

	@Test
	void createTestCaseVariants() throws Exception {
		String p = pkg("Variants");
		// createElements is used because the legacy case also creates its composition. byKind
		// picks out the case's id.
		String tc = byKind(modeler.createElements(admin, List.of(cto("LegacyTestCase", ElementKind.LEGACY_TEST_CASE, p, "LT"))))
				.get(ElementKind.LEGACY_TEST_CASE);
		String ps1 = create(cto("ParameterSet", ElementKind.PARAMETER_SET, p, "PS1")).getId();
		String ps2 = create(cto("ParameterSet", ElementKind.PARAMETER_SET, p, "PS2")).getId();
		modeler.createTestCaseVariants(admin, tc, "root", List.of(ps1, ps2));
		List<BrowserElementTO> tcs = modeler.getBrowserChildren(admin, List.of(ElementKind.LEGACY_TEST_CASE), p);
		// One variant per parameter set, named with suffixes _1 and _2 in the order the sets were
		// passed.
		assertEquals(List.of("LT", "LT_1", "LT_2"), names(tcs));
		// each variant's composition calls the variant with its parameter set
		for (int i = 1; i <= 2; i++) {
			BrowserElementTO comp = modeler.getBrowserChildren(admin, null, tcs.get(i).getId()).get(0);
			assertEquals("LT_" + i + "_COMP", comp.getName().getDisplayText());
			// COMPSER is read as text and only checked to mention the variant's id and the id of
			// its own set: ps1 for _1, ps2 for _2.
			String so = value("select COMPSER from XMELMTTESTCOMPOSITION where ELEMENTID = ?", IdUtil.asPO(comp.getId()));
			assertTrue(so.contains(tcs.get(i).getId()) && so.contains(i == 1 ? ps1 : ps2), so);
		}
	}

	@Test
	void importTestCaseDurationsAsJob() throws Exception {
		String p = pkg("Duration");
		CreateTestCaseTO t = cto("TestCase", ElementKind.TEST_CASE, p, "T");
		t.setTestCaseId("TC-dur");
		String tc = create(t).getId();
		String ac = create(cto("AdminCase", ElementKind.ADMIN_CASE, p, "A")).getId();
		TestCaseDurationInfoByTestCaseIDTO byId = TypesMeta.FACTORY.createTestCaseDurationInfoByTestCaseIDTO();
		byId.setTestCaseID("TC-dur");
		// Durations are plain strings. One entry is matched by test-case id and one by fullname,
		// and the third names an element that does not exist.
		byId.setDuration("00:05");
		TestCaseDurationInfoByFullNameTO byName = TypesMeta.FACTORY.createTestCaseDurationInfoByFullNameTO();
		byName.setFullname("ModelerDomain.Duration.A");
		byName.setDuration("01:00");
		TestCaseDurationInfoByFullNameTO missing = TypesMeta.FACTORY.createTestCaseDurationInfoByFullNameTO();
		missing.setFullname("ModelerDomain.Duration.Nope");
		missing.setDuration("02:00");
		int job = modeler.importTestCaseDurations(admin, List.of(byId, byName, missing));
		StatusTO status = (StatusTO) awaitJob(admin, job).getJobResult();
		// Only the unmatched entry is reported, as a child status whose message is its fullname.
		// The matched values land in the test-case and admin-case tables respectively.
		assertEquals(List.of("ModelerDomain.Duration.Nope"), status.getChildren().stream().map(StatusTO::getMessage).collect(Collectors.toList()));
		assertEquals("00:05", value("select m.DURATION from XMELMTTESTCASE m where m.ELEMENTID = ?", IdUtil.asPO(tc)));
		assertEquals("01:00", value("select m.DURATION from XMELMTADMINCASE m where m.ELEMENTID = ?", IdUtil.asPO(ac)));
	}

	@Test
	void testSuiteMetadataWithInheritedDefaults() {
		String p = pkg("Meta");
		String base = create(suite(p, "Base", "k1", "v1", "k2", "b2")).getId();
		CreateTestSuiteTO t = suite(p, "TS", "k2", "v2");
		t.getBaseTestSuiteIds().add(base);
		String ts = create(t).getId();
		// own entries give the values, the base suite's the defaults
		assertEquals(List.of("k1=null/v1", "k2=v2/b2"), modeler.getTestSuiteMetadata(admin, ts).stream()
				.map(m -> m.getKey() + "=" + m.getValue() + "/" + m.getDefaultValue()).collect(Collectors.toList()));
		// without a suite: the basic test suite, which has none
		assertEquals(List.of(), modeler.getTestSuiteMetadata(admin, null));
	}

	/**
	 * Takes alternating keys and values. For example, ("k1", "v1", "k2", "b2") adds two own
	 * metadata items. An odd count throws ArrayIndexOutOfBoundsException on the missing value.
	 */
	static CreateTestSuiteTO suite(String parent, String name, String... keyValues) {
		CreateTestSuiteTO t = cto("TestSuite", ElementKind.TEST_SUITE, parent, name);
		for (int i = 0; i < keyValues.length; i += 2) {
			TSMetaDataOwnItemTO item = PropertiesMeta.FACTORY.createTSMetaDataOwnItemTO();
			item.setKey(keyValues[i]);
			item.setValue(keyValues[i + 1]);
			t.getMetadata().add(item);
		}
		return t;
	}

	// ---- attachments and exports --------------------------------------------------------------

	@Test
	void uploadThenDownloadAttachment() throws Exception {
		CreateAttachmentTO t = cto("Attachment", ElementKind.ATTACHMENT, pkg("Att"), "spec");
		t.setFileType("txt");
		String att = create(t).getId();
		FileTO up = file("spec.txt", "hello attachment".getBytes(StandardCharsets.UTF_8));
		modeler.uploadAttachment(admin, att, up);
		FileTO down = modeler.downloadAttachment(admin, att);
		assertEquals("spec.txt", down.getName());
		// Both the file name and the exact bytes are expected back from the download.
		assertEquals("hello attachment", new String(down.getFileContent().getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void newAttachmentContentRemovesTheOldBlob() throws Exception {
		CreateAttachmentTO t = cto("Attachment", ElementKind.ATTACHMENT, pkg("AttBlob"), "notes");
		t.setFileType("txt");
		String att = create(t).getId();
		// Random content makes the two uploads differ. The first blob's id is read from the
		// attachment row in between.
		modeler.uploadAttachment(admin, att, file("a.txt", UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8)));
		String oldBlob = value("SELECT CONTENTID FROM XMELMTATTACHMENT WHERE ELEMENTID = ?", IdUtil.asPO(att));
		modeler.uploadAttachment(admin, att, file("b.txt", UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8)));
		// value returns text, so the id is converted to Long before binding. The old blob row must
		// be gone after the second upload.
		assertNull(value("SELECT ID FROM XMSHAREDBLOB WHERE ID = ?", Long.valueOf(oldBlob)));
	}

	@Test
	void exportExecutionStructureAsJob() throws Exception {
		CreateTestSuiteTO t = cto("TestSuite", ElementKind.TEST_SUITE, pkg("Export"), "Suite");
		// Requesting test groups makes the server create them with the suite, so the result holds
		// more than one element.
		t.getCreateTestGroups().add(TestGroupType.EXECUTE);
		t.getCreateTestGroups().add(TestGroupType.INITIALIZATION);
		Map<ElementKind, String> suite = byKind(modeler.createElements(admin, List.of(t)));
		assertTrue(suite.containsKey(ElementKind.TEST_GROUP), suite.toString());
		// The export is a job whose result is a file named after the suite. The test passes null
		// as the third argument.
		int job = modeler.exportExecutionStructure(admin, suite.get(ElementKind.TEST_SUITE), null);
		FileTO file = awaitFileJob(admin, job).getJobResult();
		assertEquals("Suite.xml", file.getName());
		String xml = new String(file.getFileContent().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<testSuite ") && xml.contains("fullScopedName=\"ModelerDomain.Export.Suite\""), xml);
		assertTrue(xml.contains("type=\"initialization\""), xml);
		// a campaign exports the suites it calls
		CreateTestCampaignTO c = cto("TestCampaign", ElementKind.TEST_CAMPAIGN, pkg("ExportCampaign"), "Campaign");
		// The campaign calls the suite, and its export is expected to include that suite's
		// fullname.
		c.getCalledTestSuiteIds().add(suite.get(ElementKind.TEST_SUITE));
		job = modeler.exportExecutionStructure(admin, create(c).getId(), null);
		file = awaitFileJob(admin, job).getJobResult();
		xml = new String(file.getFileContent().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<testCampaign name=\"Campaign\"") && xml.contains("fullScopedName=\"ModelerDomain.Export.Suite\""), xml);
	}

	@Test
	void exportPackageExecutionStructure() throws Exception {
		String p = pkg("PkgExport");
		String sub = create(cto("Package", ElementKind.PACKAGE, p, "Sub")).getId();
		create(cto("TestSuite", ElementKind.TEST_SUITE, p, "S1"));
		create(cto("TestSuite", ElementKind.TEST_SUITE, sub, "S2"));
		// Unlike the single export, this returns the file at once: a zip with one entry per suite
		// in the package tree.
		FileTO file = modeler.exportPackageExecutionStructure(admin, p, ElementKind.TEST_SUITE);
		List<String> entries = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(file.getFileContent().getInputStream())) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				entries.add(e.getName());
			}
		}
		// Sorting in natural order makes the comparison independent of the zip's entry order.
		entries.sort(null);
		// A suite in a subpackage is stored under that package's name with a backslash separator.
		assertEquals(List.of("S1.xml", "Sub\\S2.xml"), entries);
	}

	// ---- domains ------------------------------------------------------------------------------

	@Test
	void deleteModelDomainsAsJob() throws Exception {
		String d = createDomain(admin, ElementKind.LIBRARY, "ModelerGone").getId();
		// After the job the domain is gone from the root listing, and findById no longer returns
		// it.
		awaitJob(admin, modeler.deleteModelDomains(admin, List.of(d)));
		assertFalse(names(modeler.getBrowserChildren(admin, null, root)).contains("ModelerGone"));
		assertTrue(modeler.findById(admin, List.of(d)).isEmpty());
	}

	@Test
	void findByIdOrUuid() throws Exception {
		String p = pkg("FindBy");
		BrowserElementTO i = create(cto("Interface", ElementKind.INTERFACE, p, "IfX"));
		// The id with its first character removed still finds the element. For admin, the element
		// must be in the model configuration, writable, and listed with its fullname in the
		// baselines.
		FoundElementTO byId = modeler.findBy(admin, i.getId().substring(1), null, null);
		assertEquals(i.getId(), byId.getElement().getId());
		assertTrue(byId.isInModelConfig());
		assertTrue(byId.getDataRights().isWrite());
		assertEquals(List.of("ModelerDomain.FindBy.IfX"), byId.getBaselines());
		FoundElementTO byUuid = modeler.findBy(admin, null, i.getUuid(), null);
		assertEquals(i.getId(), byUuid.getElement().getId());
		// An unknown id gives null rather than an exception.
		assertNull(modeler.findBy(admin, "I999999", null, null));
		// an element deleted in the current configuration is found in the other pickers' views
		awaitJob(admin, facade(RefactoringLocal.class, "RefactoringSessionFacade").deleteElements(admin, List.of(i.getId())));
		// After deletion the result still exists but has no element, and it reports the
		// configuration string shown here and no baselines.
		FoundElementTO gone = modeler.findBy(admin, i.getId(), null, null);
		assertNull(gone.getElement());
		assertFalse(gone.isInBaselines());
		assertEquals("ModelerDomain [Main -> Latest]", gone.getModelConfig());
		assertEquals(List.of(), gone.getBaselines());
	}

	// ---- rules and error paths ----------------------------------------------------------------

	@Test
	void refusedWithoutFunctionalRights() {
		String p = pkg("Refused");
		// The reader has no functional right to write, so each write call is refused. The upload
		// with a null file is refused as well, before any content matters.
		assertThrows(OperationAuthorizationException.class,
				() -> modeler.createElements(reader, List.of(cto("Interface", ElementKind.INTERFACE, p, "X"))));
		assertThrows(OperationAuthorizationException.class, () -> modeler.createRelation(reader, null, p, List.of(p)));
		assertThrows(OperationAuthorizationException.class, () -> modeler.updateTestCaseState(reader, TestCaseState.REVIEWED, List.of(p)));
		assertThrows(OperationAuthorizationException.class, () -> modeler.deleteModelDomains(reader, List.of(domain)));
		assertThrows(OperationAuthorizationException.class, () -> modeler.uploadAttachment(reader, p, null));
		// reading stays allowed, nothing was written
		assertEquals(List.of("Refused"), names(modeler.getBrowserElement(reader, List.of(p))));
		assertTrue(modeler.getBrowserChildren(reader, null, p).isEmpty());
		assertTrue(names(modeler.getBrowserChildren(reader, null, root)).contains("ModelerDomain"));
	}

	@Test
	void createRejectsWrongKindsAndParents() {
		String p = pkg("WrongKinds");
		String itf = create(cto("Interface", ElementKind.INTERFACE, p, "Itf")).getId();
		// Each call is expected to fail: an operation declaration under a package, a package
		// without a container, an id carrying the "~SEQUENCE_DIAGRAM" suffix as parent, an
		// artificial operation, and a file type containing a space.
		assertThrows(ParentKindMismatchException.class, () -> create(cto("Operation", ElementKind.OPERATION_DECLARATION, p, "op")));
		assertThrows(ParentKindMismatchException.class, () -> create(cto("Package", ElementKind.PACKAGE, null, "x")));
		assertThrows(ParentKindMismatchException.class, () -> create(cto("Package", ElementKind.PACKAGE, itf + "~SEQUENCE_DIAGRAM", "x")));
		assertThrows(IllegalOperationException.class, () -> create(cto("Operation", ElementKind.ARTIFICIAL_OPERATION, itf, "x")));
		CreateAttachmentTO att = cto("Attachment", ElementKind.ATTACHMENT, p, "bad");
		att.setFileType("t x");
		assertThrows(IllegalParameterException.class, () -> create(att));
		// one bad request in a batch stores none of it
		assertThrows(ParentKindMismatchException.class, () -> modeler.createElements(admin,
				List.of(cto("Package", ElementKind.PACKAGE, p, "ok"), cto("Attribute", ElementKind.ATTRIBUTE, p, "attr"))));
		// The valid "ok" package from the failed batch was not stored, and only the interface
		// remains.
		assertEquals(List.of("Itf"), names(modeler.getBrowserChildren(admin, null, p)));
		// model domains: of a domain kind, not inside another one, with a new name
		assertThrows(IllegalParameterException.class, () -> createDomain(admin, ElementKind.PACKAGE, "Plain"));
		assertThrows(IllegalParameterException.class,
				() -> modeler.createModelDomains(admin, List.of((CreateModelDomainTO) cto("ModelDomain", ElementKind.LIBRARY, p, "Nested"))));
		// A second domain with an existing name is refused with a different exception than the
		// kind and nesting checks.
		assertThrows(OperationNotPossibleException.class, () -> createDomain(admin, ElementKind.TEST_LOGIC, "ModelerDomain"));
	}

	@Test
	void relationRules() {
		String p = pkg("RelRules");
		String a = create(cto("Interface", ElementKind.INTERFACE, p, "A")).getId();
		String b = create(cto("Interface", ElementKind.INTERFACE, p, "B")).getId();
		String e = create(cto("Enum", ElementKind.ENUM, p, "E")).getId();
		// an enum cannot be a base of an interface: the whole request is refused
		assertThrows(IllegalParameterException.class, () -> modeler.createRelation(admin, null, a, List.of(b, e)));
		// An unknown target raises NonExistentElementException. Neither failed request left a
		// relation behind.
		assertThrows(NonExistentElementException.class, () -> modeler.createRelation(admin, null, a, List.of("I999999")));
		assertTrue(((RelationPropertiesCTO) modeler.getInheritanceTree(admin, BooleanOrNull.FALSE, a).getContextResident()).getRelations().isEmpty());
		// only parameterizations have a delete impact
		assertEquals(0, modeler.calculateDeleteRelationImpact(admin, null, a, b));
	}

	@Test
	void testCaseStateOutsideLatestDomainsOnlyRises() throws Exception {
		// a test case outside model domains is not versioned: it is held to the baseline rules
		String p = create(cto("Package", ElementKind.PACKAGE, root, "ModelerNonVersioned")).getId();
		String tc = create(cto("TestCase", ElementKind.TEST_CASE, p, "T")).getId();
		awaitJob(admin, modeler.updateTestCaseState(admin, TestCaseState.SPECIFIED, List.of(tc)));
		assertEquals(TestCaseState.SPECIFIED, ((TestCaseBrowserTO) modeler.getBrowserElement(admin, List.of(tc)).get(0)).getTestCaseState());
		// After SPECIFIED, going back to IN_SPECIFICATION and moving to INVALID are both refused,
		// and the state stays SPECIFIED. Moving on to RELEASED succeeds.
		assertThrows(OperationNotPossibleException.class,
				() -> awaitJob(admin, modeler.updateTestCaseState(admin, TestCaseState.IN_SPECIFICATION, List.of(tc))));
		assertThrows(OperationNotPossibleException.class, () -> awaitJob(admin, modeler.updateTestCaseState(admin, TestCaseState.INVALID, List.of(tc))));
		assertEquals(TestCaseState.SPECIFIED, ((TestCaseBrowserTO) modeler.getBrowserElement(admin, List.of(tc)).get(0)).getTestCaseState());
		awaitJob(admin, modeler.updateTestCaseState(admin, TestCaseState.RELEASED, List.of(tc)));
		assertEquals(TestCaseState.RELEASED, ((TestCaseBrowserTO) modeler.getBrowserElement(admin, List.of(tc)).get(0)).getTestCaseState());
	}

	@Test
	void jobsReportTheirFaults() {
		String p = pkg("JobFaults");
		// the export takes test suites and campaigns only
		assertThrows(ElementKindMismatchException.class, () -> awaitJob(admin, modeler.exportExecutionStructure(admin, p, null)));
		// only model domains are deleted as such
		assertThrows(NonExistentElementException.class, () -> awaitJob(admin, modeler.deleteModelDomains(admin, List.of(p))));
		// The failed deletion job left the package in place.
		assertEquals(List.of("JobFaults"), names(modeler.getBrowserElement(admin, List.of(p))));
	}

	@Test
	void attachmentRules() throws Exception {
		String p = pkg("AttRules");
		CreateAttachmentTO t = cto("Attachment", ElementKind.ATTACHMENT, p, "empty");
		t.setFileType("bin");
		String att = create(t).getId();
		// Downloading from a package is a kind mismatch, and an unknown id is reported as
		// non-existent.
		assertThrows(ElementKindMismatchException.class, () -> modeler.downloadAttachment(admin, p));
		assertThrows(NonExistentElementException.class, () -> modeler.downloadAttachment(admin, "I999999"));
		// an upload without content stores an empty file
		modeler.uploadAttachment(admin, att, null);
		// The null upload is expected to leave zero bytes rather than no file.
		assertEquals(0, modeler.downloadAttachment(admin, att).getFileContent().getInputStream().readAllBytes().length);
	}

	@Test
	void findByKeepsUnknownsOut() {
		// A random UUID finds nothing, and passing the domain name as the third argument also
		// gives null. getElementUUID throws for an unknown id, whereas findById simply drops it.
		assertNull(modeler.findBy(admin, null, UUID.randomUUID().toString(), null));
		assertNull(modeler.findBy(admin, null, null, "ModelerDomain"));
		assertThrows(NonExistentElementException.class, () -> modeler.getElementUUID(admin, List.of("I999999")));
	}
}
