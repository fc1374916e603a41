package de.vw.exam.server.bcf.modelling.admin.schedule;

/** @generated NOT */
public class ModelImportTask extends Task {

    private final boolean mayDelete;

    /**
     * @param fileName
     * @param startTime
     * @param mayDelete
     * @generated NOT */
    public ModelImportTask(String fileName, boolean mayDelete, String startTime) {
        super(fileName, startTime);
        this.mayDelete = mayDelete;
    }

    /** @return the name of the model file name.
     * @generated NOT */
    public String getFileName() {
        return getTaskId();
    }

    /**
     * @return the mayDelete
     * @generated NOT
    */
    public boolean isMayDelete() {
        return mayDelete;
    }

}
