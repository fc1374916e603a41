package de.vw.exam.server.bo.modelling.modelapi.api.job;

import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.shared.ws1.basetypes.JobState;

import java.util.Arrays;

/**
 * Reports the progress of a job's work into the job kept by the job handler.
 */
public class JobProgressMonitor implements IJobProgressMonitor {

	private final int jobId;
	private final ExamJobHandlerLocal jobHandler;

	/**
	 * @param jobId the id the handler gave the job
	 * @param jobHandler the handler keeping the job
	 */
	public JobProgressMonitor(int jobId, ExamJobHandlerLocal jobHandler) {
		this.jobId = jobId;
		this.jobHandler = jobHandler;
	}

	private ExamJob job() {
		ExamJob job = jobHandler.getJob(jobId);
		if (job == null) {
			// the job was removed (its client is gone): stop the work
			throw new JobCanceledException("Job " + jobId + " does not exist any more"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return job;
	}

	@Override
	public void start(int totalWork) {
		ExamJob job = job();
		job.setTaskCount(totalWork);
		job.setProgress(0);
		jobHandler.setInitialized(jobId);
	}

	@Override
	public void beginTask(String name) {
		job().setTaskName(name);
		jobHandler.setInitialized(jobId);
	}

	@Override
	public void worked(int work) {
		ExamJob job = job();
		synchronized (job) {
			job.setProgress(job.getProgress() + work);
		}
	}

	@Override
	public boolean isCanceled() {
		ExamJob job = jobHandler.getJob(jobId);
		return job == null || job.getState() == JobState.ABORTED;
	}

	@Override
	public void checkCancel() throws JobCanceledException {
		if (isCanceled()) {
			throw new JobCanceledException("Job " + jobId + " was canceled"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public void askUser(String questionId, String... arguments) throws JobCanceledException {
		ExamJob job = job();
		synchronized (job) {
			job.getArguments().clear();
			if (arguments != null) {
				job.getArguments().addAll(Arrays.asList(arguments));
			}
			job.setQuestionId(questionId);
		}
		jobHandler.setInitialized(jobId);
		try {
			if (!job.awaitAnswer()) {
				throw new JobCanceledException("Job " + jobId + " was canceled at question " + questionId); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new JobCanceledException("Job " + jobId + " was interrupted at question " + questionId); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public void close(Object result) {
		ExamJob job = jobHandler.getJob(jobId);
		if (job != null) {
			synchronized (job) {
				job.setResult(result);
				if (job.getTaskCount() > 0) {
					job.setProgress(job.getTaskCount());
				}
				job.setFinished();
			}
			jobHandler.setInitialized(jobId);
		}
	}

	@Override
	public void close() {
		ExamJob job = jobHandler.getJob(jobId);
		if (job != null && !job.isFinished()) {
			synchronized (job) {
				if (job.getTaskCount() > 0) {
					job.setProgress(job.getTaskCount());
				}
				job.setFinished();
			}
			jobHandler.setInitialized(jobId);
		}
	}
}
