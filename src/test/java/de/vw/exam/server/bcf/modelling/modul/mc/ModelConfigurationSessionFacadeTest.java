/*
 * Integration tests for the model configuration session facade, reached through mc(), run against
 * one domain that setUp builds once. That domain is a library holding a package, whose test
 * suite's group calls a test case, and it is published before any test runs. Each test builds its
 * own model configurations, domain baselines, branches or release configurations on top of that
 * shared domain, using names no other test uses, and then checks the facade's listings, loaded
 * contents and refusals. Many tests add baselines to the same Main branch, so assertions on it
 * look baselines up by id or kind and never by count. The static helpers at the end wrap the
 * repeated facade calls.
 */
package de.vw.exam.server.bcf.modelling.modul.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.TestGroupLocal;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.bcf.modelling.modul.vc.VersioningTestBase;
import de.vw.exam.server.shared.common.exception.CheckFailedException;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.NonExistentConfigurationException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.NonExistentObjectException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.OptimisticLockingException;
import de.vw.exam.shared.common.constants.EnquiryIds;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.DomainRefBaselineTO;
import de.vw.exam.shared.ws1.base.TestCaseSyncInfoTO;
import de.vw.exam.shared.ws1.base.TestCaseTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.Encoding;
import de.vw.exam.shared.ws1.basetypes.ImplementationDiagramType;
import de.vw.exam.shared.ws1.basetypes.TestGroupType;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.browser.AdminBrowserTO;
import de.vw.exam.shared.ws1.browser.BackupBaselineBrowserTO;
import de.vw.exam.shared.ws1.browser.BranchBrowserTO;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.BrowserObjectTO;
import de.vw.exam.shared.ws1.browser.ConfigBrowserTO;
import de.vw.exam.shared.ws1.browser.DomainBaselineBrowserTO;
import de.vw.exam.shared.ws1.browser.ModelConfigBrowserTO;
import de.vw.exam.shared.ws1.browser.ReleaseConfigBrowserTO;
import de.vw.exam.shared.ws1.browser.TestSuiteBrowserTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateModelDomainTO;
import de.vw.exam.shared.ws1.create.CreateTestCaseTO;
import de.vw.exam.shared.ws1.create.CreateTestSuiteTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.VCAssignedSubjectTO;
import de.vw.exam.shared.ws1.properties.VCConfigInheritancePropertiesTO;
import de.vw.exam.shared.ws1.properties.VCInheritanceTO;
import de.vw.exam.shared.ws1.properties.VCRightsPropertiesTO;
import de.vw.exam.shared.ws1.testgroup.TGCalledTestCaseTO;
import de.vw.exam.shared.ws1.testgroup.TGCalledTestGroupTO;
import de.vw.exam.shared.ws1.testgroup.TGTestGroupCTO;
import de.vw.exam.shared.ws1.testgroup.TestGroupMeta;
import de.vw.exam.shared.ws1.vcontrol.CreateVCBackupBaselineTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCBranchTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCDomainBaselineTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCModelConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCReleaseConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.MCConfigLineTO;
import de.vw.exam.shared.ws1.vcontrol.MCInheritanceTreeCTO;
import de.vw.exam.shared.ws1.vcontrol.MCModelConfigGroupTO;
import de.vw.exam.shared.ws1.vcontrol.MCModelConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.MCVersionConfigurationCTO;
import de.vw.exam.shared.ws1.vcontrol.MCVersionConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.VCModelConfigDetailPropertiesTO;
import de.vw.exam.shared.ws1.vcontrol.VCReleaseConfigDetailPropertiesTO;
import de.vw.exam.shared.ws1.vcontrol.VersionControlMeta;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The session id sid, rootId, questions and helpers such as mc(), create, newElement,
 * newModelConfig and awaitJob are not declared here, so they come from VersioningTestBase.
 */
class ModelConfigurationSessionFacadeTest extends VersioningTestBase {

	/** a published model domain with one package */
	private static BrowserElementTO dom;
	private static BrowserElementTO pkg;
	/**
	 * The suite is created with an EXECUTE group, and callFromSuite makes that group call
	 * testCase; every release configuration built through newReleaseConfig is made for this suite.
	 */
	private static BrowserElementTO suite;
	private static BrowserElementTO testCase;

	/**
	 * The order matters: the session must exist before anything is created with sid, and the call
	 * from the suite to the test case is saved before publish, so the published version, and any
	 * release configuration taken from it, already contains the call.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		setUpSession("mcuser");
		dom = createDomain(sid, ElementKind.LIBRARY, "McDom");
		pkg = newElement(ElementKind.PACKAGE, dom.getId(), "McPkg");
		CreateTestSuiteTO suiteTO = CreateMeta.FACTORY.createCreateTestSuiteTO();
		// Requesting an EXECUTE group gives the suite the browser child that callFromSuite later
		// takes as the group to extend.
		suiteTO.getCreateTestGroups().add(TestGroupType.EXECUTE);
		suite = newElement(suiteTO, ElementKind.TEST_SUITE, pkg.getId(), "McSuite");
		CreateTestCaseTO caseTO = CreateMeta.FACTORY.createCreateTestCaseTO();
		caseTO.setDiagramType(ImplementationDiagramType.SD);
		testCase = newElement(caseTO, ElementKind.TEST_CASE, pkg.getId(), "McCase");
		callFromSuite(testCase);
		publish(dom.getId(), "mc");
	}

	/**
	 * Creates a configuration in group GroupA and finds it again in three ways: in the grouped
	 * listing, by loading it by id, and by looking it up by uuid.
	 */
	@Test
	void createModelConfigurationThenLoadAndListIt() throws Exception {
		ModelConfigBrowserTO created = newModelConfig("McCreate", "GroupA");
		assertEquals("McCreate", created.getName());

		List<MCModelConfigGroupTO> groups = mc().getAllModelConfigs(sid);
		// findFirst().get() throws if no group named GroupA is listed, which fails the test.
		MCModelConfigGroupTO group = groups.stream().filter(g -> "GroupA".equals(g.getName())).findFirst().get();
		assertTrue(group.getConfigs().stream().anyMatch(c -> c.getId().equals(created.getId())));
		MCVersionConfigurationCTO cto = mc().load(sid, created.getId());
		assertEquals("McCreate", cto.getConfig().getName());
		// findConfigByUuid takes a list of uuids; with the single uuid passed here, the first
		// entry must be the created configuration.
		assertEquals(created.getId(), mc().findConfigByUuid(sid, ids(created.getUuid())).get(0).getId());
	}

