/*
 * Bulk assembler that fills ADOperationTOs: each operation gets its parent class as a TO, and,
 * when the element has a version, its document-step-in-report flag and one argument TO per
 * template argument. It takes an ADClassTOBulkAssembler as master, and getAsSiblingOf reuses an
 * existing sibling from that master before creating a new one.
 */
package de.vw.exam.server.bcf.modelling.modul.ad;

import de.vw.exam.server.bcf.modelling.toassembler.bulk.OperationTOBulkAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationDeclarationPO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.ad.ADArgumentTO;
import de.vw.exam.shared.ws1.ad.ADClassTO;
import de.vw.exam.shared.ws1.ad.ADOperationTO;
import de.vw.exam.shared.ws1.ad.ActivityDiagramMeta;
import de.vw.exam.shared.ws1.ad.ActivityDiagramPackage;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;

public class ADOperationTOBulkAssembler extends
		OperationTOBulkAssembler<ADOperationTO, ADArgumentTO, ADClassTO, ADClassTOBulkAssembler> {

	public ADOperationTOBulkAssembler(String sessionId, HasModelAPI hasModelAPI,
			ADClassTOBulkAssembler classTOAssembler) {
		super(sessionId, hasModelAPI, ADOperationTOBulkAssembler.class, classTOAssembler,
				ActivityDiagramMeta.FACTORY);
	}

    public static ADOperationTOBulkAssembler getAsSiblingOf(ADClassTOBulkAssembler master, String sessionId, HasModelAPI hasModelAPI) {
        // Same reuse pattern as the class assembler: an existing sibling is returned, otherwise a
        // new instance is created with the given class assembler as its master.
        ADOperationTOBulkAssembler slave = master == null ? null : master.getSibling(ADOperationTOBulkAssembler.class);
        if (slave == null) {
            slave = new ADOperationTOBulkAssembler(sessionId, hasModelAPI, master);
        }
        return slave;
	}
	
	@Override
	protected void fillTO(ADOperationTO operationTO, IFullNameFetcher fullName, IElement element) {
        OperationTemplate opTemplate = getOperationTemplate(operationTO, fullName, element);

		// The parent id of the operation element is resolved to a class TO of the AD class type.
		operationTO.setClazz(getClassTO(element.getParentId(),
				ActivityDiagramPackage.Literals.AD_CLASS_TO));

		// Without a version no detail is read, so the flag and the arguments stay unset.
		if (element.hasVersion()) {
			XmElementDetailPO detail = element.getDetail();
			// Operation declarations and operations are separate PO types that both carry the
			// flag; any other detail type leaves it unset.
			if (detail instanceof XmOperationDeclarationPO) {
				XmOperationDeclarationPO opPO = (XmOperationDeclarationPO) detail;
				operationTO.setDefaultDocumentStepInReport(opPO
						.isDefaultDocumentStepInReport());
			} else if (detail instanceof XmOperationPO) {
				XmOperationPO opPO = (XmOperationPO) detail;
				operationTO.setDefaultDocumentStepInReport(opPO
						.isDefaultDocumentStepInReport());
			}
			// arguments
			for (OpArgumentSO argTemplate : opTemplate.getArguments()) {
				// Argument TOs are built from the template and attached to the operation in
				// template order.
				ADArgumentTO argumentTO = createFilledArgumentTO(opTemplate,
						argTemplate,
						ActivityDiagramPackage.Literals.AD_ARGUMENT_TO);
				operationTO.getArguments().add(argumentTO);

				String defaultValue = argTemplate.getDefaultValue();
				PythonType pyType = argTemplate.getPyType();
				// Enum-typed arguments get no default expression; for every other type the default
				// value string is wrapped in an expression TO.
				if (pyType != PythonType.ENUM) {
					ExamExpressionTO expressionTO = createExamExpressionTO(defaultValue);
					argumentTO.setDefaultValue(expressionTO);
				}
			}
		}
	}
}
