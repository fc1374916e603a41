/*
 * Fault NONEXISTENTELEMENT with two parameters: the ids as text values, then the expected kind
 * name. A single id is wrapped in a one-element set before conversion, so a null id becomes the
 * text "null". Without a kind, or with a null kind, the second parameter holds a null entry, which
 * keeps the count at two.
 */
package de.vw.exam.server.shared.common.exception;

import java.util.Collection;
import org.eclipse.emf.common.util.Enumerator;

/**
 * One or more elements do not exist (or are not visible to the caller).
 * Parameters: ids of the elements, expected kind.
 */
public class NonExistentElementException extends AbstractRequestParametersException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "NONEXISTENTELEMENT";

	/**
	 * @param id id of the element (xml id or internal id)
	 */
	public NonExistentElementException(final Object id) {
		super(ID, null, wrapNames(java.util.Collections.singleton(id)), wrapName((String) null));
	}

	/**
	 * @param id id of the element (xml id or internal id)
	 * @param kind the kind of element looked for
	 */
	public NonExistentElementException(final Object id, final Enumerator kind) {
		super(ID, null, wrapNames(java.util.Collections.singleton(id)), wrapName(kind == null ? null : kind.getName()));
	}

	/**
	 * @param ids ids of the elements (xml ids or internal ids)
	 */
	public NonExistentElementException(final Collection<?> ids) {
		super(ID, null, wrapNames(ids), wrapName((String) null));
	}

}
