/*
 * Holds a registry of repair functions keyed by lower case name, each stored as a supplier that
 * builds a new instance on request. Subclasses fill the suppliers map, and lookups lower-case the
 * requested name so callers can use any case. The creator also keeps the model's schema name and
 * either an entity manager or a given connection. From whichever it has, it can open a connection
 * for work outside the functions.
 */
package de.vw.exam.server.data.design.po.schema.repair;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.persistence.EntityManager;

/**
 * Creates repair functions by name from the suppliers registered under their lower case names, and
 * gives the model's schema and database connection (e.g. to the schema update).
 */
public class BasicRepairModelFunctionCreator implements IRepairModelFunctionCreator {

	/** The functions by lower case name. */
	protected final Map<String, Supplier<IRepairModelFunction>> suppliers = new HashMap<>();

	private final String schemaName;

	private final String modelId;

	private final EntityManager em;

	private final Connection connection;

	/** A creator for functions working with the entity manager. */
	public BasicRepairModelFunctionCreator(final String schemaName, final String modelId, final EntityManager em) {
		this.schemaName = schemaName;
		this.modelId = modelId;
		this.em = em;
		this.connection = null;
	}

	/** A creator for functions working on the connection. */
	public BasicRepairModelFunctionCreator(final String schemaName, final String modelId, final Connection connection) {
		this.schemaName = schemaName;
		this.modelId = modelId;
		this.em = null;
		this.connection = connection;
	}

	@Override
	public boolean mayCreateRepairModelFunction(final String functionName) {
		// Lower-casing with the root locale keeps names such as "FIXITEMS" matching "fixitems"
		// whatever the default locale is.
		return functionName != null && suppliers.containsKey(functionName.toLowerCase(Locale.ROOT));
	}

	@Override
	public IRepairModelFunction createRepairModelFunction(final String functionName) {
		Supplier<IRepairModelFunction> supplier = functionName == null ? null
				: suppliers.get(functionName.toLowerCase(Locale.ROOT));
		if (supplier == null) {
			throw new IllegalArgumentException("No repair function named '" + functionName + "'");
		}
		// Each call returns what the supplier builds, so every call gets its own function with its
		// own statements and connection.
		return supplier.get();
	}

	/** @return the database schema of the model */
	public String getSchemaName() {
		return schemaName;
	}

	/** @return the model */
	public String getModelId() {
		return modelId;
	}

	/**
	 * @return a connection to the model's schema: the given one, or a new one of the entity
	 *         manager's data source (to be closed by the caller)
	 * @throws SQLException when no connection can be had
	 */
	public RepairConnection openConnection() throws SQLException {
		// A given connection takes precedence over the entity manager, and closing the wrapper
		// leaves that connection open.
		if (connection != null) {
			return new RepairConnection(connection);
		}
		if (em == null) {
			throw new SQLException("No connection to the database of model " + modelId);
		}
		// This wrapper opens a new provider connection, which its close hands back to the
		// provider.
		return new RepairConnection(em);
	}
}
