/*
 * Creates script elements as Groovy attachments. The constructor fixes the attachment kind, and
 * fillPO extends the inherited attachment filling with the file type, the element kinds the script
 * applies to, and its group. clone returns a new creator for another session and model API.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.types.XmAttachmentKind;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.create.CreateScriptTO;

public class ScriptPOCreator extends
        AbstractAttachmentPOCreator<CreateScriptTO> {

    protected ScriptPOCreator(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.SCRIPT, false);
        // Assigned after super(...), so the field holds GROOVY_SCRIPT whatever the base
        // constructor left in it.
        this.attachmentKind = XmAttachmentKind.GROOVY_SCRIPT;
    }

    @Override
    public ScriptPOCreator clone(String realSessionId,
            IModelAPI realModelAPI) {
        return new ScriptPOCreator(realSessionId, realModelAPI);
    }

    @Override
    protected void fillPO(IFullNameFetcher fullName, XmAttachmentPO po,
            CreateScriptTO createElement) {
        super.fillPO(fullName, po, createElement);
        po.setFileType("groovy");
        // Only kinds that are both requested and in ELEMENT_ALL_FOR_BROWSER are kept, so a
        // requested kind outside that set is dropped silently rather than rejected.
        po.setApplicableTo(ElementKind.getEnumeratorClass().intersectionOf(
                createElement.getApplicableTo(),
                ElementKindUtil.ELEMENT_ALL_FOR_BROWSER));
        po.setScriptGroup(createElement.getGroup());
    }
}
