package de.vw.exam.server.bcf.modelling.admin.schedule;

/** @generated NOT */
public class RepairModelTask extends Task {

    private final String repairFunction;

    /**
     * @param repairFunction
     * @param startTime
     * @generated NOT */
    public RepairModelTask(String repairFunction, String startTime) {
        super(repairFunction, startTime);
        this.repairFunction = repairFunction;
    }

    /** @return the name of the repair function to run.
     * @generated NOT */
    public String getRepairFunction() {
        return repairFunction;
    }
}
