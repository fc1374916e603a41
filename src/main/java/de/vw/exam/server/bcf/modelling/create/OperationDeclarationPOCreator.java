/*
 * Creates operation declaration POs of kind OPERATION_DECLARATION. fillPO copies the default step
 * text and stores an empty operation structure, taken from EmptySOFactory, on the new PO through
 * SOGetterSetter. The full name fetcher is only passed on to that setter.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationDeclarationPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateOperationTO;

public class OperationDeclarationPOCreator extends AbstractPOCreator<XmOperationDeclarationPO, CreateOperationTO> {

	protected OperationDeclarationPOCreator(String sessionId, IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.OPERATION_DECLARATION);
	}

	@Override
	public OperationDeclarationPOCreator clone(String realSessionId, IModelAPI realModelAPI) {
		return new OperationDeclarationPOCreator(realSessionId, realModelAPI);
	}

	@Override
	protected XmOperationDeclarationPO makeNewPO(IdObjBranchVersion newId) {
		return makeNewElementPO(newId, new XmOperationDeclarationPO());
	}

	@Override
	protected void fillPO(IFullNameFetcher fullName, XmOperationDeclarationPO po, CreateOperationTO createElement) {
		// The step text is copied from the create TO before the operation structure is attached.
		po.setDefaultStepText(createElement.getDefaultStepText());
		OpOperationSO so = EmptySOFactory.getEmptyOpOperationSO();
		// The operation structure is stored through SOGetterSetter, which receives the full name
		// fetcher along with the PO.
		SOGetterSetter.setOperationSO(fullName, po, so );
	}

}
