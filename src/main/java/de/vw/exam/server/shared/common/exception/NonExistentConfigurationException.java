/*
 * Fault NONEXISTENTCONFIGURATION with one multi-value parameter listing the ids as text. The long
 * constructor first boxes the id into a one-element set, so id 12 yields the values [12]; a null
 * collection yields an empty parameter.
 */
package de.vw.exam.server.shared.common.exception;

import java.util.Collection;

/**
 * One or more model configurations do not exist (or are not visible to the caller).
 * Parameter: ids of the configurations.
 */
public class NonExistentConfigurationException extends AbstractRequestParametersException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "NONEXISTENTCONFIGURATION";

	/**
	 * @param ids ids or UUIDs of the configurations
	 */
	public NonExistentConfigurationException(final Collection<?> ids) {
		super(ID, null, wrapNames(ids));
	}

	/**
	 * @param id id of the configuration
	 */
	public NonExistentConfigurationException(final long id) {
		super(ID, null, wrapNames(java.util.Collections.singleton(Long.valueOf(id))));
	}

}
