/*
 * Runs the session facade through the base class's container helpers. Each test logs in with the
 * base class's login helper, passes the returned session id to refreshSession, logout or
 * setConfiguration, and checks the returned login transfer object. Some tests change shared state
 * directly, with SQL updates on the session and schema tables or a maintenance schedule on the
 * model, and undo it in a finally block so that later logins still work. asNtUser runs a call
 * under a JAAS Subject that carries NT user and domain principals, and the assertions show that
 * identity replacing the user given to login.
 */
package de.vw.exam.server.bcf.modelling.modul.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.ModelConfigurationLocal;
import de.vw.exam.server.api.view.SessionLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.bcf.modelling.admin.mbean.impl.ServerAdministration;
import de.vw.exam.server.shared.common.exception.IncompatibleSchemaVersionException;
import de.vw.exam.server.shared.common.exception.InvalidUserException;
import de.vw.exam.server.shared.common.exception.MaintenanceOngoingException;
import de.vw.exam.server.shared.common.exception.NonExistentConfigurationException;
import de.vw.exam.shared.common.util.DateUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.ConfigurationBrowserTO;
import de.vw.exam.shared.ws1.model.XmLoginSessionTO;
import de.vw.exam.shared.ws1.model.XmModelTO;
import de.vw.exam.shared.ws1.types.CTOJobResultTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;
import de.vw.exam.shared.ws1.vcontrol.CreateVCModelConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.VersionControlMeta;

import com.sun.security.auth.NTDomainPrincipal;
import com.sun.security.auth.NTUserPrincipal;

import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

/**
 * Login, refresh, logout and configuration switch of a session, and the session interceptor's
 * maintenance window and NT user check.
 */
class SessionSessionFacadeTest extends ServerTestBase {

	/**
	 * UUID passed to setConfiguration to put a session back on the configuration named Default, as
	 * the assertions after each switch show.
	 */
	static final String DEFAULT_CONFIG_UUID = "defa1174-c0f1-9000-0000-000000000000";

	/**
	 * Local view of the session facade, fetched by bean name through the base class's facade
	 * lookup.
	 */
	static SessionLocal session() throws Exception {
		return facade(SessionLocal.class, "SessionSessionFacade");
	}

	@Test
	void loginThenBrowseTheModel() throws Exception {
		XmLoginSessionTO to = login("alice", "test");
		assertNotNull(to.getSessionId());
		assertEquals("alice", to.getUser().getUserId());
		// The domain is given to login in lower case but comes back in upper case as TEST.
		assertEquals("TEST", to.getUser().getDomain());
		XmModelTO model = to.getModels().get(0);
		assertEquals(MODEL, model.getModelName());
		assertTrue(model.isOpen());
		assertEquals("Default", to.getModelConfig().getName());
		assertTrue(to.getFunctionalRights().contains(FunctionalRight.NAVIGATE_IN_BROWSER));
		assertEquals("Welcome to EXAM!", to.getServer().getGreeting());
		assertFalse(to.getServer().getSoftwareVersion().isEmpty());
		// The expiration must lie more than 13 hours ahead: 13 * 3600 * 1000 = 46,800,000 ms are
		// added to the current time before comparing.
		assertTrue(to.getExpirationTime() > System.currentTimeMillis() + 13L * 3600 * 1000);
		String rootId = model.getRootElement().getId();

		// The root element id from the login result is enough to browse the tree through the
		// modeler facade with the same session id.
		List<BrowserElementTO> children = modeler().getBrowserChildren(to.getSessionId(), null, rootId);
		assertFalse(children.isEmpty());
	}

	@Test
	void refreshKeepsTheSessionAndShowsTheLastLogin() throws Exception {
		XmLoginSessionTO first = login("s_refresh", "TEST");
		// The first login of a fresh user reports no previous login as 0.
		assertEquals(0, first.getLastLoginTime());
		// The pauses keep the login and refresh timestamps apart, so that the equal and greater
		// comparisons below can tell them apart.
		Thread.sleep(20);
		XmLoginSessionTO second = login("s_refresh", "TEST");
		// The second login reports the first login's time as its last login time.
		assertEquals(first.getLoginTime(), second.getLastLoginTime());

		Thread.sleep(20);
		// A refresh keeps the session id and the login time but moves the expiration time forward,
		// which the 20 ms pause makes measurable.
		XmLoginSessionTO refreshed = session().refreshSession(second.getSessionId());
		assertEquals(second.getSessionId(), refreshed.getSessionId());
		assertEquals(second.getLoginTime(), refreshed.getLoginTime());
		assertTrue(refreshed.getExpirationTime() > second.getExpirationTime());
		assertEquals("s_refresh", refreshed.getUser().getUserId());
		assertEquals(second.getModels().get(0).getRootElement().getId(),
				refreshed.getModels().get(0).getRootElement().getId());
	}

