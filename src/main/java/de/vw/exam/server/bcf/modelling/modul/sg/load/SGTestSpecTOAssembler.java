/*
 * Builds the scripting transfer object for a test specification tool. After the base assembly, a
 * server-side tool object is obtained from the detail record with a full-name fetcher over the
 * model API, and its type, URL and options are copied onto the TO.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.modeldoc.XmTestSpecToolPO;
import de.vw.exam.server.data.design.so.rq.RQTestSpecToolSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGTestSpecToolTO;

public class SGTestSpecTOAssembler extends SGElementTOAssembler<SGTestSpecToolTO, XmTestSpecToolPO> {
  public SGTestSpecTOAssembler(String sessionId, HasModelAPI hasModelAPI, ElementKind elementKind) {
    super(sessionId, hasModelAPI, elementKind);
  }

  @Override
  public SGTestSpecToolTO assemble() {
    SGTestSpecToolTO to = super.assemble();
    XmTestSpecToolPO detailPO = getDetailPO(getElement());

    IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, po);
    RQTestSpecToolSO testSpecToolSO = SOGetterSetter.getTestSpecToolSO(fullName, detailPO);
    // The TO calls this value the adapter while the tool object calls it type; the URL and options
    // keep their names.
    to.setAdapter(testSpecToolSO.getType());
    to.setUrl(testSpecToolSO.getUrl());
    to.setOptions(testSpecToolSO.getOptions());

    return to;
  }

}
