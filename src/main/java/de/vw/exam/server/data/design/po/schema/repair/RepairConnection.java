/*
 * Wraps a JDBC connection for repair SQL, either one supplied by the caller or one taken from
 * Hibernate's connection provider behind the entity manager. It also hands out one reusable plain
 * statement. Closing always closes that statement, but hands the connection back to the provider
 * only when it came from there.
 */
package de.vw.exam.server.data.design.po.schema.repair;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.persistence.EntityManager;

import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.spi.SessionFactoryImplementor;

/**
 * A JDBC connection to a model's schema for SQL that bypasses the entity manager: a given one, or
 * one from the entity manager's data source (which takes part in the caller's transaction).
 */
public class RepairConnection implements AutoCloseable {

	private final Connection connection;

	/**
	 * Non-null exactly when the connection was obtained here, and so must be returned here.
	 */
	private final ConnectionProvider provider;

	private Statement statement;

	/** Uses the given connection (which stays open when this is closed). */
	public RepairConnection(final Connection connection) {
		this.connection = connection;
		this.provider = null;
	}

	/**
	 * Opens a connection of the entity manager's data source.
	 *
	 * @throws SQLException when no connection can be had
	 */
	public RepairConnection(final EntityManager em) throws SQLException {
		// Reaches Hibernate's connection provider by unwrapping the factory to Hibernate's
		// implementation and looking the service up in its registry.
		this.provider = em.getEntityManagerFactory().unwrap(SessionFactoryImplementor.class).getServiceRegistry()
				.getService(ConnectionProvider.class);
		this.connection = provider.getConnection();
	}

	/** @return the JDBC connection */
	public Connection getConnection() {
		return connection;
	}

	/**
	 * @return a plain statement of the connection (kept open until this is closed)
	 * @throws SQLException from the driver
	 */
	public Statement getStatement() throws SQLException {
		// A closed or missing statement is recreated, so callers can keep calling this after a
		// statement was closed.
		if (statement == null || statement.isClosed()) {
			statement = connection.createStatement();
		}
		return statement;
	}

	/** Closes the statement, and the connection when it was opened here. */
	@Override
	public void close() throws SQLException {
		// The finally block returns a provider connection even when closing the statement throws.
		try {
			if (statement != null) {
				statement.close();
			}
		} finally {
			if (provider != null) {
				provider.closeConnection(connection);
			}
		}
	}
}
