/*
 * Saves a scripting test case by copying its scalar attributes onto the persistent test case after
 * the shared element save. Each attribute except the external baseline id passes through the
 * inherited getDatabaseString before it is stored. The baseline id is copied as is.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.testdesign.XmTestCasePO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGTestCaseTO;

public class SGTestCaseTOPersister extends SGElementTOPersister<SGTestCaseTO, XmTestCasePO> {

    @SuppressWarnings("all")
    public SGTestCaseTOPersister(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.TEST_CASE.getSingleton());
    }

    @Override
    protected void save(IFullNameFetcher fullName, XmTestCasePO po, SGTestCaseTO to, SaveContext ctx) {
        super.save(fullName, po, to, ctx);

        // Every setter runs unconditionally, so each stored attribute is overwritten from the
        // transfer object and not merged with the value that was there.
        po.setDuration(getDatabaseString(to.getDuration()));
        po.setExternalBaselineId(to.getExternalBaselineId());
        po.setFunctionalRequirement(getDatabaseString(to.getFunctionalRequirement()));
        po.setImplementationPriority(getDatabaseString(to.getImplementationPriority()));
        po.setRiskEvaluation(getDatabaseString(to.getRiskEvaluation()));
        po.setSyncId(getDatabaseString(to.getSyncId()));
        po.setTestCaseId(getDatabaseString(to.getTestCaseId()));
        po.setTestCaseState(getDatabaseString(to.getTestCaseState()));
        po.setTestCaseStateComment(getDatabaseString(to.getTestCaseStateComment()));
        po.setVersion(getDatabaseString(to.getVersion()));
    }
}
