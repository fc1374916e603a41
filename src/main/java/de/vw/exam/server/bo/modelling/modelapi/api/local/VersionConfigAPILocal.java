package de.vw.exam.server.bo.modelling.modelapi.api.local;

import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;

/**
 * Local view of the version configuration API bean (bound as
 * java:global/exam/VersionConfigAPILocal).
 */
public interface VersionConfigAPILocal extends IVersionConfigAPI {
	// all members are those of IVersionConfigAPI
}
