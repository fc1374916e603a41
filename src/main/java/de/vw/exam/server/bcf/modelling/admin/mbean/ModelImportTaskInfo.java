/*
 * Immutable JMX view of a model import task, adding the import file name and a may-delete flag to
 * the fields kept by TaskInfo. One constructor serves MXBean reconstruction by parameter name, and
 * the other copies from a ModelImportTask, keeping its status only by name.
 */
package de.vw.exam.server.bcf.modelling.admin.mbean;

import de.vw.exam.server.bcf.modelling.admin.schedule.ModelImportTask;

import java.beans.ConstructorProperties;

public class ModelImportTaskInfo extends TaskInfo {
    
    private final String fileName;
    private final boolean mayDelete;

    @ConstructorProperties({"modelId", "fileName", "mayDelete" , "startTime", "status", "description"})
    public ModelImportTaskInfo(String modelId, String fileName, boolean mayDelete, String startTime, String status,
        String description) { 
        super(modelId, startTime, status, description);
        this.mayDelete = mayDelete;
        this.fileName = fileName;
    }

    /**
     * Both task and its status must be non-null, since both are dereferenced here.
     */
    public ModelImportTaskInfo(String modelId, ModelImportTask task) {
        super(modelId, task.getStartTime(), task.getStatus().getName(), task.getDescription());
        this.mayDelete = task.isMayDelete();
        this.fileName = task.getFileName();
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isMayDelete() {
        return mayDelete;
    }

}
