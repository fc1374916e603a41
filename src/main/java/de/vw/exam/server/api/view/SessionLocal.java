/*
 * Declares session handling: login returns an XmLoginSessionTO, and refreshing, switching the
 * configuration by UUID and logging out all take the session id.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.model.XmLoginSessionTO;

/**
 * Local view of {@code modul.session.SessionSessionFacade}: the operations its clients call.
 */
public interface SessionLocal {

	XmLoginSessionTO refreshSession(String sessionId);

	void logout(String sessionId);

	XmLoginSessionTO login(String modelName, String userName, String userDomain, String locale, String clientUuid, String configUUID);

	XmLoginSessionTO setConfiguration(String sessionId, String configUUID);
}
