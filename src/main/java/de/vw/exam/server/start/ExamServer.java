/*
 * Boots the model server as an embedded EJB container and keeps the process alive until the JVM
 * shuts down. containerProperties gathers the start settings and adds the LDAP resource only when
 * LDAP is switched on. main starts the container with those settings and registers a shutdown hook
 * that closes it. It then waits on a latch that the hook releases after closing.
 */
package de.vw.exam.server.start;

import de.vw.exam.server.common.em.ExamModelSettings;
import de.vw.exam.server.shared.common.ExamServerSharedConstants;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.ejb.embeddable.EJBContainer;

/**
 * Starts the model server: this EJB module in an embedded OpenEJB container (application
 * exam4server, module de.vw.exam.server.bcf.modelling) with one data source per model of
 * exam-models.properties, and keeps it running until the process is stopped. The admin MXBeans
 * (ServerAdministration, SchemaAdministration) register with the platform MBean server.
 */
public final class ExamServer {

	/** name of the application the module runs in */
	public static final String APP_NAME = "exam4server"; //$NON-NLS-1$

	private ExamServer() {
	}

	/**
	 * @return the properties the embedded container starts with
	 */
	public static Properties containerProperties() {
		Properties p = new Properties();
		p.put(EJBContainer.APP_NAME, APP_NAME);
		p.putAll(ExamModelSettings.toContainerProperties());
		if (ExamServerSharedConstants.USE_LDAP) {
			String name = ExamModelSettings.LDAP_CONFIG_NAME;
			// The resource URL names LdapConfigResource as the class and create as the factory
			// method, so the resource is whatever create returns.
			p.put(name, "new://Resource?class-name=" + LdapConfigResource.class.getName() + "&factory-name=create"); //$NON-NLS-1$ //$NON-NLS-2$
			p.put(name + ".SkipImplicitAttributes", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			// Each LDAP setting becomes a resource property by prefixing its key with the resource
			// name and a dot, which is how the settings reach LdapConfigResource.setProperties.
			ExamModelSettings.getLdapSettings().forEach((key, value) -> p.put(name + "." + key, value)); //$NON-NLS-1$
		}
		return p;
	}

	/**
	 * Boots the container and waits.
	 *
	 * @param args not used
	 * @throws InterruptedException when the wait is interrupted
	 */
	public static void main(String[] args) throws InterruptedException {
		EJBContainer container = EJBContainer.createEJBContainer(containerProperties());
		CountDownLatch stopped = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			container.close();
			stopped.countDown();
		}));
		System.out.println("exam model server started: models " + ExamModelSettings.getAllModelIDs()); //$NON-NLS-1$
		stopped.await();
	}
}
