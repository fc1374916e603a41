/*
 * Extends test-flow property filling for main-flow elements, adding the duration expression after
 * the inherited fields are set.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractMainFlowPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.MainFlowDetailsPropertiesTO;

public class MainFlowPropertiesAssembler<T extends MainFlowDetailsPropertiesTO, P extends XmAbstractMainFlowPO>
        extends TestFlowPropertiesAssembler<T, P> {

    public MainFlowPropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
    }

    @Override
    protected void fillPropertiesTO(T to, ElementKind kind, IElement detail) {
        // The typed detail is fetched before the superclass fills the common fields, and is then
        // used only for the duration.
        final P mainFlowDetail = getDetailPO(detail);

        super.fillPropertiesTO(to, kind, detail);

        // The stored duration is converted into an expression TO instead of being copied as a raw
        // value.
        to.setDuration(createExamExpressionTO(mainFlowDetail.getDuration()));
    }
}
