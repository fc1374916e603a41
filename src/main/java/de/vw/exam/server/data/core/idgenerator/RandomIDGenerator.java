/*
 * A single shared, stateless instance that returns random UUID strings.
 */
package de.vw.exam.server.data.core.idgenerator;

import java.util.UUID;

/** Makes random ids (uuids of new elements, branches, ...). */
public final class RandomIDGenerator {

	private static final RandomIDGenerator INSTANCE = new RandomIDGenerator();

	private RandomIDGenerator() {
		// singleton
	}

	/** @return the generator */
	public static RandomIDGenerator get() {
		return INSTANCE;
	}

	/** @return a new random (version 4) uuid in its string form */
	public String randomUUID() {
		// Each call gives a new 36-character string with hyphens. The instance holds no state, so
		// all callers share it.
		return UUID.randomUUID().toString();
	}
}
