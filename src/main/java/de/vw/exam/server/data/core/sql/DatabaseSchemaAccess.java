/*
 * Keeps a registry from names to steps that the caller fills before a schema update and the update
 * consults by name. Running an unknown name fails rather than being skipped.
 */
package de.vw.exam.server.data.core.sql;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What an update of a database schema offers to its caller: steps (callbacks) the caller registers
 * by name, run when an update script names them.
 */
public class DatabaseSchemaAccess {

	/**
	 * Insertion order is kept. Registering a name again replaces the step but keeps the name's
	 * first position.
	 */
	private final Map<String, DatabaseSchemaRunnable> callbacks = new LinkedHashMap<>();

	/** Registers the step under the name, replacing an earlier one. */
	public void addCallback(final String name, final DatabaseSchemaRunnable callback) {
		callbacks.put(name, callback);
	}

	/**
	 * Runs the step registered under the name.
	 *
	 * @throws IllegalStateException when no step is registered under the name
	 */
	public void runCallback(final String name) {
		DatabaseSchemaRunnable callback = callbacks.get(name);
		if (callback == null) {
			// Failing here stops the update at the step instead of silently leaving it out.
			throw new IllegalStateException("The schema update needs the step '" + name + "', which is not registered");
		}
		// The step runs in the calling thread, and its exceptions reach the caller unchanged.
		callback.run();
	}
}
