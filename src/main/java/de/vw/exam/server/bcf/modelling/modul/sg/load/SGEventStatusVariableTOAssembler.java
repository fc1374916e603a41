/*
 * Adds the Python type of an event status variable to the common scripting TO built by the base
 * assembler.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.mappings.XmEventStatusVariablePO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.scripting.SGEventStatusVariableTO;

/**
 * SGEventStatusVariableTOAssembler.
 */
public class SGEventStatusVariableTOAssembler extends
        SGElementTOAssembler<SGEventStatusVariableTO, XmEventStatusVariablePO> {

    /*
     * Constructors
     */

    public SGEventStatusVariableTOAssembler(String sessionId,
            HasModelAPI hasModelAPI, ElementKind elementKind) {
        super(sessionId, hasModelAPI, elementKind);
    }

    /*
     * Public
     */

    @Override
    public SGEventStatusVariableTO assemble() {
        // The base assemble casts ScriptingTOFactory's result to the type parameter unchecked, so
        // if the factory yields another TO for this kind, the ClassCastException surfaces at this
        // assignment.
        final SGEventStatusVariableTO to = super.assemble();

        final XmEventStatusVariablePO detailPO = getDetailPO(getElement());

        final PythonType pyType = detailPO.getPyType();
        to.setPyType(pyType);

        return to;
    }

}
