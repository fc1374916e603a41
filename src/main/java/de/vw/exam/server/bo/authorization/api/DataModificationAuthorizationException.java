/*
 * Reports that objects may not be changed, under the fault id ID, with the object names as the
 * only parameter.
 */
package de.vw.exam.server.bo.authorization.api;

import de.vw.exam.server.shared.common.exception.AbstractRightsException;

import java.util.Collection;

/**
 * The current user may not change (manage) the objects, e.g. a model configuration without the
 * manage right on it. Parameter: names (or XML ids) of the objects.
 */
public class DataModificationAuthorizationException extends AbstractRightsException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "DATAMODIFICATIONAUTHORIZATION";

	/**
	 * @param name name or XML id of the object
	 */
	public DataModificationAuthorizationException(final String name) {
		// A single name is wrapped like the collection form, so both constructors give one names
		// parameter.
		super(ID, null, wrapName(name));
	}

	/**
	 * @param names names or XML ids of the objects
	 */
	public DataModificationAuthorizationException(final Collection<String> names) {
		super(ID, null, wrapNames(names));
	}
}
