/*
 * Fault INVALIDUSER with two parameters: the subject name or names, then the kind as a
 * one-character string, e.g. 'G' becomes "G". The collection constructor turns every entry into
 * text with String.valueOf, so a null entry becomes "null".
 */
package de.vw.exam.server.shared.common.exception;

import java.util.Collection;

/**
 * A user, group or circle is not valid for the request.
 * Parameters: name, kind (U user, G group, C circle, ? unknown).
 */
public class InvalidUserException extends AbstractRequestParametersException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "INVALIDUSER";

	/**
	 * @param name name or description of the subject
	 * @param kind U user, G group, C circle, ? unknown
	 */
	public InvalidUserException(final String name, final char kind) {
		super(ID, null, wrapName(name), wrapName(String.valueOf(kind)));
	}

	/**
	 * @param names names or ids of the subjects
	 * @param kind U user, G group, C circle, ? unknown
	 */
	public InvalidUserException(final Collection<String> names, final char kind) {
		super(ID, null, wrapNames(names), wrapName(String.valueOf(kind)));
	}

}
