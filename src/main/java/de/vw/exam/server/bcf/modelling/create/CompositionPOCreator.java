/*
 * Creates composition elements whose content is a structured object holding a single root call.
 * fillPO starts from an empty composition object from EmptySOFactory. It builds a root call
 * carrying the test flow and parameter set chosen in the CreateCompositionTO and attaches it as
 * the root. It then stores the object on the new XmCompositionPO through SOGetterSetter, using the
 * given name fetcher.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.testdesign.XmCompositionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.common.CallIDUtil;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.cp.CPCallSO;
import de.vw.exam.server.data.design.so.cp.CPCompositionSO;
import de.vw.exam.server.data.design.so.cp.CpMeta;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateCompositionTO;

public class CompositionPOCreator extends
	AbstractPOCreator<XmCompositionPO, CreateCompositionTO> {

	protected CompositionPOCreator(String sessionId, IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.COMPOSITION);
	}

	@Override
	public CompositionPOCreator clone(String realSessionId,
                                    IModelAPI realModelAPI) {
		return new CompositionPOCreator(realSessionId, realModelAPI);
	}

	@Override
	protected XmCompositionPO makeNewPO(IdObjBranchVersion newId) {
		return makeNewElementPO(newId, new XmCompositionPO());
	}

  @Override
	protected void fillPO(IFullNameFetcher fullName, XmCompositionPO po,
		CreateCompositionTO createElement) {
		CPCompositionSO so = EmptySOFactory.getEmptyCPCompositionSO();
		// The root is the only call a new composition gets; nothing else is added to the call tree
		// here.
		final CPCallSO root = CpMeta.FACTORY.createCPCallSO();
		// The fixed ROOT_CALL_ID marks this call as the root, so every new composition's root
		// carries the same ID.
		root.setCallID(CallIDUtil.ROOT_CALL_ID);
		root.setTestFlowId(createElement.getTestFlow());
		root.setParameterSetId(createElement.getParameterSet());
		so.setRoot(root);
		// Written last, after the root is attached, so the object handed over already has its root
		// set.
		SOGetterSetter.setCompositionSO(fullName, po, so);
	}
	
}
