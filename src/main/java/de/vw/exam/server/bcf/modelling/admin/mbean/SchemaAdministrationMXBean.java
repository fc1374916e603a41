/*
 * JMX MXBean interface for per-model schema administration: status queries for one, several or all
 * models, plus schema update, initialization and version-control activation, each answering with a
 * SchemaStatus.
 */
package de.vw.exam.server.bcf.modelling.admin.mbean;

public interface SchemaAdministrationMXBean {
    
    SchemaStatus[] getSchemaStatusForAllModels();
    
    SchemaStatus[] getSchemaStatusForModels(String[] modelIds);
    
    SchemaStatus getSchemaStatusForModel(String modelId);
    
    SchemaStatus updateSchema(String modelId);
    
    SchemaStatus updateSchema(String modelId, String defaultTableSpaces);
    
    SchemaStatus updateSchema(String modelId, String dbUser, String dbPassword);
    
    SchemaStatus initializeSchema(String modelId, String defaultTableSpaces);
    
    SchemaStatus activateVersionControl(String modelId);

}