	/**
	 * Every domain has a Main branch, and its unlocked baselines include both the LATEST and the
	 * LATEST_PUBLISHED picker.
	 */
	@Test
	void branchesAndBaselinesOfADomain() throws Exception {
		BranchBrowserTO main = mainBranch();
		assertEquals("Main", main.getName());

		List<VersionPickerKind> kinds = baselines(main.getId(), BooleanOrNull.FALSE).stream()
				.map(DomainBaselineBrowserTO::getBaselineType).collect(Collectors.toList());
		// The collected kinds are passed as the failure message, so a failing run shows which
		// picker kinds were actually listed.
		assertTrue(kinds.contains(VersionPickerKind.LATEST) && kinds.contains(VersionPickerKind.LATEST_PUBLISHED),
				kinds.toString());
	}

	/**
	 * Locking moves a baseline between listings: with showLocked FALSE it disappears, and with
	 * TRUE it is still listed.
	 */
	@Test
	void createDomainBaselineThenLockIt() throws Exception {
		ConfigBrowserTO baseline = newDomainBaseline("BL1");
		String branchId = mainBranch().getId();
		assertTrue(baselines(branchId, BooleanOrNull.FALSE).stream().anyMatch(b -> b.getId().equals(baseline.getId())));

		mc().setBaselineLocked(sid, baseline.getId(), BooleanOrNull.TRUE);

		assertFalse(baselines(branchId, BooleanOrNull.FALSE).stream().anyMatch(b -> b.getId().equals(baseline.getId())));
		assertTrue(baselines(branchId, BooleanOrNull.TRUE).stream().anyMatch(b -> b.getId().equals(baseline.getId())));
	}

	@Test
	void saveMapsADomainToABaseline() throws Exception {
		// the client adds a line for a missing domain and saves (getMissingModelDomains, save)
		ModelConfigBrowserTO config = configWithPublished("McSave");

		MCModelConfigurationTO loaded = (MCModelConfigurationTO) mc().load(sid, config.getId()).getConfig();
		// The line whose domain is dom must point to the same baseline that published() resolves
		// to, which is the domain's latest published picker.
		assertEquals(published().getId(), loaded.getLines().stream()
				.filter(l -> l.getDomain().getId().equals(dom.getId())).findFirst().get().getBaseline().getId());
		// Once a configuration has a line for dom, getMissingModelDomains no longer offers dom.
		assertFalse(mc().getMissingModelDomains(sid, config.getId()).stream().anyMatch(d -> d.getId().equals(dom.getId())));
	}

	@Test
	void renameThenDeleteModelConfiguration() throws Exception {
		ModelConfigBrowserTO config = newModelConfig("McRename", null);
		// renameVCObject returns the name it actually assigned; here it is the requested one,
		// because no other configuration holds it yet.
		assertEquals("McRenamed", mc().renameVCObject(sid, "McRenamed", config.getId()));
		assertEquals("McRenamed", mc().load(sid, config.getId()).getConfig().getName());
		// names stay unique
		assertEquals("McRenamed_1", mc().renameVCObject(sid, "McRenamed", newModelConfig("McOther", null).getId()));

		// Deletion is run through awaitJob before the listing is read, so the check sees the
		// result of the delete.
		awaitJob(sid, mc().deleteVCObjects(sid, ids(config.getId())));

		assertFalse(allConfigIds().contains(config.getId()));
	}

	/**
	 * The detail properties carry the group, the Python file encoding and the list of all groups;
	 * saving returns the stored state.
	 */
	@Test
	void detailPropertiesAndGroupAssignment() throws Exception {
		ModelConfigBrowserTO config = newModelConfig("McDetails", "G1");
		VCModelConfigDetailPropertiesTO props = (VCModelConfigDetailPropertiesTO) mc().loadDetailPropertiesTO(sid,
				config.getId());
		assertEquals("G1", props.getGroup());
		props.setGroup("G2");
		// Inheritance of the encoding is switched off together with setting CP1252, and the saved
		// result is expected to report CP1252.
		props.setPythonFileEncodingInherited(false);
		props.setPythonFileEncoding(Encoding.CP1252);

		VCModelConfigDetailPropertiesTO saved = (VCModelConfigDetailPropertiesTO) mc().saveDetailPropertiesTO(sid, props);

		assertEquals("G2", saved.getGroup());
		assertEquals(Encoding.CP1252, saved.getPythonFileEncoding());
		assertTrue(saved.getAllGroups().contains("G2"));
		// updateGroupAssignment works on browser TOs, so here only the group field of the browser
		// entry is changed, from G2 to G3, without touching the detail properties.
		config.setGroup("G3");
		mc().updateGroupAssignment(sid, Collections.singletonList(config));
		assertEquals("G3", ((VCModelConfigDetailPropertiesTO) mc().loadDetailPropertiesTO(sid, config.getId())).getGroup());
	}

