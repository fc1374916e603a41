/*
 * Persists a legacy admin case by running the base element save and then storing its duration. The
 * duration goes through the inherited getDatabaseString before it is set, in the same way as most
 * fields in the legacy test case persister.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.testdesign.XmLegacyAdminCasePO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGLegacyAdminCaseTO;

public class SGLegacyAdminCaseTOPersister
    extends
    SGElementTOPersister<SGLegacyAdminCaseTO, XmLegacyAdminCasePO>
{

    public SGLegacyAdminCaseTOPersister(String sessionId, IModelAPI modelAPI)
    {
        // The kind set comes from LEGACY_ADMIN_CASE.getSingleton(), while several other persisters
        // build theirs with EnumSet.of.
        super(sessionId, modelAPI,
                ElementKind.LEGACY_ADMIN_CASE.getSingleton());
    }

    @Override
    protected void save(IFullNameFetcher fullName,
            XmLegacyAdminCasePO persObj, SGLegacyAdminCaseTO editObj,
            SaveContext ctx)
    {
        super.save(fullName, persObj, editObj, ctx);

        persObj.setDuration(getDatabaseString(editObj.getDuration()));
    }

}
