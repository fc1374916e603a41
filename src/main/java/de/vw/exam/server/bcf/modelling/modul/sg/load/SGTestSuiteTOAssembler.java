/*
 * Builds the scripting transfer object for a test suite and adds its metadata: the suite's detail
 * record and a full-name fetcher over the model API yield a metadata object whose entries are
 * turned into key-value items on the TO.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.testexecution.XmTestSuitePO;
import de.vw.exam.server.data.design.so.tu.TUMetaDataEntrySO;
import de.vw.exam.server.data.design.so.tu.TUMetaDataSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.TSMetaDataOwnItemTO;
import de.vw.exam.shared.ws1.scripting.SGTestSuiteTO;

public class SGTestSuiteTOAssembler extends SGElementTOAssembler<SGTestSuiteTO, XmTestSuitePO> {
  public SGTestSuiteTOAssembler(String sessionId, HasModelAPI hasModelAPI, ElementKind elementKind) {
    super(sessionId, hasModelAPI, elementKind);
  }

  @Override
  public SGTestSuiteTO assemble() {
    SGTestSuiteTO to = super.assemble();
    XmTestSuitePO detailPO = getDetailPO(getElement());

    IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, detailPO);
    TUMetaDataSO so = SOGetterSetter.getMetaDataSO(fullName, detailPO);
    // Each entry becomes a fresh TSMetaDataOwnItemTO with the same key and value, appended in
    // entry order; items already in the TO's metadata list stay, and duplicate keys are copied as
    // separate items.
    for (TUMetaDataEntrySO metaDataItemSO : so.getMeta()) {
      TSMetaDataOwnItemTO metaDataItemTO = PropertiesMeta.FACTORY.createTSMetaDataOwnItemTO();
      metaDataItemTO.setKey(metaDataItemSO.getKey());
      metaDataItemTO.setValue(metaDataItemSO.getValue());
      to.getMetadata().add(metaDataItemTO);
    }

    return to;
  }

}
