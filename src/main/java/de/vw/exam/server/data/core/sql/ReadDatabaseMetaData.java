/*
 * Wraps a JDBC connection and reads from it the database kind, the product name and version, and
 * the working schema. The schema comes from the connection's current schema, with the URL's
 * "currentSchema=" parameter as a fallback.
 */
package de.vw.exam.server.data.core.sql;

import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.DatabaseKindUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/** Reads what a JDBC connection tells about its database. */
public class ReadDatabaseMetaData {

	/**
	 * The URL parameter searched for when the driver reports no current schema.
	 */
	private static final String CURRENT_SCHEMA = "currentSchema=";

	private final Connection connection;

	/** @param connection an open connection to the model's schema */
	public ReadDatabaseMetaData(final Connection connection) {
		this.connection = connection;
	}

	/**
	 * @return the kind of the database
	 * @throws SQLException from the driver
	 */
	public DatabaseKind determineDbKind() throws SQLException {
		// The product name, e.g. "PostgreSQL" or "Oracle", goes through the same substring test as
		// a URL; any other product throws IllegalArgumentException.
		return DatabaseKindUtil.getDbKindOfUrl(connection.getMetaData().getDatabaseProductName());
	}

	/**
	 * @return the schema the connection works in: its current schema, or (when that schema does not
	 *         exist yet) the one its URL names with "currentSchema="
	 * @throws SQLException from the driver, or when the connection names no schema
	 */
	public String getSchemaName() throws SQLException {
		String schema = connection.getSchema();
		// The fallback is used only when the driver returns null as the current schema.
		if (schema == null) {
			schema = schemaOfUrl(connection.getMetaData().getURL());
		}
		if (schema == null) {
			throw new SQLException("The connection has no current schema");
		}
		return schema;
	}

	private static String schemaOfUrl(final String url) {
		if (url == null) {
			return null;
		}
		// Only the first occurrence is used, and it is matched case-sensitively.
		int start = url.indexOf(CURRENT_SCHEMA);
		if (start < 0) {
			return null;
		}
		start += CURRENT_SCHEMA.length();
		int end = start;
		// The value ends at the first '&', ',' or ';', or at the end of the URL.
		// "...?currentSchema=exam&ssl=true" gives "exam".
		while (end < url.length() && url.charAt(end) != '&' && url.charAt(end) != ',' && url.charAt(end) != ';') {
			end++;
		}
		// An empty value, as in "currentSchema=&x", counts as no schema.
		return end > start ? url.substring(start, end) : null;
	}

	/**
	 * @return product name and version of the database
	 * @throws SQLException from the driver
	 */
	public String databaseVersion() throws SQLException {
		DatabaseMetaData meta = connection.getMetaData();
		return meta.getDatabaseProductName() + " " + meta.getDatabaseProductVersion();
	}
}
