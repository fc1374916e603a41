/*
 * Exercises the model facade with one session of a SYSTEM domain user and the modeler facade, both
 * set up once. Elements are created below ROOT, or below one another, through init, which sets
 * name, kind and container. Export, import, delete, publish and baseline creation return job ids
 * that are awaited, and fileResult and zipEntry read the exported file of a job. Several checks
 * read the database directly through query, as ids and UUIDs of version pickers come from no
 * facade call here. domainWithBaseline builds one domain with a baseline lazily and hands the same
 * one to every test that asks.
 */
package de.vw.exam.server.bcf.modelling.modul.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.vw.exam.server.api.view.ModelConfigurationLocal;
import de.vw.exam.server.api.view.ModelLocal;
import de.vw.exam.server.api.view.ModelerLocal;
import de.vw.exam.server.api.view.RefactoringLocal;
import de.vw.exam.server.api.view.SearchLocal;
import de.vw.exam.server.api.view.VersionControlLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.shared.ws1.base.ScriptTO;
import de.vw.exam.shared.ws1.base.TestSuiteTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.TagDefType;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.ModelConfigBrowserTO;
import de.vw.exam.shared.ws1.create.CreateElementTO;
import de.vw.exam.shared.ws1.create.CreateInterfaceTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateModelDomainTO;
import de.vw.exam.shared.ws1.create.CreateScriptTO;
import de.vw.exam.shared.ws1.create.CreateStereotypeTO;
import de.vw.exam.shared.ws1.create.CreateTagDefinitionTO;
import de.vw.exam.shared.ws1.groovy.GSScriptGroupTO;
import de.vw.exam.shared.ws1.model.ImportOptionsTO;
import de.vw.exam.shared.ws1.model.ModelMeta;
import de.vw.exam.shared.ws1.model.RTModelDomainBrowserTO;
import de.vw.exam.shared.ws1.model.RTPackageBrowserTO;
import de.vw.exam.shared.ws1.properties.TagDefTO;
import de.vw.exam.shared.ws1.properties.UserTagDefinitionsCTO;
import de.vw.exam.shared.ws1.types.StereotypeViewDataTO;
import de.vw.exam.shared.ws1.types.TypesMeta;
import de.vw.exam.shared.ws1.vcontrol.CreateVCDomainBaselineTO;
import de.vw.exam.shared.ws1.vcontrol.MCConfigLineTO;
import de.vw.exam.shared.ws1.vcontrol.MCModelConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.VersionControlMeta;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the model facade: stereotype data, tag definitions, scripts, groups, the basic test
 * suite, model export and import, the export of pickers and the domains with their baselines.
 */
class ModelSessionFacadeTest extends ServerTestBase {

	/**
	 * Container id given to init for every top level element; init turns it into the XML form of
	 * an id.
	 */
	private static final long ROOT = 10L;

	static String session;

	static ModelLocal model;

	static ModelerLocal modeler;

