/*
 * Builds the details properties for an operation declaration element. The inherited locked-object
 * fields are filled first with kind OPERATION_DECLARATION. The default step text and the
 * report-documentation flag are then copied from the XmOperationDeclarationPO. The signature comes
 * from an OperationTemplate built from the element and its full-name fetcher, which
 * ArtificialHelper renders using this assembler and the element's parent id.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bcf.modelling.artificial.ArtificialHelper;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationDeclarationPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.OperationDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;

/**
 * Assembles the details properties of a {@link XmOperationDeclarationPO}
 */

public class OperationDeclarationPropertiesAssembler extends PropertiesTOAssembler<OperationDetailsPropertiesTO, XmOperationDeclarationPO> {

  public OperationDeclarationPropertiesAssembler(final String sessionId, final HasModelAPI hasModelAPI) {
    super(sessionId, hasModelAPI);
  }


  @Override
  public OperationDetailsPropertiesTO assembleDetails(final IFullNameFetcher fullName, final IElement detailsPO) {
    final OperationDetailsPropertiesTO to = PropertiesMeta.FACTORY.createOperationDetailsPropertiesTO();
    // The inherited fill runs before the PO-specific fields, so the kind passed here is
    // OPERATION_DECLARATION and not the implementation kind.
    fillLockedObjectTOOnLoad(to, ElementKind.OPERATION_DECLARATION, detailsPO, true);

    final XmOperationDeclarationPO operationDeclarationPO = getDetailPO(detailsPO);
    to.setDefaultStepText(operationDeclarationPO.getDefaultStepText());
    to.setDefaultDocInReport(operationDeclarationPO.isDefaultDocumentStepInReport());

    // get signature
    OperationTemplate opTmp = OperationTemplate.getOperationTemplate(fullName, detailsPO);
    // This assembler is passed to ArtificialHelper together with the parent id; the parent id is
    // read from the IElement, not from the cast PO.
    to.setSignature(ArtificialHelper.getSignature(opTmp, this, detailsPO.getParentId()));

    return to;
  }
}