	@Test
	void logoutEndsOnlyThatSession() throws Exception {
		XmLoginSessionTO a = login("s_logout", "TEST");
		XmLoginSessionTO b = login("s_logout", "TEST");
		// Two sessions of one user: after a logs out, b still refreshes, while a is refused with
		// InvalidUserException both for a refresh and for a second logout.
		session().logout(a.getSessionId());
		assertThrows(InvalidUserException.class, () -> session().refreshSession(a.getSessionId()));
		assertThrows(InvalidUserException.class, () -> session().logout(a.getSessionId()));
		assertEquals(b.getSessionId(), session().refreshSession(b.getSessionId()).getSessionId());
	}

	@Test
	void setConfigurationSwitchesTheSessionsModelConfiguration() throws Exception {
		XmLoginSessionTO owner = login("s_config", "SYSTEM");
		String s = owner.getSessionId();
		CreateVCModelConfigurationTO create = VersionControlMeta.FACTORY.createCreateVCModelConfigurationTO();
		create.setName("session config");
		ModelConfigurationLocal mc = facade(ModelConfigurationLocal.class, "ModelConfigurationSessionFacade");
		// createVCObjects starts a job; awaitJob waits for it and gives the result, whose first
		// entry is the new configuration.
		CTOJobResultTO created = awaitJob(s, mc.createVCObjects(s, Collections.singletonList(create)));
		ConfigurationBrowserTO config = (ConfigurationBrowserTO) created.getJobResults().get(0);
		assertEquals("session config", config.getName());

		// Configurations are switched by UUID but compared by id, since the transfer object
		// carries both.
		XmLoginSessionTO switched = session().setConfiguration(s, config.getUuid());
		assertEquals(config.getId(), switched.getModelConfig().getId());
		// the session keeps it: refresh and the next calls run in that configuration
		assertEquals(config.getId(), session().refreshSession(s).getModelConfig().getId());
		// a login may name it directly
		assertEquals(config.getId(), login("s_config", "SYSTEM", config.getUuid()).getModelConfig().getId());
		// and back to the default configuration
		assertEquals("Default", session().setConfiguration(s, DEFAULT_CONFIG_UUID).getModelConfig().getName());
		assertEquals("Default", session().refreshSession(s).getModelConfig().getName());

		// unknown configuration: refused on switch, default configuration on login
		assertThrows(NonExistentConfigurationException.class,
				() -> session().setConfiguration(s, UUID.randomUUID().toString()));
		// Unlike setConfiguration, a login with an unknown UUID falls back to Default instead of
		// throwing.
		assertEquals("Default", login("s_config", "SYSTEM", UUID.randomUUID().toString()).getModelConfig().getName());
		// a configuration the user may not see does not exist for him
		String other = login("s_config_other", "TEST").getSessionId();
		assertThrows(NonExistentConfigurationException.class, () -> session().setConfiguration(other, config.getUuid()));
		assertEquals("Default", session().refreshSession(other).getModelConfig().getName());
	}

	@Test
	void expiredOrUnknownSessionsAreRefused() throws Exception {
		XmLoginSessionTO to = login("s_expired", "TEST");
		// This id was never returned by a login, so it matches no session.
		assertThrows(InvalidUserException.class, () -> session().refreshSession(MODEL + "x@" + MODEL));
		// Moving REFRESHEDTIME back 15 hours (54,000,000 ms) puts the session beyond the more than
		// 13 hours checked at login, and refresh then fails as it does for an unknown id.
		update("UPDATE XMSESSION SET REFRESHEDTIME = ? WHERE SESSIONID = ?",
				new java.sql.Timestamp(System.currentTimeMillis() - 15L * 3600 * 1000), to.getSessionId());
		assertThrows(InvalidUserException.class, () -> session().refreshSession(to.getSessionId()));
	}

