/*
 * Persists an operation declaration: the base element save runs, and then the default step text is
 * copied only when the editor sent a non-empty one. The persister is built for
 * OPERATION_DECLARATION only.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationDeclarationPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGOperationDeclarationTO;

import java.util.EnumSet;

public class SGOperationDeclarationTOPersister
    extends
    SGElementTOPersister<SGOperationDeclarationTO, XmOperationDeclarationPO>
{

    public SGOperationDeclarationTOPersister(String sessionId, IModelAPI modelAPI)
    {
        super(sessionId, modelAPI,
                EnumSet.of(ElementKind.OPERATION_DECLARATION));
    }

    @Override
    protected void save(IFullNameFetcher fullName,
            XmOperationDeclarationPO persObj, SGOperationDeclarationTO editObj,
            SaveContext ctx)
    {
        super.save(fullName, persObj, editObj, ctx);

        final String DefaultStepText = editObj.getDefaultStepText();

        // An empty text leaves the stored default step text as it was instead of clearing it. For
        // example, "" keeps the old value, while "Press start" replaces it. isEmpty is called
        // directly, so the transfer object must supply a non-null string.
        if (!DefaultStepText.isEmpty())
        {
            persObj.setDefaultStepText(DefaultStepText);
        }
    }
}
