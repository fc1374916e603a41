/*
 * Persists a legacy test case: after the shared base save, it copies ten descriptive fields from
 * the transfer object onto the persistent object. Nine of them go through the inherited
 * getDatabaseString before they are set. The external baseline id is the only one that is copied
 * directly.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.testdesign.XmLegacyTestCasePO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGLegacyTestCaseTO;

public class SGLegacyTestCaseTOPersister
    extends
    SGElementTOPersister<SGLegacyTestCaseTO, XmLegacyTestCasePO>
{

    public SGLegacyTestCaseTOPersister(String sessionId, IModelAPI modelAPI)
    {
        super(sessionId, modelAPI,
                ElementKind.LEGACY_TEST_CASE.getSingleton());
    }

    @Override
    protected void save(IFullNameFetcher fullName,
            XmLegacyTestCasePO persObj, SGLegacyTestCaseTO editObj,
            SaveContext ctx)
    {
        // Base fields are written first, so the legacy-specific setters below are applied after
        // the shared save has finished.
        super.save(fullName, persObj, editObj, ctx);

        persObj.setDuration(getDatabaseString(editObj.getDuration()));
        // This is the one value here that is not passed through getDatabaseString.
        persObj.setExternalBaselineId(editObj.getExternalBaselineId());
        persObj.setFunctionalRequirement(getDatabaseString(editObj
                .getFunctionalRequirement()));
        persObj.setImplementationPriority(getDatabaseString(editObj
                .getImplementationPriority()));
        persObj.setRiskEvaluation(getDatabaseString(editObj
                .getRiskEvaluation()));
        persObj.setSyncId(getDatabaseString(editObj.getSyncId()));
        persObj.setTestCaseId(getDatabaseString(editObj.getTestCaseId()));
        persObj.setTestCaseState(getDatabaseString(editObj.getTestCaseState()));
        persObj.setTestCaseStateComment(getDatabaseString(editObj
                .getTestCaseStateComment()));
        persObj.setVersion(getDatabaseString(editObj.getVersion()));
    }

}
