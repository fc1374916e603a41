/*
 * Wraps the container's pooled data source of one model. The no-argument getConnection and the
 * log, timeout and wrapper calls go to the pool. getConnection with an account bypasses the pool
 * and opens a DriverManager connection on the model's URL from ExamModelSettings.
 * ModelDataSourceAliases creates one per model and binds it.
 */
package de.vw.exam.server.common.em;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A model's data source as the schema administration gets it under <code>jdbc/&lt;modelId&gt;</code>:
 * connections of the model's own account come from the container's pool; a connection of another
 * database account (<code>getConnection(user, password)</code>, which the pool does not offer) is
 * opened on the model's JDBC URL with that account.
 */
public class ModelAccountDataSource implements DataSource {

	private final String modelId;

	private final DataSource pool;

	/**
	 * @param modelId
	 *            the model
	 * @param pool
	 *            the container's data source of the model
	 */
	public ModelAccountDataSource(final String modelId, final DataSource pool) {
		this.modelId = modelId;
		this.pool = pool;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return this.pool.getConnection();
	}

	@Override
	public Connection getConnection(final String user, final String password) throws SQLException {
		final String driver = ExamModelSettings.getDriver(this.modelId);
		if (driver != null) {
			try {
				// Loading the driver class registers it with DriverManager for drivers that do not
				// register themselves.
				Class.forName(driver);
			} catch (final ClassNotFoundException e) {
				throw new SQLException("No JDBC driver " + driver + " for model " + this.modelId, e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// Not pooled and not enlisted in a container transaction, so the caller must close it and
		// manage its commits.
		return DriverManager.getConnection(ExamModelSettings.getUrl(this.modelId), user, password);
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return this.pool.getLogWriter();
	}

	@Override
	public void setLogWriter(final PrintWriter out) throws SQLException {
		this.pool.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(final int seconds) throws SQLException {
		this.pool.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return this.pool.getLoginTimeout();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return this.pool.getParentLogger();
	}

	@Override
	public <T> T unwrap(final Class<T> iface) throws SQLException {
		// This wrapper answers for its own types and asks the pool for everything else; for
		// example, unwrapping to ModelAccountDataSource returns this.
		return iface.isInstance(this) ? iface.cast(this) : this.pool.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(final Class<?> iface) throws SQLException {
		return iface.isInstance(this) || this.pool.isWrapperFor(iface);
	}
}
