package de.vw.exam.server.bcf.modelling.modul.mc;

import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.DomainPickerMapping;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.VersionConfigData;
import de.vw.exam.server.bo.modelling.modelapi.checker.VersionConfigInheritanceChecker;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Checks if the current model config inherits multiple times one domain.
 */
public class ModelConfigInheritanceCheck {

    private final IVersionConfigAPI versionConfigApi;
    private final String sessionId;

    /**
     * Needs VersionConfigAPI to load basic data of config and inherited configs.
     * sessionId for authorization.
     */
    public ModelConfigInheritanceCheck(IVersionConfigAPI versionConfigApi,String sessionId){
        this.versionConfigApi = versionConfigApi;
        this.sessionId = sessionId;
    }

    /**
     * Checks if the current model config inherits multiple times one domain. As soon as it is
     * inherited multiple times the API fails.
     * <p/>
     * In fact, the current config is not really checked.
     * Instead, all subscriber configs are examined for duplicate base configs,
     * respectively for picker mappings back to a base config from which also
     * another inheritance path exists, both leading into the same domain;
     * if this happens the whole set of duplicated, difference-resolving pickers is considered
     * to be invalid - instead of just the parts belonging to subconfigs of the current config,
     * which would be possible but make it more complicated to view and update wrong pickers in the
     * GUI.
     * <p/>
     * Valid duplications are possible if for a target config, mappings
     * exists both for the single config and one with the additional step of the one or more base configs:
     * in this case only the mapping that resolves the common difference in the base configs is
     * valid - and so replaces the two originals in the target config.
     *
     * @param currentConfigId id of current config.
     *                        May be <code>null</code>, in this case inheritance to root has to be checked.
     * @throws OperationNotPossibleException if base config duplication was found
     *                                       <p/>
     *                                       Version config management GUI has to watch the answer of this code, to match its data;
     *                                       if some configuration has changed that have impact outside the current context
     *                                       then the subscriber configs have to be checked accordingly.
     */
    public void conflictingBaselines(Long currentConfigId) {

        // Only descendant configs with more than one base config are checked. The config itself is
        // not checked.
        Collection<Long> toCheck = collectInheritingConfigs(currentConfigId);

        //is synchron!
        for (Long configId : toCheck) {
            // Configs are loaded and checked one after another. The first failing config throws,
            // and the rest are not checked.
            VersionConfigData configData = versionConfigApi.loadVersionConfiguration(sessionId, configId);
            checkConfig(configData);
        }

    }

    /**
     * Collects the inheriting configs that have more than one base config.
     */
    private Collection<Long> collectInheritingConfigs(Long configId) {
        //1. collect all inheriting configs
        Set<Long> ancestors = versionConfigApi.findDescendantVersionConfigIds(sessionId, configId);
        // Filters the set returned by the API in place; Iterator.remove requires that set to be
        // mutable.
        Iterator<Long> it = ancestors.iterator();
        while (it.hasNext()) {
            Long ancestor = it.next();
            // Zero or one base config cannot inherit a domain twice, so such configs are dropped.
            if (versionConfigApi.findBaseVersionConfigIds(sessionId, ancestor).size() <= 1) {
                //do not retrieve these irrelevant data when not multiple inheritance
                it.remove();
            }
        }
        return ancestors;
    }

    /**
     * Checks model config for mappings that match one domain by different paths through base configs.
     * Checks num of currently active encodings for uniqueness should be always 1.
     *
     * @param configData the version config data - which has multiple base configs
     * @throws OperationNotPossibleException if regular configuration control was possibly corrupted
     */
    private static void checkConfig(VersionConfigData configData) {
        String name = configData.getConfig().getName();
        // Every inherited mapping entry is checked first. The encoding check runs only if none of
        // them reports a conflict.
        for (Map.Entry<Long, List<DomainPickerMapping>> entry : configData.getInheritedMappings().entrySet()) {
            String error = VersionConfigInheritanceChecker.checkForConflictedDomain(configData, entry);
            if (error != null) {
                // A non-null error string rejects the save and carries the config name.
                throw new OperationNotPossibleException(RejectedOperation.SAVE, name, error);
            }
        }
        //finally check, if num of currently active encodings is unique
        String error = VersionConfigInheritanceChecker.checkForConflictingEncodings(configData);
        if (error != null) {
            throw new OperationNotPossibleException(RejectedOperation.SAVE, name, error);
        }
    }

}
