package de.vw.exam.server.bcf.modelling.admin.schedule;

/**
 * @generated NOT
 */
public enum TaskState {
    PLANNED("Planned"),
    RUNNING("Running"),
    FAILED("Failed"),
    FINISHED("Finished"),
    CANCELLED("Cancelled");

    public static final String PLANNED_NAME = PLANNED.getName();

    public static final String RUNNING_NAME = RUNNING.getName();

    public static final String FAILED_NAME = FAILED.getName();

    public static final String FINISHED_NAME = FINISHED.getName();

    public static final String CANCELLED_NAME = CANCELLED.getName();


    private final String literal;

    /**
     * @param literal
     * @generated NOT
     */
    TaskState(String literal) {
        this.literal = literal;
    }

    /** @return the name
     * @generated NOT */
    public String getName() {
        return literal;
    }

    @Override
    public String toString() {
        return literal;
    }

}
