package de.vw.exam.server.bo.modelling.modelapi.api.local;

import de.vw.exam.server.bo.modelling.modelapi.api.IChangeModelAPI;

/**
 * Local view of the change model API bean (java:global/exam/ChangeModelAPILocal).
 */
public interface ChangeModelAPILocal extends IChangeModelAPI {
	// all members are those of IChangeModelAPI
}
