/*
 * Forwards a job's progress to the ExamJob that it fetches from the handler by id on every call,
 * so once the job is removed most calls throw JobCanceledException. While the work runs, progress
 * is capped one below the task count. close stores the result and registers finish to run after
 * the current transaction. Only finish sets the result, fills the progress and marks the job
 * finished. askUser publishes a question and blocks in ExamJob.awaitAnswer until a client answers
 * or aborts.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.job;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.shared.ws1.basetypes.JobState;

import java.util.Arrays;

/**
 * Reports the progress of a job's work into the job kept by the job handler. The job ends (its
 * result is set, its progress reaches the task count) only when the transaction of the work that
 * closed the monitor has ended, so a client that sees the end also sees the work's changes.
 */
public class JobProgressMonitor implements IJobProgressMonitor {

	private final int jobId;
	private final ExamJobHandlerLocal jobHandler;

	/** whether the monitor was closed (the job ends when the closing transaction ends) */
	private boolean closed;

	/** the result given to {@link #close(Object)} */
	private Object result;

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
		// Each reporting step calls setInitialized so the handler learns the job has progress
		// information.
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
		// The read and the write happen under the job's lock, so concurrent worked calls do not
		// lose increments.
		synchronized (job) {
			// the task count is reached only when the job ends
			int progress = job.getProgress() + work;
			if (job.getTaskCount() > 0 && progress >= job.getTaskCount()) {
				progress = job.getTaskCount() - 1;
			}
			job.setProgress(progress);
		}
	}

	@Override
	public boolean isCanceled() {
		// Uses the handler directly instead of job(), so a removed job yields true rather than an
		// exception.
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
		// Arguments and question id change under one lock, so anyone holding the job's lock sees
		// the new question with its own arguments.
		synchronized (job) {
			job.getArguments().clear();
			if (arguments != null) {
				job.getArguments().addAll(Arrays.asList(arguments));
			}
			job.setQuestionId(questionId);
		}
		jobHandler.setInitialized(jobId);
		try {
			// awaitAnswer returns false only when the job was aborted.
			if (!job.awaitAnswer()) {
				throw new JobCanceledException("Job " + jobId + " was canceled at question " + questionId); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared, so callers
			// further up can still see it.
			Thread.currentThread().interrupt();
			throw new JobCanceledException("Job " + jobId + " was interrupted at question " + questionId); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public void close(Object result) {
		this.result = result;
		end();
	}

	@Override
	public void close() {
		end();
	}

	private void end() {
		// Only the first close registers finish; a later close(result) still overwrites the result
		// field, which the registered finish reads if it has not run yet.
		if (!closed) {
			closed = true;
			ExamEntityManagerProvider.afterCurrentTransaction(this::finish);
		}
	}

	/**
	 * Ends the job; work that was rolled back (and not canceled) ends with a fault.
	 */
	private void finish(Boolean committed) {
		ExamJob job = jobHandler.getJob(jobId);
		if (job != null) {
			synchronized (job) {
				// The result is kept on commit, when it is already a fault, or when the job was
				// aborted. Otherwise a rollback replaces it; for example, committed false with a
				// String result and state RUNNING yields a ServerInternalErrorException naming the
				// job type.
				if (committed.booleanValue() || result instanceof ServerFaultException
						|| job.getState() == JobState.ABORTED) {
					job.setResult(result);
				} else {
					job.setResult(new ServerInternalErrorException("The changes of the job were rolled back", //$NON-NLS-1$
							job.getType(), null));
				}
				// A known count jumps to the full value here, undoing the clamp in worked: count
				// 10 with progress 9 becomes progress 10.
				if (job.getTaskCount() > 0) {
					job.setProgress(job.getTaskCount());
				} else {
					// the total of a job of unknown size is known when it ends: the client sees
					// the progress reach it
					job.setTaskCount(job.getProgress());
				}
				job.setFinished();
			}
			// Called after the lock is released, once the job is finished.
			jobHandler.setInitialized(jobId);
		}
	}
}
