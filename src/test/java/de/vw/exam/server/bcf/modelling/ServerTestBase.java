package de.vw.exam.server.bcf.modelling;

import de.vw.exam.server.api.view.SessionLocal;
import de.vw.exam.server.bcf.modelling.admin.mbean.SchemaStatus;
import de.vw.exam.server.bcf.modelling.admin.mbean.impl.SchemaAdministration;
import de.vw.exam.server.common.em.ExamModelSettings;
import de.vw.exam.server.start.ExamServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Runs the module in the embedded container once per test run, on a fresh model schema created
 * by SchemaAdministration, and reaches the facades as the realm's AxisWS user.
 */
public abstract class ServerTestBase {

	protected static final String MODEL = "EXAM";

	private static EJBContainer container;

	static {
		// the test server looks users up in LDAP (ExamServerSharedConstants.USE_LDAP); without a
		// bound exam/ldapcfg the lookup fails quietly, AuthorizationSessionFacadeTest binds one
		if (System.getProperty("exam.useLdap") == null) {
			System.setProperty("exam.useLdap", "true");
		}
	}

	protected static synchronized EJBContainer container() throws Exception {
		if (container == null) {
			// the model's schema (currentSchema of its JDBC URL) is emptied first
			String url = ExamModelSettings.getUrl(MODEL);
			String schema = url.replaceAll(".*currentSchema=([A-Za-z0-9_]+).*", "$1");
			try (Connection c = DriverManager.getConnection(url, ExamModelSettings.getUser(MODEL),
					ExamModelSettings.getPassword(MODEL)); Statement s = c.createStatement()) {
				s.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
			}
			container = EJBContainer.createEJBContainer(ExamServer.containerProperties());
			SchemaAdministration admin = (SchemaAdministration) container.getContext().lookup(
					"java:global/exam4server/de.vw.exam.server.bcf.modelling/SchemaAdministration");
			SchemaStatus status = admin.initializeSchema(MODEL, "");
			System.out.println("initializeSchema: " + status.getVersion() + " " + status.getDetails());
		}
		return container;
	}

	/** @return the facade's local view, called as the AxisWS user */
	@SuppressWarnings("unchecked")
	protected static <T> T facade(Class<T> view, String beanName) throws Exception {
		container();
		Properties p = new Properties();
		p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
		p.put(Context.SECURITY_PRINCIPAL, "axis");
		p.put(Context.SECURITY_CREDENTIALS, "axis");
		return (T) new InitialContext(p).lookup(
				"java:global/exam4server/de.vw.exam.server.bcf.modelling/" + beanName + "!" + view.getName());
	}

	/** @return the session id of a new login of the user */
	protected static String login(String user) throws Exception {
		SessionLocal session = facade(SessionLocal.class, "SessionSessionFacade");
		return session.login(MODEL, user, "TEST", "de_DE", UUID.randomUUID().toString(), null).getSessionId();
	}

	protected static Object lookup(String name) throws NamingException, Exception {
		return container().getContext().lookup(name);
	}
}
