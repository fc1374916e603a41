package de.vw.exam.server.bo.modelling.modelapi.api.job;

/**
 * Keeps the jobs of the server, each under an id.
 */
public interface ExamJobHandlerLocal {

	/**
	 * Registers a job.
	 *
	 * @return the id of the job
	 */
	int addJob(ExamJob job);

	/**
	 * @return the job, <code>null</code> if there is none with the id
	 */
	ExamJob getJob(int jobId);

	/**
	 * Marks the job's work as started (its first progress information is there).
	 */
	void setInitialized(int jobId);
}
