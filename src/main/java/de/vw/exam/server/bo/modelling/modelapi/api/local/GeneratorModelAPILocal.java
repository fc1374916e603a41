/*
 * Declares local-only queries on the generator's bookkeeping, each taking a session id first. They
 * count change log entries and missions per processing state, either overall or narrowed to one
 * user or group or one version configuration. They also count sub generator states and look up
 * model inconsistencies. Extending IGeneratorModelAPI, it gives local callers those members
 * through the same reference.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.local;

import de.vw.exam.server.bo.modelling.modelapi.api.IGeneratorModelAPI;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.generatordata.XmModelInconsistencyPO;
import de.vw.exam.server.data.design.po.types.XmProcessingState;
import de.vw.exam.shared.ws1.basetypes.RebuildAllState;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Local view of the generator model API bean (java:global/exam/GeneratorModelAPILocal): sessions
 * for server side clients and the state of the generator's work (change log entries, missions,
 * sub generator states, model inconsistencies).
 */
public interface GeneratorModelAPILocal extends IGeneratorModelAPI {

	/**
	 * @return number of change log entries per processing state
	 */
	Map<XmProcessingState, Long> getNumCLEsPerState(String sessionId);

	/**
	 * @return number of change log entries per processing state, of the user (or group)
	 */
	Map<XmProcessingState, Long> getNumCLEsPerStateForUser(String sessionId, XmAuthUserGroupOrCirclePO user);

	/**
	 * @return number of change log entries per processing state, of the version configuration
	 */
	Map<XmProcessingState, Long> getNumCLEsPerStateForVersionConfig(String sessionId, long versionConfigId);

	/**
	 * @return sub generator to the number of missions per processing state
	 */
	Map<Short, Map<XmProcessingState, Long>> getNumMissionsPerState(String sessionId);

	/**
	 * Same result shape as getNumMissionsPerState (sub generator key to counts per processing
	 * state), narrowed by the user or group argument as getNumCLEsPerStateForUser is.
	 */
	Map<Short, Map<XmProcessingState, Long>> getNumMissionsPerStateForUser(String sessionId,
			XmAuthUserGroupOrCirclePO user);

	/**
	 * Same result shape as getNumMissionsPerState, narrowed by the version configuration id as
	 * getNumCLEsPerStateForVersionConfig is.
	 */
	Map<Short, Map<XmProcessingState, Long>> getNumMissionsPerStateForVersionConfig(String sessionId,
			long versionConfigId);

	/**
	 * @return number of change log entries not yet processed
	 */
	int getNumUnprocessedCLEs(String sessionId);

	/**
	 * Count of unprocessed change log entries, narrowed by the user or group argument.
	 */
	int getNumUnprocessedCLEsForUser(String sessionId, XmAuthUserGroupOrCirclePO user);

	/**
	 * Count of unprocessed change log entries, narrowed by the version configuration id.
	 */
	int getNumUnprocessedCLEsForVersionConfig(String sessionId, long versionConfigId);

	/**
	 * @param states the rebuild-all states counted
	 * @param onlyVisibleConfigs whether only configurations visible to the caller count
	 * @return sub generator to the number of sub generator states per rebuild-all state
	 */
	Map<Short, Map<RebuildAllState, Long>> getNumSubGeneratorStatePOsPerRebuildAllStateAndSubGenerator(
			String sessionId, Collection<RebuildAllState> states, boolean onlyVisibleConfigs);

	/**
	 * @return per sub generator, whether some version configuration lacks its sub generator state
	 */
	Map<Short, Boolean> existsVersionConfigWithMissingSubGeneratorStatePOs(String sessionId,
			Collection<Short> subGenerators);

	/**
	 * @return the model inconsistencies by id
	 */
	Map<Long, XmModelInconsistencyPO> findModelInconsistenciesById(String sessionId, List<Long> ids);

	/**
	 * @param maxResults maximal number of results
	 * @param userName full name of the user whose problems are listed
	 * @return inconsistency id to element id, of the inconsistencies the user is responsible for
	 */
	Map<Long, Long> getAllModelInconsistencyIDsIncludingElementId(String sessionId, int maxResults,
			String userName);
}
