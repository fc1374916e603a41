package de.vw.exam.server.bcf.modelling.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.server.bcf.modelling.admin.AdminTestSupport;
import de.vw.exam.server.bcf.modelling.modul.au.LDAPConfig;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.ejb.Timer;
import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.spi.ContainerSystem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The nightly user update from the directory, against an in-memory LDAP server that the settings of
 * LDAPConfig (bound as exam/ldapcfg, as the server's resource is) point at.
 */
class LdapSynchronizerTest extends AdminTestSupport {

	private static final String CONFIG_NAME = "openejb/local/exam/ldapcfg";
	private static InMemoryDirectoryServer ldap;
	private static LdapSynchronizer synchronizer;
	private static Object previous;

	@BeforeAll
	static void setUp() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setSchema(null);
		config.setListenerConfigs(
				InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: cn=lara,dc=example,dc=com", "objectClass: user", "cn: lara", "givenName: Lara", "sn: Lind",
				"mail: lara@example.com", "department: QA", "company: ACME");
		ldap.startListening();

		Properties p = new Properties();
		p.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		p.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + ldap.getListenPort() + "/dc=example,dc=com");
		p.put(LDAPConfig.COMPANY_KEY, "company");
		container();
		try {
			previous = jndi().lookup(CONFIG_NAME);
		} catch (NamingException e) {
			previous = null;
		}
		jndi().rebind(CONFIG_NAME, new LDAPConfig(p));
		synchronizer = (LdapSynchronizer) lookup("java:global/exam4server/de.vw.exam.server.bcf.modelling/LdapSynchronizer");
	}

	@AfterAll
	static void tearDown() throws Exception {
		if (previous == null) {
			jndi().unbind(CONFIG_NAME);
		} else {
			jndi().rebind(CONFIG_NAME, previous);
		}
		ldap.shutDown(true);
	}

	private static Context jndi() {
		return SystemInstance.get().getComponent(ContainerSystem.class).getJNDIContext();
	}

	private static String[] user(String name) throws Exception {
		return rows("select FORENAME,LASTNAME,EMAIL,DEPARTMENT,COMPANY,USERSTATE from XMAUTHUSERGROUP"
				+ " where THENAME=? and DISCRIMINATOR='U'", name).get(0);
	}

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
		assertEquals("L", user("ghost")[5]);
	}

	@Test
	void withoutADirectoryNothingChanges() throws Exception {
		login("lara");
		outdate("lara");
		ldap.shutDown("ldap", true);
		try {
			synchronizer.updateUserData(MODEL);
		} finally {
			ldap.startListening();
		}
		assertEquals("Old", user("lara")[0]);
		assertEquals("A", user("lara")[5]);
	}

	@Test
	void theNightlyRunUpdatesEveryModelAndKeepsItsTimer() throws Exception {
		// the tests run with LDAP on (exam.useLdap); without it the run would cancel its timer
		login("lara");
		outdate("lara");
		List<String> calls = new ArrayList<>();
		Timer timer = (Timer) Proxy.newProxyInstance(Timer.class.getClassLoader(), new Class<?>[] { Timer.class },
				(proxy, method, args) -> {
					calls.add(method.getName());
					return null;
				});
		synchronizer.doWork(timer);
		assertEquals(List.of(), calls);
		assertEquals("Lara", user("lara")[0]);
	}
}
