package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.util.ExpressionUtil;
import de.vw.exam.server.data.design.po.testdesign.XmParameterPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.ParameterDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;

/**
 * Assembles the details properties of a {@link XmParameterPO}
 */
public class ParameterPropertiesAssembler extends PropertiesTOAssembler<ParameterDetailsPropertiesTO, XmParameterPO> {

  public ParameterPropertiesAssembler(final String sessionId, final HasModelAPI hasModelAPI) {
    super(sessionId, hasModelAPI);
  }


  @Override
  public ParameterDetailsPropertiesTO assembleDetails(final IFullNameFetcher fullName, final IElement detailsPO) {
    final ParameterDetailsPropertiesTO to = PropertiesMeta.FACTORY.createParameterDetailsPropertiesTO();
    fillLockedObjectTOOnLoad(to, ElementKind.PARAMETER, detailsPO, true);

    final XmParameterPO parameterPO = getDetailPO(detailsPO);
    to.setPyType(parameterPO.getPyType());

    // check if the default value expression is an enum literal. if yes put all literals to the TO
    final String literalId = ExpressionUtil.getLiteralIdFromDefaultValue(parameterPO.getDefaultValue());
    if (literalId != null) {
      fillWithPythonEnumTypeTO(to, literalId);
    // just set the value as a string
    } else {
      to.setDefaultValue(parameterPO.getDefaultValue());
    }

    // The full name is set for every parameter, whichever default-value branch was taken.
    to.setFullname(getFullNameTO(detailsPO));

    return to;
  }
}
