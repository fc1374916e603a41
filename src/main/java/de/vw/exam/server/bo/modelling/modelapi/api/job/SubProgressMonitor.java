/*
 * Scales a part's own work units into a fixed share of the parent's units and forwards only whole
 * increments, so the parent never receives more than parentWork in total. Cancellation, task names
 * and questions go straight to the parent. close reports whatever share is still owed.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.job;

import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.JobCanceledException;

/**
 * A part of a job: the part counts its own work units and reports them, scaled, as the given
 * number of units of the parent monitor.
 */
public final class SubProgressMonitor implements IJobProgressMonitor {

	private final IJobProgressMonitor parent;
	private final int parentWork;
	private int total;
	private int done;
	/**
	 * Parent units already forwarded; worked and done send only the difference.
	 */
	private int reported;

	private SubProgressMonitor(IJobProgressMonitor parent, int parentWork) {
		this.parent = parent;
		this.parentWork = parentWork;
	}

	/**
	 * @param parent the job's monitor
	 * @param parentWork units of the parent this part stands for
	 * @return the part's monitor
	 */
	public static SubProgressMonitor create(IJobProgressMonitor parent, int parentWork) {
		return new SubProgressMonitor(parent, parentWork);
	}

	/**
	 * @param totalWork units of work of this part
	 */
	@Override
	public void start(int totalWork) {
		this.total = totalWork;
		// reported is not reset, so a restarted part forwards nothing until it passes what it
		// already reported.
		this.done = 0;
	}

	@Override
	public void worked(int work) {
		done += work;
		// The long multiplication avoids int overflow. With parentWork 10 and total 3, done 1
		// gives 3, done 2 gives 6 and done 3 gives 10. Before start, total is 0 and nothing is
		// forwarded.
		int shouldBe = total <= 0 ? 0 : (int) Math.min(parentWork, (long) done * parentWork / total);
		if (shouldBe > reported) {
			parent.worked(shouldBe - reported);
			reported = shouldBe;
		}
	}

	/**
	 * Reports the rest of the part's units to the parent.
	 */
	public void done() {
		// Sends only the still unreported share, so calling done or close twice forwards nothing
		// the second time.
		if (parentWork > reported) {
			parent.worked(parentWork - reported);
			reported = parentWork;
		}
	}

	@Override
	public void checkCancel() throws JobCanceledException {
		parent.checkCancel();
	}

	@Override
	public void beginTask(String name) {
		parent.beginTask(name);
	}

	@Override
	public boolean isCanceled() {
		return parent.isCanceled();
	}

	@Override
	public void askUser(String questionId, String... arguments) throws JobCanceledException {
		parent.askUser(questionId, arguments);
	}

	/**
	 * Ends the part: the result belongs to the job, so the part only reports the rest of its
	 * units.
	 */
	@Override
	public void close(Object result) {
		done();
	}

	/**
	 * Ends the part and reports the rest of its units.
	 */
	@Override
	public void close() {
		done();
	}
}