	@Test
	void maintenanceWindowClosesTheModel() throws Exception {
		String s = login("s_maint", "TEST").getSessionId();
		// ServerAdministration is looked up by its global JNDI name and cast to the implementation
		// so that the schedule methods can be called on it directly.
		ServerAdministration admin = (ServerAdministration) lookup(
				"java:global/exam4server/de.vw.exam.server.bcf.modelling/ServerAdministration");
		long now = System.currentTimeMillis();
		// The window runs from 120,000 ms before now to 600,000 ms after it, so it is already
		// active when refresh runs.
		admin.setMaintenanceScheduleForModel(MODEL, DateUtil.getDateAsString(new Date(now - 120_000)),
				DateUtil.getDateAsString(new Date(now + 600_000)), "session maintenance");
		// The finally block clears the schedule so that the model is open again for later tests
		// even if an assertion fails.
		try {
			MaintenanceOngoingException e = assertThrows(MaintenanceOngoingException.class,
					() -> session().refreshSession(s));
			assertNotNull(e.getMessage());
			// login is not refused, but tells the client that the model is closed and why
			XmLoginSessionTO to = login("s_maint", "TEST");
			XmModelTO model = to.getModels().get(0);
			assertFalse(model.isOpen());
			assertEquals("session maintenance", model.getInMaintenanceMessage());
			assertNotNull(model.getInMaintenanceFrom());
			assertNotNull(model.getInMaintenanceUntil());
			assertTrue(to.getServer().getGreeting().contains("session maintenance"));
		} finally {
			admin.clearMaintenanceScheduleForModel(MODEL);
		}
		// After the schedule is cleared, the same session refreshes again, so maintenance refused
		// the call without ending the session.
		XmLoginSessionTO after = session().refreshSession(s);
		assertTrue(after.getModels().get(0).isOpen());
		assertNull(after.getModels().get(0).getInMaintenanceFrom());
	}

	@Test
	void authenticatedNtUserOverridesTheGivenUserAndMustOwnTheSession() throws Exception {
		// Login claims the user claimed in domain OTHER but runs as NT user NtPerson in ntdom; the
		// session gets the NT identity, with the user lower-cased and the domain upper-cased.
		XmLoginSessionTO to = asNtUser("NtPerson", "ntdom", () -> login("claimed", "OTHER"));
		assertEquals("ntperson", to.getUser().getUserId());
		assertEquals("NTDOM", to.getUser().getDomain());
		String s = to.getSessionId();
		// A refresh under the same NT identity, given in the stored case, succeeds; under another
		// NT user it is refused even with the right session id.
		assertEquals(s, asNtUser("ntperson", "NTDOM", () -> session().refreshSession(s)).getSessionId());
		assertThrows(InvalidUserException.class, () -> asNtUser("intruder", "NTDOM", () -> session().refreshSession(s)));
	}

	@Test
	void loginRefusesAnIncompatibleSchemaVersion() throws Exception {
		// The finally block writes back a schema version that login accepts, as the login after it
		// confirms.
		update("UPDATE XMSCHEMA SET SCHEMAVERSION = '4.9.a'");
		try {
			assertThrows(IncompatibleSchemaVersionException.class, () -> login("s_schema", "TEST"));
		} finally {
			update("UPDATE XMSCHEMA SET SCHEMAVERSION = '5.0.k'");
		}
		assertNotNull(login("s_schema", "TEST").getSessionId());
	}

	/**
	 * Runs the action inside Subject.doAs with an NT user principal and an NT domain principal.
	 */
	static <T> T asNtUser(String user, String domain, PrivilegedExceptionAction<T> action) throws Exception {
		Subject subject = new Subject();
		subject.getPrincipals().add(new NTUserPrincipal(user));
		subject.getPrincipals().add(new NTDomainPrincipal(domain));
		try {
			return Subject.doAs(subject, action);
		} catch (java.security.PrivilegedActionException e) {
			// doAs wraps checked exceptions in PrivilegedActionException; rethrowing the cause
			// lets assertThrows see the facade's own exception type.
			throw e.getException();
		}
	}
}
