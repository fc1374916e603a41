/*
 * Fault NONEXISTENTVERSION whose parameters are the id as text via String.valueOf and a
 * description, which this constructor always leaves as a null entry.
 */
package de.vw.exam.server.shared.common.exception;

/**
 * The requested version of an element does not exist.
 * Parameters: id of the element version, description.
 */
public class NonExistentVersionException extends AbstractRequestParametersException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "NONEXISTENTVERSION";

	/**
	 * @param id id of the element or element version
	 */
	public NonExistentVersionException(final Object id) {
		super(ID, null, wrapName(String.valueOf(id)), wrapName((String) null));
	}
}
