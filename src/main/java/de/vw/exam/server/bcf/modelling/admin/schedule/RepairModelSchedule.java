package de.vw.exam.server.bcf.modelling.admin.schedule;

import java.util.HashMap;
import java.util.Map;

/** @generated NOT */
public class RepairModelSchedule extends Schedule<RepairModelTask> {

    /**
     * @param modelId
     * @generated NOT */
    protected RepairModelSchedule(String modelId) {
        super(modelId);
    }

    private static Map<String, RepairModelSchedule> instance = new HashMap<>();

    /** @param modelId
     * @return the instance of this singleton class.
     * @generated NOT */
    public synchronized static RepairModelSchedule getInstance(String modelId) {
        RepairModelSchedule result = instance.get(modelId);
        if (result == null) {
            result = new RepairModelSchedule(modelId);
            instance.put(modelId, result);
        }
        return result;
    }

    /** @return all models with schedule instances in this singleton class.
     * @generated NOT */
    public synchronized static String[] getModelIds() {
        return instance.keySet().toArray(new String[instance.size()]);
    }
}
