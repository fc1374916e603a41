/*
 * Fault BUSIMPORTBITPOSITIONCHANGED with four single-value parameters in a fixed order: variable
 * id, new name, sibling id and parent id. Each is wrapped with wrapName, so a null argument
 * becomes a one-element list holding null.
 */
package de.vw.exam.server.shared.common.exception;

/**
 * A bus import would rename a variable to a name a sibling already has.
 * Parameters: id of the variable, new name, id of the sibling, id of the parent.
 */
public class BusImportBitPositionChangedException extends AbstractRequestParametersException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "BUSIMPORTBITPOSITIONCHANGED";

	/**
	 * @param variableId id of the variable to rename
	 * @param newName the new name
	 * @param siblingId id of the variable that has the name
	 * @param parentId id of the parent
	 */
	public BusImportBitPositionChangedException(final String variableId, final String newName, final String siblingId, final String parentId) {
		super(ID, null, wrapName(variableId), wrapName(newName), wrapName(siblingId), wrapName(parentId));
	}

}
