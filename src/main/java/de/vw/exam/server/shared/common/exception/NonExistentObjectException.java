/*
 * Fault NONEXISTENTOBJECT for objects other than model elements, with two single-value parameters:
 * the object's id and the kind name. The kind name is stored as a null entry when none is given.
 */
package de.vw.exam.server.shared.common.exception;

/**
 * An object other than a model element (branch, version control object, ...) does not exist.
 * Parameters: id of the object, kind of the object.
 */
public class NonExistentObjectException extends AbstractRequestParametersException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "NONEXISTENTOBJECT";

	/**
	 * @param id id of the object
	 * @param kindName what kind of object it is, may be <code>null</code>
	 */
	public NonExistentObjectException(final String id, final String kindName) {
		super(ID, null, wrapName(id), wrapName(kindName));
	}

}
