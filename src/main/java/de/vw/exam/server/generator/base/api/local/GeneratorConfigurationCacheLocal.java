package de.vw.exam.server.generator.base.api.local;

import de.vw.exam.server.data.design.po.types.IdSubGenerator;
import de.vw.exam.server.shared.common.problem.IProblemMetadata;
import de.vw.exam.shared.ws1.basetypes.RebuildAllState;

import java.util.Collection;
import java.util.Map;

import javax.naming.NamingException;

/**
 * Local view of the generator's configuration (a separate deployment, bound at
 * <code>java:global/exam/GeneratorConfigurationCacheLocal</code> when present).
 */
public interface GeneratorConfigurationCacheLocal {

	/**
	 * @return the metadata of all problems the generator reports
	 */
	IProblemMetadata[] getAllProblemMetadata();

	/**
	 * @return ids of the deployed sub generators
	 * @throws NamingException
	 *             if the sub generators cannot be looked up
	 */
	Collection<Short> getDeployedSubGeneratorIDs() throws NamingException;

	/**
	 * @param subGeneratorId
	 *            a deployed sub generator
	 * @return its name
	 */
	String getDeployedSubGeneratorName(Short subGeneratorId);

	/**
	 * @param versionConfigId
	 *            a model configuration
	 * @param subGeneratorIds
	 *            sub generators
	 * @return the RebuildAll tasks of the configuration for the sub generators, with their states
	 */
	Map<IdSubGenerator, RebuildAllState> getRebuildAllTaskIdsAndRebuildAllStates(long versionConfigId,
			Collection<Short> subGeneratorIds);
}