	@Test
	void rightsPropertiesGrantACircle() throws Exception {
		ModelConfigBrowserTO config = newModelConfig("McRights", null);
		// An empty parent id with the USER_CIRCLE kind lists the user circles; the one named
		// everyone is picked and cast to AdminBrowserTO.
		AdminBrowserTO other = (AdminBrowserTO) mc().getMCChildren(sid, "", BooleanOrNull.FALSE,
				Collections.singletonList(ElementKind.USER_CIRCLE)).stream()
				.filter(u -> "everyone".equals(((AdminBrowserTO) u).getName())).findFirst().get();
		VCRightsPropertiesTO rights = mc().loadRightsProperties(sid, config.getId());
		// A new configuration starts with exactly one rights entry;
		// rightsPropertiesKeepAnAdministrator shows that this entry must keep edit rights.
		assertEquals(1, rights.getRights().size());
		VCAssignedSubjectTO subject = PropertiesMeta.FACTORY.createVCAssignedSubjectTO();
		subject.setSubject(other);
		subject.setCanEdit(false);
		rights.getRights().add(subject);

		VCRightsPropertiesTO saved = mc().saveRightsProperties(sid, rights);

		// The added circle must come back with read-only rights, and a reload then counts two
		// entries: the original one plus everyone.
		assertTrue(saved.getRights().stream().anyMatch(r -> r.getSubject().getId().equals(other.getId()) && !r.isCanEdit()));
		assertEquals(2, mc().loadRightsProperties(sid, config.getId()).getRights().size());
	}

	/**
	 * A derived configuration records its base as a relation, inherits the base's baselines
	 * without holding its own, and appears in the base's inheritance tree until the relation is
	 * removed.
	 */
	@Test
	void inheritanceOfModelConfigurations() throws Exception {
		ModelConfigBrowserTO base = configWithPublished("McBase");
		CreateVCModelConfigurationTO to = VersionControlMeta.FACTORY.createCreateVCModelConfigurationTO();
		to.setName("McDerived");
		to.setDescription("derived");
		to.getParentIds().add(base.getId());
		ModelConfigBrowserTO derived = (ModelConfigBrowserTO) create(to);

		VCConfigInheritancePropertiesTO relations = mc().loadRelationProperties(sid, derived.getId());
		assertEquals(base.getId(), relations.getRelations().get(0).getReferenced().get(0).getId());
		// The derived configuration has no line of its own for dom, so its first line carries the
		// base's published baseline only as the inherited baseline, while its own baseline stays
		// null.
		MCConfigLineTO inherited = mc().load(sid, derived.getId()).getConfig().getLines().get(0);
		assertEquals(published().getId(), inherited.getInheritedBaseline().getId());
		assertEquals(null, inherited.getBaseline());
		MCInheritanceTreeCTO tree = mc().getMCInheritanceTree(sid, BooleanOrNull.TRUE, base.getId());
		assertEquals(derived.getId(), tree.getRelations().get(0).getId());

		// Clearing the relation list and saving it drops the inheritance, so the base's tree then
		// shows no derived configuration.
		relations.getRelations().clear();
		VCConfigInheritancePropertiesTO saved = mc().saveRelationProperties(sid, relations);

		assertTrue(saved.getRelations().isEmpty());
		assertTrue(mc().getMCInheritanceTree(sid, BooleanOrNull.TRUE, base.getId()).getRelations().isEmpty());
	}

	@Test
	void childrenOfAConfigurationAndPickersForIt() throws Exception {
		ModelConfigBrowserTO config = configWithPublished("McChildren");

		// Only LIBRARY children are requested, and the configuration maps only dom, so the id list
		// must be exactly the one id of dom.
		List<BrowserObjectTO> domains = mc().getMCChildren(sid, config.getId(), BooleanOrNull.FALSE,
				Collections.singletonList(ElementKind.LIBRARY));
		assertEquals(ids(dom.getId()), domains.stream().map(BrowserObjectTO::getId).collect(Collectors.toList()));
		// the domain's published picker and the non-versioned picker
		List<String> pickers = mc().getPickersForConfig(sid, ids(config.getUuid()));
		assertEquals(2, pickers.size());
		assertTrue(pickers.contains("defa1174-d1c4-3700-0000-000000000000"));
		// A configuration without lines still yields one picker, the non-versioned one mentioned
		// above.
		assertEquals(1, mc().getPickersForConfig(sid, ids(newModelConfig("McNoLines", null).getUuid())).size());
		// An empty parent with the MODEL_CONFIGURATION kind lists configurations, and the new one
		// must be among them.
		assertTrue(mc().getMCChildren(sid, "", BooleanOrNull.TRUE, Collections.singletonList(ElementKind.MODEL_CONFIGURATION))
				.stream().anyMatch(c -> c.getId().equals(config.getId())));
	}

	@Test
	void parentsOfBaselineBranchAndDomain() throws Exception {
		BranchBrowserTO main = mainBranch();
		DomainBaselineBrowserTO published = published();

		// getParent walks the version tree upward: a baseline belongs to its branch, the branch to
		// its domain, and the domain to the root element.
		assertEquals(main.getId(), mc().getParent(sid, published.getId()).getId());
		assertEquals(dom.getId(), mc().getParent(sid, main.getId()).getId());
		assertEquals(rootId, mc().getParent(sid, dom.getId()).getId());
	}

	@Test
	void createBranchFromADomainBaselineThenDeleteIt() throws Exception {
		// The branch starts from a freshly created domain baseline, because
		// createRefusesIncompleteOrConflictingObjects shows that a branch cannot start from the
		// published picker.
		ConfigBrowserTO branch = newBranch("Side", newDomainBaseline("BL-Branch").getId());
		assertEquals("Side", ((BranchBrowserTO) branch).getName());
		assertTrue(branches().contains(branch.getId()));

		awaitJob(sid, mc().deleteVCObjects(sid, ids(branch.getId())));

		assertFalse(branches().contains(branch.getId()));
	}

