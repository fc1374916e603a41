/*
 * Answers whether a version configuration may be used in one session. Lookup by id comes first;
 * for a PO, a release configuration without a test suite is rejected before the version
 * configuration API is asked about visibility. Both calls use the session id and the API stored at
 * construction.
 */
package de.vw.exam.server.bo.authorization.impl;

import de.vw.exam.server.bo.authorization.IAuthVersionConfig;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;

/**
 * Decides whether the current user may use version configurations.
 */
public class AuthVersionConfig implements IAuthVersionConfig {

	private final String sessionId;

	private final IVersionConfigAPI versionConfigAPI;

	/**
	 * @param sessionId session id with model
	 * @param modelAPI the model API of the caller (the rights are read through the version
	 *            configuration API)
	 * @param versionConfigAPI the version configuration API
	 */
	public AuthVersionConfig(final String sessionId, final IModelAPI modelAPI, final IVersionConfigAPI versionConfigAPI) {
		this.sessionId = sessionId;
		this.versionConfigAPI = versionConfigAPI;
	}

	/**
	 * @param configId id of a version configuration
	 * @return whether the configuration exists and the current user may work with it
	 */
	public boolean isUsable(final Long configId) {
		final XmVersionConfigPO config = versionConfigAPI.findVersionConfig(sessionId, configId);
		// A missing configuration yields false without any visibility check, so the PO overload
		// never receives null.
		return config != null && isUsable(config);
	}

	@Override
	public boolean isUsable(final XmVersionConfigPO config) {
		// A release configuration with no test suite is refused outright, without a visibility
		// lookup.
		if (VersionConfigKind.RELEASE_CONFIG == config.getConfigKind() && config.getTestSuiteId() == null) {
			return false;
		}
		// a release configuration through the visibility of its test suite
		return versionConfigAPI.isVisibleConfig(sessionId, Long.valueOf(config.getId()), false);
	}
}
