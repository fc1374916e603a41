/*
 * Builds the scripting transfer object for a package element: the base assembler fills the shared
 * element fields, then the package detail record is loaded and its sync id and external baseline
 * id are copied onto the result.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGPackageTO;

public class SGPackageTOAssembler extends SGElementTOAssembler<SGPackageTO, XmPackagePO> {
  public SGPackageTOAssembler(String sessionId, HasModelAPI hasModelAPI, ElementKind elementKind) {
    super(sessionId, hasModelAPI, elementKind);
  }

  @Override
  public SGPackageTO assemble() {
    SGPackageTO to = super.assemble();
    XmPackagePO detailPO = getDetailPO(getElement());
    to.setSyncId(detailPO.getSyncId());
    to.setExternalBaselineId(detailPO.getExternalBaselineId());
    return to;
  }

}
