/*
 * Builds the scripting transfer object for a script attachment: after the base assembly, the
 * attachment detail record supplies the file type, script group and applicable-to values.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGScriptTO;

public class SGScriptTOAssembler extends SGElementTOAssembler<SGScriptTO, XmAttachmentPO> {
    public SGScriptTOAssembler(String sessionId, HasModelAPI hasModelAPI, ElementKind elementKind) {
      super(sessionId, hasModelAPI, elementKind);
    }

  @Override
  public SGScriptTO assemble() {
    SGScriptTO to = super.assemble();
    XmAttachmentPO detailPO = getDetailPO(getElement());
    to.setFileType(detailPO.getFileType());
    to.setGroup(detailPO.getScriptGroup());
    // Appends to the TO's existing list rather than replacing it, so values already present stay.
    to.getApplicableTo().addAll(detailPO.getApplicableTo());
    return to;
  }
}