	@Test
	void createBackupBaselineOfAPackageThenDeleteIt() throws Exception {
		CreateVCBackupBaselineTO to = VersionControlMeta.FACTORY.createCreateVCBackupBaselineTO();
		to.setName("Backup");
		to.setDescription("backup of the package");
		to.setPackageId(pkg.getId());
		ConfigBrowserTO backup = create(to);
		assertEquals("Backup", ((BackupBaselineBrowserTO) backup).getName());

		awaitJob(sid, mc().deleteVCObjects(sid, ids(backup.getId())));

		// A second delete of the same backup must fail with NonExistentElementException, which
		// proves the first delete removed it.
		assertThrows(NonExistentElementException.class, () -> awaitJob(sid, mc().deleteVCObjects(sid, ids(backup.getId()))));
	}

	@Test
	void createReleaseConfigurationOfATestSuiteThenListIt() throws Exception {
		ReleaseConfigBrowserTO rc = newReleaseConfig("RcList");
		assertEquals(suite.getId(), rc.getTestSuiteId());

		assertTrue(mc().getAllReleaseConfigs(sid, suite.getId()).stream().anyMatch(c -> c.getId().equals(rc.getId())));
		// Several tests create release configurations for the same suite, so the limit of 1 must
		// return exactly one entry.
		assertEquals(1, mc().getLatestReleaseConfigs(sid, 1, suite.getId()).size());
		// Only the shared suite in dom has release configurations, so the list of suites must hold
		// exactly its id.
		assertEquals(ids(suite.getId()), mc().getAllTestSuitesWithReleaseConfigs(sid, dom.getId()).stream()
				.map(TestSuiteBrowserTO::getId).collect(Collectors.toList()));
		MCVersionConfigurationCTO cto = mc().load(sid, rc.getId());
		DomainRefBaselineTO baseline = cto.getConfig().getLines().get(0).getBaseline();
		// A release configuration's line points to a baseline of kind RELEASE_BASELINE, not to a
		// picker of the domain.
		assertEquals(VersionPickerKind.RELEASE_BASELINE, baseline.getBaselineType());
		VCReleaseConfigDetailPropertiesTO details = (VCReleaseConfigDetailPropertiesTO) mc().loadDetailPropertiesTO(sid,
				rc.getId());
		assertEquals(suite.getId(), details.getTestSuite().getId());
	}

	@Test
	void lockedReleaseConfigurationCannotBeDeleted() throws Exception {
		ReleaseConfigBrowserTO rc = newReleaseConfig("RcLock");

		// setReleaseConfigLocked returns the previous state: locking an unlocked configuration
		// returns FALSE, and unlocking it again returns TRUE.
		assertEquals(BooleanOrNull.FALSE, mc().setReleaseConfigLocked(sid, rc.getId(), BooleanOrNull.TRUE));
		// While locked, the delete is refused and the release configuration stays listed; after
		// unlocking, the same delete succeeds.
		assertThrows(OperationNotPossibleException.class, () -> awaitJob(sid, mc().deleteVCObjects(sid, ids(rc.getId()))));
		assertTrue(releaseConfigIds().contains(rc.getId()));

		assertEquals(BooleanOrNull.TRUE, mc().setReleaseConfigLocked(sid, rc.getId(), BooleanOrNull.FALSE));
		awaitJob(sid, mc().deleteVCObjects(sid, ids(rc.getId())));
		assertFalse(releaseConfigIds().contains(rc.getId()));
	}

	@Test
	void saveReleaseConfigurationAsModelConfiguration() throws Exception {
		ReleaseConfigBrowserTO rc = newReleaseConfig("RcSaveAs");
		CreateVCModelConfigurationTO to = VersionControlMeta.FACTORY.createCreateVCModelConfigurationTO();
		to.setName("McFromRc");
		to.setDescription("from a release");

		// A release configuration can be copied into a new model configuration whose line maps the
		// same release baseline.
		ModelConfigBrowserTO config = result(mc().saveAsModelConfiguration(sid, rc.getId(), to));

		String releaseBaseline = mc().load(sid, rc.getId()).getConfig().getLines().get(0).getBaseline().getId();
		assertEquals(releaseBaseline, mc().load(sid, config.getId()).getConfig().getLines().get(0).getBaseline().getId());
	}

	@Test
	void saveReleaseBaselineAsDomainBaseline() throws Exception {
		ReleaseConfigBrowserTO rc = newReleaseConfig("RcBaseline");
		String releaseBaseline = mc().load(sid, rc.getId()).getConfig().getLines().get(0).getBaseline().getId();

		// The release baseline taken from the configuration's first line is saved as a regular
		// domain baseline of kind MODEL_DOMAIN_BASELINE, which is then listed on dom's Main
		// branch.
		DomainBaselineBrowserTO baseline = result(mc().saveAsModelDomainBaseline(sid, releaseBaseline, "FromRc", "d"));

		assertEquals(VersionPickerKind.MODEL_DOMAIN_BASELINE, baseline.getBaselineType());
		assertTrue(baselines(mainBranch().getId(), BooleanOrNull.FALSE).stream()
				.anyMatch(b -> b.getId().equals(baseline.getId())));
	}

	@Test
	void testCaseSyncInfoOfAReleaseConfiguration() throws Exception {
		ReleaseConfigBrowserTO rc = newReleaseConfig("RcSync");
		List<TestCaseSyncInfoTO> infos = mc().getTestCaseSyncInfoForReleaseConfig(sid, rc.getId());
		// The suite's group calls testCase, so the sync info of its release configuration lists
		// exactly that one test case.
		assertEquals(ids(testCase.getId()), infos.stream().map(TestCaseSyncInfoTO::getId).collect(Collectors.toList()));
	}

