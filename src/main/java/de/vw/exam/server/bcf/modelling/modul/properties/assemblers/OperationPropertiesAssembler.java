/*
 * Builds the details properties for an operation implementation element, following the same steps
 * as the declaration assembler but with kind OPERATION_IMPLEMENTATION and an XmOperationPO. The
 * locked-object fields are filled first. The default step text and the report-documentation flag
 * are then copied from the PO. The signature is produced by ArtificialHelper from an
 * OperationTemplate of the element, this assembler and the element's parent id.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bcf.modelling.artificial.ArtificialHelper;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.OperationDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;

/**
 * Assembles the details properties of a {@link XmOperationPO}
 */
public class OperationPropertiesAssembler extends PropertiesTOAssembler<OperationDetailsPropertiesTO, XmOperationPO> {

  public OperationPropertiesAssembler(final String sessionId, final HasModelAPI hasModelAPI) {
    super(sessionId, hasModelAPI);
  }


  @Override
  public OperationDetailsPropertiesTO assembleDetails(final IFullNameFetcher fullName, final IElement detailsPO) {
    final OperationDetailsPropertiesTO to = PropertiesMeta.FACTORY.createOperationDetailsPropertiesTO();
    // Kind OPERATION_IMPLEMENTATION is the only thing that separates this TO's base fields from a
    // declaration's; both use OperationDetailsPropertiesTO.
    fillLockedObjectTOOnLoad(to, ElementKind.OPERATION_IMPLEMENTATION, detailsPO, true);

    final XmOperationPO operationPO = getDetailPO(detailsPO);
    to.setDefaultStepText(operationPO.getDefaultStepText());
    to.setDefaultDocInReport(operationPO.isDefaultDocumentStepInReport());
    
    // get signature
    OperationTemplate opTmp = OperationTemplate.getOperationTemplate(fullName, detailsPO);
    // The signature depends on the element's parent id, so an operation shows the signature built
    // in its parent's context.
    to.setSignature(ArtificialHelper.getSignature(opTmp, this, detailsPO.getParentId()));
    
    return to;
  }
}
