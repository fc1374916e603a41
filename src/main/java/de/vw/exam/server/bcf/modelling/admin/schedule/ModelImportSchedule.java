package de.vw.exam.server.bcf.modelling.admin.schedule;

import java.util.HashMap;
import java.util.Map;

/** @generated NOT */
public class ModelImportSchedule extends Schedule<ModelImportTask> {
    private static Map<String, ModelImportSchedule> instance = new HashMap<>();

    /**
     * @param modelId
     * @generated NOT */
    protected ModelImportSchedule(String modelId) {
        super(modelId);
    }

    /** @param modelId
     * @return the instance of this singleton class.
     * @generated NOT */
    public synchronized static ModelImportSchedule getInstance(String modelId) {
        ModelImportSchedule result = instance.get(modelId);
        if (result == null) {
            result = new ModelImportSchedule(modelId);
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
