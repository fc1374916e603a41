package de.vw.exam.server.bo.modelling.modelapi.api.local;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;

/**
 * Local view of the model API beans (bound as java:global/exam/ModelAPILocal and, for streaming
 * readers that clear their entity manager between parts, java:global/exam/ModelAPILocalStream).
 */
public interface ModelAPILocal extends IModelAPI {
	// all members are those of IModelAPI
}
