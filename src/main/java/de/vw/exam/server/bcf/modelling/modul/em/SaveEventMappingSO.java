/*
 * Converts event-mapping CTOs sent by the client back into SOs for SaveSOBase to store. Each CTO
 * gets a fresh SO whose mapped events are built from its TO entries and collected in a shared map
 * keyed by event id, which is cleared per mapping. Keying by event id means a later entry for the
 * same event replaces an earlier one. The SO's event order follows HashMap iteration, not the
 * client's order.
 */
package de.vw.exam.server.bcf.modelling.modul.em;

import de.vw.exam.server.bcf.modelling.modul.SaveSOBase;
import de.vw.exam.server.bo.modelling.modelapi.api.HasChangeModelAPI;
import de.vw.exam.server.data.design.so.em.EMEventMappingSO;
import de.vw.exam.server.data.design.so.em.EMMappedEventSO;
import de.vw.exam.server.data.design.so.em.EmMeta;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.evtmapping.EMEventMappingCTO;
import de.vw.exam.shared.ws1.evtmapping.EMMappedEventTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;

public class SaveEventMappingSO extends SaveSOBase<EMEventMappingCTO, EMEventMappingSO> {

    /**
     * Scratch map shared by assembleEventMappingSO and assembleMappedEventSOs; it holds data only
     * while one mapping is being assembled.
     */
    private Map<String, EMMappedEventSO> mappedEventSOMap = new HashMap<String, EMMappedEventSO>();
    
    public SaveEventMappingSO(String sessionId, HasChangeModelAPI hasChangeModelAPI) {
        super(sessionId, ElementKind.EVENT_MAPPING, ElementKind.EVENT_MAPPING.getSingleton(), hasChangeModelAPI);
    }

    @Override
    public List<EMEventMappingSO> convert(List<EMEventMappingCTO> eventMappings) {
        List<EMEventMappingSO> eventMappingSOs = new ArrayList<EMEventMappingSO>(); 

        for (EMEventMappingCTO emCTO : eventMappings) {
            eventMappingSOs.add(assembleEventMappingSO(emCTO));
        }
        
        return eventMappingSOs;
    }

    private EMEventMappingSO assembleEventMappingSO(EMEventMappingCTO emCTO) {
        EMEventMappingSO eventMappingSO = EmMeta.FACTORY.createEMEventMappingSO();
        // Clearing first keeps the previous mapping's entries out of this one.
        mappedEventSOMap.clear();
        assembleMappedEventSOs(emCTO.getEvents());
        eventMappingSO.getEvents().addAll(mappedEventSOMap.values());
        return eventMappingSO;
    }

    private void assembleMappedEventSOs(EList<EMMappedEventTO> mappedEventTOs) {
        for (EMMappedEventTO mappedEventTO : mappedEventTOs) {
            EMMappedEventSO mappedEventSO = EmMeta.FACTORY.createEMMappedEventSO();

            mappedEventSO.setEventId(mappedEventTO.getEvent().getId());
            mappedEventSO.setExternalEvent(mappedEventTO.getExternalEvent());
            mappedEventSO.setShortNameString(mappedEventTO.getShortNameString());
            // Without a short-name TO, no short-name id is set on the SO.
            if (mappedEventTO.getShortName() != null) {
                mappedEventSO.setShortNameId(mappedEventTO.getShortName().getId());
            }
            // For example, two TOs with event id E and external events X, then Y, leave only the Y
            // entry.
            mappedEventSOMap.put(mappedEventSO.getEventId(), mappedEventSO);
        }
    }
}
