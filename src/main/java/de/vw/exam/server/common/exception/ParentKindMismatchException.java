/*
 * Request fault whose three parameters are the parent and two kinds, with each enumerator kind
 * reduced to its name.
 */
package de.vw.exam.server.common.exception;

import de.vw.exam.server.shared.common.exception.AbstractRequestParametersException;
import org.eclipse.emf.common.util.Enumerator;

/**
 * An element cannot be placed below a parent of this kind.
 * Parameters: name or id of the parent, kind of the parent, kind of the element.
 */
public class ParentKindMismatchException extends AbstractRequestParametersException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "PARENTKINDMISMATCH";

	/**
	 * @param parent full name or id of the parent, may be <code>null</code>
	 * @param parentKind kind of the parent
	 * @param elementKind kind of the element
	 */
	public ParentKindMismatchException(final String parent, final Enumerator parentKind, final Enumerator elementKind) {
		// A null parent or kind does not fail; wrapName then receives null for that parameter.
		super(ID, null, wrapName(parent), wrapName(parentKind == null ? null : parentKind.getName()),
				wrapName(elementKind == null ? null : elementKind.getName()));
	}

}
