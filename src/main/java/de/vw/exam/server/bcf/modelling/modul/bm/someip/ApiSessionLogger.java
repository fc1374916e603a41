/*
 * Mutable holder that bundles a session id, four model API handles and a logger so they can be
 * passed around as one object. ChildrenCollection reads the model API, the version-config API and
 * the session id from it. No constructor sets anything, so each field stays null until its setter
 * runs. Callers must set every value they later read.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.bo.modelling.modelapi.api.IChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.shared.common.log.ExamLogger;

public class ApiSessionLogger {
    /**
     * Session id passed along with each version-config lookup in ChildrenCollection.
     */
    private String sessionId;
    private IModelAPI modelApi;
    private IChangeModelAPI changeModelApi;
    private IRefactorModelAPI refactorModelApi;
    private IVersionConfigAPI versionConfApi;
    private ExamLogger logger;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public IModelAPI getModelApi() {
        return modelApi;
    }

    public void setModelApi(IModelAPI modelApi) {
        this.modelApi = modelApi;
    }

    public IChangeModelAPI getChangeModelApi() {
        return changeModelApi;
    }

    public void setChangeModelApi(IChangeModelAPI changeModelApi) {
        this.changeModelApi = changeModelApi;
    }

    public IRefactorModelAPI getRefactorModelApi() {
        return refactorModelApi;
    }

    public void setRefactorModelApi(IRefactorModelAPI refactorModelApi) {
        this.refactorModelApi = refactorModelApi;
    }

    public IVersionConfigAPI getVersionConfApi() {
        return versionConfApi;
    }

    public void setVersionConfApi(IVersionConfigAPI versionConfApi) {
        this.versionConfApi = versionConfApi;
    }

    public ExamLogger getLogger() {
        return logger;
    }

    public void setLogger(ExamLogger logger) {
        this.logger = logger;
    }

}
