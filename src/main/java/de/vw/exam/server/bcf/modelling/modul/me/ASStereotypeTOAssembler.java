/*
 * Builds stereotype transfer objects for a multi-edit view and caches one object per stereotype
 * id. The constructor loads every versioned stereotype element into pos. initPossibleStereotypes
 * then caches objects for the stereotypes that fit all of the given element kinds. getStereotypes
 * resolves assigned ids against that cache and adds user-assignable stereotypes as they are
 * requested. getMissingStereotypes returns every cached object outside a given set, so its result
 * depends on which earlier calls filled stereotypeMap.
 */
package de.vw.exam.server.bcf.modelling.modul.me;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bcf.modelling.util.StereotypeUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.classification.XmStereotypePO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.multiedit.ASStereotypeTO;
import de.vw.exam.shared.ws1.multiedit.MultiEditMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ASStereotypeTOAssembler extends ElementTOAssembler {

    /**
     * Versioned stereotype elements keyed by persistent id, filled once by init and only read
     * afterwards.
     */
    private Map<Long, IElement>          pos;
    /**
     * Cache of built objects by stereotype id; handing out the same instance for an id lets set
     * membership checks in callers match objects from different calls.
     */
    private Map<Long, ASStereotypeTO> stereotypeMap = new HashMap<>();

    public ASStereotypeTOAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);

        pos = new HashMap<>();

        init();
    }

    private void init() {
        List<IElement> stereotypes = modelAPI.findElementsByKind(ElementKind.STEREOTYPE, true);
        for (IElement stereotype : stereotypes) {
            // Only versioned stereotypes are kept here, so the later hasVersion checks hold for
            // every entry.
            if (stereotype.hasVersion()) {
                pos.put(IdUtilElement.asPO(stereotype), stereotype);
            }
        }
    }

    /**
     * @param elementKinds - ALL of these types must be compatible with the stereotypes to be included in the result
     */
    public void initPossibleStereotypes(EnumSet<ElementKind> elementKinds) {
        for (Map.Entry<Long, IElement> entry : pos.entrySet()) {
            if (entry.getValue().hasVersion()) {
                Long         id = entry.getKey();
                XmStereotypePO po = (XmStereotypePO) entry.getValue().getDetail();

                // A stereotype is cached only when it is applicable to every kind in the set, not
                // just one of them.
                if (StereotypeUtil.isApplicableToAllTypes(elementKinds, po)) {
                    ASStereotypeTO to = MultiEditMeta.FACTORY.createASStereotypeTO();
                    fillElementTO(to, ElementKind.STEREOTYPE, entry.getValue());

                    // A repeated call replaces the object for an id with a new one, so earlier
                    // references no longer match cached values.
                    stereotypeMap.put(id, to);
                }
            }
        }
    }

    public Collection<ASStereotypeTO> getStereotypes(List<Long> stereotypes) {
        List<ASStereotypeTO> result = new ArrayList<>();
        if (stereotypes == null) {
            return result;
        }

        AuthModelHolder.getAuthModel().collectVisibilities(stereotypes, null);

        for (Long id : stereotypes) {
            // A cache hit is returned without the isAssignableByUser check, so possible
            // stereotypes cached by initPossibleStereotypes pass even if not user-assignable.
            ASStereotypeTO to = stereotypeMap.get(id);

            if (to == null) {
                IElement stereotypePO = pos.get(id);
                if (stereotypePO != null) {
                    if (stereotypePO.hasVersion()) {
                        XmStereotypePO spo = (XmStereotypePO)stereotypePO.getDetail();
                        // Ids missing from pos or not user-assignable are dropped silently, so the
                        // result can be shorter than the input list.
                        if (StereotypeUtil.isAssignableByUser(spo)) {
                            to = MultiEditMeta.FACTORY.createASStereotypeTO();
                            fillElementTO(to, ElementKind.STEREOTYPE, stereotypePO);

                            stereotypeMap.put(id, to);
                        }
                    }
                }
            }

            if (to != null) {
                result.add(to);
            }
        }

        return result;
    }

    public Collection<ASStereotypeTO> getMissingStereotypes(Set<ASStereotypeTO> allAssigned) {
        List<ASStereotypeTO> result = new ArrayList<>();

        // Covers both possible stereotypes and those added by getStereotypes, so an assigned
        // stereotype appears here unless it is in allAssigned.
        for (ASStereotypeTO to : stereotypeMap.values()) {
            if (!allAssigned.contains(to)) {
                result.add(to);
            }
        }

        return result;
    }
}
