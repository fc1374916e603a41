/*
 * Runs a sample local client against an embedded EJB container started with the server's container
 * properties. It looks up the session and modeler facades by their global JNDI names, logs in,
 * prints the session id and the logged-in user, lists the children of the first model's root
 * element and logs out. Login has to come first, because both later calls need its session id.
 */
package de.vw.exam.server.start;

import de.vw.exam.server.api.view.ModelerLocal;
import de.vw.exam.server.api.view.SessionLocal;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.UserBrowserTO;
import de.vw.exam.shared.ws1.model.XmLoginSessionTO;

import java.util.Properties;
import java.util.UUID;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Example of a caller in the server's JVM (as the web-service layer is): starts the module,
 * logs in to the model EXAM through SessionLocal as the realm's AxisWS user, shows the logged-in
 * user (with LDAP on: the names and mail from the directory) and lists the children of the model's
 * root package through ModelerLocal. The model must exist
 * (SchemaAdministration.initializeSchema, see README).
 */
public final class ExamExample {

	/**
	 * Prefix of the global JNDI names of the modelling module's beans; a bean name and the
	 * interface class name are appended to it.
	 */
	private static final String MODULE = "java:global/" + ExamServer.APP_NAME + "/de.vw.exam.server.bcf.modelling/"; //$NON-NLS-1$ //$NON-NLS-2$

	private ExamExample() {
	}

	/**
	 * @param args optional: the user name to log in with
	 * @throws Exception when the container, the login or the call fails
	 */
	public static void main(String[] args) throws Exception {
		// try-with-resources closes the container even when a lookup or call throws.
		try (EJBContainer container = EJBContainer.createEJBContainer(ExamServer.containerProperties())) {
			Properties p = new Properties();
			// The local initial context factory reaches beans of the container in this JVM; the
			// principal and credentials set next are the identity the lookups and calls run under.
			p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory"); //$NON-NLS-1$
			p.put(Context.SECURITY_PRINCIPAL, "axis"); //$NON-NLS-1$
			p.put(Context.SECURITY_CREDENTIALS, "axis"); //$NON-NLS-1$
			Context ctx = new InitialContext(p);
			SessionLocal session = (SessionLocal) ctx.lookup(MODULE + "SessionSessionFacade!" + SessionLocal.class.getName()); //$NON-NLS-1$
			ModelerLocal modeler = (ModelerLocal) ctx.lookup(MODULE + "ModelerSessionFacade!" + ModelerLocal.class.getName()); //$NON-NLS-1$

			// The first program argument, if present, replaces the default user name; a fresh
			// random UUID is passed on every run.
			XmLoginSessionTO login = session.login("EXAM", args.length > 0 ? args[0] : "example", "EXAMPLE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"en_US", UUID.randomUUID().toString(), null); //$NON-NLS-1$
			System.out.println("session " + login.getSessionId()); //$NON-NLS-1$
			UserBrowserTO user = login.getUser();
			System.out.println("user " + user.getUserId() + ": " + user.getFirstname() + " " + user.getLastname() + " <" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ user.getMail() + ">"); //$NON-NLS-1$
			// Only the first model of the login is used, so the login must return at least one.
			String rootId = login.getModels().get(0).getRootElement().getId();
			for (BrowserElementTO child : modeler.getBrowserChildren(login.getSessionId(), null, rootId)) {
				System.out.println(child.getType() + " " + child.getNameText() + " (" + child.getId() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			session.logout(login.getSessionId());
		}
	}
}
