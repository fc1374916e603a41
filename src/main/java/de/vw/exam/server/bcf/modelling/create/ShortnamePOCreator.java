/*
 * Creates short name elements: only the element kind SHORT_NAME is fixed here, and
 * AbstractElementPOCreator does all the building of the element, with clone binding a new creator
 * to another session and model API.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateShortnameTO;

public class ShortnamePOCreator extends
        AbstractElementPOCreator<CreateShortnameTO> {

    protected ShortnamePOCreator(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.SHORT_NAME);
    }

    @Override
    public ShortnamePOCreator clone(String realSessionId,
            IModelAPI realModelAPI) {
        return new ShortnamePOCreator(realSessionId, realModelAPI);
    }
}
