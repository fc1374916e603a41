/*
 * Reports a missing data right under the fault id ID and passes three parameters to the base
 * class: the right, the object names and the object kinds. Every constructor fills all three,
 * using an empty list where no kind is known, so the parameter positions stay the same.
 */
package de.vw.exam.server.bo.authorization.api;

import de.vw.exam.server.shared.common.exception.AbstractRightsException;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.Collection;
import java.util.Collections;

/**
 * The current user lacks a data right (visible, readable, writable, manage) on model data.
 * Parameters: the missing right, names (or XML ids) of the objects concerned, their kinds.
 */
public class DataAccessAuthorizationException extends AbstractRightsException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "DATAACCESSAUTHORIZATION";

	/**
	 * @param right the missing right
	 * @param name name or description of the object concerned
	 */
	public DataAccessAuthorizationException(final AuthRight right, final String name) {
		// No kind is given, so the kinds parameter is an empty list.
		super(ID, null, wrapEnum(right, AuthRight.class), wrapName(name), Collections.emptyList());
	}

	/**
	 * @param right the missing right
	 * @param names names or XML ids of the objects concerned
	 */
	public DataAccessAuthorizationException(final AuthRight right, final Collection<String> names) {
		// AuthAccess passes XML ids here, with a null entry for each null element id.
		super(ID, null, wrapEnum(right, AuthRight.class), wrapNames(names), Collections.emptyList());
	}

	/**
	 * @param right the missing right
	 * @param name name or description of the object concerned
	 * @param kind kind of the object
	 */
	public DataAccessAuthorizationException(final AuthRight right, final String name, final ElementKind kind) {
		super(ID, null, wrapEnum(right, AuthRight.class), wrapName(name), wrapEnum(kind, ElementKind.class));
	}

	/**
	 * @param right the missing right
	 * @param names names or XML ids of the objects concerned
	 * @param kinds kinds of the objects
	 */
	public DataAccessAuthorizationException(final AuthRight right, final Collection<String> names,
			final Collection<ElementKind> kinds) {
		// Names and kinds are passed as separate collections; nothing here pairs them by position.
		super(ID, null, wrapEnum(right, AuthRight.class), wrapNames(names), wrapEnum(kinds, ElementKind.class));
	}
}
