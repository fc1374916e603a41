package de.vw.exam.server.bo.modelling.modelapi.api.local;

import de.vw.exam.server.bo.modelling.modelapi.api.IRefactorModelAPI;

/**
 * Local view of the refactor model API bean (java:global/exam/RefactorModelAPILocal).
 */
public interface RefactorModelAPILocal extends IRefactorModelAPI {
	// all members are those of IRefactorModelAPI
}
