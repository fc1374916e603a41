/*
 * Creates the persisted form of a new test case by reusing the common test-case filling from
 * AbstractTestCasePOCreator and then attaching an empty parameter table.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.testdesign.XmTestCasePO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateTestCaseTO;

public class TestCasePOCreator extends
        AbstractTestCasePOCreator<XmTestCasePO, CreateTestCaseTO> {


    protected TestCasePOCreator(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.TEST_CASE);
    }

    /**
     * Builds a fresh creator for the given session and model API; the element kind stays
     * TEST_CASE.
     */
    @Override
    public TestCasePOCreator clone(String realSessionId,
            IModelAPI realModelAPI) {
        return new TestCasePOCreator(realSessionId, realModelAPI);
    }

    @Override
    protected XmTestCasePO makeNewPO(IdObjBranchVersion newId) {
        return makeNewElementPO(newId, new XmTestCasePO());
    }

    @Override
    protected void fillPO(IFullNameFetcher fullName, XmTestCasePO po,
            CreateTestCaseTO element) {
        // The superclass filling runs before the parameter table is attached, so anything it sets
        // on the PO is already in place first.
        super.fillPO(fullName, po, element);
        SOGetterSetter.setParameterTableSO(fullName, po,
                EmptySOFactory.getEmptyPTParameterTableSO());
    }

}
