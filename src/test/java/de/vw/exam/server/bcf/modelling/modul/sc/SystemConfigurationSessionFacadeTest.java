/*
 * Tests the system configuration facade on a fixture that is built once and shared by all tests: a
 * package holding one interface and two implementation classes of it. Each test creates its own
 * configuration through newConfig. It writes interface-to-class assignments with save and reads
 * them back through load and ecu. ecu picks the fixture interface out of the loaded groups. save
 * takes the lock version that load returned, so the locking tests load before they save.
 */
package de.vw.exam.server.bcf.modelling.modul.sc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.SystemConfigurationLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.shared.common.exception.OptimisticLockingException;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateImplementationClassTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateSystemConfigurationTO;
import de.vw.exam.shared.ws1.sysconfig.SCAssignmentTO;
import de.vw.exam.shared.ws1.sysconfig.SCImplementationClassTO;
import de.vw.exam.shared.ws1.sysconfig.SCInterfaceTO;
import de.vw.exam.shared.ws1.sysconfig.SCSystemConfigurationCTO;
import de.vw.exam.shared.ws1.sysconfig.SysConfigMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SystemConfigurationSessionFacadeTest extends ServerTestBase {

	/**
	 * Set once in setUp and read by every test, so a test that changed these elements would change
	 * what the other tests see.
	 */
	private static SystemConfigurationLocal sc;
	private static String session;
	private static String pkg;
	private static String iface;
	private static String impl1;
	private static String impl2;

	@BeforeAll
	static void setUp() throws Exception {
		sc = facade(SystemConfigurationLocal.class, "SystemConfigurationSessionFacade");
		session = designer();
		pkg = create(session, root(), ElementKind.PACKAGE, "ScPkg", CreateMeta.FACTORY.createCreatePackageTO());
		iface = create(session, pkg, ElementKind.INTERFACE, "Ecu", CreateMeta.FACTORY.createCreateInterfaceTO());
		// Both classes implement the same interface, which gives getClassesForInterface exactly
		// two results and lets a save switch between impl1 and impl2.
		impl1 = create(session, pkg, ElementKind.IMPLEMENTATION_CLASS, "EcuA", implementing(iface));
		impl2 = create(session, pkg, ElementKind.IMPLEMENTATION_CLASS, "EcuB", implementing(iface));
	}

	private static CreateImplementationClassTO implementing(String i) {
		CreateImplementationClassTO to = CreateMeta.FACTORY.createCreateImplementationClassTO();
		to.getImplementedInterfaceIds().add(i);
		return to;
	}

	/**
	 * With no base ids the configuration stands alone; each given id makes the new configuration
	 * derived from that one.
	 */
	private static String newConfig(String name, String... bases) throws Exception {
		CreateSystemConfigurationTO to = CreateMeta.FACTORY.createCreateSystemConfigurationTO();
		Collections.addAll(to.getBaseSysConfigIds(), bases);
		return create(session, pkg, ElementKind.SYSTEM_CONFIGURATION, name, to);
	}

	/**
	 * Copies the single assignment into an ArrayList, so save receives a modifiable list.
	 */
	private static List<SCAssignmentTO> assign(String i, String c) {
		SCAssignmentTO to = SysConfigMeta.FACTORY.createSCAssignmentTO();
		to.setInterfaceID(i);
		to.setImplementationID(c);
		return new ArrayList<>(Collections.singletonList(to));
	}

	/**
	 * Searches the interfaces of all groups; get() throws NoSuchElementException if the
	 * configuration does not list the fixture interface.
	 */
	private static SCInterfaceTO ecu(SCSystemConfigurationCTO cto) {
		return cto.getGroups().stream().flatMap(g -> g.getInterfaces().stream()).filter(i -> i.getId().equals(iface))
				.findFirst().get();
	}

	/**
	 * load takes and returns lists; this asks for one configuration and returns the only result.
	 */
	private static SCSystemConfigurationCTO load(String s, String config) {
		return sc.load(s, Collections.singletonList(config)).get(0);
	}

	@Test
	void getClassesForInterfaceListsItsImplementations() throws Exception {
		List<SCImplementationClassTO> classes = sc.getClassesForInterface(session, iface);
		assertEquals(2, classes.size());
		assertTrue(classes.stream().anyMatch(c -> c.getId().equals(impl1)
				&& c.getPackageFullname().getDisplayText().equals("ScPkg")));
	}

	@Test
	void loadListsAllInterfacesOfANewConfiguration() throws Exception {
		String config = newConfig("Plain");
		SCSystemConfigurationCTO cto = load(session, config);
		assertEquals(config, cto.getId());
		// A configuration with no assignments yet shows the interface in a group named Undefined,
		// with no implementation.
		assertEquals("Undefined", cto.getGroups().get(0).getName());
		assertNull(ecu(cto).getImplementation());
		assertTrue(cto.isWritable());
	}

	@Test
	void saveStoresTheAssignmentsThatLoadReturns() throws Exception {
		String config = newConfig("Assigned");
		SCSystemConfigurationCTO cto = load(session, config);
		LockedObjectTO saved = sc.save(session, config, assign(iface, impl1), cto.getLockVersion());
		// A successful save raises the lock version by one, for example from 3 to 4, and returns
		// the new value.
		assertEquals(cto.getLockVersion() + 1, saved.getLockVersion());
		assertEquals(impl1, ecu(load(session, config)).getImplementation().getId());
	}

	@Test
	void aSaveWithAnOutdatedLockVersionIsRefused() throws Exception {
		String config = newConfig("Outdated");
		int read = load(session, config).getLockVersion();
		sc.save(session, config, assign(iface, impl1), read);
		// The first save used the version just read and raised it, so this save with the same old
		// value is refused and impl1 stays stored.
		assertThrows(OptimisticLockingException.class, () -> sc.save(session, config, assign(iface, impl2), read));
		assertEquals(impl1, ecu(load(session, config)).getImplementation().getId());
	}

	@Test
	void derivedConfigurationsInheritAndOverride() throws Exception {
		String base = newConfig("Base");
		// null is passed as lock version without loading first, and the test expects the save to
		// succeed.
		sc.save(session, base, assign(iface, impl1), null);
		String derived = newConfig("Derived", base);
		SCInterfaceTO inherited = ecu(load(session, derived));
		// Before the derived configuration assigns anything, its own implementation is empty and
		// the base's impl1 appears as inherited.
		assertNull(inherited.getImplementation());
		assertEquals(impl1, inherited.getInheritedImplementation().getId());

		sc.save(session, derived, assign(iface, impl2), null);
		SCInterfaceTO overridden = ecu(load(session, derived));
		assertEquals(impl2, overridden.getImplementation().getId());
		assertEquals(impl1, overridden.getInheritedImplementation().getId());
		// An own assignment that differs from the inherited one is reported next to it and is not
		// flagged as a conflict.
		assertFalse(overridden.isConflicted());
	}

	@Test
	void rightsAreChecked() throws Exception {
		String config = newConfig("Guarded");
		String user = reader();
		assertFalse(load(user, config).isWritable());
		// A reader session gets a read-only view, and its save is refused by authorization before
		// any lock version matters.
		assertThrows(OperationAuthorizationException.class, () -> sc.save(user, config, assign(iface, impl1), 0));
	}
}
