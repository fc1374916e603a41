/*
 * Persists a script as an attachment persistent object, and the persister is built with the
 * attachment kind set from ElementKindUtil. After the base save, it stores the kinds the script
 * applies to and its script group.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.scripting.SGScriptTO;

public class SGScriptTOPersister
    extends
    SGElementTOPersister<SGScriptTO, XmAttachmentPO>
{

    public SGScriptTOPersister(String sessionId, IModelAPI modelAPI)
    {
        super(sessionId, modelAPI, ElementKindUtil.ATTACHMENT_KINDS);
    }

    @Override
    protected void save(final IFullNameFetcher fullName,
                        final XmAttachmentPO persObj, final SGScriptTO editObj,
                        final SaveContext ctx)
    {
        super.save(fullName, persObj, editObj, ctx);

        persObj.getApplicableTo();

        // The editor's applicable kinds are combined with ELEMENT_ALL_FOR_BROWSER through
        // intersectionOf before they are stored, so the stored set depends on both, not on the
        // editor's selection alone.
        persObj.setApplicableTo(ElementKind.getEnumeratorClass()
                .intersectionOf(editObj.getApplicableTo(),
                        ElementKindUtil.ELEMENT_ALL_FOR_BROWSER));
        // The transfer object's getGroup value is stored through setScriptGroup.
        persObj.setScriptGroup(editObj.getGroup());
    }
}
