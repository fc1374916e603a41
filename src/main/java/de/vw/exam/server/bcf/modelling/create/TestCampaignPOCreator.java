/*
 * Creates the persisted form of a new test campaign whose content lists the requested test suites
 * as calls. fillPO starts from an empty campaign structure and appends one suite entry for each
 * called suite id. Each entry gets a local id taken from the structure's running counter, and the
 * finished structure is then stored on the PO.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.testexecution.XmTestCampaignPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.tp.TPTestCampaignSO;
import de.vw.exam.server.data.design.so.tp.TPTestSuiteSO;
import de.vw.exam.server.data.design.so.tp.TpMeta;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.create.CreateTestCampaignTO;

public class TestCampaignPOCreator extends
        AbstractPOCreator<XmTestCampaignPO, CreateTestCampaignTO> {


    protected TestCampaignPOCreator(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.TEST_CAMPAIGN);
    }

    @Override
    public TestCampaignPOCreator clone(String realSessionId,
            IModelAPI realModelAPI) {
        return new TestCampaignPOCreator(realSessionId, realModelAPI);
    }

    @Override
    protected XmTestCampaignPO makeNewPO(IdObjBranchVersion newId) {
        return makeNewElementPO(newId, new XmTestCampaignPO());
    }

    @Override
    protected void fillPO(IFullNameFetcher fullName, XmTestCampaignPO po,
            CreateTestCampaignTO createElement) {
        final TPTestCampaignSO so = EmptySOFactory.getEmptyTPTestCampaignSO();
        // For suite ids [a, b] on a structure whose counter reads n, a gets local id n and b gets
        // n+1, and the counter ends at n+2; an empty id list leaves the structure as created.
        for (final String testSuiteId : createElement.getCalledTestSuiteIds()) {
            final int localId = so.getNextLocalId();
            final TPTestSuiteSO testSuiteSO = TpMeta.FACTORY
                    .createTPTestSuiteSO();
            testSuiteSO.setSuiteId(testSuiteId);
            // A suite config id from the caller's current model configuration is set only when the
            // PO has no domain id; otherwise the entry carries just the suite id and its local id.
            if (po.getDomainId() == null) {
                testSuiteSO.setSuiteConfigId(IdUtil
                        .asXML(CallerContext.getCurrentModelConfigurationId()));
            }
            testSuiteSO.setLocalId(IdUtil.convert2LocalID(localId));
            so.getSuites().add(testSuiteSO);
            // Advancing the counter after each add gives every entry from this loop a distinct
            // local id.
            so.setNextLocalId(localId + 1);
        }
        SOGetterSetter.setTestCampaignSO(fullName, po, so);
    }

}
