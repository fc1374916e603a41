/*
 * Saves a test suite by rebuilding its metadata. After the shared element save, each key/value
 * item of the transfer object becomes a new entry in a fresh metadata object. That object is then
 * stored on the suite via SOGetterSetter in place of the existing metadata.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.testexecution.XmTestSuitePO;
import de.vw.exam.server.data.design.so.tu.TUMetaDataEntrySO;
import de.vw.exam.server.data.design.so.tu.TUMetaDataSO;
import de.vw.exam.server.data.design.so.tu.TuMeta;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.TSMetaDataOwnItemTO;
import de.vw.exam.shared.ws1.scripting.SGTestSuiteTO;

import java.util.EnumSet;

public class SGTestSuiteTOPersister extends SGElementTOPersister<SGTestSuiteTO, XmTestSuitePO> {

    @SuppressWarnings("all")
    public SGTestSuiteTOPersister(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, EnumSet.of(ElementKind.TEST_SUITE));
    }

    @Override
    protected void save(IFullNameFetcher fullName, XmTestSuitePO po, SGTestSuiteTO to, SaveContext ctx) {
        super.save(fullName, po, to, ctx);

        // A fresh object is built instead of reading the stored one, so entries missing from the
        // transfer object are dropped, and an empty item list stores empty metadata.
        TUMetaDataSO metaDataSO = TuMeta.FACTORY.createTUMetaDataSO();
        // Entries are added in the transfer object's order with no key check, so a key given twice
        // becomes two entries.
        for (TSMetaDataOwnItemTO metaDataItemTO : to.getMetadata()) {
            TUMetaDataEntrySO dataEntrySO = TuMeta.FACTORY.createTUMetaDataEntrySO();
            dataEntrySO.setKey(metaDataItemTO.getKey());
            dataEntrySO.setValue(metaDataItemTO.getValue());
            metaDataSO.getMeta().add(dataEntrySO);
        }
        SOGetterSetter.setMetaDataSO(fullName, po, metaDataSO);
    }
}
