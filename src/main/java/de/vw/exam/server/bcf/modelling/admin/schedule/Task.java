package de.vw.exam.server.bcf.modelling.admin.schedule;

/**
 * Defines a task to be scheduled, and its status.
 *
 * @generated NOT
 */
public abstract class Task {

    private final String taskId;
    private final String startTime;
    private TaskState status;
    private String description;

    /**
     * @param taskId A useful identification.
     * @param startTime
     * @generated NOT
     */
    public Task(String taskId, String startTime) {
        this.taskId = taskId;
        this.startTime = startTime;
        this.status = TaskState.PLANNED;
        this.description = "";
    }

    /** @return the taskId
     * @generated NOT */
    public String getTaskId() {
        return taskId;
    }

    /** @return the startTime
     * @generated NOT */
    public String getStartTime() { return startTime; }

    /** @return the status
     * @generated NOT */
    public TaskState getStatus() {
        return status;
    }

    /** @param status
     * @generated NOT */
    public void setStatus(TaskState status) {
        this.status = status;
    }

    /** @return the description
     * @generated NOT */
    public String getDescription() {
        return description;
    }

    /** @param description
     * @generated NOT */
    public void setDescription(String description) {
        this.description = description;
    }

}
