/*
 * Fault OPERATIONNOTPOSSIBLE with three parameters in a fixed order: the rejected operation
 * literal, the object's name and the reason. The two constructors differ only in the name: a plain
 * string, or a full-name fetcher resolved at once. If resolving throws a runtime exception, the
 * fetcher's string form is used instead. No cause is kept.
 */
package de.vw.exam.server.shared.common.exception;

import de.vw.exam.server.shared.common.IFullNameFetcher;

/**
 * The operation cannot be done on the object in its current state.
 * Parameters: operation, name of the object, reason.
 */
public class OperationNotPossibleException extends ServerFaultException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "OPERATIONNOTPOSSIBLE";

	/**
	 * @param operation the rejected operation
	 * @param name name of the object concerned
	 * @param reason why the operation is not possible
	 */
	public OperationNotPossibleException(final RejectedOperation operation, final String name, final String reason) {
		super(ID, null, wrapEnum(operation, RejectedOperation.class), wrapName(name), wrapName(reason));
	}

	/**
	 * @param operation the rejected operation
	 * @param fullName full name of the object concerned
	 * @param reason why the operation is not possible
	 */
	public OperationNotPossibleException(final RejectedOperation operation, final IFullNameFetcher fullName, final String reason) {
		super(ID, null, wrapEnum(operation, RejectedOperation.class), wrapName(fullName), wrapName(reason));
	}

}
