/*
 * Runs LdapSynchronizer against the test container's embedded directory and checks the user rows
 * it writes to XMAUTHUSERGROUP. setUp starts the container, adds a single directory entry for lara
 * and looks up the bean. Each test logs users in so their rows exist, overwrites the rows with
 * stale values through outdate, runs the update and reads the columns back through user.
 */
package de.vw.exam.server.bcf.modelling.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.server.bcf.modelling.admin.AdminTestSupport;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The nightly user update from the directory: the container's directory (ServerTestBase), bound as
 * exam/ldapcfg through LDAPConfigFactory from the directory settings, with the test's user.
 */
class LdapSynchronizerTest extends AdminTestSupport {

	/**
	 * The bean found by its global JNDI name in setUp.
	 */
	private static LdapSynchronizer synchronizer;

	@BeforeAll
	static void setUp() throws Exception {
		// Starts the container first, since the directory and the lookup below need it.
		container();
		// Only lara has an entry; ghost is logged in by the test but is never in the directory.
		directory.add("dn: cn=lara,dc=example,dc=com", "objectClass: user", "cn: lara", "givenName: Lara", "sn: Lind",
				"mail: lara@example.com", "department: QA", "company: ACME");
		synchronizer = (LdapSynchronizer) lookup("java:global/exam4server/de.vw.exam.server.bcf.modelling/LdapSynchronizer");
	}

	/**
	 * Returns forename, last name, email, department, company and state in that order, so index 5
	 * is USERSTATE; DISCRIMINATOR 'U' limits the query to user rows, and get(0) fails when the
	 * user has no row.
	 */
	private static String[] user(String name) throws Exception {
		return rows("select FORENAME,LASTNAME,EMAIL,DEPARTMENT,COMPANY,USERSTATE from XMAUTHUSERGROUP"
				+ " where THENAME=? and DISCRIMINATOR='U'", name).get(0);
	}

	/**
	 * Puts the row into a known stale state with USERSTATE 'A', so any value the update writes
	 * shows up.
	 */
	private static void outdate(String user) throws Exception {
		update("update XMAUTHUSERGROUP set FORENAME='Old',LASTNAME='Old',EMAIL=null,DEPARTMENT=null,COMPANY=null,"
				+ "USERSTATE='A' where THENAME=?", user);
	}

	@Test
	void updateUserDataTakesTheDirectoryEntriesAndMarksUsersMissingThere() throws Exception {
		login("lara");
		login("ghost");
		outdate("lara");
		outdate("ghost");
		synchronizer.updateUserData(MODEL);
		assertArrayEquals(new String[] { "Lara", "Lind", "lara@example.com", "QA", "ACME", "A" }, user("lara"));
		// ghost is absent from the directory, so only its state column changes, to "L".
		assertEquals("L", user("ghost")[5]);
	}

	@Test
	void withoutADirectoryNothingChanges() throws Exception {
		login("lara");
		outdate("lara");
		// Shutting the listener makes the directory unreachable; finally restarts it so later
		// tests still find it.
		directory.shutDown("ldap", true);
		try {
			synchronizer.updateUserData(MODEL);
		} finally {
			directory.startListening();
		}
		// Name and state keep the stale values when the directory can't be reached.
		assertEquals("Old", user("lara")[0]);
		assertEquals("A", user("lara")[5]);
	}

	@Test
	void theNightlyRunUpdatesEveryModelAndKeepsItsTimer() throws Exception {
		// the tests run with LDAP on (exam.useLdap); without it the run would cancel its timer
		login("lara");
		outdate("lara");
		List<String> calls = new ArrayList<>();
		// A Timer proxy that records each called method name and returns null, so any call on the
		// timer, cancel included, ends up in calls.
		Timer timer = (Timer) Proxy.newProxyInstance(Timer.class.getClassLoader(), new Class<?>[] { Timer.class },
				(proxy, method, args) -> {
					calls.add(method.getName());
					return null;
				});
		synchronizer.doWork(timer);
		// No method of the timer was called at all.
		assertEquals(List.of(), calls);
		assertEquals("Lara", user("lara")[0]);
	}
}
