/*
 * Tests the test campaign facade against elements built once in setup: a package, a base suite
 * with an execute group, a suite derived from it, and a system configuration. Test campaigns are
 * created per test and edited in a cycle: load the context, change the campaign resident, save it,
 * reload and compare. Other tests read suites with their default runs and the system
 * configurations of the configuration. The last test checks rights for the reader and refusals for
 * a wrong element kind or an incomplete call. Fixtures come from create in the editor base class,
 * which takes the create type, the kind, the parent, the name and an optional customizer for the
 * create object.
 */
package de.vw.exam.server.bcf.modelling.modul.tp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.ScriptingLocal;
import de.vw.exam.server.api.view.TestCampaignLocal;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.bcf.modelling.modul.EditorTestBase;
import de.vw.exam.server.shared.common.exception.ElementKindMismatchException;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.ConfigurationTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.base.SystemConfigurationTO;
import de.vw.exam.shared.ws1.basetypes.Direction;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.TestGroupType;
import de.vw.exam.shared.ws1.browser.SystemConfigurationBrowserTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateTestSuiteTO;
import de.vw.exam.shared.ws1.scripting.SGRelationTO;
import de.vw.exam.shared.ws1.testcampaign.TPCalledSuiteTO;
import de.vw.exam.shared.ws1.testcampaign.TPContextTO;
import de.vw.exam.shared.ws1.testcampaign.TPTestCampaignCTO;
import de.vw.exam.shared.ws1.testcampaign.TPTestSuiteTO;
import de.vw.exam.shared.ws1.testcampaign.TestCampaignMeta;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TestCampaignSessionFacadeTest extends EditorTestBase {

	/**
	 * Facade under test, looked up once in setUp.
	 */
	private static TestCampaignLocal tp;
	private static String pkg;
	/**
	 * Suite with its own execute group; the derived suites refer to it as their base.
	 */
	private static String baseSuite;
	/**
	 * Suite derived from baseSuite; it has no group of its own, so its default runs come from the
	 * base.
	 */
	private static String suite;
	/**
	 * System configuration created in pkg; it is used in calls and must appear among the
	 * configuration's system configurations.
	 */
	private static String sysConfig;

	/**
	 * The order is needed: the derived suite refers to baseSuite's id, and every element goes into
	 * pkg.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		tp = facade(TestCampaignLocal.class, "TestCampaignSessionFacade");
		pkg = newPackage("tpPkg");
		baseSuite = create(CreateMeta.FACTORY.createCreateTestSuiteTO().eClass(), ElementKind.TEST_SUITE, pkg, "base",
				(CreateTestSuiteTO c) -> c.getCreateTestGroups().add(TestGroupType.EXECUTE));
		// inherits the execute group of the base suite
		suite = create(CreateMeta.FACTORY.createCreateTestSuiteTO().eClass(), ElementKind.TEST_SUITE, pkg, "derived",
				(CreateTestSuiteTO c) -> c.getBaseTestSuiteIds().add(baseSuite));
		sysConfig = create(CreateMeta.FACTORY.createCreateSystemConfigurationTO().eClass(),
				ElementKind.SYSTEM_CONFIGURATION, pkg, "sysConf");
	}

	/**
	 * Each test gets a campaign of its own in pkg, so saved calls don't leak between tests.
	 */
	private static String newCampaign(String name) throws Exception {
		return create(CreateMeta.FACTORY.createCreateTestCampaignTO().eClass(), ElementKind.TEST_CAMPAIGN, pkg, name);
	}

	@Test
	void saveCallsThenLoadThem() throws Exception {
		String campaign = newCampaign("campaign");
		// load returns one context per id; the campaign itself is the context resident.
		TPContextTO ctx = tp.load(designer(), list(campaign)).get(0);
		TPTestCampaignCTO cto = (TPTestCampaignCTO) ctx.getContextResident();
		assertEquals(campaign, cto.getId());
		assertTrue(cto.getCalls().isEmpty());

		TPCalledSuiteTO call = TestCampaignMeta.FACTORY.createTPCalledSuiteTO();
		TPTestSuiteTO ref = TestCampaignMeta.FACTORY.createTPTestSuiteTO();
		ref.setId(suite);
		call.setRef(ref);
		// The call takes the campaign's next free local id, and the counter is raised at the next
		// step so a later call gets a fresh one; the reload checks that the raised counter was
		// stored.
		call.setLocalId(String.valueOf(cto.getNextLocalId()));
		call.setRuns(expr("3"));
		ConfigurationTO config = BaseMeta.FACTORY.createConfigurationTO();
		// config() gives the configuration id; the call refers to it by id only, like the suite
		// and system configuration.
		config.setId(config());
		call.setConfig(config);
		SystemConfigurationTO sc = BaseMeta.FACTORY.createSystemConfigurationTO();
		sc.setId(sysConfig);
		call.getSysConfigs().add(sc);
		cto.getCalls().add(call);
		cto.setNextLocalId(cto.getNextLocalId() + 1);
		// save returns one locked object per saved campaign, carrying the campaign id.
		List<LockedObjectTO> saved = tp.save(designer(), list(cto));
		assertEquals(campaign, saved.get(0).getId());

		TPContextTO reloaded = tp.load(designer(), list(campaign)).get(0);
		TPTestCampaignCTO read = (TPTestCampaignCTO) reloaded.getContextResident();
		assertEquals(cto.getNextLocalId(), read.getNextLocalId());
		assertEquals(1, read.getCalls().size());
		TPCalledSuiteTO readCall = read.getCalls().get(0);
		assertEquals(suite, readCall.getRef().getId());
		assertEquals("3", readCall.getRuns().getDisplayText());
		// the default runs come from the execute group the derived suite inherits
		assertEquals("0", readCall.getRef().getDefaultRuns().getDisplayText());
		assertEquals(config(), readCall.getConfig().getId());
		assertEquals(sysConfig, readCall.getSysConfigs().get(0).getId());
		// the campaign refers to the configuration of its call
		List<SGRelationTO> relations = facade(ScriptingLocal.class, "ScriptingSessionFacade").getRelations(designer(),
				list(RelationKind.TEST_CAMPAIGN_REFERS_VERSION_CONFIG), Direction.OUTGOING, list(campaign));
		// Exactly one outgoing relation of this kind exists, and it points at the configuration of
		// the one call.
		assertEquals(list(config()), relations.stream().map(SGRelationTO::getTo).collect(Collectors.toList()));
	}

	@Test
	void getTestSuiteGivesSuitesWithDefaultRuns() throws Exception {
		// A suite created without a customizer, so it has no execute group.
		String plain = create(CreateMeta.FACTORY.createCreateTestSuiteTO().eClass(), ElementKind.TEST_SUITE, pkg, "plain");
		RefContextTO ctx = tp.getTestSuite(designer(), list(baseSuite, suite, plain));
		Map<String, TPTestSuiteTO> byId = ctx.getContainedElementsPool().stream()
				.collect(Collectors.toMap(ModelElementTO::getId, to -> (TPTestSuiteTO) to));
		assertEquals(3, byId.size());
		// own and inherited execute group give the default runs, a suite without one has none
		assertEquals("0", byId.get(baseSuite).getDefaultRuns().getDisplayText());
		assertEquals("0", byId.get(suite).getDefaultRuns().getDisplayText());
		assertNull(byId.get(plain).getDefaultRuns());
	}

	@Test
	void suitesDerivedFromTheSameBaseAllGetItsDefaultRuns() throws Exception {
		String sibling = create(CreateMeta.FACTORY.createCreateTestSuiteTO().eClass(), ElementKind.TEST_SUITE, pkg,
				"sibling", (CreateTestSuiteTO c) -> c.getBaseTestSuiteIds().add(baseSuite));
		String twin = create(CreateMeta.FACTORY.createCreateTestSuiteTO().eClass(), ElementKind.TEST_SUITE, pkg, "twin",
				(CreateTestSuiteTO c) -> c.getBaseTestSuiteIds().add(baseSuite));
		// The expected list has three entries in request order, so any derived suite missing its
		// inherited default runs would show as a mismatch.
		RefContextTO ctx = tp.getTestSuite(designer(), list(suite, sibling, twin));
		// each of the three inherits the execute group of the base suite
		assertEquals(list("0", "0", "0"), ctx.getContainedElementsPool().stream()
				.map(to -> ((TPTestSuiteTO) to).getDefaultRuns() == null ? null
						: ((TPTestSuiteTO) to).getDefaultRuns().getDisplayText())
				.collect(Collectors.toList()));
	}

	@Test
	void getSystemConfigsOfTheConfiguration() throws Exception {
		// The system configuration made in setup must be among those of config(), matched by id
		// and name.
		List<SystemConfigurationBrowserTO> configs = tp.getSystemConfigs(designer(), config());
		assertTrue(configs.stream().anyMatch(c -> sysConfig.equals(c.getId()) && "sysConf".equals(c.getNameText())));
	}

	@Test
	void refusals() throws Exception {
		String campaign = newCampaign("refused");
		// Loaded by the designer so a valid campaign is ready for the reader's save attempt.
		TPTestCampaignCTO cto = (TPTestCampaignCTO) tp.load(designer(), list(campaign)).get(0).getContextResident();
		// The reader may load the campaign but gets it marked as not writable.
		assertFalse(((TPTestCampaignCTO) tp.load(reader(), list(campaign)).get(0).getContextResident()).isWritable());
		assertThrows(OperationAuthorizationException.class, () -> tp.save(reader(), list(cto)));
		assertThrows(OperationAuthorizationException.class, () -> tp.getTestSuite(reader(), list(suite)));
		assertThrows(OperationAuthorizationException.class, () -> tp.getSystemConfigs(reader(), config()));
		// Loading a suite id through the campaign facade fails with ElementKindMismatchException.
		assertThrows(ElementKindMismatchException.class, () -> tp.load(designer(), list(suite)));
		// a call must refer to a suite
		cto.getCalls().add(TestCampaignMeta.FACTORY.createTPCalledSuiteTO());
		// The call added above has no suite reference, so the save is refused with
		// IllegalParameterException.
		assertThrows(IllegalParameterException.class, () -> tp.save(designer(), list(cto)));
	}
}
