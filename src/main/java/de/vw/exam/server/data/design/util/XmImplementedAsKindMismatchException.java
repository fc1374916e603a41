/*
 * A request fault raised when an element's implementation kind differs from the one a request
 * needs. It passes its exception id and three wrapped parameters to the base class and builds its
 * message from those parameters.
 */
package de.vw.exam.server.data.design.util;

import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.AbstractRequestParametersException;

/**
 * An operation or flow is implemented in another way than the request expects (e.g. a Python body
 * is saved for an operation implemented by a sequence diagram). Parameters: full name of the
 * element, how it is implemented, how the request expects it.
 */
public class XmImplementedAsKindMismatchException extends AbstractRequestParametersException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "IMPLEMENTEDASKINDMISMATCH";

	/**
	 * @param fullName full name of the element
	 * @param found how it is implemented
	 * @param expected how the request expects it
	 */
	public XmImplementedAsKindMismatchException(final IFullNameFetcher fullName, final XmImplementedAsKind found,
			final XmImplementedAsKind expected) {
		// The parameters go in the order full name, found kind, expected kind, which getMessage
		// reads back as indices 0, 1 and 2.
		super(ID, null, wrapName(fullName), wrapName(name(found)), wrapName(name(expected)));
	}

	/**
	 * @param fullName full name of the element
	 * @param found how it is implemented
	 * @param expected how the request expects it
	 */
	public XmImplementedAsKindMismatchException(final String fullName, final XmImplementedAsKind found,
			final XmImplementedAsKind expected) {
		super(ID, null, wrapName(fullName), wrapName(name(found)), wrapName(name(expected)));
	}

	private static String name(final XmImplementedAsKind kind) {
		// A null kind yields a null parameter instead of a NullPointerException.
		return kind == null ? null : kind.name();
	}

	@Override
	public String getMessage() {
		// Each parameter contributes only the first element of its raw value collection.
		return getRawParameter(0).iterator().next() + " is implemented as " + getRawParameter(1).iterator().next()
				+ ", expected: " + getRawParameter(2).iterator().next();
	}
}
