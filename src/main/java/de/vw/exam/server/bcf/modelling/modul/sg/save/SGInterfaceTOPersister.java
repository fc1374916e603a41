/*
 * Persists an interface element: the base save writes the common fields, and then the interface
 * group from the transfer object is stored as the persistent object's group. The persister is
 * built for the INTERFACE kind only.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.testlibrary.XmInterfacePO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGInterfaceTO;

import java.util.EnumSet;

public class SGInterfaceTOPersister extends
	SGElementTOPersister<SGInterfaceTO, XmInterfacePO>
{

    public SGInterfaceTOPersister(String sessionId, IModelAPI modelAPI)
    {
        super(sessionId, modelAPI, EnumSet.of(ElementKind.INTERFACE));
    }

    @Override
    protected void save(IFullNameFetcher fullName, XmInterfacePO persObj,
            SGInterfaceTO editObj, SaveContext ctx)
    {
        super.save(fullName, persObj, editObj, ctx);
        
        // getInterfaceGroup feeds setGroup; the names differ, but the value is copied as is.
        persObj.setGroup(editObj.getInterfaceGroup());
    }

}
