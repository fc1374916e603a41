/*
 * Saves an event status variable by running the base element save and then copying its Python type
 * from the transfer object onto the persistent object. The persister is built for the
 * EVENT_STATUS_VARIABLE kind only.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.mappings.XmEventStatusVariablePO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGEventStatusVariableTO;

import java.util.EnumSet;

public class SGEventStatusVariableTOPersister
    extends
    SGElementTOPersister<SGEventStatusVariableTO, XmEventStatusVariablePO>
{

    public SGEventStatusVariableTOPersister(String sessionId,
            IModelAPI modelAPI)
    {
        super(sessionId, modelAPI, EnumSet.of(ElementKind.EVENT_STATUS_VARIABLE));
    }

    @Override
    protected void save(IFullNameFetcher fullName,
            XmEventStatusVariablePO persObj, SGEventStatusVariableTO editObj,
            SaveContext ctx)
    {
        // The shared base save runs first, and then the one extra field is copied without change.
        super.save(fullName, persObj, editObj, ctx);

        persObj.setPyType(editObj.getPyType());
    }

}
