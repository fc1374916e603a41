/*
 * Declares soft locking of elements: acquire, refresh, isLocked and release all take a session id
 * and element ids and answer with a list of LockedObjectTO values.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;

import java.util.List;

/**
 * Local view of {@code modul.softlock.SoftlockSessionFacade}: the operations its clients call.
 */
public interface SoftlockLocal {

	List<LockedObjectTO> acquire(String sessionId, List<String> elements);

	List<LockedObjectTO> refresh(String sessionId, List<String> elements);

	List<LockedObjectTO> isLocked(String sessionId, List<String> elements);

	List<LockedObjectTO> release(String sessionId, List<String> elements);
}