	/**
	 * Builds a suite whose two groups call each other; the sync info of a release configuration
	 * for it must come back empty rather than raising an error.
	 */
	@Test
	void testCaseSyncInfoOfAReleaseConfigurationWhoseGroupsCallEachOther() throws Exception {
		BrowserElementTO loopDom = createDomain(sid, ElementKind.LIBRARY, "McLoop");
		CreateTestSuiteTO suiteTO = CreateMeta.FACTORY.createCreateTestSuiteTO();
		suiteTO.getCreateTestGroups().add(TestGroupType.EXECUTE);
		suiteTO.getCreateTestGroups().add(TestGroupType.INITIALIZATION);
		BrowserElementTO loopSuite = newElement(suiteTO, ElementKind.TEST_SUITE, loopDom.getId(), "LoopSuite");
		TestGroupLocal groups = facade(TestGroupLocal.class, "TestGroupSessionFacade");
		// The suite was created with two group types, so its browser children at index 0 and 1 are
		// taken as the two groups.
		List<BrowserElementTO> groupTOs = modeler().getBrowserChildren(sid, null, loopSuite.getId());
		for (int i = 0; i < 2; i++) {
			TGTestGroupCTO group = (TGTestGroupCTO) groups.load(sid, ids(groupTOs.get(i).getId())).get(0).getContextResident();
			TGCalledTestGroupTO call = TestGroupMeta.FACTORY.createTGCalledTestGroupTO();
			call.setTestGroup(TestGroupMeta.FACTORY.createTGTestGroupTO());
			// 1 - i picks the other group: on the first pass group 0 calls group 1, and on the
			// second pass group 1 calls group 0.
			call.getTestGroup().setId(groupTOs.get(1 - i).getId());
			// The call's local id is taken from getNextLocalId of the loaded group, as for the
			// test case call in callFromSuite.
			call.setLocalId(String.valueOf(group.getNextLocalId()));
			group.getExecutionElements().add(call);
			groups.save(sid, Collections.singletonList(group));
		}
		publish(loopDom.getId(), "loop");
		CreateVCReleaseConfigurationTO to = VersionControlMeta.FACTORY.createCreateVCReleaseConfigurationTO();
		to.setName("RcLoop");
		to.setDescription("RcLoop description");
		to.setTestSuiteId(loopSuite.getId());
		ReleaseConfigBrowserTO rc = (ReleaseConfigBrowserTO) create(to);

		assertTrue(mc().getTestCaseSyncInfoForReleaseConfig(sid, rc.getId()).isEmpty());
	}

	/**
	 * Domain McUsing declares dom as a used model domain; mapping only McUsing and running
	 * autoFillModelConfiguration must add a line for dom.
	 */
	@Test
	void autoFillAddsTheDomainsAMappedDomainUses() throws Exception {
		CreateModelDomainTO user = CreateMeta.FACTORY.createCreateModelDomainTO();
		user.setType(ElementKind.LIBRARY);
		user.setContainerElementId(rootId);
		user.setName(name("McUsing"));
		user.getUsedModelDomains().add(dom.getId());
		BrowserElementTO using = modeler().createModelDomains(sid, Collections.singletonList(user)).get(0);
		ModelConfigBrowserTO config = newModelConfig("McAutoFill", null);
		MCVersionConfigurationTO to = mc().load(sid, config.getId()).getConfig();
		MCConfigLineTO line = VersionControlMeta.FACTORY.createMCConfigLineTO();
		// The new line's domain is taken from the missing-domain list, so it is an entry the
		// facade itself offers for this configuration.
		line.setDomain(mc().getMissingModelDomains(sid, config.getId()).stream()
				.filter(d -> d.getId().equals(using.getId())).findFirst().get());
		line.setBaseline(baseline(using.getId(), VersionPickerKind.LATEST_PUBLISHED));
		to.getLines().add(line);

		MCVersionConfigurationCTO filled = mc().autoFillModelConfiguration(sid, to);

		assertTrue(filled.getConfig().getLines().stream().anyMatch(l -> l.getDomain().getId().equals(dom.getId())));
	}

	@Test
	void createRefusesIncompleteOrConflictingObjects() throws Exception {
		// A domain baseline without a description is refused, and so is a second baseline named
		// Twice on the same domain.
		CreateVCDomainBaselineTO noDescription = VersionControlMeta.FACTORY.createCreateVCDomainBaselineTO();
		noDescription.setName("NoDescription");
		noDescription.setDomainId(dom.getId());
		assertThrows(IllegalParameterException.class, () -> create(noDescription));
		newDomainBaseline("Twice");
		assertThrows(IllegalParameterException.class, () -> newDomainBaseline("Twice"));
		// A branch named Main is refused because the domain already has one, and a branch cannot
		// start from the published picker.
		assertThrows(IllegalParameterException.class, () -> newBranch("Main", newDomainBaseline("ForMain").getId()));
		assertThrows(IllegalParameterException.class, () -> newBranch("FromPublished", published().getId()));

		// The package sits directly under the root and not inside a model domain, so a release
		// configuration for a suite in it is refused.
		BrowserElementTO plain = newElement(ElementKind.PACKAGE, rootId, "McNoDomain");
		CreateVCReleaseConfigurationTO outside = VersionControlMeta.FACTORY.createCreateVCReleaseConfigurationTO();
		outside.setName("RcOutside");
		outside.setDescription("suite outside the domains");
		outside.setTestSuiteId(newElement(CreateMeta.FACTORY.createCreateTestSuiteTO(), ElementKind.TEST_SUITE,
				plain.getId(), "Outside").getId());
		assertThrows(OperationNotPossibleException.class, () -> create(outside));
	}

