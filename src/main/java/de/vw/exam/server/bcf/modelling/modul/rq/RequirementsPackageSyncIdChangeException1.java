/*
 * Exception carrying three string parameters, reported when a requirements package's sync id
 * changes: the old sync id, the new sync id and the package name. The base class reads them back
 * by index through getParameterCount and getRawParameter.
 */
package de.vw.exam.server.bcf.modelling.modul.rq;

import de.vw.exam.server.shared.common.exception.AbstractRequestParametersException;
import de.vw.exam.shared.common.constants.ExceptionIds;

import java.util.Collection;

/**
 * Raised when a requirements package gets a new sync id; parameters are
 * the old sync id, the new sync id and the package name
 */
public class RequirementsPackageSyncIdChangeException1 extends
    AbstractRequestParametersException {

    private static final long serialVersionUID = 2131489053102832377L;
    private String packageOldSyncId;
    private String packageNewSyncID;
    private String packageName;

    public RequirementsPackageSyncIdChangeException1(
        String packageOldSyncId, String packageNewSyncID,
        String packageName,
        Throwable cause) {
        super(ExceptionIds.REQUIREMENTSPACKAGESYNCIDCHANGEEXCEPTION1,
            cause);
        this.packageOldSyncId = packageOldSyncId;
        this.packageNewSyncID = packageNewSyncID;
        this.packageName = packageName;
    }

    @Override
    public int getParameterCount() {
        // Must equal the number of indexes that getRawParameter handles, which are 0 to 2.
        return 3;
    }

    @Override
    public Collection<?> getRawParameter(int i) {
        // Each parameter is wrapped as a name in constructor order. Any other index throws
        // whatever createException returns for it.
        switch (i) {
            case 0 :
                return wrapName(this.packageOldSyncId);
            case 1 :
                return wrapName(this.packageNewSyncID);
            case 2 :
                return wrapName(this.packageName);
            default :
                throw createException(i);
        }
    }

}