	/**
	 * Runs once; all tests share the facade, the modeler and the session.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		model = facade(ModelLocal.class, "ModelSessionFacade");
		modeler = modeler();
		// a user of the SYSTEM domain holds all functional and data rights
		session = login("modeluser", "SYSTEM").getSessionId();
	}

	// ---------------------------------------------------------------- jobs

	@Test
	void stereotypeViewData() throws Exception {
		// Every view attribute is set, so each one read back is proven to be stored.
		CreateStereotypeTO to = stereotypeTO("Iconic", ElementKind.INTERFACE);
		to.setBgColor("#102030");
		to.setFgColor("#405060");
		to.setFontName("Courier");
		to.setFontSize(11);
		to.setFontStyle(2);
		to.setIconData(new byte[] { 1, 2, 3 });
		String id = create(session, to);
		// One id passed gives a list with one entry.
		StereotypeViewDataTO data = model.getStereotypeViewData(session, List.of(id)).get(0);
		assertEquals(id, data.getStereotypeId());
		assertEquals("#102030", data.getBgColor());
		assertEquals("#405060", data.getFgColor());
		assertEquals("Courier", data.getFontName());
		assertEquals(11, data.getFontSize());
		assertEquals(2, data.getFontStyle());
		assertArrayEquals(new byte[] { 1, 2, 3 }, data.getIconData());
		// without ids: all stereotypes, the test case stereotype of the initial data too
		List<String> all = model.getStereotypeViewData(session, null).stream().map(StereotypeViewDataTO::getStereotypeId)
				.collect(Collectors.toList());
		// The message lists the ids found, shown if the check fails.
		assertTrue(all.containsAll(List.of(id, "I14")), all.toString());
	}

	@Test
	void stereotypesApplicableFor() throws Exception {
		String forInterfaces = create(session, stereotypeTO("ForInterfaces", ElementKind.INTERFACE));
		String forPackages = create(session, stereotypeTO("ForPackages", ElementKind.PACKAGE));
		// Only stereotypes whose applicable kinds hold INTERFACE are listed.
		List<String> interfaces = ids(model.getStereotypesApplicableFor(session, ElementKind.INTERFACE));
		assertTrue(interfaces.contains(forInterfaces));
		assertFalse(interfaces.contains(forPackages));
		// no kind means packages
		List<String> packages = ids(model.getStereotypesApplicableFor(session, null));
		assertTrue(packages.contains(forPackages));
		assertFalse(packages.contains(forInterfaces));
		// The same ids in the same order prove that no kind and PACKAGE give one answer.
		assertEquals(packages, ids(model.getStereotypesApplicableFor(session, ElementKind.PACKAGE)));
	}

	@Test
	void testCaseTagDefinitions() throws Exception {
		CreateTagDefinitionTO tag = CreateMeta.FACTORY.createCreateTagDefinitionTO();
		init(tag, "Priority", ElementKind.TAG_DEFINITION, ROOT);
		// Attached to the stereotype the facade serves test case tag definitions for.
		tag.setStereotypeId("I14");
		tag.setTagDefType(TagDefType.STRING);
		String id = create(session, tag);
		UserTagDefinitionsCTO cto = model.getTestCaseTagDefinitions(session);
		// The first entry of the pool is the stereotype itself.
		assertEquals("I14", cto.getContainedElementsPool().get(0).getId());
		TagDefTO priority = cto.getTagDefs().stream().filter(t -> t.getId().equals(id)).findFirst().get();
		assertEquals("Priority", priority.getNameText());
		assertEquals(TagDefType.STRING, priority.getTagDefType());
		assertEquals("I14", priority.getStereotype().getId());
		// The tag definition also lies in the pool, found by equality with the entry in the tag
		// definitions.
		assertTrue(cto.getContainedElementsPool().contains(priority));
	}

	@Test
	void applicableScriptsByGroupAndTheScriptGroups() throws Exception {
		String grouped = create(session, scriptTO("Grouped", "ScriptGroupA", ElementKind.TEST_CASE));
		String ungrouped = create(session, scriptTO("Ungrouped", null, ElementKind.TEST_CASE));
		String other = create(session, scriptTO("ForInterfaces", "ScriptGroupB", ElementKind.INTERFACE));
		// Script ids keyed by group name, so a group is found by name whatever order the facade
		// gives.
		Map<String, List<String>> groups = new TreeMap<>();
		for (GSScriptGroupTO group : model.getApplicableScripts(session, ElementKind.TEST_CASE)) {
			groups.put(group.getName(), group.getScripts().stream().map(ScriptTO::getId).collect(Collectors.toList()));
		}
		assertEquals(List.of(grouped), groups.get("ScriptGroupA"));
		// A script created with a null group is listed under the empty group name.
		assertTrue(groups.get("").contains(ungrouped));
		assertFalse(groups.containsKey("ScriptGroupB"));
		// The interface script is in no group of the test case answer at all.
		assertFalse(groups.values().stream().anyMatch(s -> s.contains(other)));
		// Group names come from scripts of every kind, so ScriptGroupB is listed though its script
		// is not applicable to test cases.
		assertTrue(model.getScriptGroups(session).containsAll(List.of("ScriptGroupA", "ScriptGroupB")));
	}

	@Test
	void interfaceGroups() throws Exception {
		CreateInterfaceTO iface = CreateMeta.FACTORY.createCreateInterfaceTO();
		init(iface, "Grouped", ElementKind.INTERFACE, ROOT);
		iface.setGroup("InterfaceGroupA");
		create(session, iface);
		// The group set on the created interface is listed.
		assertTrue(model.getInterfaceGroups(session).contains("InterfaceGroupA"));
	}

	@Test
	void basicTestSuite() throws Exception {
		TestSuiteTO suite = model.getBasicTestSuite(session);
		assertEquals("I12", suite.getId());
		assertEquals("BasicTestSuite", suite.getNameText());
	}

	@Test
	void exportModelThenImportRestoresIt() throws Exception {
		// Package id kept as a long; IdUtil.asXML turns it back for facade calls.
		long transfer = IdUtil.asPO(create(session, init(CreateMeta.FACTORY.createCreatePackageTO(), "Transfer", ElementKind.PACKAGE, ROOT)));
		CreateInterfaceTO ifaceTO = CreateMeta.FACTORY.createCreateInterfaceTO();
		init(ifaceTO, "Exported", ElementKind.INTERFACE, transfer);
		String iface = create(session, ifaceTO);
		// Export of the whole package with default options; fileResult waits for the job and reads
		// its file.
		byte[] exported = fileResult(model.exportModel(session, List.of(IdUtil.asXML(transfer)), ModelMeta.FACTORY.createExportOptionsTO()));
		String document = zipEntry(exported, "model.xml");
		// The model document names the interface and holds its UUID, which the import later
		// matches on.
		assertTrue(document.contains("Exported") && document.contains(uuidOf(IdUtil.asPO(iface))), document);

		// after a rename and a new element the import gives the exported state back
		facade(RefactoringLocal.class, "RefactoringSessionFacade").renameElement(session, name("Renamed"), iface);
		create(session, init(CreateMeta.FACTORY.createCreatePackageTO(), "Extra", ElementKind.PACKAGE, transfer));
		// The TreeMap of children sorts the names, so the order is alphabetical.
		assertEquals(List.of("Extra", "Renamed"), new ArrayList<>(children(transfer).keySet()));
		ImportOptionsTO options = ModelMeta.FACTORY.createImportOptionsTO();
		// Without mayDelete the import renames the interface back but keeps Extra, which the file
		// does not hold.
		awaitJob(session, model.importModel(session, options, file("transfer.zip", exported)));
		assertEquals(List.of("Exported", "Extra"), new ArrayList<>(children(transfer).keySet()));
		// only an import that may delete removes what the file does not hold
		options.setMayDelete(true);
		awaitJob(session, model.importModel(session, options, file("transfer.zip", exported)));
		assertEquals(List.of("Exported"), new ArrayList<>(children(transfer).keySet()));
		// The element id stays the same: the import updated the existing interface rather than
		// making a new one.
		assertEquals(IdUtil.asPO(iface), children(transfer).get("Exported"));
	}

	@Test
	void enumOfADeletedPackageImportsWithItsTwoLiterals() throws Exception {
		long pkg = IdUtil.asPO(create(session, init(CreateMeta.FACTORY.createCreatePackageTO(), "EnumTransfer", ElementKind.PACKAGE, ROOT)));
		long en = IdUtil.asPO(create(session, init(CreateMeta.FACTORY.createCreateEnumTO(), "RtColour", ElementKind.ENUM, pkg)));
		String red = create(session, init(CreateMeta.FACTORY.createCreateLiteralTO(), "RtColourRed", ElementKind.ENUM_LITERAL, en));
		String blue = create(session, init(CreateMeta.FACTORY.createCreateLiteralTO(), "RtColourBlue", ElementKind.ENUM_LITERAL, en));
		byte[] exported = fileResult(model.exportModel(session, List.of(IdUtil.asXML(pkg)), ModelMeta.FACTORY.createExportOptionsTO()));
		// The package is deleted by a job that must end before the import runs.
		awaitJob(session, facade(RefactoringLocal.class, "RefactoringSessionFacade").deleteElements(session, List.of(IdUtil.asXML(pkg))));
		awaitJob(session, model.importModel(session, ModelMeta.FACTORY.createImportOptionsTO(), file("enum.zip", exported)));
		// outside model domains each literal keeps its one version, so the search lists it once
		assertEquals(List.of(blue, red), ids(facade(SearchLocal.class, "SearchSessionFacade").quickSearchUnversioned(session, "RtColour",
				10, List.of(ElementKind.ENUM_LITERAL))));
	}

	@Test
	void exportVersionPickers() throws Exception {
		// Shared domain, made on the first call only.
		Domain domain = domainWithBaseline();
		// The prefix is written into the exported document as configPrefix.
		byte[] exported = fileResult(model.exportVersionPickers(session, List.of(IdUtil.asXML(domain.baseline)), "Transfer_",
				ModelMeta.FACTORY.createExportOptionsTO()));
		String document = zipEntry(exported, "model.xml");
		assertTrue(document.contains("configPrefix=\"Transfer_\""), document);
		assertTrue(document.contains(uuidOf(domain.id)), document);
	}

	@Test
	void exportedBaselineImportsAsConfigurationOfItsContents() throws Exception {
		// A package of its own, so this domain is not mixed with the shared one.
		long parent = IdUtil.asPO(create(session, init(CreateMeta.FACTORY.createCreatePackageTO(), "RtSource", ElementKind.PACKAGE, ROOT)));
		CreateModelDomainTO domainTO = CreateMeta.FACTORY.createCreateModelDomainTO();
		String domainId = modeler.createModelDomains(session, List.of(init(domainTO, "RtLibrary", ElementKind.LIBRARY, parent))).get(0).getId();
		// Payload is created inside the domain, with the domain id as container.
		create(session, init(CreateMeta.FACTORY.createCreatePackageTO(), "Payload", ElementKind.PACKAGE, IdUtil.asPO(domainId)));
		// The domain is published before its baseline is made; the imported baseline later holds
		// Payload.
		awaitJob(session, facade(VersionControlLocal.class, "VersionControlSessionFacade").publish(session, "rt", BooleanOrNull.FALSE,
				BooleanOrNull.FALSE, List.of(), List.of(domainId)));
		ModelConfigurationLocal mc = facade(ModelConfigurationLocal.class, "ModelConfigurationSessionFacade");
		CreateVCDomainBaselineTO baselineTO = VersionControlMeta.FACTORY.createCreateVCDomainBaselineTO();
		baselineTO.setName("RtLibraryBL");
		baselineTO.setDescription("transferred");
		baselineTO.setDomainId(domainId);
		// No branch id is set here, unlike the baseline of domainWithBaseline.
		awaitJob(session, mc.createVCObjects(session, List.of(baselineTO)));
		// Baseline id and UUID read straight from the picker table, using the same picker kind
		// filter as domainWithBaseline.
		Map<String, Object> baseline = query("SELECT P.ID, E.UUID FROM XMVERSIONPICKER P JOIN XMELMT E ON E.ID = P.ID"
				+ " WHERE P.DOMAINID = ? AND P.PICKERKIND = 'D'", IdUtil.asPO(domainId)).get(0);
		// The UUID is kept because the ids of the baseline and domain differ after the import.
		String baselineUuid = (String) baseline.get("uuid");
		// Exported with null options, and named so the import makes a configuration called
		// RtTransfer.
		byte[] exported = fileResult(model.exportVersionPickers(session, List.of(IdUtil.asXML((Long) baseline.get("id"))), "RtTransfer", null));

		// the receiving model has nothing of it: the import (answering that the domain is missing)
		// creates the domain, the baseline holding the exported contents and a configuration using it
		awaitJob(session, modeler.deleteModelDomains(session, List.of(domainId)));
		awaitJob(session, model.importModel(session, ModelMeta.FACTORY.createImportOptionsTO(), file("rt.zip", exported)));
		ModelConfigBrowserTO config = config(mc, "RtTransfer");
		// The configuration found by name is loaded to read its lines.
		List<MCConfigLineTO> lines = ((MCModelConfigurationTO) mc.load(session, config.getId()).getConfig()).getLines();
		assertEquals(1, lines.size());
		// The imported baseline is named with " [Main]" appended.
		assertEquals("RtLibraryBL [Main]", lines.get(0).getBaseline().getName());
		// Same UUID as the exported baseline, though the id is new.
		assertEquals(baselineUuid, uuidOf(IdUtil.asPO(lines.get(0).getBaseline().getId())));
		String imported = lines.get(0).getDomain().getId();
		assertEquals("RtLibrary", lines.get(0).getDomain().getNameText());
		// Read in a session of the configuration, where the baseline contents are visible.
		assertEquals(List.of("Payload"), childNames(inConfig(config), imported));
		// without importInLatest the latest version of the domain (the caller's configuration) stays empty
		assertEquals(List.of(), childNames(session, imported));

		// with importInLatest latest takes the contents as well; each import makes a configuration
		awaitJob(session, modeler.deleteModelDomains(session, List.of(imported)));
		ImportOptionsTO inLatest = ModelMeta.FACTORY.createImportOptionsTO();
		inLatest.setImportInLatest(true);
		// With this option the missing domain is created without being asked.
		inLatest.setDontAskIfModelDomainMissing(true);
		awaitJob(session, model.importModel(session, inLatest, file("rt.zip", exported)));
		// The new domain is found through the baseline UUID, its only stable key.
		String again = IdUtil.asXML((Long) query("SELECT P.DOMAINID FROM XMVERSIONPICKER P JOIN XMELMT E ON E.ID = P.ID"
				+ " WHERE E.UUID = ?", baselineUuid).get(0).get("domainid"));
		assertEquals(List.of("Payload"), childNames(session, again));
		// The second import made RtTransfer_1, as RtTransfer already exists.
		assertEquals(List.of("Payload"), childNames(inConfig(config(mc, "RtTransfer_1")), again));
	}

	/**
	 * Flattens the configuration groups and takes the first configuration with the name; get()
	 * throws if none has it.
	 */
	static ModelConfigBrowserTO config(ModelConfigurationLocal mc, String name) {
		return mc.getAllModelConfigs(session).stream().flatMap(g -> g.getConfigs().stream()).filter(c -> c.getName().equals(name))
				.findFirst().get();
	}

