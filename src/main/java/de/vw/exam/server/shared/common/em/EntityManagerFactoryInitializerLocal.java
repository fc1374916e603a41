package de.vw.exam.server.shared.common.em;

import java.util.Collection;

/**
 * Local view of the bean that gives access to the entity managers of the models; bound at
 * <code>java:global/exam/EntityManagerFactoryInitializerLocal</code>.
 */
public interface EntityManagerFactoryInitializerLocal {

	/**
	 * @param modelIdWithSessionId
	 *            a session id with model or a plain model id
	 * @return the entity manager provider of the model
	 */
	IExamEntityManagerProvider getExamEntityManagerProviderInstance(String modelIdWithSessionId);

	/**
	 * @return the ids of all models configured for this server
	 */
	Collection<String> getAllModelIDs();
}
