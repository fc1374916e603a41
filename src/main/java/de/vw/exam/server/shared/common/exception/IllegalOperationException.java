/*
 * Fault ILLEGALOPERATION with two parameters, the rejected operation literal and one name. The
 * constructors differ only in where the name comes from: a plain string, a full-name fetcher
 * resolved at construction, or an enumerator whose name is taken, with a null enumerator stored as
 * null. No cause is ever kept.
 */
package de.vw.exam.server.shared.common.exception;

import de.vw.exam.server.shared.common.IFullNameFetcher;
import org.eclipse.emf.common.util.Enumerator;

/**
 * The operation is not allowed for the object at all.
 * Parameters: operation, name of the object.
 */
public class IllegalOperationException extends ServerFaultException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "ILLEGALOPERATION";

	/**
	 * @param operation the rejected operation
	 * @param name name of the object concerned
	 */
	public IllegalOperationException(final RejectedOperation operation, final String name) {
		super(ID, null, wrapEnum(operation, RejectedOperation.class), wrapName(name));
	}

	/**
	 * @param operation the rejected operation
	 * @param fullName full name of the object concerned
	 */
	public IllegalOperationException(final RejectedOperation operation, final IFullNameFetcher fullName) {
		super(ID, null, wrapEnum(operation, RejectedOperation.class), wrapName(fullName));
	}

	/**
	 * @param operation the rejected operation
	 * @param kind the kind of element the operation is not allowed for
	 */
	public IllegalOperationException(final RejectedOperation operation, final Enumerator kind) {
		super(ID, null, wrapEnum(operation, RejectedOperation.class), wrapName(kind == null ? null : kind.getName()));
	}

}
