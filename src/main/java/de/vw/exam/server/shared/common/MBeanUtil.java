/*
 * Manages MBeans on the platform MBean server under a fixed domain with a type key, and turns
 * failures into plain RuntimeExceptions for JMX clients. Registration wraps session-bean-backed
 * standard MBeans and all dynamic MBeans in a reflective proxy that unwraps EJBException layers,
 * and it replaces any earlier registration under the same name. For bean-backed MBeans it relies
 * on the java:comp/EJBContext lookup, so it must run inside a session bean's context. It also
 * detects the application server by probing for marker classes.
 */
package de.vw.exam.server.shared.common;

import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.ILogCode;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.ejb.EJBException;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.Stateless;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Registers the server's administration beans at the platform MBean server (object names
 * <code>de.vw.exam.server:type=&lt;name&gt;</code>) and builds the exceptions they report to JMX
 * clients: such an exception holds only JDK classes (the message includes the causes' messages),
 * so any JMX client can read it.
 */
public final class MBeanUtil {

	/** Domain of the object names. */
	public static final String DOMAIN = "de.vw.exam.server"; //$NON-NLS-1$

	/**
	 * The application servers the module knows.
	 */
	public enum ApplicationServerType {
		/** IBM WebSphere */
		WEBSPHERE,
		/** Apache OpenEJB / TomEE */
		OPENEJB,
		/** another one */
		UNKNOWN
	}

	private MBeanUtil() {
		// static access only
	}

	/**
	 * Registers an MBean; an MBean registered under the same name before is replaced. A standard
	 * MBean over a session bean instance (registered from the bean's <code>PostConstruct</code>)
	 * calls the bean's business object instead, so JMX calls get the container's transactions and
	 * interceptors. A dynamic MBean is registered behind a view that hands JMX clients the
	 * exceptions of the session beans it calls, not the container's wrappers of them.
	 *
	 * @param mbean
	 *            the MBean
	 * @param name
	 *            its name
	 */
	public static void registerMBean(final Object mbean, final String name) {
		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		final ObjectName objectName = objectName(name);
		Object registered = mbean;
		try {
			if (mbean instanceof StandardMBean) {
				final StandardMBean standard = (StandardMBean) mbean;
				// Only an implementation class annotated Singleton or Stateless is redirected to
				// its business object; other standard MBeans keep their implementation object.
				final Class<?> beanClass = standard.getImplementation().getClass();
				if (beanClass.isAnnotationPresent(Singleton.class) || beanClass.isAnnotationPresent(Stateless.class)) {
					standard.setImplementation(containerView(businessObject(beanClass), standard.getMBeanInterface()));
				}
			} else if (mbean instanceof DynamicMBean) {
				registered = containerView(mbean, DynamicMBean.class);
			}
			// An earlier registration under the name is removed first, so a redeployed bean
			// replaces it instead of failing with InstanceAlreadyExistsException.
			if (server.isRegistered(objectName)) {
				server.unregisterMBean(objectName);
			}
			server.registerMBean(registered, objectName);
		} catch (final JMException e) {
			// Any JMX failure, including one while unregistering, becomes an IllegalStateException
			// carrying the object name.
			throw new IllegalStateException("Cannot register MBean " + objectName, e); //$NON-NLS-1$
		}
	}

	/**
	 * Unregisters an MBean, if it is registered.
	 *
	 * @param name
	 *            its name
	 */
	public static void unregisterMBean(final String name) {
		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		final ObjectName objectName = objectName(name);
		try {
			// Unregistering a name that is not registered is ignored, so callers need not check
			// first.
			server.unregisterMBean(objectName);
		} catch (@SuppressWarnings("unused") final InstanceNotFoundException e) {
			// not registered
		} catch (final JMException e) {
			throw new IllegalStateException("Cannot unregister MBean " + objectName, e); //$NON-NLS-1$
		}
	}

	/**
	 * Logs a failure of an administration operation and builds the exception for the JMX client.
	 *
	 * @param code
	 *            log code
	 * @param clazz
	 *            the class whose logger logs
	 * @param cause
	 *            the failure
	 * @param format
	 *            message pattern
	 * @param args
	 *            arguments of the pattern
	 * @return the exception to throw
	 */
	public static RuntimeException logAndCreateJMXRuntimeException(final ILogCode code, final Class<?> clazz,
			final Throwable cause, final String format, final Object... args) {
		// Logs with the full cause, then returns the exception rather than throwing it, so callers
		// write throw in front of the call.
		ExamLogger.getLogger(clazz).error(code, cause, format, args);
		return createJMXRuntimeException(cause, format, args);
	}

	/**
	 * Builds the exception for the JMX client.
	 *
	 * @param cause
	 *            the failure, may be <code>null</code>
	 * @param format
	 *            message pattern
	 * @param args
	 *            arguments of the pattern
	 * @return the exception to throw
	 */
	public static RuntimeException createJMXRuntimeException(final Throwable cause, final String format,
			final Object... args) {
		final StringBuilder message = new StringBuilder(ExamLogger.format(format, args));
		// Walks the cause chain and stops when a throwable names itself as its cause. For a
		// wrapper whose cause is an IOException 'disk full', the message ends with 'caused by
		// <wrapper class>: <its message>' and then 'caused by java.io.IOException: disk full',
		// each on a new line.
		for (Throwable t = cause; t != null; t = t.getCause() == t ? null : t.getCause()) {
			message.append("\n  caused by ").append(t.getClass().getName()); //$NON-NLS-1$
			if (t.getMessage() != null) {
				message.append(": ").append(t.getMessage()); //$NON-NLS-1$
			}
		}
		// The cause is not attached, so a JMX client needs no server classes to deserialize the
		// exception.
		return new RuntimeException(message.toString());
	}

	/**
	 * @return the business object of the session bean whose call runs (its no-interface view)
	 */
	private static Object businessObject(final Class<?> beanClass) {
		try {
			// When the EJB context cannot be looked up, the NamingException becomes an
			// IllegalStateException naming the bean class.
			return ((SessionContext) new InitialContext().lookup("java:comp/EJBContext")).getBusinessObject(beanClass); //$NON-NLS-1$
		} catch (final NamingException e) {
			throw new IllegalStateException("No session context for " + beanClass.getName(), e); //$NON-NLS-1$
		}
	}

	/**
	 * The implementation for JMX over a bean's business object, or over an MBean that calls session
	 * beans: hands the JMX client the exceptions the beans throw, not the container's wrappers of
	 * them (<code>javax.ejb.EJBException</code> is no JDK class).
	 */
	private static Object containerView(final Object businessObject, final Class<?> mbeanInterface) {
		return Proxy.newProxyInstance(MBeanUtil.class.getClassLoader(),
				new Class<?>[] { mbeanInterface }, (proxy, method, args) -> {
					try {
						// Each interface method is forwarded reflectively to the target with the
						// same arguments.
						return method.invoke(businessObject, args);
					} catch (final InvocationTargetException e) {
						Throwable t = e.getCause();
						// Nested EJBException layers are peeled off while they have a cause:
						// EJBException(EJBException(IllegalArgumentException)) rethrows the
						// IllegalArgumentException. An EJBException without a cause is thrown as
						// is.
						while (t instanceof EJBException && t.getCause() != null) {
							t = t.getCause();
						}
						throw t;
					}
				});
	}

	/**
	 * @return the application server the module runs in
	 */
	public static ApplicationServerType getApplicationServerType() {
		if (isPresent("com.ibm.websphere.management.AdminServiceFactory")) { //$NON-NLS-1$
			return ApplicationServerType.WEBSPHERE;
		}
		if (isPresent("org.apache.openejb.OpenEJB")) { //$NON-NLS-1$
			return ApplicationServerType.OPENEJB;
		}
		return ApplicationServerType.UNKNOWN;
	}

	private static boolean isPresent(final String className) {
		try {
			// Loading without initialization runs no static code of the probed class, and a
			// LinkageError counts as absent, like a missing class.
			Class.forName(className, false, MBeanUtil.class.getClassLoader());
			return true;
		} catch (@SuppressWarnings("unused") final ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

	private static ObjectName objectName(final String name) {
		try {
			// A name containing characters that an object name value does not allow fails here and
			// is reported as an IllegalArgumentException.
			return new ObjectName(DOMAIN, "type", name); //$NON-NLS-1$
		} catch (final MalformedObjectNameException e) {
			throw new IllegalArgumentException("Bad MBean name " + name, e); //$NON-NLS-1$
		}
	}
}
