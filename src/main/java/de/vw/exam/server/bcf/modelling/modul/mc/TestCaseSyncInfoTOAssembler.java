/*
 * Builds TestCaseSyncInfoTO transfer objects from test-case elements. An empty object is created
 * by the factory, and the inherited fillElementTO fills its general element data using the
 * element's own kind. The sync id and external baseline id are then copied from the element's
 * detail.
 */
package de.vw.exam.server.bcf.modelling.modul.mc;

import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.TestCaseSyncInfoTO;

public class TestCaseSyncInfoTOAssembler extends ElementTOAssembler {

    public TestCaseSyncInfoTOAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
    }

    public TestCaseSyncInfoTO assembleConfigurationTOFrom(IElement tcElement) {
        TestCaseSyncInfoTO to = BaseMeta.FACTORY.createTestCaseSyncInfoTO();
        fillElementTO(to, tcElement.getElementKind(), tcElement);
        // If the element's detail is not an XmAbstractTestCasePO, this cast throws
        // ClassCastException.
        fillTestCaseSyncInfoTO(to, (XmAbstractTestCasePO) tcElement.getDetail());

        return to;
    }

    /**
     * This method is public so callers that already hold the test-case object can add just these
     * two values to an existing transfer object.
     */
    public void fillTestCaseSyncInfoTO(TestCaseSyncInfoTO to, XmAbstractTestCasePO tcPO) {
        to.setSyncId(tcPO.getSyncId());
        to.setExternalBaseline(tcPO.getExternalBaselineId());
    }
}
