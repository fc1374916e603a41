/*
 * Exception carrying three string parameters, reported when a requirements package is renamed. The
 * base class reads them by index through getParameterCount and getRawParameter.
 */
package de.vw.exam.server.bcf.modelling.modul.rq;

import de.vw.exam.server.shared.common.exception.AbstractRequestParametersException;
import de.vw.exam.shared.common.constants.ExceptionIds;

import java.util.Collection;

/**
 * Raised when a requirements package gets a new name; parameters are
 * the old sync id, the new name and the old name
 */
public class RequirementsPackageSyncIdChangeException3 extends
    AbstractRequestParametersException {

    private static final long serialVersionUID = 2131489053102832377L;
    private String packageOldSyncId;
    private String packageNewName;
    private String packageOldName;

    public RequirementsPackageSyncIdChangeException3(
        String packageOldSyncId, String packageNewName,
        String packageOldName,
        Throwable cause) {
        super(ExceptionIds.REQUIREMENTSPACKAGESYNCIDCHANGEEXCEPTION1,
            cause);
        this.packageOldSyncId = packageOldSyncId;
        this.packageNewName = packageNewName;
        this.packageOldName = packageOldName;
    }

    @Override
    public int getParameterCount() {
        // Must equal the number of indexes that getRawParameter handles, which are 0 to 2.
        return 3;
    }

    @Override
    public Collection<?> getRawParameter(int i) {
        // Order is old sync id, then new name, then old name, so the new name comes before the old
        // one. Any other index throws the createException result.
        switch (i) {
            case 0 :
                return wrapName(this.packageOldSyncId);
            case 1 :
                return wrapName(this.packageNewName);
            case 2 :
                return wrapName(this.packageOldName);
            default :
                throw createException(i);
        }
    }

}
