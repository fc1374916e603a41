/*
 * Builds the model for assigning stereotypes to several elements at once. It loads the elements
 * and their assigned-stereotype relations and collects their element kinds. Possible stereotypes
 * are restricted to those applicable to every one of those kinds. For each element it fetches the
 * assigned stereotype objects and tracks both their union and their intersection. Stereotypes in
 * the union but not the intersection are flagged as partially assigned. Possible stereotypes are
 * the cached ones assigned to no element, which relies on the helper returning one instance per
 * stereotype id.
 */
package de.vw.exam.server.bcf.modelling.modul.me;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.multiedit.ASAssignStereotypesModelCTO;
import de.vw.exam.shared.ws1.multiedit.ASElementTO;
import de.vw.exam.shared.ws1.multiedit.ASStereotypeTO;
import de.vw.exam.shared.ws1.multiedit.MultiEditMeta;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AssignedStereotypesCTOAssembler extends ElementTOAssembler {

    /**
     * Created once per assembler, so its cache persists across calls to assemble.
     */
    private ASStereotypeTOAssembler stereotypeAssembler;

    public AssignedStereotypesCTOAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);

        stereotypeAssembler = new ASStereotypeTOAssembler(this.sessionId, hasModelAPI);
    }

    public ASAssignStereotypesModelCTO assemble(List<String> toIDs) {
        List<Long> elementIds = IdUtil.xmlAsPOList0(toIDs);
        // Only visibility is checked here, not read access.
        AuthModelHolder.getAuthModel().checkVisible(elementIds);

        Map<Long, IElement> elements                   = modelAPI.getElementsById(elementIds);
        // Maps element id to its assigned stereotype ids; for an element without an entry, get
        // returns null and getStereotypes yields an empty collection.
        Map<Long, List<Long>>  assignedStereotypeMap = buildRelationMap(elementIds);
        Set<Long>              allIds                  = new HashSet<>();
        EnumSet<ElementKind>   elementKinds            = EnumSet.noneOf(ElementKind.class);

        allIds.addAll(elementIds);

        // collect possible stereotypes we can assign to all elements
        for (Long elementId : elementIds) {
            IElement po = elements.get(elementId);

            po.getVersion();
            elementKinds.add(po.getElementKind());
        }

        // Has to run before the per-element loop so possible stereotypes are cached first and
        // later lookups reuse those same objects.
        stereotypeAssembler.initPossibleStereotypes(elementKinds);

        for (List<Long> ids : assignedStereotypeMap.values()) {
            allIds.addAll(ids);
        }

        // Visibilities for the elements and all their assigned stereotypes are collected in one
        // batch before any object is filled.
        AuthModelHolder.getAuthModel().collectVisibilities(allIds, null);

        Set<ASStereotypeTO> allAssigned          = new HashSet<>();
        Set<ASStereotypeTO> atLeastOnceAssigned  = new HashSet<>();
        boolean           isfirstIteration = true;

        ASAssignStereotypesModelCTO cto = MultiEditMeta.FACTORY.createASAssignStereotypesModelCTO();

        for (Long elementId : elementIds) {
            IElement po = elements.get(elementId);
            List<Long>      assignedStereotypes = assignedStereotypeMap.get(elementId);

            ASElementTO to = MultiEditMeta.FACTORY.createASElementTO();
            fillElementTO(to, po.getElementKind(), po);
            to.setLockVersion(po.getVersion().getLockv());

            Collection<ASStereotypeTO> stereotypes = stereotypeAssembler.getStereotypes(assignedStereotypes);
            to.getAssignedStereotypes().addAll(stereotypes);
            atLeastOnceAssigned.addAll(stereotypes);

            // The first element seeds the intersection; starting retainAll from an empty set would
            // keep it empty. Example: A has {s1, s2} and B has {s2}, giving union {s1, s2} and
            // intersection {s2}, so s1 is partial.
            if (isfirstIteration) {
                allAssigned.addAll(stereotypes);
                isfirstIteration = false;
            } else {
                // retainAll matches the same cached instances, because getStereotypes returns one
                // object per id.
                allAssigned.retainAll(stereotypes);
            }

            cto.getElements().add(to);
        }

        // Every cached stereotype not assigned to any element is offered, including ones cached
        // only because they were assigned.
        cto.getPossibleStereotypes().addAll(stereotypeAssembler.getMissingStereotypes(atLeastOnceAssigned));

        for (ASStereotypeTO st : atLeastOnceAssigned) {
            if (!allAssigned.contains(st)) {
                // The flag is set on the shared cached instance, so it also shows in every
                // element's list that holds this stereotype.
                st.setPartiallyAssigned(true);
            }
        }

        cto.getAssignedStereotypes().addAll(atLeastOnceAssigned);

        return cto;
    }

    private Map<Long, List<Long>> buildRelationMap(List<Long> elementIds) {
        List<XmElementRelationPO> relations = modelAPI.findRelation(elementIds, null, RelationKind.ASSIGNED_STEREOTYPE);

        // The map is presized to the relation count.
        return IdUtilPO.idAsFrom1ToNMap0(relations, new HashMap<Long, List<Long>>(relations.size()));
    }
}