	@Test
	void saveChecksLockVersionAndBaselines() throws Exception {
		ModelConfigBrowserTO config = configWithPublished("McChecks");
		// stale is loaded before an intervening save; saving it afterwards must fail with
		// OptimisticLockingException.
		MCModelConfigurationTO stale = (MCModelConfigurationTO) mc().load(sid, config.getId()).getConfig();
		mc().save(sid, (MCModelConfigurationTO) mc().load(sid, config.getId()).getConfig());
		assertThrows(OptimisticLockingException.class, () -> mc().save(sid, stale));

		// Latest is the default configuration's, a locked baseline is not usable, a line needs a baseline
		assertThrows(CheckFailedException.class, () -> saveLine(config, baseline(dom.getId(), VersionPickerKind.LATEST)));
		// The locked baseline is resolved with baseline(id), which lists locked baselines too;
		// otherwise the lookup would not find it.
		ConfigBrowserTO locked = newDomainBaseline("Locked");
		mc().setBaselineLocked(sid, locked.getId(), BooleanOrNull.TRUE);
		DomainBaselineBrowserTO lockedTO = baseline(locked.getId());
		assertThrows(OperationNotPossibleException.class, () -> saveLine(config, lockedTO));
		assertThrows(OperationNotPossibleException.class, () -> saveLine(config, null));
		// After all the refused saves, the line still maps the published baseline, so none of the
		// failed saves changed the stored configuration.
		assertEquals(published().getId(), mc().load(sid, config.getId()).getConfig().getLines().get(0).getBaseline().getId());
	}

	/**
	 * Deletion is refused for a configuration that another configuration derives from, for a
	 * baseline mapped in a configuration, and for a baseline that a branch starts from; an unused
	 * baseline is deleted.
	 */
	@Test
	void deleteRefusesObjectsStillInUse() throws Exception {
		ModelConfigBrowserTO base = newModelConfig("McUsedBase", null);
		CreateVCModelConfigurationTO derived = VersionControlMeta.FACTORY.createCreateVCModelConfigurationTO();
		derived.setName("McUsingBase");
		derived.setDescription("derived");
		derived.getParentIds().add(base.getId());
		create(derived);
		assertThrows(IllegalParameterException.class, () -> awaitJob(sid, mc().deleteVCObjects(sid, ids(base.getId()))));

		ConfigBrowserTO mapped = newDomainBaseline("Mapped");
		// This newModelConfig variant takes a domain id and a baseline, so the new configuration
		// maps dom to the Mapped baseline.
		newModelConfig("McUsingBaseline", dom.getId(), baseline(mapped.getId()));
		assertThrows(IllegalParameterException.class, () -> awaitJob(sid, mc().deleteVCObjects(sid, ids(mapped.getId()))));
		ConfigBrowserTO root = newDomainBaseline("BranchRoot");
		newBranch("Rooted", root.getId());
		assertThrows(IllegalParameterException.class, () -> awaitJob(sid, mc().deleteVCObjects(sid, ids(root.getId()))));

		ConfigBrowserTO unused = newDomainBaseline("Unused");
		awaitJob(sid, mc().deleteVCObjects(sid, ids(unused.getId())));
		// The listing includes locked baselines, so the baseline's absence here cannot come from
		// it being hidden.
		assertFalse(baselines(mainBranch().getId(), BooleanOrNull.TRUE).stream().anyMatch(b -> b.getId().equals(unused.getId())));
	}

	@Test
	void inheritanceRefusesCyclesAndLatestBaselines() throws Exception {
		ModelConfigBrowserTO base = configWithPublished("McCycleBase");
		CreateVCModelConfigurationTO to = VersionControlMeta.FACTORY.createCreateVCModelConfigurationTO();
		to.setName("McCycleDerived");
		to.setDescription("derived");
		to.getParentIds().add(base.getId());
		ModelConfigBrowserTO derived = (ModelConfigBrowserTO) create(to);

		// Adding the derived configuration as a parent of its own base would form a cycle, so
		// saving these relations is refused; a copy of derived is added as the reference.
		VCConfigInheritancePropertiesTO cycle = mc().loadRelationProperties(sid, base.getId());
		VCInheritanceTO bases = PropertiesMeta.FACTORY.createVCInheritanceTO();
		bases.getReferenced().add(EcoreUtil.copy(derived));
		cycle.getRelations().add(bases);
		assertThrows(CheckFailedException.class, () -> mc().saveRelationProperties(sid, cycle));
		// a configuration with a derived one cannot take Latest, nor can one derive from Latest
		assertThrows(CheckFailedException.class, () -> saveLine(base, baseline(dom.getId(), VersionPickerKind.LATEST)));
		to.setName("McFromDefault");
		// Reuses the same creation TO and overwrites its single parent entry with the id of the
		// configuration named Default.
		to.getParentIds().set(0, allConfigs().stream().filter(c -> "Default".equals(c.getName())).findFirst().get().getId());
		assertThrows(CheckFailedException.class, () -> create(to));
	}

	/**
	 * The single entry of a new configuration cannot lose its edit right, and the rights list
	 * cannot be emptied.
	 */
	@Test
	void rightsPropertiesKeepAnAdministrator() throws Exception {
		ModelConfigBrowserTO config = newModelConfig("McAdmins", null);
		VCRightsPropertiesTO rights = mc().loadRightsProperties(sid, config.getId());
		rights.getRights().get(0).setCanEdit(false);
		assertThrows(IllegalParameterException.class, () -> mc().saveRightsProperties(sid, rights));
		rights.getRights().clear();
		assertThrows(IllegalParameterException.class, () -> mc().saveRightsProperties(sid, rights));
	}

