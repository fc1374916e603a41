/*
 * An abstract Runnable that carries a map of named string parameters, which a subclass reads
 * through getParameter from its run method.
 */
package de.vw.exam.server.data.core.sql;

import java.util.HashMap;
import java.util.Map;

/**
 * A step an update of a database schema calls back (see {@code DatabaseSchemaAccess#addCallback}),
 * with named parameters the update finds in the schema.
 */
public abstract class DatabaseSchemaRunnable implements Runnable {

	/**
	 * A plain HashMap: a later value for a name replaces an earlier one, and null names and values
	 * are accepted.
	 */
	private final Map<String, String> parameters = new HashMap<>();

	/** Sets the parameter, replacing an earlier value. */
	public void addParameter(final String name, final String value) {
		parameters.put(name, value);
	}

	/** @return the value of the parameter, null when it was not set */
	public String getParameter(final String name) {
		return parameters.get(name);
	}
}
