/*
 * Immutable value object for a model's maintenance window, holding its start and end as strings, a
 * description and an active flag. The ConstructorProperties annotation lets the JMX MXBean mapping
 * rebuild an instance from composite data by matching item names to constructor parameters.
 */
package de.vw.exam.server.bcf.modelling.admin.mbean;

import java.beans.ConstructorProperties;

public class MaintenanceInfo {

    private final String modelId;
    private final String startDate;
    private final String endDate;
    private final String description;
    private final boolean active;

    @ConstructorProperties({"modelId", "startDate", "endDate", "description", "active"})
    public MaintenanceInfo(final String modelId, final String startDate, final String endDate, final String description,
                    final boolean active) {
        super();
        this.modelId = modelId;
        this.startDate = startDate;
        this.endDate = endDate;
        // A null description is stored as an empty string, so getDescription never returns null.
        this.description = description == null ? "" : description;
        this.active = active;
    }

    public String getModelId() {
        return this.modelId;
    }

    public String getStartDate() {
        return this.startDate;
    }

    public String getEndDate() {
        return this.endDate;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    public boolean isActive() {
        return this.active;
    }

}
