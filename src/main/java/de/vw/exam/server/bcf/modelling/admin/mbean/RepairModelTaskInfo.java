/*
 * Immutable JMX view of a repair task for a model, adding the repair function string to the
 * TaskInfo fields. It is built either by the MXBean mapping through the ConstructorProperties
 * names or directly from a RepairModelTask, whose status is kept only as its name.
 */
package de.vw.exam.server.bcf.modelling.admin.mbean;

import de.vw.exam.server.bcf.modelling.admin.schedule.RepairModelTask;

import java.beans.ConstructorProperties;

/**
 * Klasse RepairModelTaskInfo.
 */
public class RepairModelTaskInfo extends TaskInfo {

    private final String repairFunction;

    @ConstructorProperties({"modelId", "repairFunction", "startTime", "status", "description"})
    public RepairModelTaskInfo(String modelId, String repairFunction, String startTime, String status,
        String description) {
        super(modelId, startTime, status, description);
        this.repairFunction = repairFunction;
    }

    public RepairModelTaskInfo(String modelId, RepairModelTask task) {
        super(modelId, task.getStartTime(), task.getStatus().getName(), task.getDescription());
        this.repairFunction = task.getRepairFunction();
    }

    public String getRepairFunction() {
        return repairFunction;

    }
}