	/** @return a session of the configuration */
	static String inConfig(ModelConfigBrowserTO config) throws Exception {
		// Logs in as a user of the SYSTEM domain working in the configuration given by its UUID.
		return login("modeltransfer", "SYSTEM", config.getUuid()).getSessionId();
	}

	static List<String> childNames(String sessionId, String parent) {
		// The null argument is passed as it stands; only the name texts of the children are kept.
		return modeler.getBrowserChildren(sessionId, null, parent).stream().map(BrowserElementTO::getNameText)
				.collect(Collectors.toList());
	}

	@Test
	void domainsAndPickersBelowAPackage() throws Exception {
		Domain domain = domainWithBaseline();
		// The domains are looked up below the package by its UUID; the first entry is that
		// package.
		RTPackageBrowserTO root = model.getDomainsAndPickers(session, uuidOf(domain.parent)).get(0);
		assertEquals(IdUtil.asXML(domain.parent), root.getId());
		// One child domain, since the RtRoot package only holds RtDomain.
		assertEquals(1, root.getChildDomains().size());
		RTModelDomainBrowserTO to = root.getChildDomains().get(0);
		assertEquals("RtDomain", to.getNameText());
		// The only baseline listed is the one domainWithBaseline created.
		assertEquals(List.of(IdUtil.asXML(domain.baseline)), to.getBaselines().stream().map(b -> b.getId()).collect(Collectors.toList()));
	}

