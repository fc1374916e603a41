/*
 * Builds the script generation TO for a class operation: the base assembler fills the common
 * fields, then the operation detail adds the default step text and the implementation type.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.devel.ImplementedAsKindMapper;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGClassOperationTO;

/**
 * Creates the script generation DTO of a class operation.
 */
public class SGClassOperationTOAssembler extends
        SGElementTOAssembler<SGClassOperationTO, XmOperationPO> {

    /**
     * @param hasModelAPI
     * @param elementKind
     */
    public SGClassOperationTOAssembler(final String sessionId,
            final HasModelAPI hasModelAPI,
            final ElementKind elementKind) {
        super(sessionId, hasModelAPI, elementKind);
    }

    @Override
    public SGClassOperationTO assemble() {
        final SGClassOperationTO sgClassOP = super.assemble();
        final XmOperationPO detailPO = getDetailPO(getElement());
        sgClassOP
                .setDefaultStepText(detailPO.getDefaultStepText());
        // The detail stores how the operation is implemented as its own kind;
        // ImplementedAsKindMapper turns that into the implementation type the TO carries.
        sgClassOP.setImplementationType(ImplementedAsKindMapper
                .map2ImplementationType(detailPO.getImplementedAs()));
        return sgClassOP;
    }
}
