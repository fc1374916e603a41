/*
 * Saves a test spec tool whose URL and options live in a separate data object attached to the
 * persistent element. That object is read via SOGetterSetter, its two fields are overwritten from
 * the transfer object, and it is written back.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.modeldoc.XmTestSpecToolPO;
import de.vw.exam.server.data.design.so.rq.RQTestSpecToolSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGTestSpecToolTO;

import java.util.EnumSet;

public class SGTestSpecToolTOPersister extends SGElementTOPersister<SGTestSpecToolTO, XmTestSpecToolPO> {

    @SuppressWarnings("all")
    public SGTestSpecToolTOPersister(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, EnumSet.of(ElementKind.TEST_SPEC_TOOL));
    }

    @Override
    protected void save(IFullNameFetcher fullName, XmTestSpecToolPO po, SGTestSpecToolTO to, SaveContext ctx) {
        super.save(fullName, po, to, ctx);

        // The existing data object is read first, so fields other than URL and options keep the
        // values that were read.
        RQTestSpecToolSO so = SOGetterSetter.getTestSpecToolSO(fullName, po);

        so.setUrl(to.getUrl());
        so.setOptions(to.getOptions());

        // The write-back is what attaches the changed object to the element; the setters above act
        // only on the object that was read.
        SOGetterSetter.setTestSpecToolSO(fullName, po, so);
    }
}
