/*
 * Creates the persisted form of a new test spec tool element. Unlike the empty templates used by
 * the other creators here, fillPO builds the tool structure from the factory directly. It copies
 * the request's adapter, URL and options into that structure before storing it on the PO.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.modeldoc.XmTestSpecToolPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.rq.RQTestSpecToolSO;
import de.vw.exam.server.data.design.so.rq.RqMeta;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateTestSpecToolTO;

public class TestSpecToolPOCreator extends
        AbstractPOCreator<XmTestSpecToolPO, CreateTestSpecToolTO> {


    protected TestSpecToolPOCreator(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.TEST_SPEC_TOOL);
    }

    /**
     * Returns a fresh creator for the given session and model API, with the element kind fixed as
     * TEST_SPEC_TOOL.
     */
    @Override
    public TestSpecToolPOCreator clone(String realSessionId,
            IModelAPI realModelAPI) {
        return new TestSpecToolPOCreator(realSessionId, realModelAPI);
    }

    @Override
    protected XmTestSpecToolPO makeNewPO(IdObjBranchVersion newId) {
        return makeNewElementPO(newId, new XmTestSpecToolPO());
    }

    @Override
    protected void fillPO(IFullNameFetcher fullName, XmTestSpecToolPO po,
            CreateTestSpecToolTO createElement) {
        final RQTestSpecToolSO tstSO = RqMeta.FACTORY
                .createRQTestSpecToolSO();
        // The request's adapter value becomes the structure's type field; the URL and options are
        // copied as given.
        tstSO.setType(createElement.getAdapter());
        tstSO.setUrl(createElement.getUrl());
        tstSO.setOptions(createElement.getOptions());
        SOGetterSetter.setTestSpecToolSO(fullName, po, tstSO);
    }

}
