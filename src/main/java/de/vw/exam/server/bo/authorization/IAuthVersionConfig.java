package de.vw.exam.server.bo.authorization;

import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;

/**
 * Authorization of version configurations.
 */
public interface IAuthVersionConfig {

	/**
	 * @param config a model or release configuration
	 * @return whether the current user may work with the configuration: for a model
	 *         configuration a visible right on it, for a release configuration the visibility of
	 *         its test suite
	 */
	boolean isUsable(XmVersionConfigPO config);
}
