/*
 * Holds the state of one long-running job as seen by the working thread and by polling clients.
 * Every mutable field is read and written under the job's own monitor. The working thread sets
 * progress, task data, a question and finally a result and the finished flag, while clients answer
 * through setQuestionId or abort through setState. setState, setQuestionId and setFinished call
 * notifyAll, so a thread blocked in awaitAnswer rechecks its condition.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.job;

import de.vw.exam.shared.ws1.basetypes.JobState;

import java.util.ArrayList;
import java.util.List;

/**
 * State of a long running job, shared between the job's work (through its
 * {@link JobProgressMonitor}) and the clients polling it by job id. All accessors are synchronized;
 * the monitor waits on the job while a question is open.
 */
public class ExamJob {

	private final String type;
	private JobState state = JobState.RUNNING;
	private int progress;
	/**
	 * -1 until start sets a total; JobProgressMonitor treats any value of zero or below as a job
	 * of unknown size.
	 */
	private int taskCount = -1;
	private String taskName;
	private String questionId;
	private final List<String> arguments = new ArrayList<>();
	private Object result;
	private boolean finished;

	/**
	 * @param type what the job does, shown to the user
	 */
	public ExamJob(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public synchronized JobState getState() {
		return state;
	}

	/**
	 * Sets the state; wakes a job waiting for an answer.
	 */
	public synchronized void setState(JobState state) {
		this.state = state;
		notifyAll();
	}

	public synchronized int getProgress() {
		return progress;
	}

	public synchronized void setProgress(int progress) {
		this.progress = progress;
	}

	public synchronized int getTaskCount() {
		return taskCount;
	}

	public synchronized void setTaskCount(int taskCount) {
		this.taskCount = taskCount;
	}

	public synchronized String getTaskName() {
		return taskName;
	}

	public synchronized void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	/**
	 * @return id of the open question, <code>null</code> if none is open
	 */
	public synchronized String getQuestionId() {
		return questionId;
	}

	/**
	 * Sets the open question; <code>null</code> answers it (the job goes on).
	 */
	public synchronized void setQuestionId(String questionId) {
		this.questionId = questionId;
		notifyAll();
	}

	/**
	 * @return the arguments of the open question (modifiable)
	 */
	public synchronized List<String> getArguments() {
		// The live list is returned; changes through it are guarded only when made while holding
		// the job's lock, as JobProgressMonitor.askUser does.
		return arguments;
	}

	/**
	 * @return the result, <code>null</code> while the job runs
	 */
	public synchronized Object getResult() {
		return result;
	}

	public synchronized void setResult(Object result) {
		this.result = result;
	}

	/**
	 * @return whether the job's work has ended
	 */
	public synchronized boolean isFinished() {
		return finished;
	}

	/**
	 * Marks the job's work as ended, with or without result.
	 */
	public synchronized void setFinished() {
		this.finished = true;
		notifyAll();
	}

	/**
	 * Waits until the open question is answered or the job is aborted.
	 *
	 * @return false if the job was aborted
	 * @throws InterruptedException if the waiting thread is interrupted
	 */
	public synchronized boolean awaitAnswer() throws InterruptedException {
		while (questionId != null && state != JobState.ABORTED) {
			// The timed wait rechecks at least once a second even without a notify. wait releases
			// the lock, so the answering thread can enter setQuestionId.
			wait(1000L);
		}
		// Checked after the loop, so an answer and an abort that arrive together still report the
		// abort.
		return state != JobState.ABORTED;
	}
}
