/*
 * Runs once at module start, as a startup singleton, and creates aliases inside the OpenEJB JNDI
 * tree. For each model it looks up openejb/Resource/jdbc/<id>, wraps the result in
 * ModelAccountDataSource and binds it under openejb/local/jdbc/<id>. It then binds the directory
 * settings the same way, without a wrapper. Each name fails on its own, logged or ignored, so one
 * missing resource does not stop the others or the module.
 */
package de.vw.exam.server.common.em;

import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.ILogCode;

import javax.annotation.PostConstruct;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.spi.ContainerSystem;

/**
 * Makes the models' data sources reachable under the plain name <code>jdbc/&lt;modelId&gt;</code>
 * (as <code>new InitialContext().lookup("jdbc/" + modelId)</code> in the schema administration
 * expects): at start-up the container's data source of each model is bound under that name in the
 * container's local namespace (as a {@link ModelAccountDataSource}, which also opens connections of
 * other database accounts), and the container's local context becomes the default initial context
 * if none is set. The same goes for the directory settings (<code>exam/ldapcfg</code>, as
 * <code>new InitialContext().lookup("exam/ldapcfg")</code> in the LDAP lookups expects) when the
 * container has them (LDAP on).
 */
@Singleton
@Startup
public class ModelDataSourceAliases {

	private static final ExamLogger LOGGER = ExamLogger.getLogger(ModelDataSourceAliases.class);

	private static final ILogCode LOG_CODE = () -> "EMDS0001"; //$NON-NLS-1$

	/**
	 * Binds the aliases.
	 */
	@PostConstruct
	public void bindAliases() {
		// Set only when absent, so a factory already chosen by system property is kept; the
		// property is JVM-wide and affects every later new InitialContext().
		if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null) {
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory"); //$NON-NLS-1$
		}
		// The container's root context, where both the resources and the local aliases live.
		final Context root = SystemInstance.get().getComponent(ContainerSystem.class).getJNDIContext();
		for (final String modelId : ExamModelSettings.getAllModelIDs()) {
			final String name = ExamModelSettings.getDataSourceName(modelId);
			try {
				// The lookup runs before bind, so a missing resource raises NamingException and
				// nothing is bound for that model.
				root.bind("openejb/local/" + name, new ModelAccountDataSource(modelId, //$NON-NLS-1$
						(DataSource) root.lookup("openejb/Resource/" + name))); //$NON-NLS-1$
			} catch (@SuppressWarnings("unused") final NameAlreadyBoundException e) {
				// bound by an earlier deployment of the module in this container
			} catch (final NamingException e) {
				// Logged and skipped; the remaining models are still bound.
				LOGGER.error(LOG_CODE, e, "The container has no data source %s for model %s", name, modelId); //$NON-NLS-1$
			}
		}
		try {
			// The directory settings object is bound as it is, with no wrapper.
			root.bind("openejb/local/" + ExamModelSettings.LDAP_CONFIG_NAME, //$NON-NLS-1$
					root.lookup("openejb/Resource/" + ExamModelSettings.LDAP_CONFIG_NAME)); //$NON-NLS-1$
		} catch (@SuppressWarnings("unused") final NameAlreadyBoundException | NameNotFoundException e) {
			// bound by an earlier deployment, or LDAP is off
		} catch (final NamingException e) {
			LOGGER.error(LOG_CODE, e, "The directory settings %s cannot be bound", ExamModelSettings.LDAP_CONFIG_NAME); //$NON-NLS-1$
		}
	}
}
