/*
 * Creates the persisted form of a new test composition whose content starts as a single root call.
 * fillPO builds an empty composition structure and gives it a root call that points at the PO's
 * parent element and carries the fixed root call id. The structure is then stored on the PO.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.testdesign.XmTestCompositionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.common.CallIDUtil;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.cp.CPCallSO;
import de.vw.exam.server.data.design.so.cp.CPCompositionSO;
import de.vw.exam.server.data.design.so.cp.CpMeta;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.create.CreateCompositionTO;

public class TestCompositionPOCreator extends
        AbstractPOCreator<XmTestCompositionPO, CreateCompositionTO> {


    protected TestCompositionPOCreator(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.TEST_COMPOSITION);
    }

    @Override
    public TestCompositionPOCreator clone(String realSessionId,
            IModelAPI realModelAPI) {
        return new TestCompositionPOCreator(realSessionId, realModelAPI);
    }

    @Override
    protected XmTestCompositionPO makeNewPO(IdObjBranchVersion newId) {
        return makeNewElementPO(newId, new XmTestCompositionPO());
    }

    @Override
    protected void fillPO(IFullNameFetcher fullName, XmTestCompositionPO po,
            CreateCompositionTO createElement) {
        final CPCompositionSO so = EmptySOFactory.getEmptyCPCompositionSO();
        final CPCallSO root = CpMeta.FACTORY.createCPCallSO();
        // The root call refers to the composition's parent element, read from the PO here and
        // converted to its XML id form, so the PO's parent id is what the root call will point at.
        root.setTestFlowId(IdUtil.asXML(po.getParentId()));
        root.setCallID(CallIDUtil.ROOT_CALL_ID);
        // The root is attached before the structure is stored, so the structure stored below
        // already contains it.
        so.setRoot(root);
        SOGetterSetter.setCompositionSO(fullName, po, so);
    }

}
