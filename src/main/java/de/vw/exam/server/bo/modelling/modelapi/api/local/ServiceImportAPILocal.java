package de.vw.exam.server.bo.modelling.modelapi.api.local;

import de.vw.exam.server.bo.modelling.modelapi.api.ServiceImportInfos;

/**
 * Local view of the service import bean (java:global/exam/ServiceImportAPILocal).
 */
public interface ServiceImportAPILocal {

	/**
	 * Imports the services described by the infos.
	 *
	 * @param sessionId session with model
	 * @param infos what to import and where
	 */
	void run(String sessionId, ServiceImportInfos infos);
}
