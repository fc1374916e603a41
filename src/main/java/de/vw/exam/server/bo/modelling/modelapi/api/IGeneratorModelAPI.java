package de.vw.exam.server.bo.modelling.modelapi.api;

/**
 * Sessions for server side clients (generator, scheduled imports).
 */
public interface IGeneratorModelAPI {

	/**
	 * Opens a session for the user on the model.
	 *
	 * @param modelId the model
	 * @param userName the user (created at its first login)
	 * @param userDomain the user's domain (e.g. SYSTEM for the server's own users)
	 * @param locale the user's locale
	 * @param umId id of the user management session
	 * @return the session id with model
	 */
	String login(String modelId, String userName, String userDomain, String locale, String umId);

	/**
	 * Closes the session.
	 *
	 * @param sessionIdWithModel the id returned by login
	 */
	void logout(String sessionIdWithModel);
}
