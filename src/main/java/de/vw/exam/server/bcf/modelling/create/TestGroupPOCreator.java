/*
 * Creates the persisted form of a new test group and attaches an empty group structure; fillPO
 * copies nothing from the creation request into that content. TestSuitePOCreator also uses this
 * creator to build the default groups of a new suite.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.testexecution.XmTestGroupPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.tg.TGGroupSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateTestGroupTO;

public class TestGroupPOCreator extends
        AbstractPOCreator<XmTestGroupPO, CreateTestGroupTO> {

    protected TestGroupPOCreator(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.TEST_GROUP);
    }

    /**
     * Returns a fresh creator for the given session and model API, with the element kind fixed as
     * TEST_GROUP.
     */
    @Override
    public TestGroupPOCreator clone(String realSessionId,
            IModelAPI realModelAPI) {
        return new TestGroupPOCreator(realSessionId, realModelAPI);
    }

    @Override
    protected XmTestGroupPO makeNewPO(IdObjBranchVersion newId) {
        return makeNewElementPO(newId, new XmTestGroupPO());
    }

    @Override
    protected void fillPO(IFullNameFetcher fullName, XmTestGroupPO po,
            CreateTestGroupTO createElement) {
        // Group content always starts empty here, whatever the request holds.
        final TGGroupSO so = EmptySOFactory.getEmptyTGGroupSO();
        SOGetterSetter.setGroupSO(fullName, po, so);
    }

}
