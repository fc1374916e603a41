/*
 * Fault ILLEGALPARAMETER whose parameters are always three, in order: the rejected operation
 * literal, the reason and the name of the object concerned. Constructors vary the reason (one
 * string, or a collection turned into one multi-value parameter) and the name source (a string, or
 * a full-name fetcher resolved at once). No cause is kept.
 */
package de.vw.exam.server.shared.common.exception;

import de.vw.exam.server.shared.common.IFullNameFetcher;

import java.util.Collection;

/**
 * A request parameter is not acceptable for the operation.
 * Parameters: operation, reason, name of the object concerned.
 */
public class IllegalParameterException extends AbstractRequestParametersException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "ILLEGALPARAMETER";

	/**
	 * @param operation the rejected operation
	 * @param reason why the parameter is not acceptable
	 */
	public IllegalParameterException(final RejectedOperation operation, final String reason) {
		// The name slot is still filled, with a null entry, so the parameter count stays three
		// like the other constructors.
		super(ID, null, wrapEnum(operation, RejectedOperation.class), wrapName(reason), wrapName((String) null));
	}

	/**
	 * @param operation the rejected operation
	 * @param reason why the parameter is not acceptable
	 * @param name name of the object concerned
	 */
	public IllegalParameterException(final RejectedOperation operation, final String reason, final String name) {
		super(ID, null, wrapEnum(operation, RejectedOperation.class), wrapName(reason), wrapName(name));
	}

	/**
	 * @param operation the rejected operation
	 * @param reasons why the parameter is not acceptable
	 * @param name name of the object concerned
	 */
	public IllegalParameterException(final RejectedOperation operation, final Collection<String> reasons, final String name) {
		// All reasons land in one parameter, e.g. ["a", "b"] gives the values [a, b]; a null
		// collection gives an empty parameter.
		super(ID, null, wrapEnum(operation, RejectedOperation.class), wrapNames(reasons), wrapName(name));
	}

	/**
	 * @param operation the rejected operation
	 * @param reason why the parameter is not acceptable
	 * @param fullName full name of the object concerned
	 */
	public IllegalParameterException(final RejectedOperation operation, final String reason, final IFullNameFetcher fullName) {
		super(ID, null, wrapEnum(operation, RejectedOperation.class), wrapName(reason), wrapName(fullName));
	}

}
