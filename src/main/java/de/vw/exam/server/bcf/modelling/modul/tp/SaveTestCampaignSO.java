/*
 * Turns client-side test campaign objects into their storable form. convert maps each campaign, in
 * input order, to a new campaign object that carries the next local id and one suite entry per
 * call. Each suite entry copies the call's commented-out flag, local id, runs, referenced suite
 * id, optional version configuration id and system configuration ids. A call with no referenced
 * suite throws an exception out of convert, so the caller gets no partial list.
 */
package de.vw.exam.server.bcf.modelling.modul.tp;

import de.vw.exam.server.bcf.modelling.modul.SaveSOBase;
import de.vw.exam.server.bcf.modelling.util.ExpandedReferencingStringConverter;
import de.vw.exam.server.bo.modelling.modelapi.api.HasChangeModelAPI;
import de.vw.exam.server.data.design.so.tp.TPSysConfigSO;
import de.vw.exam.server.data.design.so.tp.TPTestCampaignSO;
import de.vw.exam.server.data.design.so.tp.TPTestSuiteSO;
import de.vw.exam.server.data.design.so.tp.TpMeta;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.base.ConfigurationTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.testcampaign.TPCalledSuiteTO;
import de.vw.exam.shared.ws1.testcampaign.TPTestCampaignCTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts TPTestCampaignCTO to TPTestCampaignSO objects.
 */
public class SaveTestCampaignSO extends SaveSOBase <TPTestCampaignCTO, TPTestCampaignSO> {
    
    public SaveTestCampaignSO(String sessionID, HasChangeModelAPI changeAPI) {
        super(sessionID, ElementKind.TEST_CAMPAIGN, ElementKind.TEST_CAMPAIGN.getSingleton(), changeAPI);
    }

    @Override
    public List<TPTestCampaignSO> convert(List<TPTestCampaignCTO> testCampaigns) {
        List<TPTestCampaignSO> tpTestCampaignSOs = new ArrayList<>();
        // An empty input list yields an empty result list.
        for (TPTestCampaignCTO tcCTO : testCampaigns) {
            tpTestCampaignSOs.add(assembleTestCampaignSO(tcCTO));
        }
        return tpTestCampaignSOs;
    }

    private static TPTestCampaignSO assembleTestCampaignSO(TPTestCampaignCTO tcCTO) {
        TPTestCampaignSO tpTestCampaignSO = TpMeta.FACTORY.createTPTestCampaignSO();
        // The next local id is carried over so that local ids handed out later do not collide with
        // those already used by the calls.
        tpTestCampaignSO.setNextLocalId(tcCTO.getNextLocalId());
        for (TPCalledSuiteTO callTO : tcCTO.getCalls()) {
            TPTestSuiteSO testSuiteSO = assembleTestSuiteSO(callTO);
            tpTestCampaignSO.getSuites().add(testSuiteSO);
        }
        return tpTestCampaignSO;
    }

    private static TPTestSuiteSO assembleTestSuiteSO(TPCalledSuiteTO callTO) {
        // This check must come first, because the suite id is read from getRef() further down.
        if (callTO.getRef() == null) {
            throw new IllegalParameterException(RejectedOperation.SAVE, "Contains an empty call");
        }
        ConfigurationTO configTO = callTO.getConfig();
        TPTestSuiteSO testSuiteSO = TpMeta.FACTORY.createTPTestSuiteSO();
        testSuiteSO.setCommentedOut(callTO.isCommentedOut());
        testSuiteSO.setLocalId(callTO.getLocalId());
        // The runs expression is stored in its database string form, as produced by
        // ExpandedReferencingStringConverter.
        testSuiteSO.setRuns(ExpandedReferencingStringConverter.getDatabaseString(callTO.getRuns()));
        testSuiteSO.setSuiteId(callTO.getRef().getId());
        // Without a configuration, the suite config id is left unset.
        if (configTO != null) {
            testSuiteSO.setSuiteConfigId(configTO.getId());
        }
        // Each system configuration becomes its own object that holds only the XML id string.
        for (String xmlId : IdUtilTO.asXMLList0(callTO.getSysConfigs())) {
            testSuiteSO.getSysConfigs().add(assembleSysConfigSO(xmlId));
        }
        return testSuiteSO;
    }

    private static TPSysConfigSO assembleSysConfigSO(String xmlId) {
        TPSysConfigSO sysConfigSO = TpMeta.FACTORY.createTPSysConfigSO();
        sysConfigSO.setId(xmlId);
        return sysConfigSO;
    }

    @Override
    protected void checkInvisibleRefs(TPTestCampaignSO so, Long poId) {
        // not needed
    }
    
}
