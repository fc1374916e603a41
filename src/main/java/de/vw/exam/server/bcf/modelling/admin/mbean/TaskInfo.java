/*
 * Immutable value holding one task's model id, start time, status and description, all as strings
 * that are set once in the constructor and read back through getters.
 */
package de.vw.exam.server.bcf.modelling.admin.mbean;

public class TaskInfo {

	private final String modelId;
	/**
	 * Held as text, not as a Date, so any formatting happens before construction.
	 */
	private final String startTime;
	private final String status;
	private final String description;

	/**
	 * No argument is checked, so any field may be null.
	 */
	public TaskInfo(final String modelId, final String startTime, final String status, final String description) {
		super();
		this.modelId = modelId;
		this.startTime = startTime;
		this.status = status;
		this.description = description;
	}

	public String getModelId() {
		return modelId;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getStatus() {
		return status;
	}

	public String getDescription() {
		return description;
	}
}
