/*
 * Exception carrying three parameters, reported when a requirements package moves to another
 * parent: the old sync id, the new parent package id and the package name. The base class reads
 * them by index through getParameterCount and getRawParameter.
 */
package de.vw.exam.server.bcf.modelling.modul.rq;

import de.vw.exam.server.shared.common.exception.AbstractRequestParametersException;
import de.vw.exam.shared.common.constants.ExceptionIds;

import java.util.Collection;

/**
 * Raised when a requirements package gets a new parent package;
 * parameters are the old sync id, the new parent package id and the
 * package name
 */
public class RequirementsPackageSyncIdChangeException2 extends
    AbstractRequestParametersException {

    private static final long serialVersionUID = 2131489053102832377L;
    private String packageOldSyncId;
    private String packageNewParentPackageID;
    private String packageName;

    public RequirementsPackageSyncIdChangeException2(
        String packageOldSyncId, String packageNewParentPackageID,
        String packageName,
        Throwable cause) {
        super(ExceptionIds.REQUIREMENTSPACKAGESYNCIDCHANGEEXCEPTION1,
            cause);
        this.packageOldSyncId = packageOldSyncId;
        this.packageNewParentPackageID = packageNewParentPackageID;
        this.packageName = packageName;
    }

    @Override
    public int getParameterCount() {
        // Must equal the number of indexes that getRawParameter handles, which are 0 to 2.
        return 3;
    }

    @Override
    public Collection<?> getRawParameter(int i) {

        switch (i) {
            case 0 :
                return wrapName(this.packageOldSyncId);
            case 1 :
                // Unlike the other two parameters, the parent id is wrapped as an element id
                // rather than a name. An index outside 0 to 2 throws the createException result.
                return wrapPOId(this.packageNewParentPackageID);
            case 2 :
                return wrapName(this.packageName);
            default :
                throw createException(i);
        }
    }

}
