package de.vw.exam.server.shared.common;

/**
 * Gives the full (dot separated) name of an object, built only when it is asked for; used for
 * messages and faults.
 */
public interface IFullNameFetcher {

	/**
	 * @return the full name of the object
	 */
	String fullName();
}
