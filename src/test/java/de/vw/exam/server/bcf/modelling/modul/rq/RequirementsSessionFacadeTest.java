/*
 * Tests the requirements session facade against the server that ServerTestBase provides, through a
 * designer session held in static fields. setUp creates one library domain, one test spec tool and
 * one synchronization configuration, which all tests share. Tests that change state build their
 * own package or configuration from these. There are two synchronization paths: the tss-prefixed
 * methods need a package with a sync context, while synchronize and readTestCases work on a bare
 * package and take attribute pairs. Operations that return a job id are waited on with awaitJob,
 * and results and resultsOf turn the job's results into a list.
 */
package de.vw.exam.server.bcf.modelling.modul.rq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.PropertiesLocal;
import de.vw.exam.server.api.view.RequirementsLocal;
import de.vw.exam.server.api.view.ScriptingLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.Direction;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.TSSAttributeType;
import de.vw.exam.shared.ws1.basetypes.TSSGenerator;
import de.vw.exam.shared.ws1.basetypes.TagDefType;
import de.vw.exam.shared.ws1.basetypes.TestCaseField;
import de.vw.exam.shared.ws1.basetypes.TestCaseState;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateSynchronizationConfigurationTO;
import de.vw.exam.shared.ws1.create.CreateTestSpecToolTO;
import de.vw.exam.shared.ws1.properties.SyncConfigDetailsPropertiesTO;
import de.vw.exam.shared.ws1.requirements.RQAttributeMappingCTO;
import de.vw.exam.shared.ws1.requirements.RQAttributePairTO;
import de.vw.exam.shared.ws1.requirements.RQAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQContextTO;
import de.vw.exam.shared.ws1.requirements.RQCreateSyncContextTO;
import de.vw.exam.shared.ws1.requirements.RQExamTestCaseBiSyncAttributesTO;
import de.vw.exam.shared.ws1.requirements.RQExamTestCaseTO;
import de.vw.exam.shared.ws1.requirements.RQFixedAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQMappedAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQRichtextAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQStringAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQStringValueAttributeTO;
import de.vw.exam.shared.ws1.requirements.RequirementsMeta;
import de.vw.exam.shared.ws1.scripting.SGElementTO;
import de.vw.exam.shared.ws1.scripting.SGRelationTO;
import de.vw.exam.shared.ws1.types.CTOJobResultTO;
import de.vw.exam.shared.ws1.types.NameValueTO;
import de.vw.exam.shared.ws1.types.StatusTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RequirementsSessionFacadeTest extends ServerTestBase {

	/**
	 * Looked up once in setUp and used by every test.
	 */
	private static RequirementsLocal rq;
	/**
	 * A designer session; only rightsAreChecked uses a second session, a reader.
	 */
	private static String session;
	/**
	 * The library domain that most created elements go under; tssFindContext on it must return
	 * null, because it carries no sync context.
	 */
	private static BrowserElementTO domain;
	private static String tool;
	/**
	 * The shared configuration: syncPackage's contexts and the tool and config lookup tests use
	 * it, while tests that change a mapping make their own.
	 */
	private static String config;

	@BeforeAll
	static void setUp() throws Exception {
		// The order matters: newConfig reads the static tool field, so the tool has to exist
		// before config is created.
		rq = facade(RequirementsLocal.class, "RequirementsSessionFacade");
		session = designer();
		domain = createDomain(session, ElementKind.LIBRARY, "RqDomain");
		CreateTestSpecToolTO toolTO = CreateMeta.FACTORY.createCreateTestSpecToolTO();
		// tssGetToolForConfigGivesTheToolSettings reads the adapter and URL back through the
		// configuration, so these values are asserted there.
		toolTO.setAdapter("TSS");
		toolTO.setUrl("http://tss.example/api");
		toolTO.setOptions("project=P1");
		tool = create(session, domain.getId(), ElementKind.TEST_SPEC_TOOL, "Tss", toolTO);
		config = newConfig("Config");
	}

	/**
	 * Each new configuration points at the shared tool with the EASY generator, and only the name
	 * differs; a test therefore gets a fresh configuration that still has its default attribute
	 * mapping.
	 */
	private static String newConfig(String name) throws Exception {
		CreateSynchronizationConfigurationTO to = CreateMeta.FACTORY.createCreateSynchronizationConfigurationTO();
		to.setTestSpecToolId(tool);
		to.setGenerator(TSSGenerator.EASY);
		return create(session, domain.getId(), ElementKind.SYNCHRONIZATION_CONFIGURATION, name, to);
	}

	/**
	 * Returns the whole browser element rather than just an id, because the tests need both getId
	 * and getUuid.
	 */
	private static BrowserElementTO newPackage(String parent, String name) throws Exception {
		return createTO(session, parent, ElementKind.PACKAGE, name, CreateMeta.FACTORY.createCreatePackageTO());
	}

	/** @return a new package with a sync context of the configuration */
	private static BrowserElementTO syncPackage(String name) throws Exception {
		BrowserElementTO pkg = newPackage(domain.getId(), name);
		// The context is always INCOMING on the shared config; tests that need another direction
		// call context directly.
		rq.tssCreateSyncContext(session, pkg.getId(), context(Direction.INCOMING));
		return pkg;
	}

	/**
	 * Builds the create request with considerPath set and a single filter;
	 * syncContextIsCreatedLoadedAndFound asserts that the filter value "open" and the direction
	 * come back from tssLoadContext.
	 */
	private static RQCreateSyncContextTO context(Direction direction) {
		RQCreateSyncContextTO ctx = RequirementsMeta.FACTORY.createRQCreateSyncContextTO();
		ctx.setSyncConfigId(config);
		ctx.setDirection(direction);
		ctx.setConsiderPath(true);
		NameValueTO filter = TypesMeta.FACTORY.createNameValueTO();
		filter.setName("status");
		filter.setValue("open");
		ctx.getFilter().add(filter);
		return ctx;
	}

	/** @return a test case as the test specification tool delivers it, directly in the start package */
	private static RQExamTestCaseTO tssTestCase(String syncId, String name) {
		RQExamTestCaseTO tc = RequirementsMeta.FACTORY.createRQExamTestCaseTO();
		tc.setSyncId(syncId);
		tc.setName(name);
		// Both paths name the start package, so the synchronized test case lands directly in the
		// package that holds the context.
		tc.setPackageIdPath("START");
		tc.setPackagePath("Start");
		// the tool sends the test case fields as attributes named after them
		tc.getAttributes().add(field(TestCaseField.TEST_CASE_ID, "ID-" + syncId));
		tc.getAttributes().add(field(TestCaseField.TEST_CASE_STATE, "Specified"));
		return tc;
	}

	/**
	 * Creates a string attribute whose name is the field's getName(), which is how the tss path
	 * carries fixed test case fields.
	 */
	private static RQStringAttributeTO field(TestCaseField field, String value) {
		RQStringAttributeTO attribute = RequirementsMeta.FACTORY.createRQStringAttributeTO();
		attribute.setElementId("");
		attribute.setName(field.getName());
		attribute.setValue(value);
		return attribute;
	}

	private static List<EObject> results(int jobId) throws Exception {
		CTOJobResultTO result = awaitJob(session, jobId);
		// Copies the job results into a new ArrayList, so the caller gets its own list.
		return new ArrayList<>(result.getJobResults());
	}

	/**
	 * The cast through List<?> checks no elements: T must match what the job really returns, or a
	 * ClassCastException comes only when an element is used.
	 */
	@SuppressWarnings("unchecked")
	private static <T> List<T> resultsOf(int jobId) throws Exception {
		return (List<T>) (List<?>) results(jobId);
	}

	private static SGElementTO load(String id) throws Exception {
		return facade(ScriptingLocal.class, "ScriptingSessionFacade").loadById(session, Collections.singletonList(id))
				.get(0);
	}

	@Test
	void tssGetAllToolsListsTheTools() {
		// Only requires the tool to be among those listed, matched by both id and display name, so
		// other tools on the server don't matter.
		assertTrue(rq.tssGetAllTools(session).stream().anyMatch(t -> t.getId().equals(tool)
				&& t.getName().getDisplayText().equals("Tss")));
	}

	@Test
	void tssGetSyncConfigsForToolListsItsConfigurations() {
		// The shared configuration must be listed among those of the shared tool.
		assertTrue(rq.tssGetSyncConfigsForTool(session, tool).stream().anyMatch(c -> c.getId().equals(config)));
	}

	@Test
	void tssGetToolForConfigGivesTheToolSettings() {
		assertEquals("http://tss.example/api", rq.tssGetToolForConfig(session, config).getUrl());
		assertEquals("TSS", rq.tssGetToolForConfig(session, config).getAdapter());
	}

	@Test
	void attributeMappingIsSavedAndLoaded() throws Exception {
		// A fresh configuration, so the mapping changes below don't affect the shared config.
		String own = newConfig("Mapped");
		RQAttributeMappingCTO cto = rq.tssLoadAttributeMapping(session, own);
		assertEquals(tool, cto.getTool().getId());
		RQMappedAttributeTO priority = field(cto, TestCaseField.IMPLEMENTATION_PRIORITY);
		// An optional field such as implementation priority starts unmapped, while the mandatory
		// test case id already maps to "TestCaseID".
		assertNull(priority.getAttribute());
		// the mandatory fields are always mapped
		assertEquals("TestCaseID", field(cto, TestCaseField.TEST_CASE_ID).getAttribute().getNameInTool());

		priority.setAttribute(attribute("Prio"));
		// Saving returns the locked object, whose id is the configuration's id.
		LockedObjectTO saved = rq.tssSaveAttributeMapping(session, cto);
		assertEquals(own, saved.getId());
		assertEquals("Prio", field(rq.tssLoadAttributeMapping(session, own), TestCaseField.IMPLEMENTATION_PRIORITY)
				.getAttribute().getNameInTool());

		// a tool attribute may be mapped once only
		RQAttributeMappingCTO twice = rq.tssLoadAttributeMapping(session, own);
		field(twice, TestCaseField.VERSION).setAttribute(attribute("Prio"));
		assertThrows(OperationNotPossibleException.class, () -> rq.tssSaveAttributeMapping(session, twice));
	}

	/**
	 * Finds the fixed attribute for the given field; get() throws NoSuchElementException if the
	 * mapping has no entry for that field.
	 */
	private static RQMappedAttributeTO field(RQAttributeMappingCTO cto, TestCaseField field) {
		return cto.getAttributes().stream()
				.filter(a -> a instanceof RQFixedAttributeTO && ((RQFixedAttributeTO) a).getField() == field).findFirst()
				.get();
	}

	/**
	 * A string-typed tool attribute with visibleExam set; only the name in the tool varies between
	 * uses.
	 */
	private static RQAttributeTO attribute(String nameInTool) {
		RQAttributeTO to = RequirementsMeta.FACTORY.createRQAttributeTO();
		to.setNameInTool(nameInTool);
		to.setType(TSSAttributeType.STRING);
		to.setVisibleExam(true);
		return to;
	}

	@Test
	void exportAndImportOfASyncConfig() throws Exception {
		String own = newConfig("Exported");
		RQAttributeMappingCTO cto = rq.tssLoadAttributeMapping(session, own);
		field(cto, TestCaseField.VERSION).setAttribute(attribute("Ver"));
		rq.tssSaveAttributeMapping(session, cto);

		// The exported XML must contain both the configuration name and the mapped attribute name;
		// the XML itself is the assertion message.
		String xml = rq.tssExportSyncConfig(session, own);
		assertTrue(xml.contains("Exported") && xml.contains("Ver"), xml);
		// the import into the same package updates the configuration
		rq.tssImportSyncConfig(session, domain.getId(), xml.replace("\"Ver\"", "\"Version\"").replace(">Ver<", ">Version<"));
		assertEquals("Version", field(rq.tssLoadAttributeMapping(session, own), TestCaseField.VERSION).getAttribute()
				.getNameInTool());
		// a configuration of that UUID exists in another model domain
		BrowserElementTO other = createDomain(session, ElementKind.LIBRARY, "RqOther");
		// The unchanged XML is refused in a second domain, because a configuration with that UUID
		// already exists in the first one.
		assertThrows(OperationNotPossibleException.class, () -> rq.tssImportSyncConfig(session, other.getId(), xml));
	}

	@Test
	void importOfASyncConfigPutsBackItsProcessTemplate() throws Exception {
		String own = newConfig("Templated");
		String seq1 = create(session, domain.getId(), ElementKind.TEST_SEQUENCE, "Seq1", CreateMeta.FACTORY.createCreateTestSequenceTO());
		String seq2 = create(session, domain.getId(), ElementKind.TEST_SEQUENCE, "Seq2", CreateMeta.FACTORY.createCreateTestSequenceTO());
		PropertiesLocal props = facade(PropertiesLocal.class, "PropertiesSessionFacade");
		// The details come back as a generic list, so the first entry is cast to
		// SyncConfigDetailsPropertiesTO.
		SyncConfigDetailsPropertiesTO details = (SyncConfigDetailsPropertiesTO) props.loadDetails(session, Collections.singletonList(own)).get(0);
		details.setProcessTemplate(seq1);
		props.saveDetails(session, Collections.singletonList(details));
		// The export is taken while Seq1 is the process template; Seq2 is then set, so only the
		// import can bring Seq1 back.
		String xml = rq.tssExportSyncConfig(session, own);
		details = (SyncConfigDetailsPropertiesTO) props.loadDetails(session, Collections.singletonList(own)).get(0);
		details.setProcessTemplate(seq2);
		props.saveDetails(session, Collections.singletonList(details));

		rq.tssImportSyncConfig(session, domain.getId(), xml);
		List<SGRelationTO> templates = facade(ScriptingLocal.class, "ScriptingSessionFacade").getRelations(session,
				Collections.singletonList(RelationKind.SYNC_CONFIG_PROCESSES_TEST_SEQ), Direction.OUTGOING, Collections.singletonList(own));
		// Exactly one outgoing relation of this kind must remain, and it must point to Seq1, not
		// Seq2.
		assertEquals(Collections.singletonList(seq1), templates.stream().map(SGRelationTO::getTo).collect(Collectors.toList()));
	}

	@Test
	void syncContextIsCreatedLoadedAndFound() throws Exception {
		BrowserElementTO pkg = syncPackage("Context");
		RQContextTO ctx = rq.tssLoadContext(session, pkg.getId());
		assertEquals(Direction.INCOMING, ctx.getDirection());
		assertEquals("open", ctx.getFilter().get(0).getValue());
		assertEquals(tool, ctx.getTool().getId());
		// The loaded context carries the tool and at least three mapped attributes from the
		// configuration.
		assertTrue(ctx.getAttributes().size() >= 3);

		// found from an element inside the package, also by its UUID
		BrowserElementTO inner = newPackage(pkg.getId(), "Inner");
		assertEquals(Direction.INCOMING, rq.tssFindContext(session, inner.getId()).getDirection());
		assertEquals(Direction.INCOMING, rq.tssFindContextByUUID(session, inner.getUuid()).getDirection());
		// Null is returned both above the context (the domain itself) and for an unknown UUID,
		// rather than an exception.
		assertNull(rq.tssFindContext(session, domain.getId()));
		assertNull(rq.tssFindContextByUUID(session, "no-such-uuid"));

		// no second context inside or above a package that has one
		assertThrows(OperationNotPossibleException.class,
				() -> rq.tssCreateSyncContext(session, inner.getId(), context(Direction.OUTGOING)));
	}

	@Test
	void getSyncPackageUUIDFullNameGivesThePathOfIds() throws Exception {
		BrowserElementTO pkg = newPackage(domain.getId(), "Path");
		// The full name joins the UUIDs from the domain down with "/", for example domainUuid +
		// "/" + pkgUuid for a package right under the domain.
		assertEquals(domain.getUuid() + "/" + pkg.getUuid(), rq.getSyncPackageUUIDFullName(session, pkg.getId()));
	}

	@Test
	void tssSynchronizeThenReadTheTestCases() throws Exception {
		BrowserElementTO pkg = syncPackage("Synced");
		// The fourth argument is null here, so nothing is removed;
		// synchronizeMovesDeletedTestCasesToTheTrash passes sync ids in that place.
		List<StatusTO> status = resultsOf(rq.tssSynchronize(session, pkg.getId(),
				new ArrayList<>(List.of(tssTestCase("TC-1", "First"), tssTestCase("TC-2", "Second"))), null,
				BooleanOrNull.TRUE));
		// Every returned status must have a severity value of at most 1; the status list is
		// printed if one is higher.
		assertTrue(status.stream().noneMatch(s -> s.getSeverity().getValue() > 1), status.toString());

		List<RQExamTestCaseTO> read = resultsOf(rq.tssReadTestCases(session, pkg.getId()));
		// Sorted, so the check doesn't depend on the order in which the job returns the test
		// cases.
		assertEquals(List.of("TC-1", "TC-2"), read.stream().map(RQExamTestCaseTO::getSyncId).sorted()
				.collect(Collectors.toList()));
		RQExamTestCaseTO first = read.stream().filter(t -> t.getSyncId().equals("TC-1")).findFirst().get();
		assertEquals("First", first.getName());
		assertEquals("ID-TC-1", first.getTestCaseId());
		assertEquals(TestCaseState.SPECIFIED, first.getTestCaseState());

		// Reading by sync id returns just the one case asked for.
		List<RQExamTestCaseTO> bySyncId = resultsOf(rq.tssReadTestCasesBySyncId(session, pkg.getId(), List.of("TC-2")));
		assertEquals(1, bySyncId.size());
		assertEquals("Second", bySyncId.get(0).getName());
	}

	@Test
	void tssSynchronizeBiDiAttributesUpdatesTheState() throws Exception {
		BrowserElementTO pkg = syncPackage("BiDi");
		results(rq.tssSynchronize(session, pkg.getId(), new ArrayList<>(List.of(tssTestCase("TC-B", "Bidi"))), null,
				BooleanOrNull.TRUE));
		// The explicit type witness is needed: without it, T would be inferred as Object for the
		// chained get(0).
		RQExamTestCaseTO tc = this.<RQExamTestCaseTO>resultsOf(rq.tssReadTestCases(session, pkg.getId())).get(0);
		RQExamTestCaseBiSyncAttributesTO change = RequirementsMeta.FACTORY.createRQExamTestCaseBiSyncAttributesTO();
		// The change names the stored test case itself, taken from the read, not its sync id.
		change.setExamTestCase(tc.getExamTestCase());
		change.setTestCaseId("NEW-ID");
		change.setTestCaseState(TestCaseState.RELEASED);
		results(rq.tssSynchronizeBiDiAttributes(session, pkg.getId(), new ArrayList<>(List.of(change))));
		// the tool's id of the test case becomes its sync id
		RQExamTestCaseTO after = this.<RQExamTestCaseTO>resultsOf(rq.tssReadTestCases(session, pkg.getId())).get(0);
		assertEquals("NEW-ID", after.getSyncId());
		assertEquals(TestCaseState.RELEASED, after.getTestCaseState());
		// The new state is set on both the state and the shadow state.
		assertEquals(TestCaseState.RELEASED, after.getShadowTestCaseState());
	}

	@Test
	void tssIgnoreTogglesIgnoredTestCases() throws Exception {
		BrowserElementTO pkg = syncPackage("Ignoring");
		// The result is the package's ignored list in sorted order: B and A are given, and A, B
		// comes back.
		assertEquals(List.of("A", "B"), rq.tssIgnore(session, pkg.getId(), "not needed", List.of("B", "A")));
		// Naming A again with a null reason leaves only B, and tssLoadContext shows that this
		// result is stored in the context.
		assertEquals(List.of("B"), rq.tssIgnore(session, pkg.getId(), null, List.of("A")));
		assertEquals(List.of("B"), rq.tssLoadContext(session, pkg.getId()).getIgnored());
		// a package without a sync context
		assertThrows(OperationNotPossibleException.class,
				() -> rq.tssIgnore(session, domain.getId(), "x", List.of("A")));
	}

	/** @return a test case as the requirements tool delivers it, in a folder of the start package */
	private static RQExamTestCaseTO doorsTestCase(String syncId, String name) {
		RQExamTestCaseTO tc = RequirementsMeta.FACTORY.createRQExamTestCaseTO();
		tc.setSyncId(syncId);
		tc.setName(name);
		tc.setPackageIdPath("FOLDER-1");
		tc.setPackagePath("Folder");
		// Unlike tssTestCase, the id and state are set directly, and the case sits in the folder
		// path FOLDER-1 rather than the start package.
		tc.setTestCaseId("REQ-" + syncId);
		tc.setTestCaseState(TestCaseState.IN_SPECIFICATION);
		// A rich text attribute that readTestCases returns only when a matching attribute pair is
		// asked for.
		RQRichtextAttributeTO description = RequirementsMeta.FACTORY.createRQRichtextAttributeTO();
		description.setName("description");
		description.setValue("from the requirement");
		tc.getAttributes().add(description);
		return tc;
	}

	/**
	 * The pair asks readTestCases for the "description" tag as rich text, and returns a mutable
	 * list.
	 */
	private static List<RQAttributePairTO> descriptionAttribute() {
		RQAttributePairTO pair = RequirementsMeta.FACTORY.createRQAttributePairTO();
		pair.setExamName("description");
		pair.setType(TagDefType.RICH_TEXT);
		return new ArrayList<>(List.of(pair));
	}

	@Test
	void synchronizeThenReadTheTestCases() throws Exception {
		// A plain package without a sync context, because synchronize needs none.
		String pkg = newPackage(domain.getId(), "Doors").getId();
		awaitJob(session, rq.synchronize(session, pkg, new ArrayList<>(List.of(doorsTestCase("D-1", "Door"),
				doorsTestCase("D-2", "Window"))), null, BooleanOrNull.FALSE));

		List<RQExamTestCaseTO> read = resultsOf(rq.readTestCases(session, pkg, descriptionAttribute()));
		assertEquals(List.of("D-1", "D-2"), read.stream().map(RQExamTestCaseTO::getSyncId).sorted()
				.collect(Collectors.toList()));
		RQExamTestCaseTO door = read.stream().filter(t -> t.getSyncId().equals("D-1")).findFirst().get();
		// The folder path from the incoming case is kept as given on the stored case.
		assertEquals("Folder", door.getPackagePath());
		assertEquals("FOLDER-1", door.getPackageIdPath());
		assertEquals(TestCaseState.IN_SPECIFICATION, door.getShadowTestCaseState());
		// Because one pair was asked for, the description is the first attribute returned.
		assertEquals("from the requirement", ((RQStringValueAttributeTO) door.getAttributes().get(0)).getValue());

		// The list passed here holds the sync id D-2, and only the case named Window comes back.
		List<RQExamTestCaseTO> byUuid = resultsOf(rq.readTestCasesByUuid(session, pkg, List.of("D-2"),
				descriptionAttribute()));
		assertEquals(List.of("Window"), byUuid.stream().map(RQExamTestCaseTO::getName).collect(Collectors.toList()));
	}

	@Test
	void synchronizeMovesDeletedTestCasesToTheTrash() throws Exception {
		String pkg = newPackage(domain.getId(), "DoorsTrash").getId();
		awaitJob(session, rq.synchronize(session, pkg, new ArrayList<>(List.of(doorsTestCase("T-1", "Gone"),
				doorsTestCase("T-2", "Kept"))), null, BooleanOrNull.FALSE));
		// No new cases, and T-1 in the removal list.
		awaitJob(session, rq.synchronize(session, pkg, new ArrayList<>(), new ArrayList<>(List.of("T-1")),
				BooleanOrNull.FALSE));
		List<RQExamTestCaseTO> read = resultsOf(rq.readTestCases(session, pkg, null));
		// T-1 no longer comes back from readTestCases.
		assertEquals(List.of("Kept"), read.stream().map(RQExamTestCaseTO::getName).collect(Collectors.toList()));
		List<RQExamTestCaseTO> trashed = resultsOf(rq.readTestCasesByUuid(session, pkg, List.of("T-1"), null));
		// Reading T-1 directly still finds it, now renamed with the "DELETED__" prefix.
		assertTrue(trashed.get(0).getName().startsWith("DELETED__"), trashed.get(0).getName());

		// an attribute the test case stereotype does not define rejects the whole synchronization
		RQExamTestCaseTO unknown = doorsTestCase("T-3", "Unknown");
		RQStringAttributeTO attribute = RequirementsMeta.FACTORY.createRQStringAttributeTO();
		attribute.setName("noSuchTag");
		attribute.setValue("x");
		unknown.getAttributes().add(attribute);
		// The failure comes out of awaitJob, so the attribute is checked inside the job, not when
		// the call is made.
		assertThrows(RequirementsSynchronizationException.class, () -> awaitJob(session,
				rq.synchronize(session, pkg, new ArrayList<>(List.of(unknown)), null, BooleanOrNull.FALSE)));
		// Still only the Kept case: the rejected run added nothing, not even T-3.
		assertEquals(1, this.<RQExamTestCaseTO>resultsOf(rq.readTestCases(session, pkg, null)).size());
	}

	@Test
	void synchronizeBiDiAttributesUpdatesTheState() throws Exception {
		String pkg = newPackage(domain.getId(), "DoorsBiDi").getId();
		awaitJob(session, rq.synchronize(session, pkg, new ArrayList<>(List.of(doorsTestCase("B-1", "Both"))), null,
				BooleanOrNull.FALSE));
		RQExamTestCaseTO tc = this.<RQExamTestCaseTO>resultsOf(rq.readTestCases(session, pkg, null)).get(0);
		RQExamTestCaseBiSyncAttributesTO change = RequirementsMeta.FACTORY.createRQExamTestCaseBiSyncAttributesTO();
		change.setExamTestCase(tc.getExamTestCase());
		change.setTestCaseId("DOORS-ID");
		change.setTestCaseState(TestCaseState.REVIEWED);
		awaitJob(session, rq.synchronizeBiDiAttributes(session, pkg, new ArrayList<>(List.of(change))));
		RQExamTestCaseTO after = this.<RQExamTestCaseTO>resultsOf(rq.readTestCases(session, pkg, null)).get(0);
		// Here the new id is asserted as the test case id, whereas in the tss path it became the
		// sync id.
		assertEquals("DOORS-ID", after.getTestCaseId());
		assertEquals(TestCaseState.REVIEWED, after.getTestCaseState());
		assertEquals(TestCaseState.REVIEWED, after.getShadowTestCaseState());
	}

	@Test
	void rightsAreChecked() throws Exception {
		String user = reader();
		// With the reader session each call throws right away, with no awaitJob, so the rights
		// check happens when the call is made.
		assertThrows(OperationAuthorizationException.class, () -> rq.tssReadTestCases(user, domain.getId()));
		assertThrows(OperationAuthorizationException.class, () -> rq.tssExportSyncConfig(user, config));
		assertThrows(OperationAuthorizationException.class,
				() -> rq.tssCreateSyncContext(user, domain.getId(), context(Direction.BOTH)));
		assertThrows(OperationAuthorizationException.class,
				() -> rq.synchronize(user, domain.getId(), new ArrayList<>(), null, BooleanOrNull.FALSE));
		// the start package of a synchronization lies in a model domain
		String outside = create(session, root(), ElementKind.PACKAGE, "NoDomain",
				CreateMeta.FACTORY.createCreatePackageTO());
		// Unlike the rights checks, this error comes only from awaitJob, so the domain is checked
		// inside the job.
		assertThrows(IllegalParameterException.class, () -> awaitJob(session, rq.readTestCases(session, outside, null)));
	}
}
