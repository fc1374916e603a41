package de.vw.exam.server.bo.modelling.modelapi.api.local;

import de.vw.exam.server.bo.modelling.modelapi.api.IImportModelAPI;

/**
 * Local view of the model import bean (java:global/exam/ImportModelAPILocal).
 */
public interface ImportModelAPILocal extends IImportModelAPI {
	// all members are those of IImportModelAPI
}
