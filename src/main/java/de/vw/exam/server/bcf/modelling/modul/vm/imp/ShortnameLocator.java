/*
 * Turns short-name elements of one variable mapping into ShortnameTO objects. They are looked up
 * either by id, among the short names related to that mapping, or by name, across the whole model.
 * The constructor loads the related short names once and passes them to the authorization model,
 * so getById answers only from that cached map. getByName queries the model on every call and is
 * not limited to the mapping. Both methods build a new ShortnameTO and fill it through the shared
 * ElementTOAssembler.
 */
package de.vw.exam.server.bcf.modelling.modul.vm.imp;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.shared.ws1.base.ShortnameTO;
import de.vw.exam.shared.ws1.base.impl.BaseFactoryImpl;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Collections;
import java.util.Map;

public class ShortnameLocator {

    private final IModelAPI modelAPI;
    private final String sessionId;
    private final ElementTOAssembler ass;
    /**
     * Short-name elements related from the mapping, keyed by PO id; getById converts its XML-form
     * id to this key.
     */
    private final Map<Long, IElement> shortnames;

    public ShortnameLocator(String sessionId, HasModelAPI hasModelAPI, Long mappingId) {
        this.sessionId = sessionId;
        this.modelAPI = hasModelAPI.modelAPI();
        this.ass = new ElementTOAssembler(sessionId, hasModelAPI);
        this.shortnames = modelAPI.findElementsRelatedFrom(Collections.singleton(mappingId),
                RelationKind.VARIABLE_MAPPING_TO_SHORT_NAME.getSingleton(), ElementKind.SHORT_NAME.getSingleton(),
                false);
        // The authorization model receives exactly the loaded ids and elements, once per locator,
        // before any lookup.
        AuthModelHolder.getAuthModel().collectVisibilities(this.shortnames.keySet(), this.shortnames);
    }

    public ShortnameTO getById(String id) {
        // A null or empty id, or an id that is not among this mapping's short names, yields null
        // rather than a lookup in the model.
        if (id != null && !id.isEmpty()) {
            Long elementId = IdUtil.asPO(id);
            IElement shortnamePO = shortnames.get(elementId);
            if (shortnamePO != null) {
                ShortnameTO shortnameTO = BaseFactoryImpl.eINSTANCE.createShortnameTO();
                ass.fillElementTO(shortnameTO, ElementKind.SHORT_NAME, shortnamePO);
                return shortnameTO;
            }
        }
        return null;
    }

    public ShortnameTO getByName(String name) {
        // Searches every short-name element with this name, not only those of the mapping. If
        // several match, the first one the map's iteration yields is used.
        Map<Long, IElement> elements = modelAPI.findElementsByName(name, ElementKind.SHORT_NAME.getSingleton(), false);
        if (!elements.isEmpty()) {
            ShortnameTO shortnameTO = BaseFactoryImpl.eINSTANCE.createShortnameTO();
            ass.fillElementTO(shortnameTO, ElementKind.SHORT_NAME, elements.values().iterator().next());
            return shortnameTO;
        }
        return null;
    }
}
