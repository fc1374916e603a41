/*
 * Creates system baselines (latest, latest published or latest read-only) and refuses to delete
 * them. Create runs a fixed order: it sets the inherited kind, domain, branch, name and
 * description fields. It then builds the picker through createBaseline, saves the picker together
 * with its element, and finally copies the picked element versions of a source baseline into the
 * new picker. Unlike the release manager, the constructor sets no kind, so each create call
 * supplies it.
 */
package de.vw.exam.server.bcf.modelling.modul.mc;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

public class SystemBaselineManager extends BaselineManager {
    private static final String DESCR_LATEST = "Latest Version";
    private static final String DESCR_LATEST_PUBLISHED = "Latest Published Version";
    private static final String DESCR_LATEST_READONLY = "Latest Version (read only)";

    public SystemBaselineManager(String sessionId, IModelAPI modelApi, IVersionConfigAPI versionConfigApi) {
        super(sessionId, modelApi, versionConfigApi);
    }

    /**
     * {@inheritDoc}
     * Baselines created automatically by the MC repository cannot be deleted.
     */
    @Override
    public void delete(String xmlId, IJobProgressMonitor monitor) {
        throw new IllegalParameterException(RejectedOperation.DELETE, "System baselines cannot be deleted");
    }

    /**
     * Creates a domain baseline via picker and copies all selected elements of given source picker.
     */
    public void create(VersionPickerKind kind, Long domId, int brId, Long sourceBaselineId) {
        // The kind is assigned on every call, so one instance can create baselines of different
        // kinds in turn.
        baselineKind = kind;
        domainId = domId;
        branchId = brId;
        // The name is the English text of the kind, and the description comes from baselineDescFor
        // below.
        processedObjectName = EnumPresentationUtil.getEnglishText(kind);
        processedObjectDescription = baselineDescFor(kind);
        XmVersionPickerPO picker = (XmVersionPickerPO) createBaseline(null);
        //needed by 'copyPickedElementVersions':
        long pickerId = picker.getId();

        Object baseElement = picker.getElement();
        // The element and the picker are stored in one call, and this happens before the copy, so
        // the copy runs against a picker that has already been saved.
        versionConfigApi.saveVersionControlObjects(sessionId, new Object[] {baseElement, picker});

        // The source id is converted with IdUtil.asVAL, and the id of the new picker is taken as
        // the target.
        versionConfigApi.copyPickedElementVersions(sessionId, IdUtil.asVAL(sourceBaselineId), pickerId, null);
    }

    private static String baselineDescFor(VersionPickerKind kind) {
        // Comparing on the constant keeps a null kind from throwing; null and any kind other than
        // the two named here get "Latest Version".
        if (VersionPickerKind.LATEST_READONLY.equals(kind)) {
            return DESCR_LATEST_READONLY;
        } else if (VersionPickerKind.LATEST_PUBLISHED.equals(kind)) {
            return DESCR_LATEST_PUBLISHED;
        } else {
            return DESCR_LATEST;
        }
    }
}
