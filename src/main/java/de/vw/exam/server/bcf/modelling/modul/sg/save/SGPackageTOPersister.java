/*
 * Persists a package: after the shared base save, the sync id and the external baseline id are
 * copied unchanged from the transfer object. The kind set comes from PACKAGE.getSingleton().
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGPackageTO;

public class SGPackageTOPersister
    extends
    SGElementTOPersister<SGPackageTO, XmPackagePO>
{

    public SGPackageTOPersister(String sessionId, IModelAPI modelAPI)
    {
        super(sessionId, modelAPI,
              ElementKind.PACKAGE.getSingleton());
    }

    @Override
    protected void save(IFullNameFetcher fullName,
                        XmPackagePO persObj, SGPackageTO editObj,
                        SaveContext ctx)
    {
        super.save(fullName, persObj, editObj, ctx);

        // The sync id is set as is here, while the legacy test case persister passes its sync id
        // through getDatabaseString.
        persObj.setSyncId(editObj.getSyncId());
        persObj.setExternalBaselineId(editObj.getExternalBaselineId());
    }

}
