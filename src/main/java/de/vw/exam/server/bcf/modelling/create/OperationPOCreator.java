/*
 * Creates operation implementation POs of kind OPERATION_IMPLEMENTATION. fillPO copies the step
 * text and picks how the operation is implemented from the create TO's implementation type. It
 * adds an empty body or sequence diagram to match, and then attaches an operation structure whose
 * next local id starts at 1.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.op.OpMeta;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;
import de.vw.exam.shared.ws1.create.CreateOperationTO;

public class OperationPOCreator extends AbstractPOCreator<XmOperationPO, CreateOperationTO> {

	protected OperationPOCreator(String sessionId, IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.OPERATION_IMPLEMENTATION);
	}

	@Override
	public OperationPOCreator clone(String realSessionId, IModelAPI realModelAPI) {
		return new OperationPOCreator(realSessionId, realModelAPI);
	}

	@Override
	protected XmOperationPO makeNewPO(IdObjBranchVersion newId) {
		return makeNewElementPO(newId, new XmOperationPO());
	}

	@Override
	protected void fillPO(IFullNameFetcher fullName, XmOperationPO po, CreateOperationTO createElement) {
		po.setDefaultStepText(createElement.getDefaultStepText());
		// This default stays for any implementation type other than PYTHON or SD, including null.
		po.setImplementedAs(XmImplementedAsKind.NOT_IMPLEMENTED_HERE);
        ImplementationType implementationType = createElement.getImplementationType();
        if (implementationType == ImplementationType.PYTHON) {
            // PYTHON switches the kind to PYTHON_BODY and stores an empty body string.
            po.setImplementedAs(XmImplementedAsKind.PYTHON_BODY);
            SOGetterSetter.setPythonBody(fullName, po, "");
        } else if (implementationType == ImplementationType.SD) {
            // SD switches the kind to SEQUENCE_DIAGRAM and stores an empty diagram from
            // EmptySOFactory.
            po.setImplementedAs(XmImplementedAsKind.SEQUENCE_DIAGRAM);
			SDSequenceDiagramSO so = EmptySOFactory.getEmptySDSequenceDiagramSO();
			SOGetterSetter.setSequenceDiagramSO(fullName, po, so);
        }
		// Unlike the other structures here, this one comes from OpMeta.FACTORY and has its next
		// local id set to 1 by hand.
		OpOperationSO so = OpMeta.FACTORY.createOpOperationSO();
		so.setNextLocalId(1);
		SOGetterSetter.setOperationSO(fullName, po, so);
	}

}
