/*
 * Creates placeholder elements: makeNewPO only passes a fresh XmPlaceholderPO to the shared
 * element setup. No fillPO or addRelations is overridden here, so the inherited versions decide
 * what content and relations a placeholder gets. clone returns a new creator for a different
 * session id and model API.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.structure.XmPlaceholderPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreatePlaceholderTO;

public class PlaceholderPOCreator extends
        AbstractPOCreator<XmPlaceholderPO, CreatePlaceholderTO> {

    protected PlaceholderPOCreator(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.PLACEHOLDER);
    }

    @Override
    public PlaceholderPOCreator clone(String realSessionId,
            IModelAPI realModelAPI) {
        return new PlaceholderPOCreator(realSessionId, realModelAPI);
    }

    @Override
    protected XmPlaceholderPO makeNewPO(
            IdObjBranchVersion newId) {
        return makeNewElementPO(newId, new XmPlaceholderPO());
    }
}
