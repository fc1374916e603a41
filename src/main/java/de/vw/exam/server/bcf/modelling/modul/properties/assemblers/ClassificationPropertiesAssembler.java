/*
 * Builds details properties for a selection statement or classification constraint stored as an
 * attachment. The attachment type decides which element kind the lock information is filled with.
 * The attachment content is then downloaded as text and set as the expression.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.types.XmAttachmentKind;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.modelapi.util.AttachmentDownloadUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.ClassificationExpressionDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;

public class ClassificationPropertiesAssembler
		extends
		PropertiesTOAssembler<ClassificationExpressionDetailsPropertiesTO, XmAttachmentPO> {

	public ClassificationPropertiesAssembler(String sessionId,
			HasModelAPI modelAPI) {
		super(sessionId, modelAPI);
	}

	@Override
	public ClassificationExpressionDetailsPropertiesTO assembleDetails(
			IFullNameFetcher fetcher, IElement detailsPO) {
		ClassificationExpressionDetailsPropertiesTO result = PropertiesMeta.FACTORY
				.createClassificationExpressionDetailsPropertiesTO();
	
		XmAttachmentPO attachmentPO = getDetailPO(detailsPO);
		XmAttachmentKind attachmentType = attachmentPO.getAttachmentType();
		// Only SELECTION_STATEMENT and CLASSIFICATION_CONSTRAINT get a lock fill. Any other type
		// leaves the TO without lock information, yet the expression is still set. A null type
		// makes the switch throw a NullPointerException.
		switch (attachmentType) {
		case SELECTION_STATEMENT:
			fillLockedObjectTOOnLoad(result, ElementKind.SELECTION_STATEMENT, detailsPO, true);
			break;
		case CLASSIFICATION_CONSTRAINT:
			fillLockedObjectTOOnLoad(result, ElementKind.CLASSIFICATION_CONSTRAINT, detailsPO, true);
			break;
		default:
			break;

		}
			
		// The expression is the stored attachment content, read through a new
		// AttachmentDownloadUtil built on this assembler's modelAPI and then wrapped with
		// createExamExpressionTO.
		String expression = new AttachmentDownloadUtil(modelAPI).downloadAsString(attachmentPO);
		result.setExpression(createExamExpressionTO(expression));
		
		return result;
	}

}
