/*
 * Fixed string ids for exceptions whose text the client builds, kept in a holder that cannot be
 * instantiated. Only the string value is sent, so changing a value breaks the client's lookup,
 * while renaming the Java constant does not.
 */
package de.vw.exam.shared.common.constants;

/**
 * Ids of the exceptions whose message the client builds from the id and the exception's
 * parameters.
 */
public final class ExceptionIds {

	/**
	 * Functional rights are missing. Parameter: the missing rights.
	 */
	public static final String OPERATIONAUTHORIZATION = "OperationAuthorization";

	/**
	 * The sync id of a requirements package changed. Parameters: see the exception classes.
	 */
	public static final String REQUIREMENTSPACKAGESYNCIDCHANGEEXCEPTION1 = "RequirementsPackageSyncIdChangeException1";

	/**
	 * A requirements synchronization failed. Parameter: the reason.
	 */
	public static final String REQUIREMENTSSYNCHRONIZATION = "RequirementsSynchronization";

	/**
	 * Running scripts is not allowed. No parameter.
	 */
	public static final String RUNSCRIPTNOTALLOWED = "RunScriptNotAllowed";

	private ExceptionIds() {
		// constants only
	}
}
