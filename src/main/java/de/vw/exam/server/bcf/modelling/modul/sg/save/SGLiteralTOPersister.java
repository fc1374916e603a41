/*
 * Persists an enum literal: the base element save writes the shared fields, and then the literal's
 * stored value is taken from the transfer object. The persister is built for ENUM_LITERAL only.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.testlibrary.XmEnumLiteralPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGLiteralTO;

import java.util.EnumSet;

public class SGLiteralTOPersister
    extends
    SGElementTOPersister<SGLiteralTO, XmEnumLiteralPO>
{

    public SGLiteralTOPersister(String sessionId, IModelAPI modelAPI)
    {
        super(sessionId, modelAPI, EnumSet.of(ElementKind.ENUM_LITERAL));
    }

    @Override
    protected void save(IFullNameFetcher fullName, XmEnumLiteralPO persObj,
            SGLiteralTO editObj, SaveContext ctx)
    {
        super.save(fullName, persObj, editObj, ctx);

        // The persistent value field is filled from getDefaultValue, so the literal stores
        // whatever the editor sent as its default.
        persObj.setValue(editObj.getDefaultValue());
    }
}
