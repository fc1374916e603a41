package de.vw.exam.server.bo.modelling.modelapi.api;

/**
 * Sessions for server side clients (generator, scheduled imports).
 */
public interface IGeneratorModelAPI {

	/**
	 * Opens a session for the user on the model.
	 *
	 * @param modelId the model
	 * @param clientName name of the client application
	 * @param userName the user
	 * @param locale the user's locale
	 * @param umId id of the user management session
	 * @return the session id with model
	 */
	String login(String modelId, String clientName, String userName, String locale, String umId);

	/**
	 * Closes the session.
	 *
	 * @param sessionIdWithModel the id returned by login
	 */
	void logout(String sessionIdWithModel);
}