	@Test
	void wrongKindsAndUnknownIdsAreRefused() throws Exception {
		ModelConfigBrowserTO config = newModelConfig("McWrongKind", null);
		// The id of dom's LATEST picker, used below where only real baselines are accepted.
		String latest = baseline(dom.getId(), VersionPickerKind.LATEST).getId();

		// Each call passes an object of the wrong kind: a baseline to rename, a model
		// configuration where a release configuration is expected, and the LATEST picker to save
		// as a baseline or to lock.
		assertThrows(IllegalParameterException.class, () -> mc().renameVCObject(sid, "Renamed", published().getId()));
		assertThrows(IllegalParameterException.class, () -> mc().saveAsModelConfiguration(sid, config.getId(),
				VersionControlMeta.FACTORY.createCreateVCModelConfigurationTO()));
		assertThrows(IllegalParameterException.class, () -> mc().saveAsModelDomainBaseline(sid, latest, "x", "y"));
		assertThrows(OperationNotPossibleException.class, () -> mc().setBaselineLocked(sid, latest, BooleanOrNull.TRUE));
		// A model configuration is not a release configuration, so its sync info is refused as a
		// non-existent configuration.
		assertThrows(NonExistentConfigurationException.class,
				() -> mc().getTestCaseSyncInfoForReleaseConfig(sid, config.getId()));
		// Ids that name no object are refused, with a different exception type for branches and
		// for configurations.
		assertThrows(NonExistentObjectException.class, () -> mc().getBaselines(sid, ids("B99999"), null, BooleanOrNull.FALSE));
		assertThrows(NonExistentElementException.class, () -> mc().load(sid, "I99999"));
	}

	/**
	 * A release configuration needs a published suite: it is refused before the first publish, and
	 * after publish and a rename it is created from the published state.
	 */
	@Test
	void releaseConfigurationNeedsPublishedElements() throws Exception {
		BrowserElementTO other = createDomain(sid, ElementKind.LIBRARY, "McUnpublished");
		BrowserElementTO otherSuite = newElement(CreateMeta.FACTORY.createCreateTestSuiteTO(), ElementKind.TEST_SUITE,
				other.getId(), "NewSuite");
		CreateVCReleaseConfigurationTO to = VersionControlMeta.FACTORY.createCreateVCReleaseConfigurationTO();
		to.setName("RcUnpublished");
		to.setDescription("never published");
		to.setTestSuiteId(otherSuite.getId());
		assertThrows(OperationNotPossibleException.class, () -> create(to));

		publish(other.getId(), "v1");
		rename(otherSuite.getId(), "ChangedSuite");
		ConfigBrowserTO rc = create(to);

		// Creating it while the suite has been changed since publishing must raise exactly the
		// LATEST_PUBLISHED_NOT_UP_TO_DATE enquiry in questions.
		assertEquals(ids(EnquiryIds.LATEST_PUBLISHED_NOT_UP_TO_DATE), questions);
		// the release holds the published version
		assertEquals("NewSuite", mc().getAllReleaseConfigs(sid, otherSuite.getId()).stream()
				.filter(c -> c.getId().equals(rc.getId())).findFirst().get().getTestSuiteName());
	}

	@Test
	void baselinesForAConfigurationTellWhichAreUsable() throws Exception {
		// The baselines are listed for an empty configuration: LATEST is marked unusable with a
		// reason that mentions Default, while LATEST_PUBLISHED is usable.
		MCVersionConfigurationTO config = mc().load(sid, newModelConfig("McUsable", null).getId()).getConfig();

		List<DomainBaselineBrowserTO> baselines = mc().getBaselines(sid, ids(mainBranch().getId()), config,
				BooleanOrNull.FALSE).get(0).getBaselines();

		DomainBaselineBrowserTO latest = baselines.stream()
				.filter(b -> b.getBaselineType() == VersionPickerKind.LATEST).findFirst().get();
		assertEquals(BooleanOrNull.FALSE, latest.getUsableInCurrentMC());
		assertTrue(latest.getReason().contains("Default"), latest.getReason());
		assertEquals(BooleanOrNull.TRUE, baselines.stream()
				.filter(b -> b.getBaselineType() == VersionPickerKind.LATEST_PUBLISHED).findFirst().get()
				.getUsableInCurrentMC());
	}

	@Test
	void versionConfigurationNeedsItsFunctionalRights() throws Exception {
		// The plain session lacks the functional rights, so each call is refused with
		// OperationAuthorizationException; the domain id passed in place of a release
		// configuration is never reported as a wrong kind.
		String plain = plainSession("mcplain");
		CreateVCModelConfigurationTO to = VersionControlMeta.FACTORY.createCreateVCModelConfigurationTO();
		to.setName("McPlain");

		assertThrows(OperationAuthorizationException.class,
				() -> mc().createVCObjects(plain, Collections.singletonList(to)));
		assertThrows(OperationAuthorizationException.class, () -> mc().deleteVCObjects(plain, ids(dom.getId())));
		assertThrows(OperationAuthorizationException.class,
				() -> mc().setReleaseConfigLocked(plain, dom.getId(), BooleanOrNull.FALSE));
	}

	@Test
	void baselinesShowTheDomainNameEachOneHolds() throws Exception {
		// The domain is published under its first name and then renamed, so the two pickers show
		// different names.
		BrowserElementTO renamed = createDomain(sid, ElementKind.LIBRARY, "McNameBefore");
		publish(renamed.getId(), "before the rename");
		rename(renamed.getId(), "McNameAfter");
		String main = mc().getBranches(sid, ids(renamed.getId())).get(0).getBranches().stream()
				.filter(b -> "Main".equals(b.getName())).findFirst().get().getId();

		Map<VersionPickerKind, String> fullnames = mc().getBaselines(sid, ids(main), null, BooleanOrNull.FALSE).get(0)
				.getBaselines().stream().collect(Collectors.toMap(DomainBaselineBrowserTO::getBaselineType,
						b -> b.getDomainFullname().getDisplayText()));
		// LATEST shows the current name, while LATEST_PUBLISHED shows the name the domain had when
		// it was published.
		assertEquals("McNameAfter", fullnames.get(VersionPickerKind.LATEST));
		assertEquals("McNameBefore", fullnames.get(VersionPickerKind.LATEST_PUBLISHED));
	}

