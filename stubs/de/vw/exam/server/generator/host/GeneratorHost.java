// Stand-in for the host generator, a separate deployment of the full product that is not part of this module.
package de.vw.exam.server.generator.host;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.po.types.IdSubGenerator;
import de.vw.exam.server.data.design.po.types.XmProcessingState;
import de.vw.exam.server.generator.base.api.RebuildAllMode;
import de.vw.exam.server.generator.base.api.StandardSubGeneratorId;
import de.vw.exam.server.generator.base.api.jmx.ModelConfigRebuildAllInfo;
import de.vw.exam.server.generator.base.api.local.GeneratorConfigurationCacheLocal;
import de.vw.exam.server.generator.base.api.local.RebuildAllHostLocal;
import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.problem.IProblemMetadata;
import de.vw.exam.shared.ws1.basetypes.RebuildAllState;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.EJBs;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * The host generator as this module sees it, bound at <code>java:global/exam/RebuildAllHostLocal</code>
 * and <code>java:global/exam/GeneratorConfigurationCacheLocal</code>: one deployed sub generator; the
 * RebuildAlls started for a model configuration are kept (scheduled while the module runs, as this
 * stand-in generates no code), a configuration without one requires one; the change log entries of
 * a model are consumed when the generator is told of them. It writes no problems and has no problem
 * metadata.
 */
@Singleton(name = "GeneratorHost")
@Local({ RebuildAllHostLocal.class, GeneratorConfigurationCacheLocal.class })
@EJBs({
		@EJB(name = "java:global/exam/RebuildAllHostLocal", beanInterface = RebuildAllHostLocal.class, beanName = "GeneratorHost"),
		@EJB(name = "java:global/exam/GeneratorConfigurationCacheLocal", beanInterface = GeneratorConfigurationCacheLocal.class, beanName = "GeneratorHost") })
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class GeneratorHost implements RebuildAllHostLocal, GeneratorConfigurationCacheLocal {

	/** the deployed sub generator */
	private static final Short SUB_GENERATOR = Short.valueOf(StandardSubGeneratorId.PYTHON_CODE_GENERATOR.getShortValue());

	private static final String SUB_GENERATOR_NAME = "Python Code Generator"; //$NON-NLS-1$

	/** the started RebuildAlls by model and configuration */
	private final Map<String, Map<Long, RebuildAll>> rebuildAlls = new ConcurrentHashMap<>();

	/** A started RebuildAll of a model configuration, for its sub generators. */
	private record RebuildAll(ModelConfigRebuildAllInfo info, Set<Short> subGeneratorIds) {
	}

	private Map<Long, RebuildAll> rebuildAllsOf(final String modelId) {
		return this.rebuildAlls.computeIfAbsent(modelId, k -> new ConcurrentHashMap<>());
	}

	@Override
	public void startRebuildAllForModelConfig(final String sessionId, final Long configId,
			final Collection<Short> subGeneratorIds, final RebuildAllMode mode, final Calendar startTime) {
		final String modelId = ModelAndSessionId.getModelName(sessionId);
		rebuildAllsOf(modelId).put(configId, new RebuildAll(new ModelConfigRebuildAllInfo(modelId, configId, startTime),
				new HashSet<>(subGeneratorIds)));
	}

	@Override
	public void startRebuildAllForModelConfigs(final String sessionId, final Collection<Long> configIds,
			final Collection<Short> subGeneratorIds, final RebuildAllMode mode, final Calendar startTime) {
		for (final Long configId : configIds) {
			startRebuildAllForModelConfig(sessionId, configId, subGeneratorIds, mode, startTime);
		}
	}

	@Override
	public Set<Long> getRequiredRebuildAlls(final String modelId, final Set<Long> configIds) {
		final Set<Long> required = new HashSet<>(configIds);
		required.removeAll(rebuildAllsOf(modelId).keySet());
		return required;
	}

	@Override
	public Set<ModelConfigRebuildAllInfo> getScheduledRebuildAlls(final String modelId) {
		final Set<ModelConfigRebuildAllInfo> scheduled = new HashSet<>();
		for (final RebuildAll rebuildAll : rebuildAllsOf(modelId).values()) {
			scheduled.add(rebuildAll.info());
		}
		return scheduled;
	}

	/**
	 * Consumes the model's change log entries that wait for the generator; failed ones stay.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
	public void processChangeLogEntries(final String modelId) {
		ExamEntityManagerProvider.getInstance(modelId).getCurrentEntityManager()
				.createQuery("DELETE FROM XmChangeLogEntryPO C WHERE C.statusImpl IS NULL OR C.statusImpl <> :failed") //$NON-NLS-1$
				.setParameter("failed", XmProcessingState.FAILED.getLiteral()).executeUpdate(); //$NON-NLS-1$
	}

	@Override
	public IProblemMetadata[] getAllProblemMetadata() {
		return new IProblemMetadata[0];
	}

	@Override
	public Collection<Short> getDeployedSubGeneratorIDs() {
		return Collections.singletonList(SUB_GENERATOR);
	}

	@Override
	public String getDeployedSubGeneratorName(final Short subGeneratorId) {
		return SUB_GENERATOR.equals(subGeneratorId) ? SUB_GENERATOR_NAME : null;
	}

	/**
	 * The configuration (of the caller's model) is being rebuilt by the sub generators its
	 * RebuildAll names; for the others it requires a RebuildAll.
	 */
	@Override
	public Map<IdSubGenerator, RebuildAllState> getRebuildAllTaskIdsAndRebuildAllStates(final long versionConfigId,
			final Collection<Short> subGeneratorIds) {
		final RebuildAll rebuildAll = rebuildAllsOf(CallerContext.getCurrentModelName()).get(Long.valueOf(versionConfigId));
		final Map<IdSubGenerator, RebuildAllState> states = new LinkedHashMap<>();
		for (final Short subGeneratorId : subGeneratorIds) {
			states.put(new IdSubGenerator(versionConfigId, subGeneratorId.shortValue()),
					rebuildAll != null && rebuildAll.subGeneratorIds().contains(subGeneratorId) ? RebuildAllState.PROCESSING
							: RebuildAllState.REQUIRED);
		}
		return states;
	}
}
