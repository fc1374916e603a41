package de.vw.exam.server.shared.common;

/**
 * Progress of a job: the job's work reports through it, the client reads it by the job id.
 * Closing the monitor ends the job; it is used in try-with-resources blocks.
 */
public interface IJobProgressMonitor extends AutoCloseable {

	/**
	 * Starts the job.
	 *
	 * @param totalWork
	 *            units of work the job will report; -1 if unknown
	 */
	void start(int totalWork);

	/**
	 * Names the task the job works on now.
	 *
	 * @param name
	 *            name of the task
	 */
	void beginTask(String name);

	/**
	 * Reports done work.
	 *
	 * @param work
	 *            units of work done since the last report
	 */
	void worked(int work);

	/**
	 * @return whether the job was canceled
	 */
	boolean isCanceled();

	/**
	 * Ends the job's work if the job was canceled.
	 *
	 * @throws JobCanceledException
	 *             if the job was canceled
	 */
	void checkCancel() throws JobCanceledException;

	/**
	 * Asks the user a question and waits until the job is resumed (the user goes on).
	 *
	 * @param questionId
	 *            id of the question, see {@code de.vw.exam.shared.common.constants.EnquiryIds}
	 * @param arguments
	 *            arguments of the question text
	 * @throws JobCanceledException
	 *             if the user cancels the job instead
	 */
	void askUser(String questionId, String... arguments) throws JobCanceledException;

	/**
	 * Ends the job with a result.
	 *
	 * @param result
	 *            the result of the job (a transfer object, a collection of them, a file or a
	 *            fault)
	 */
	void close(Object result);

	/**
	 * Ends the job; a job that has no result yet ends without one.
	 */
	@Override
	void close();
}