	// ------------------------------------------------------------------ helpers

	static BranchBrowserTO mainBranch() throws Exception {
		// getBranches returns one entry for each requested domain; the single entry for dom is
		// searched for the branch named Main.
		return mc().getBranches(sid, ids(dom.getId())).get(0).getBranches().stream()
				.filter(b -> "Main".equals(b.getName())).findFirst().get();
	}

	/**
	 * No configuration is passed, so the listing does not mark usability; showLocked FALSE hides
	 * locked baselines, and TRUE includes them.
	 */
	static List<DomainBaselineBrowserTO> baselines(String branchId, BooleanOrNull showLocked) throws Exception {
		return mc().getBaselines(sid, ids(branchId), null, showLocked).get(0).getBaselines();
	}

	/**
	 * Creates a configuration whose one line maps dom to its latest published baseline; several
	 * tests start from this state.
	 */
	static ModelConfigBrowserTO configWithPublished(String name) throws Exception {
		return newModelConfig(name, dom.getId(), published());
	}

	static DomainBaselineBrowserTO published() throws Exception {
		return baseline(dom.getId(), VersionPickerKind.LATEST_PUBLISHED);
	}

	/**
	 * The description is always filled in, because create refuses a domain baseline without one.
	 */
	static ConfigBrowserTO newDomainBaseline(String name) throws Exception {
		CreateVCDomainBaselineTO to = VersionControlMeta.FACTORY.createCreateVCDomainBaselineTO();
		to.setName(name);
		to.setDescription(name + " description");
		to.setDomainId(dom.getId());
		return create(to);
	}

	/**
	 * Branch ids of dom, used to check that a created or deleted branch shows up or is gone.
	 */
	static List<String> branches() throws Exception {
		return mc().getBranches(sid, ids(dom.getId())).get(0).getBranches().stream().map(BranchBrowserTO::getId)
				.collect(Collectors.toList());
	}

	static List<String> allConfigIds() throws Exception {
		return allConfigs().stream().map(ModelConfigBrowserTO::getId).collect(Collectors.toList());
	}

	/**
	 * Release configuration ids of the shared suite only.
	 */
	static List<String> releaseConfigIds() throws Exception {
		return mc().getAllReleaseConfigs(sid, suite.getId()).stream().map(ReleaseConfigBrowserTO::getId)
				.collect(Collectors.toList());
	}

	/**
	 * All release configurations built here belong to the shared suite, so they are made from the
	 * published state that setUp created.
	 */
	static ReleaseConfigBrowserTO newReleaseConfig(String name) throws Exception {
		CreateVCReleaseConfigurationTO to = VersionControlMeta.FACTORY.createCreateVCReleaseConfigurationTO();
		to.setName(name);
		to.setDescription(name + " description");
		to.setTestSuiteId(suite.getId());
		return (ReleaseConfigBrowserTO) create(to);
	}

	/** the test suite's group calls the test case (as the test group editor saves it) */
	static void callFromSuite(BrowserElementTO testCase) throws Exception {
		// The suite's first browser child is taken as the group to extend, and it is loaded
		// through the test group facade as a reference context.
		TestGroupLocal groups = facade(TestGroupLocal.class, "TestGroupSessionFacade");
		String groupId = modeler().getBrowserChildren(sid, null, suite.getId()).get(0).getId();
		RefContextTO context = groups.load(sid, ids(groupId)).get(0);
		TGTestGroupCTO group = (TGTestGroupCTO) context.getContextResident();
		TestCaseTO called = BaseMeta.FACTORY.createTestCaseTO();
		called.setId(testCase.getId());
		called.setType(ElementKind.TEST_CASE);
		// The called test case is placed in the context's contained elements pool and also
		// referenced from the new call element.
		context.getContainedElementsPool().add(called);
		TGCalledTestCaseTO call = TestGroupMeta.FACTORY.createTGCalledTestCaseTO();
		// The local id comes from getNextLocalId of the loaded group, so the new call gets the id
		// the group itself offers next.
		call.setLocalId(String.valueOf(group.getNextLocalId()));
		call.setTestCase(called);
		group.getExecutionElements().add(call);
		groups.save(sid, Collections.singletonList(group));
	}

	static ConfigBrowserTO newBranch(String name, String baselineId) throws Exception {
		CreateVCBranchTO to = VersionControlMeta.FACTORY.createCreateVCBranchTO();
		to.setName(name);
		to.setDescription(name + " description");
		// The baseline id decides which baseline the new branch starts from;
		// createRefusesIncompleteOrConflictingObjects shows that the published picker is refused
		// here.
		to.setBaselineId(baselineId);
		return create(to);
	}

	/** @return the domain baseline as listed on the branch */
	static DomainBaselineBrowserTO baseline(String id) throws Exception {
		// Searches Main with locked baselines included, so a locked baseline resolves too; a
		// missing id throws from get().
		return baselines(mainBranch().getId(), BooleanOrNull.TRUE).stream().filter(b -> b.getId().equals(id))
				.findFirst().get();
	}

	/** saves the configuration with one line: the domain shown through the baseline */
	static void saveLine(ModelConfigBrowserTO config, DomainBaselineBrowserTO baseline) throws Exception {
		// The configuration is reloaded first, so the save carries its current version and is not
		// rejected as stale; passing null leaves the first line without a baseline.
		MCModelConfigurationTO to = (MCModelConfigurationTO) mc().load(sid, config.getId()).getConfig();
		MCConfigLineTO line = to.getLines().get(0);
		line.setBaseline(baseline);
		mc().save(sid, to);
	}

	static List<ModelConfigBrowserTO> allConfigs() throws Exception {
		// Flattens the grouped listing into one list of configurations, regardless of group.
		return mc().getAllModelConfigs(sid).stream().flatMap(g -> g.getConfigs().stream()).collect(Collectors.toList());
	}
}
