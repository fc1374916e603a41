/*
 * Creates release-baseline version pickers for one domain on one branch. Each call to create first
 * stores the domain, branch, name and description in inherited fields, then calls createBaseline
 * with null. Deletion is refused for every id.
 */
package de.vw.exam.server.bcf.modelling.modul.mc;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

public class ReleaseBaselineManager extends BaselineManager {
    private static final String BL_NAME_FORMAT = "Release baseline for domain %s in release configuration %s";

    public ReleaseBaselineManager(String sessionId, IModelAPI modelApi, IVersionConfigAPI versionConfigApi) {
        super(sessionId, modelApi, versionConfigApi);
        // The kind is fixed here for the lifetime of the instance, so every baseline this manager
        // creates is a release baseline.
        this.baselineKind = VersionPickerKind.RELEASE_BASELINE;
    }

    /**
     * {@inheritDoc}
     * Release baselines cannot be deleted.
     */
    @Override
    public void delete(String xmlId, IJobProgressMonitor monitor) {
        throw new IllegalParameterException(RejectedOperation.DELETE, "Release baselines cannot be deleted");
    }

    public XmVersionPickerPO create(Long domId, int brId, String releaseConfigName) {
        // All four inherited fields are set before createBaseline runs, because that call is given
        // nothing but null; for a release configuration "R1" and a domain "Core" the name becomes
        // "R1_Core".
        domainId = domId;
        branchId = brId;
        String domainName = modelApi.getElementById(domId).getName();
        processedObjectName = String.format("%s_%s", releaseConfigName ,domainName);
        processedObjectDescription = baselineDescFor(domainName, releaseConfigName);
        return (XmVersionPickerPO) createBaseline(null);
    }

    private static String baselineDescFor(String domName, String configName) {
        // For the same example this yields "Release baseline for domain Core in release
        // configuration R1".
        return String.format(BL_NAME_FORMAT, domName, configName);
    }
}
