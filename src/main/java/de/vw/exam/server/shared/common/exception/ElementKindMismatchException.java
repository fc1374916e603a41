/*
 * Fault ELEMENTKINDMISMATCH with three single-value parameters: the element id as text, the
 * expected kind name and the found kind name; a null kind is stored as null.
 */
package de.vw.exam.server.shared.common.exception;

import org.eclipse.emf.common.util.Enumerator;

/**
 * An element has another kind than the operation expects.
 * Parameters: id of the element, expected kind, found kind.
 */
public class ElementKindMismatchException extends AbstractRequestParametersException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "ELEMENTKINDMISMATCH";

	/**
	 * @param id id of the element
	 * @param expected kind the operation expects
	 * @param found kind the element has
	 */
	public ElementKindMismatchException(final Object id, final Enumerator expected, final Enumerator found) {
		super(ID, null, wrapName(String.valueOf(id)), wrapName(expected == null ? null : expected.getName()),
				wrapName(found == null ? null : found.getName()));
	}

	@Override
	public String getMessage() {
		// A null found kind drops the phrase, e.g. id 7 with expected Package gives "Element 7,
		// expected: Package". A found kind of Class adds " is of kind Class" after the id.
		final String found = getRawParameter(2).iterator().next() == null ? "" : " is of kind " + getRawParameter(2).iterator().next();
		final String expected = String.valueOf(getRawParameter(1).iterator().next());
		return "Element " + getRawParameter(0).iterator().next() + found + ", expected: " + expected;
	}

}
