package de.vw.exam.server.generator.base.api.local;

import de.vw.exam.server.generator.base.api.RebuildAllMode;
import de.vw.exam.server.generator.base.api.jmx.ModelConfigRebuildAllInfo;

import java.util.Calendar;
import java.util.Collection;
import java.util.Set;

/**
 * Local view of the host generator (a separate deployment, bound at
 * <code>java:global/exam/RebuildAllHostLocal</code> when present): runs RebuildAlls and processes
 * the change log entries the model server writes.
 */
public interface RebuildAllHostLocal {

	/**
	 * Schedules a RebuildAll for one model configuration.
	 *
	 * @param sessionId
	 *            session id with model
	 * @param configId
	 *            id of the model configuration
	 * @param subGeneratorIds
	 *            the sub generators that rebuild
	 * @param mode
	 *            how pickers are treated
	 * @param startTime
	 *            when to start
	 */
	void startRebuildAllForModelConfig(String sessionId, Long configId, Collection<Short> subGeneratorIds,
			RebuildAllMode mode, Calendar startTime);

	/**
	 * Schedules a RebuildAll for several model configurations.
	 *
	 * @param sessionId
	 *            session id with model
	 * @param configIds
	 *            ids of the model configurations
	 * @param subGeneratorIds
	 *            the sub generators that rebuild
	 * @param mode
	 *            how pickers are treated
	 * @param startTime
	 *            when to start
	 */
	void startRebuildAllForModelConfigs(String sessionId, Collection<Long> configIds,
			Collection<Short> subGeneratorIds, RebuildAllMode mode, Calendar startTime);

	/**
	 * @param modelId
	 *            the model
	 * @param configIds
	 *            ids of model configurations
	 * @return those of the configurations that need a RebuildAll
	 */
	Set<Long> getRequiredRebuildAlls(String modelId, Set<Long> configIds);

	/**
	 * @param modelId
	 *            the model
	 * @return the scheduled RebuildAlls of the model
	 */
	Set<ModelConfigRebuildAllInfo> getScheduledRebuildAlls(String modelId);

	/**
	 * Tells the generator that a transaction wrote new change log entries into the model, so it
	 * processes them now (see {@code NotifyGeneratorInterceptor}).
	 *
	 * @param modelId
	 *            the model
	 */
	void processChangeLogEntries(String modelId);
}
