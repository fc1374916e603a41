/*
 * Immutable result of a schema operation for one model, holding the model id, schema state
 * summary, database type and details as strings. SchemaMBean copies these four values into
 * composite data, and the ConstructorProperties names let the MXBean mapping rebuild an instance.
 */
package de.vw.exam.server.bcf.modelling.admin.mbean;

import java.beans.ConstructorProperties;

public class SchemaStatus {

    private final String modelId;
    private final String version;
    private final String database;
    private final String details;

    @ConstructorProperties({"modelId", "version", "database", "details"})
    public SchemaStatus(final String modelId, final String version, final String database, final String details) {
        super();
        this.modelId = modelId;
        this.version = version;
        this.database = database;
        this.details = details;
    }

    public String getModelId() {
        return this.modelId;
    }

    public String getVersion() {
        return this.version;
    }

    public String getDatabase() {
        return this.database;
    }

    public String getDetails() {
        return this.details;
    }

}
