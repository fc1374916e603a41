/*
 * Fault INVALIDJOB whose single parameter is the job id as decimal text, e.g. 42 becomes "42"; a
 * negative id keeps its sign.
 */
package de.vw.exam.server.shared.common.exception;

/**
 * The job id is not known (any more).
 * Parameter: job id.
 */
public class InvalidJobException extends AbstractRequestParametersException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "INVALIDJOB";

	/**
	 * @param jobId the unknown id
	 */
	public InvalidJobException(final int jobId) {
		super(ID, null, wrapName(Integer.toString(jobId)));
	}

}
