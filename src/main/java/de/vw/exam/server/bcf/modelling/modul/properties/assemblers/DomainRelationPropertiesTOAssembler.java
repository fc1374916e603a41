/*
 * Turns loaded domain relations into transfer objects for a properties view, reading three lookup
 * maps and the edited domain id that the add and use methods fill beforehand. Outgoing relations
 * become one item each, carrying the min and max baseline pickers found by relation id and the
 * target domain found by its persistent id. Incoming relations only list the referencing domains
 * and are never writeable. The resulting list is bundled into a RelationPropertiesCTO, which
 * assembleRefContext can then wrap as the resident of a new reference context.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmModelDomainRelationPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.IdVersionRelation;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.properties.DomainRelationItemTO;
import de.vw.exam.shared.ws1.properties.DomainRelationTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.RelationPropertiesCTO;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds domain-relation property TOs from lookup state that must be loaded first: useDomain for
 * the edited domain, addReferencedDomains for every domain a relation may point to and addPicker
 * for the baselines a relation's limits name.
 */
public class DomainRelationPropertiesTOAssembler {

    /**
     * Keyed by the persistent Long id of each browser element; a lookup for an id that was never
     * added returns null.
     */
    private Map<Long, BrowserElementTO> referencedDomains = new HashMap<Long, BrowserElementTO>();
    private Map<IdVersionRelation, XmVersionPickerPO> minPickers = new HashMap<IdVersionRelation, XmVersionPickerPO>();
    private Map<IdVersionRelation, XmVersionPickerPO> maxPickers = new HashMap<IdVersionRelation, XmVersionPickerPO>();
    /**
     * Stays null until useDomain is called, and is only read by the write-right check for outgoing
     * relations.
     */
    private Long domainId;

    public void useDomain(Long domId) {
        this.domainId = domId;
    }

    public void addReferencedDomains(Collection<BrowserElementTO> domains) {
        for (BrowserElementTO elem : domains) {
            // The TO id is converted to the Long form that the assemble methods look up with; a
            // later element with the same id replaces the earlier one.
            Long elemId = IdUtil.asPO(elem.getId());
            referencedDomains.put(elemId, elem);
        }
    }

    /**
     * Registers the picker as the min and/or max baseline of the relation with this id.
     */
    public void addPicker(IdVersionRelation relationId, XmVersionPickerPO picker, boolean isMin, boolean isMax) {
        // Both flags may be true, so one picker can serve as both bounds; a second call for the
        // same relation id replaces the earlier picker.
        if (isMin) {
            minPickers.put(relationId, picker);
        }
        if (isMax) {
            maxPickers.put(relationId, picker);
        }
    }

    public RefContextTO assembleRefContext(RelationPropertiesCTO relationProperties) {
        RefContextTO refContext = AnyEditorMeta.FACTORY.createRefContextTO();
        // Relies on the CTO already having a context, as assembleRelationPropertiesCTO sets one;
        // that context's pool is emptied before the CTO becomes resident.
        relationProperties.getContext().getContainedElementsPool().clear();
        refContext.setContextResident(relationProperties);
        return refContext;
    }

    public RelationPropertiesCTO assembleRelationPropertiesCTO(List<DomainRelationTO> relations) {

        RelationPropertiesCTO result = PropertiesMeta.FACTORY.createRelationPropertiesCTO();

        result.getRelations().addAll(relations);

        // A fresh, empty context is set so that assembleRefContext can later clear its pool.
        result.setContext(AnyEditorMeta.FACTORY.createRefContextTO());
        return result;

    }

    public DomainRelationTO assembleIncomingDomainRelationTO(List<Long> referencingDomainIds) {
        DomainRelationTO result = PropertiesMeta.FACTORY.createDomainRelationTO();
        result.setIncoming(true);
        result.setRelation(RelationshipKind.DEPENDENCY);
        // Incoming relations are always read-only, whatever the caller's rights.
        result.setWriteable(false);

        for (Long domId : referencingDomainIds) {
            // An id missing from referencedDomains adds a null entry to the list.
            result.getReferenced().add(referencedDomains.get(domId));
        }

        return result;
    }

    public DomainRelationTO assembleOutgoingDomainRelationTO(List<XmModelDomainRelationPO> relations) {

        DomainRelationTO result = PropertiesMeta.FACTORY.createDomainRelationTO();
        result.setIncoming(false);
        result.setRelation(RelationshipKind.DEPENDENCY);
        // Write access is checked for the edited domain, so useDomain must be called before this
        // method.
        result.setWriteable(AuthModelHolder.getAuthAccess().hasWriteRight(domainId));

        for (XmModelDomainRelationPO r : relations) {

            DomainRelationItemTO relItem = PropertiesMeta.FACTORY.createDomainRelationItemTO();

            // A relation with no registered picker gets null here, which fillItem turns into an
            // empty baseline name.
            XmVersionPickerPO minPicker = minPickers.get(r.getId());
            XmVersionPickerPO maxPicker = maxPickers.get(r.getId());

            // The target's key is derived from the relation itself and must match the key built in
            // addReferencedDomains, otherwise the item's referenced domain is null.
            BrowserElementTO referencedDomain = referencedDomains.get(IdUtilPO.toAsPO(r));

            fillItem(relItem, minPicker, maxPicker, referencedDomain);
            result.getReferencedDomains().add(relItem);
        }

        return result;
    }

    private static void fillItem(DomainRelationItemTO item, XmVersionPickerPO minPicker, XmVersionPickerPO maxPicker,
            BrowserElementTO target) {

        item.setMinBaselineId(IdUtilPO.asXML(minPicker));
        // A missing picker yields an empty name rather than null.
        item.setMinBaselineName(minPicker == null ? "" : minPicker.getName());
        item.setMaxBaselineId(IdUtilPO.asXML(maxPicker));
        item.setMaxBaselineName(maxPicker == null ? "" : maxPicker.getName());
        item.setReferenced(target);
    }

}
