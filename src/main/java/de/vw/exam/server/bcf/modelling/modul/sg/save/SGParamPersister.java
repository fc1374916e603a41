/*
 * Shared persister for attribute and parameter elements, whose accepted kinds are chosen by the
 * caller. After the base save, it works out which default value to store based on the Python type.
 * It then writes that value and the type through AttributePOUtil.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.common.util.ExpressionUtil;
import de.vw.exam.server.data.design.po.devel.AttributePOUtil;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.anyeditor.WithDefaultValueTO;
import de.vw.exam.shared.ws1.anyeditor.WithPythonEnumRefTO;
import de.vw.exam.shared.ws1.anyeditor.WithPythonTypeTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.scripting.SGElementTO;

import java.util.Set;

public class SGParamPersister<T extends WithDefaultValueTO & WithPythonEnumRefTO & SGElementTO, P extends XmElementDetailPO>
	extends SGElementTOPersister<T, P>
{

    public SGParamPersister(String sessionId, IModelAPI modelAPI, Set<ElementKind> elementKinds)
    {
    	super(sessionId, modelAPI, elementKinds);
    }

    @Override
    protected void save(IFullNameFetcher fullName, P persObj, T editObj, SaveContext ctx)
    {
        super.save(fullName, persObj, editObj, ctx);

        // The type bounds do not include WithPythonTypeTO, so this cast needs each transfer object
        // to implement it as well; any other object fails here with ClassCastException.
        final PythonType pyType = ((WithPythonTypeTO) editObj).getPyType();

        String defaultValue = null;

        // For ENUM, ExpressionUtil builds the stored default from the selected literal's id. Every
        // other type keeps the transfer object's default value as it is.
        if (pyType == PythonType.ENUM)
        {
            defaultValue = ExpressionUtil.getDefaultValueWithLiteralId(editObj
                    .getDefaultLiteralId());
        }
        else
        {
            defaultValue = editObj.getDefaultValue();
        }

        // The default value is written before the type, and both go through AttributePOUtil rather
        // than through setters on the persistent object.
        AttributePOUtil.setDefaultValue(persObj, defaultValue);
        AttributePOUtil.setPyType(persObj, pyType);
    }

}
