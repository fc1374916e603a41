/*
 * Serves as the monitor when no job exists: progress calls do nothing and cancellation never
 * occurs. askUser always throws JobCanceledException, and close passes a fault on by throwing it.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.job;

import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.exception.ServerFaultException;

/**
 * Monitor for work that runs without a job: progress is dropped, nothing is ever canceled, and a
 * question cannot be asked (there is nobody to answer it).
 */
public class NullProgressMonitor implements IJobProgressMonitor {

	@Override
	public void start(int totalWork) {
		// no one watches
	}

	@Override
	public void beginTask(String name) {
		// no one watches
	}

	@Override
	public void worked(int work) {
		// no one watches
	}

	@Override
	public boolean isCanceled() {
		return false;
	}

	@Override
	public void checkCancel() throws JobCanceledException {
		// never canceled
	}

	@Override
	public void askUser(String questionId, String... arguments) throws JobCanceledException {
		// Throws instead of blocking, because without a client an answer could never arrive.
		throw new JobCanceledException("Question " + questionId + " cannot be answered without a job"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Drops the result; a fault is thrown, as there is no job to carry it.
	 */
	@Override
	public void close(Object aResult) {
		// Any other result, including null, is dropped; a ServerFaultException is rethrown so the
		// failure reaches the caller.
		if (aResult instanceof ServerFaultException) {
			throw (ServerFaultException) aResult;
		}
	}

	@Override
	public void close() {
		// nothing to end
	}
}
