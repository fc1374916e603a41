/*
 * Builds one RefContextTO per event mapping for the editor. After a read check on the requested
 * ids, each mapping is deserialized and its referenced events and short names are loaded in bulk.
 * These are passed through collectVisibilities, and each mapped entry becomes a TO holding an
 * event TO and an optional short-name TO. Those TOs are then also added to the context's
 * contained-elements pool. The events and shortnames fields are replaced per mapping by
 * assembleCTO and read by assembleMappedEventTO, so the two calls must run in that order.
 */
package de.vw.exam.server.bcf.modelling.modul.em;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.so.em.EMEventMappingSO;
import de.vw.exam.server.data.design.so.em.EMMappedEventSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.EventTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.base.ShortnameTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.evtmapping.EMEventMappingCTO;
import de.vw.exam.shared.ws1.evtmapping.EMMappedEventTO;
import de.vw.exam.shared.ws1.evtmapping.EvtMappingMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;

/**
 * Loads the EventMappings
 */
public class EventMappingRefContextTOAssembler extends LockedObjectTOAssembler {
    /**
     * Events of the mapping currently being assembled, keyed by PO id; replaced on every
     * assembleCTO call.
     */
    private Map<Long, IElement> events;

    private Map<Long, IElement> shortnames;

    public EventMappingRefContextTOAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
    }

    /**
     * Results follow the iteration order of the map from getElementsById, not necessarily the
     * order of elementIds. Ids absent from that map produce no entry.
     */
    public List<RefContextTO> assemble(List<Long> elementIds) {
        List<RefContextTO> response = new ArrayList<RefContextTO>();

        AuthModelHolder.getAuthModel().checkReadable(elementIds);

        Map<Long, IElement> eventMappingPOs = modelAPI.getElementsById(elementIds, ElementKind.EVENT_MAPPING, true);

        for (Map.Entry<Long, IElement> entry : eventMappingPOs.entrySet()) {
            Long id = entry.getKey();
            XmElementDetailPO element = entry.getValue().getDetail();
            IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, id);

            RefContextTO refContextTO = AnyEditorMeta.FACTORY.createRefContextTO();
            EMEventMappingSO mappingsDeserialized = SOGetterSetter.getEventMappingSO(fullName, element);
            // The mapping's value id becomes the CTO's XML id, while the map key, the element id,
            // feeds the full-name fetcher.
            long eventMappingId = IdUtilPO.asVAL(element);
            EMEventMappingCTO eventMappingCTO = assembleCTO(mappingsDeserialized, eventMappingId);
            fillEditableElementTOOnLoad(eventMappingCTO, ElementKind.EVENT_MAPPING, entry.getValue(), true);
            refContextTO.setContextResident(eventMappingCTO);

            // Must run after assembleCTO, because it reads the event and short-name TOs from the
            // finished CTO.
            assembleReferredElements(eventMappingCTO, refContextTO);

            response.add(refContextTO);
        }

        return response;
    }

    private static void assembleReferredElements(EMEventMappingCTO eventMappingCTO, RefContextTO refContextTO) {
        EList<ModelElementTO> pool = refContextTO.getContainedElementsPool();

        for (EMMappedEventTO mappedEventTO : eventMappingCTO.getEvents()) {

            pool.add(mappedEventTO.getEvent());
            // Each mapped event adds its event and, if it has one, its short name.
            if (mappedEventTO.getShortName() != null) {
                pool.add(mappedEventTO.getShortName());
            }
        }
    }

    private EMEventMappingCTO assembleCTO(EMEventMappingSO mappingsDeserialized, long eventMappingId) {
        EMEventMappingCTO response = EvtMappingMeta.FACTORY.createEMEventMappingCTO();

        response.setId(IdUtil.asXML(eventMappingId));

        // Sets collapse repeated ids, so an event or short name shared by several entries is
        // fetched once.
        Set<Long> eventPOIds = new HashSet<Long>();
        Set<Long> shortnamePOIds = new HashSet<Long>();

        List<EMMappedEventSO> mappedEventSOs = mappingsDeserialized.getEvents();
        for (EMMappedEventSO mappedEventSO : mappedEventSOs) {
            eventPOIds.add(IdUtil.asPO(mappedEventSO.getEventId()));
            String shortNameId = mappedEventSO.getShortNameId();
            // An empty short-name id means the entry has no short name. The id must not be null,
            // since isEmpty is called on it.
            if (!shortNameId.isEmpty()) {
                shortnamePOIds.add(IdUtil.asPO(shortNameId));
            }
        }

        events = modelAPI.getElementsById(eventPOIds, ElementKind.EVENT, false);
        shortnames = modelAPI.getElementsById(shortnamePOIds, ElementKind.SHORT_NAME, false);

        // Events and short names are merged into one map so visibilities are collected in a single
        // call; the capacity is the total id count.
        Map<Long, IElement> both = new HashMap<Long, IElement>(eventPOIds.size() + shortnamePOIds.size());
        both.putAll(events);
        both.putAll(shortnames);

        AuthModelHolder.getAuthModel().collectVisibilities(both.keySet(), both);

        // A second pass over the same SO list keeps the TOs in SO order, now that every lookup map
        // is filled.
        for (EMMappedEventSO mappedEventSO : mappedEventSOs) {
            EMMappedEventTO mappedEventTO = assembleMappedEventTO(mappedEventSO);
            response.getEvents().add(mappedEventTO);
        }

        return response;
    }

    private EMMappedEventTO assembleMappedEventTO(EMMappedEventSO mappedEventSO) {
        EMMappedEventTO response = EvtMappingMeta.FACTORY.createEMMappedEventTO();

        EventTO eventTO = BaseMeta.FACTORY.createEventTO();
        // Relies on assembleCTO having loaded each event referenced by this mapping into events.
        IElement event = events.get(IdUtil.asPO(mappedEventSO.getEventId()));
        fillElementTO(eventTO, event.getElementKind(), event);
        response.setEvent(eventTO);
        response.setExternalEvent(mappedEventSO.getExternalEvent());
        String shortNameId = mappedEventSO.getShortNameId();
        if (!shortNameId.isEmpty()) {
            ShortnameTO shortnameTO = BaseMeta.FACTORY.createShortnameTO();
            IElement shortname = shortnames.get(IdUtil.asPO(shortNameId));
            fillElementTO(shortnameTO, shortname.getElementKind(), shortname);
            response.setShortName(shortnameTO);
        }
        // The short-name string is copied whether or not a short-name id exists.
        response.setShortNameString(mappedEventSO.getShortNameString());
        return response;
    }

}