	// ---------------------------------------------------------------- error paths

	@Test
	void userWithoutRightsIsRefused() throws Exception {
		// A session without model rights.
		String user = plainSession("modelplain");
		// Each refusal is raised by the call itself, before any job or file is read.
		assertThrows(OperationAuthorizationException.class, () -> model.exportModel(user, List.of("I10"), null));
		// An empty file is enough, as the authorization check comes first.
		assertThrows(OperationAuthorizationException.class, () -> model.importModel(user, null, file("x.zip", new byte[0])));
		assertThrows(OperationAuthorizationException.class, () -> model.getTestCaseTagDefinitions(user));
		assertThrows(OperationAuthorizationException.class, () -> model.getBasicTestSuite(user));
		// browsing is allowed
		assertNotNull(model.getInterfaceGroups(user));
	}

	@Test
	void importAndDomainQueriesRejectBadInput() throws Exception {
		// A FileTO with nothing set is refused at the call, before a job is started.
		assertThrows(ServerFaultException.class, () -> model.importModel(session, null, TypesMeta.FACTORY.createFileTO()));
		// no model export file
		ServerFaultException fault = assertThrows(ServerFaultException.class,
				() -> awaitJob(session, model.importModel(session, null, file("bad.zip", "no zip".getBytes(StandardCharsets.UTF_8)))));
		assertNotNull(fault.getMessage());
		// the parent of the domains must lie outside of every domain
		long inner = IdUtil.asPO(create(session, init(CreateMeta.FACTORY.createCreatePackageTO(), "Inner", ElementKind.PACKAGE, domainWithBaseline().id)));
		ServerFaultException inside = assertThrows(ServerFaultException.class, () -> model.getDomainsAndPickers(session, uuidOf(inner)));
		assertTrue(inside.getMessage().contains("outside of any ModelDomain"), inside.getMessage());
	}

