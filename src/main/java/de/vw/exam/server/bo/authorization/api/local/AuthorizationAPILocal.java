package de.vw.exam.server.bo.authorization.api.local;

import de.vw.exam.server.bo.authorization.api.IAuthorizationAPI;

/**
 * Local view of the authorization API bean (bound as java:global/exam/AuthorizationAPILocal).
 */
public interface AuthorizationAPILocal extends IAuthorizationAPI {
	// all members are those of IAuthorizationAPI
}
