/*
 * Reads the models' settings file once, on first use, and answers every model question from it; a
 * model exists when its id has a .url key. Each getter builds its key as modelId plus a suffix.
 * toContainerProperties turns every model into OpenEJB resource properties for the container
 * start. getLdapSettings reads its file anew on each call. The cached settings last as long as the
 * class, so later edits to the file are not seen.
 */
package de.vw.exam.server.common.em;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The models this server works on, read from the settings file <code>exam-models.properties</code>
 * (on the class path, or the file the system property <code>exam.models.file</code> names). Each
 * model is a database schema, given by
 *
 * <pre>
 * &lt;modelId&gt;.url      = JDBC URL of the schema (PostgreSQL: with currentSchema)
 * &lt;modelId&gt;.user     = database user
 * &lt;modelId&gt;.password = its password
 * &lt;modelId&gt;.driver   = JDBC driver class (optional, PostgreSQL's by default)
 * </pre>
 *
 * The container gets one JTA managed data source per model, named <code>jdbc/&lt;modelId&gt;</code>
 * ({@link #toContainerProperties()}). The users' directory (LDAP) is given by the settings file
 * <code>exam-ldap.properties</code> beside it ({@link #getLdapSettings()}).
 */
public final class ExamModelSettings {

	/** Name of the settings file on the class path. */
	public static final String RESOURCE = "exam-models.properties"; //$NON-NLS-1$

	/** System property naming a settings file to use instead of the one on the class path. */
	public static final String FILE_PROPERTY = "exam.models.file"; //$NON-NLS-1$

	/** Name of the directory (LDAP) settings file, beside the models' settings file. */
	private static final String LDAP_RESOURCE = "exam-ldap.properties"; //$NON-NLS-1$

	/** JNDI name of the directory settings (an LDAPConfig) that the LDAP lookups use. */
	public static final String LDAP_CONFIG_NAME = "exam/ldapcfg"; //$NON-NLS-1$

	/** Prefix of the data sources' names. */
	public static final String DATA_SOURCE_PREFIX = "jdbc/"; //$NON-NLS-1$

	/**
	 * Its presence marks a model; getAllModelIDs derives the ids by cutting it off.
	 */
	private static final String URL = ".url"; //$NON-NLS-1$

	private static final String DEFAULT_DRIVER = "org.postgresql.Driver"; //$NON-NLS-1$

	/**
	 * Null until the first load; volatile for the double-checked load below.
	 */
	private static volatile Properties settings;

	private ExamModelSettings() {
		// static access only
	}

	/**
	 * @return the ids of all models, sorted
	 */
	public static Collection<String> getAllModelIDs() {
		final TreeSet<String> ids = new TreeSet<>();
		for (final String key : load().stringPropertyNames()) {
			if (key.endsWith(URL)) {
				// For example, key m1.url gives m1; keys such as m2.user without a url make no
				// model.
				ids.add(key.substring(0, key.length() - URL.length()));
			}
		}
		return Collections.unmodifiableSet(ids);
	}

	/**
	 * @param modelId
	 *            a model id
	 * @return whether the model is configured
	 */
	public static boolean isModel(final String modelId) {
		// The value is not checked, so a blank url still counts as a model.
		return load().getProperty(modelId + URL) != null;
	}

	/**
	 * @param modelId
	 *            a model id
	 * @return JDBC URL of the model's schema
	 */
	public static String getUrl(final String modelId) {
		return required(modelId, URL);
	}

	/**
	 * @param modelId
	 *            a model id
	 * @return database user of the model
	 */
	public static String getUser(final String modelId) {
		return required(modelId, ".user"); //$NON-NLS-1$
	}

	/**
	 * @param modelId
	 *            a model id
	 * @return password of the database user
	 */
	public static String getPassword(final String modelId) {
		// Optional: a missing password does not throw, and unlike url and user it is not trimmed.
		return load().getProperty(modelId + ".password", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param modelId
	 *            a model id
	 * @return JDBC driver class of the model's database
	 */
	public static String getDriver(final String modelId) {
		// Not trimmed either; the default applies only when the key is absent.
		return load().getProperty(modelId + ".driver", DEFAULT_DRIVER); //$NON-NLS-1$
	}

	/**
	 * @param modelId
	 *            a model id
	 * @return name of the model's data source in the container (<code>jdbc/&lt;modelId&gt;</code>)
	 */
	public static String getDataSourceName(final String modelId) {
		return DATA_SOURCE_PREFIX + modelId;
	}

	/**
	 * The container configuration of the models' data sources: one JTA managed
	 * <code>DataSource</code> resource per model, named <code>jdbc/&lt;modelId&gt;</code>. The
	 * program that starts the container adds these properties to the container's properties.
	 *
	 * @return the properties
	 */
	public static Properties toContainerProperties() {
		final Properties result = new Properties();
		for (final String modelId : getAllModelIDs()) {
			final String name = getDataSourceName(modelId);
			// For model m1 this declares jdbc/m1 as a DataSource resource, followed by its driver,
			// URL, user and password keys.
			result.setProperty(name, "new://Resource?type=DataSource"); //$NON-NLS-1$
			result.setProperty(name + ".JdbcDriver", getDriver(modelId)); //$NON-NLS-1$
			result.setProperty(name + ".JdbcUrl", getUrl(modelId)); //$NON-NLS-1$
			// A model without a user throws here, so one incomplete model stops the whole
			// configuration.
			result.setProperty(name + ".UserName", getUser(modelId)); //$NON-NLS-1$
			result.setProperty(name + ".Password", getPassword(modelId)); //$NON-NLS-1$
			// JtaManaged makes the pool's connections enlist in container transactions, which the
			// JTA persistence units depend on.
			result.setProperty(name + ".JtaManaged", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result;
	}

	/**
	 * The directory (LDAP) settings: LDAPConfig's keys and the environment of the directory
	 * connection, read from <code>exam-ldap.properties</code> beside the file that
	 * <code>exam.models.file</code> names, or else from the one on the class path.
	 *
	 * @return the settings
	 */
	public static Properties getLdapSettings() {
		final String models = System.getProperty(FILE_PROPERTY);
		// Only a regular file beside the named models file is used; otherwise, or when the
		// property is unset, the class-path resource is read.
		final Path beside = models == null ? null : Paths.get(models).toAbsolutePath().resolveSibling(LDAP_RESOURCE);
		return read(beside != null && Files.isRegularFile(beside) ? beside.toString() : null, LDAP_RESOURCE);
	}

	private static String required(final String modelId, final String suffix) {
		final String value = load().getProperty(modelId + suffix);
		if (value == null) {
			// The message uses the suffix without its dot, for example "has no user".
			throw new IllegalArgumentException("Model '" + modelId + "' has no " + suffix.substring(1) + " in " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ RESOURCE);
		}
		// Trimmed, so trailing blanks in the file never reach the JDBC URL or user name.
		return value.trim();
	}

	private static Properties load() {
		Properties result = settings;
		if (result == null) {
			// The second read under the lock stops two threads from both reading the file. A
			// failed read throws and leaves settings null, so the next call tries again.
			synchronized (ExamModelSettings.class) {
				result = settings;
				if (result == null) {
					result = read(System.getProperty(FILE_PROPERTY), RESOURCE);
					settings = result;
				}
			}
		}
		return result;
	}

	private static Properties read(final String file, final String resource) {
		final Properties result = new Properties();
		// An explicit file wins over the class-path resource. try-with-resources accepts a null
		// stream, which the check below rejects.
		try (InputStream in = file != null ? Files.newInputStream(Paths.get(file))
				: ExamModelSettings.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				throw new IllegalStateException("Settings file " + resource + " not found on the class path"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			result.load(in);
		} catch (final IOException e) {
			throw new IllegalStateException("Cannot read the settings file " + (file != null ? file : resource), e); //$NON-NLS-1$
		}
		return result;
	}
}
