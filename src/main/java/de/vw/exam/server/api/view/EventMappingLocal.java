/*
 * Declares batch load and save of event mappings. Load takes ids and returns RefContextTO values;
 * save takes EMEventMappingCTO values and returns LockedObjectTO values.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.evtmapping.EMEventMappingCTO;

import java.util.List;

/**
 * Local view of {@code modul.em.EventMappingSessionFacade}: the operations its clients call.
 */
public interface EventMappingLocal {

	List<RefContextTO> load(String sessionId, List<String> eventMappingId);

	List<LockedObjectTO> save(String sessionId, List<EMEventMappingCTO> eventMappings);
}