	// ---------------------------------------------------------------- helpers

	/** A model domain in its own package, with a domain baseline. */
	static final class Domain {
		/**
		 * Ids are held as longs; IdUtil.asXML gives the form the facades take.
		 */
		long parent;
		long id;
		long baseline;
	}

	/**
	 * Cache filled on the first call of domainWithBaseline and never reset.
	 */
	private static Domain domain;

	/**
	 * Synchronized lazy build, so every test gets the same domain and only one RtRoot package is
	 * ever made.
	 */
	static synchronized Domain domainWithBaseline() throws Exception {
		if (domain == null) {
			Domain d = new Domain();
			d.parent = IdUtil.asPO(create(session, init(CreateMeta.FACTORY.createCreatePackageTO(), "RtRoot", ElementKind.PACKAGE, ROOT)));
			CreateModelDomainTO domainTO = CreateMeta.FACTORY.createCreateModelDomainTO();
			init(domainTO, "RtDomain", ElementKind.TEST_LOGIC, d.parent);
			d.id = IdUtil.asPO(modeler.createModelDomains(session, List.of(domainTO)).get(0).getId());
			ModelConfigurationLocal mc = facade(ModelConfigurationLocal.class, "ModelConfigurationSessionFacade");
			// The first branch of the new domain; the baseline is created on it.
			String branch = mc.getBranches(session, List.of(IdUtil.asXML(d.id))).get(0).getBranches().get(0).getId();
			CreateVCDomainBaselineTO baseline = VersionControlMeta.FACTORY.createCreateVCDomainBaselineTO();
			baseline.setName("RtBaseline");
			baseline.setDescription("for the tests");
			baseline.setDomainId(IdUtil.asXML(d.id));
			baseline.setBranchId(branch);
			awaitJob(session, mc.createVCObjects(session, List.of(baseline)));
			// The baseline id is read from the picker table, as the job hands back no id.
			d.baseline = (Long) query("SELECT ID FROM XMVERSIONPICKER WHERE DOMAINID = ? AND PICKERKIND = 'D'", d.id).get(0).get("id");
			domain = d;
		}
		return domain;
	}

	/**
	 * Stereotype under ROOT applicable to one kind only.
	 */
	static CreateStereotypeTO stereotypeTO(String name, ElementKind applicableTo) {
		CreateStereotypeTO to = CreateMeta.FACTORY.createCreateStereotypeTO();
		init(to, name, ElementKind.STEREOTYPE, ROOT);
		to.getApplicableTo().add(applicableTo);
		return to;
	}

	/**
	 * Script under ROOT; a null group puts it in the group with the empty name.
	 */
	static CreateScriptTO scriptTO(String name, String group, ElementKind applicableTo) {
		CreateScriptTO to = CreateMeta.FACTORY.createCreateScriptTO();
		init(to, name, ElementKind.SCRIPT, ROOT);
		to.setGroup(group);
		to.getApplicableTo().add(applicableTo);
		return to;
	}

	/**
	 * Sets name, kind and container and returns the same object, so a call can be nested in
	 * create.
	 */
	static <T extends CreateElementTO> T init(T to, String name, ElementKind kind, long parent) {
		to.setName(name(name));
		to.setType(kind);
		to.setContainerElementId(IdUtil.asXML(parent));
		return to;
	}

	/** @return the content of the file a job hands back */
	static byte[] fileResult(int jobId) throws Exception {
		// Waits for the file job, reads the whole content and closes the stream.
		try (InputStream in = awaitFileJob(session, jobId).getJobResult().getFileContent().getInputStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Returns the first entry with the name, decoded as UTF-8.
	 */
	static String zipEntry(byte[] zip, String name) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				if (entry.getName().equals(name)) {
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		}
		// fail throws, so the method never returns null.
		fail(name + " missing");
		return null;
	}

	/** @return the children in the non-versioned part by name */
	static Map<String, Long> children(long parent) throws Exception {
		// Names of the children whose element versions are linked to picker 1 and not deleted,
		// sorted by the TreeMap; a repeated name keeps the last row read.
		Map<String, Long> result = new TreeMap<>();
		for (Map<String, Object> row : query("SELECT V.THENAME, V.ELEMENTID FROM XMELMTVERSION V JOIN XMVERSIONRELPICKER2ELEMENT P"
				+ " ON P.ELEMENTID = V.ELEMENTID AND P.BRANCHID = V.BRANCHID AND P.VERSIONID = V.VERSIONID"
				+ " AND P.ISDELETED IS NULL AND P.PICKERID = 1 WHERE V.PARENTID = ?", parent)) {
			result.put((String) row.get("thename"), (Long) row.get("elementid"));
		}
		return result;
	}

}
