/*
 * Exposes server administration over JMX: the bean registers itself as an MXBean under the name
 * "Server" after construction and unregisters before destruction. Model import and repair requests
 * have their comma-separated step or function lists split and are handed to the two timer beans,
 * while maintenance schedule and cache requests go to the maintenance bean. Per-model maintenance
 * schedule operations run in their own new transaction, and the multi-model variants call them
 * through the EJB business object, collect the ids of failed models and throw a single JMX
 * exception at the end. The "all models" variants take their ids from the EMF initializer, and
 * runtime failures are handed to MBeanUtil to become JMX runtime exceptions.
 */
package de.vw.exam.server.bcf.modelling.admin.mbean.impl;

import com.actimem.jmx.metadata.AnnotatedStandardMXBean;

import de.vw.exam.server.bcf.modelling.admin.mbean.MaintenanceInfo;
import de.vw.exam.server.bcf.modelling.admin.mbean.ModelImportTaskInfo;
import de.vw.exam.server.bcf.modelling.admin.mbean.RepairModelTaskInfo;
import de.vw.exam.server.bcf.modelling.admin.mbean.ServerAdministrationMXBean;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.shared.common.MBeanUtil;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.em.EntityManagerFactoryInitializerLocal;
import de.vw.exam.server.shared.common.log.ActivityLogFileKind;
import de.vw.exam.server.shared.common.log.ExamLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.management.NotCompliantMBeanException;

import org.eclipse.jdt.annotation.Checks;

@Singleton
@Startup
@LocalBean
public class ServerAdministration implements ServerAdministrationMXBean {

	/** Logger for this class */
	private final ExamLogger logger = ExamLogger.getLogger(ServerAdministration.class);

	/** JMX name of this MBean */
	private static final String MBEAN_NAME = "Server";

	/** The EMF initializer to get infos about all existing models */
	@EJB(lookup = "java:global/exam/EntityManagerFactoryInitializerLocal")
	private EntityManagerFactoryInitializerLocal emfInitializer;

	/** Timer for scheduling the model import */
	@EJB
	private ModelImportTimer modelImportTimer;

	/** Timer for scheduling a repair model action */
	@EJB
	private RepairModelTimer repairModelTimer;

	/** Bean for maintenance functions. */
	@EJB
	private Maintenance maint;

	/** EJB session context. */
	@Resource
	private SessionContext ctx;

	/**
	 * These accessors wrap every use of an injected field in Checks.requireNonNull, so a missing
	 * injection fails at the point of use instead of passing null further on.
	 */
	private EntityManagerFactoryInitializerLocal emfInitializer() {
		return Checks.requireNonNull(this.emfInitializer);
	}

	private ModelImportTimer modelImportTimer() {
		return Checks.requireNonNull(this.modelImportTimer);
	}

	/**
	 * @return Repair model status and scheduling
	 */
	private RepairModelTimer repairModelTimer() {
		return Checks.requireNonNull(this.repairModelTimer);
	}

	/**
	 * @return Maintenance helper functions.
	 */
	private Maintenance maint() {
		return Checks.requireNonNull(this.maint);
	}

	/**
	 * @return EJB session context.
	 */
	private SessionContext ctx() {
		return Checks.requireNonNull(this.ctx);
	}

	/**
	 * Registers this bean at the MBeanServer when the server is started
	 */
	@PostConstruct
	public void registerInJMX() {

		// The simple class name is only used to fill the log message; the JMX name used for
		// registration is the constant MBEAN_NAME.
		this.logger.info(LogCode.INFO_SERVER_ADMINISTRATION_REGISTER, "Registering %s at MBeanServer for JMX access.", this.getClass().getSimpleName());
		try {
			// The wrapper exposes this instance through the ServerAdministrationMXBean interface,
			// so only that interface's operations are reachable over JMX. A
			// NotCompliantMBeanException is only logged, so deployment goes on without JMX access
			// instead of failing.
			MBeanUtil.registerMBean(new AnnotatedStandardMXBean(this, ServerAdministrationMXBean.class), MBEAN_NAME);
		} catch (NotCompliantMBeanException e) {
			this.logger.error(LogCode.ERR_SERVER_ADMINISTRATION, e, "Failed to register %s at MBeanServer for JMX access.", this.getClass().getSimpleName());
		}
	}

	/**
	 * Unregisters this bean from the MBeanServer on bean destruction (server shutdown)
	 */
	@PreDestroy
	public void unregisterFromJMX() {
		this.logger.info(LogCode.INFO_SERVER_ADMINISTRATION_UNREGISTER, "Unregistering %s at MBeanServer from JMX access.", this.getClass().getSimpleName());
		// Unregisters by the same MBEAN_NAME used in registerInJMX; the two must stay equal or the
		// registration would outlive the bean.
		MBeanUtil.unregisterMBean(MBEAN_NAME);
	}

	@Override
	public void scheduleModelImportForModel(String modelId, String importSteps, String date) {
		// A null modelId selects every model; any other id is wrapped in a one-element array so
		// both paths end in scheduleModelImportForModels.
		if (modelId == null) {
			scheduleModelImportForAllModels(importSteps, date);
		} else {
			scheduleModelImportForModels(new String[]{modelId}, importSteps, date);
		}
	}

	@Override
	public void scheduleModelImportForModels(String[] modelIds, String importSteps, String date) {
		try {
			// Splits on commas without trimming, so "a,b" gives ["a", "b"] while "a, b" gives
			// ["a", " b"]. A null importSteps throws a NullPointerException here, which the catch
			// below turns into a JMX exception.
			String[] importStepArray = importSteps.split(",");
			// A null modelIds array is passed on unchanged; scheduleModelImportForAllModels relies
			// on this to mean all models.
			modelImportTimer().scheduleModelImport(modelIds, importStepArray, date);
		} catch (RuntimeException e) {
			// For the all-models case Arrays.toString(null) yields "null", so the message reads
			// "Could not schedule modelimport for models null."
			throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_SERVER_ADMINISTRATION_SCHEDULE_MODEL_IMPORT,
					getClass(), e, "Could not schedule modelimport for models %s.", Arrays.toString(modelIds));
		}
	}

	@Override
	public void scheduleModelImportForAllModels(String importSteps, String date) {
		scheduleModelImportForModels(null, importSteps, date);
	}

	@Override
	public ModelImportTaskInfo[] getModelImportStatusForModel(String modelId) {
		try {
			List<ModelImportTaskInfo> list = modelImportTimer().getModelImportStatusForModel(modelId);
			// Copies the timer's list into a presized array, since the MXBean operation returns an
			// array; an empty list gives an empty array.
			return list.toArray(new ModelImportTaskInfo[list.size()]);
		} catch (RuntimeException e) {
			throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_SERVER_ADMINISTRATION_GET_MODEL_IMPORT_HISTORY,
					getClass(), e, "Could not retrieve modelimport history for model: %s", modelId);
		}
	}

	@Override
	public ModelImportTaskInfo[] getModelImportStatusForAllModels() {
		try {
			List<ModelImportTaskInfo> list = modelImportTimer().getModelImportStatusForAllModels();
			return list.toArray(new ModelImportTaskInfo[list.size()]);
		} catch (RuntimeException e) {
			throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_SERVER_ADMINISTRATION_GET_MODEL_IMPORT_HISTORY,
					getClass(), e, "Could not retrieve modelimport history for all models");
		}
	}

	/**
	 * Unlike the scheduling and status operations, the cancel operations also carry the
	 * ExamInterceptors annotation.
	 */
	@Override
	@ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
	public void cancelScheduledModelImport(String modelId) {
		try {
			modelImportTimer().cancelScheduledModelImport(modelId);
		} catch (RuntimeException e) {
			throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_SERVER_ADMINISTRATION_ABORT_SCHEDULED_MODEL_IMPORT,
					getClass(), e, "Could not retrieve scheduled modelimports for model: %s", modelId);
		}
	}

	@Override
	public void scheduleRepairModelForModel(String modelId, String repairFunction, String date) {
		// Same null-means-all dispatch as scheduleModelImportForModel, here ending in
		// scheduleRepairModelForModels.
		if (modelId == null) {
			scheduleRepairModelForAllModels(repairFunction, date);
		} else {
			scheduleRepairModelForModels(new String[]{modelId}, repairFunction, date);
		}
	}

	@Override
	public void scheduleRepairModelForModels(String[] modelIds, String repairFunction, String date) {
		try {
			// The repair function list is split on commas like the import steps, with the same
			// untrimmed entries and the same NullPointerException on a null argument.
			repairModelTimer().scheduleRepairModel(modelIds, repairFunction.split(","), date);
		} catch (RuntimeException e) {
			throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_SERVER_ADMINISTRATION_SCHEDULE_MODEL_REPAIR,
					getClass(), e, "Could not schedule repair for models %s.", Arrays.toString(modelIds));
		}
	}

	@Override
	public void scheduleRepairModelForAllModels(String repairFunction, String date) {
		// Passes null as modelIds, which the repair timer receives as the all-models request.
		scheduleRepairModelForModels(null, repairFunction, date);
	}

	@Override
	public RepairModelTaskInfo[] getRepairModelStatusForModel(String modelId) {
		try {
			List<RepairModelTaskInfo> list = repairModelTimer().getRepairModelStatusForModel(modelId);
			return list.toArray(new RepairModelTaskInfo[list.size()]);
		} catch (RuntimeException e) {
			throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_SERVER_ADMINISTRATION_GET_MODEL_REPAIR_HISTORY,
					getClass(), e, "Could not retrieve repair model history for model: %s", modelId);
		}
	}

	@Override
	public RepairModelTaskInfo[] getRepairModelStatusForAllModels() {
		try {
			List<RepairModelTaskInfo> list = repairModelTimer().getRepairModelStatusForAllModels();
			return list.toArray(new RepairModelTaskInfo[list.size()]);
		} catch (RuntimeException e) {
			throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_SERVER_ADMINISTRATION_GET_MODEL_REPAIR_HISTORY,
					getClass(), e, "Could not retrieve repair history for all models");
		}
	}

	@Override
	@ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
	public void cancelScheduledRepairModel(String modelId) {
		try {
			repairModelTimer().cancelScheduledRepairModel(modelId);
		} catch (RuntimeException e) {
			throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_SERVER_ADMINISTRATION_ABORT_SCHEDULED_MODEL_REPAIR,
					getClass(), e, "Could not retrieve scheduled repairs for model: %s", modelId);
		}
	}

	/**
	 * REQUIRES_NEW gives each call its own transaction that commits or rolls back on its own, so
	 * when the multi-model loop reaches this method through the business object one model's
	 * failure does not undo the others.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
	public void setMaintenanceScheduleForModel(String modelId, String startDate, String endDate, String description) {
		try {
			maint().setMaintenanceSchedule(modelId, startDate, endDate, description);
		} catch (RuntimeException e) {
			throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_SERVER_ADMINISTRATION_SET_MAINTENANCE_SCHEDULE,
					getClass(), e, "Could not save maintenance schedule for model: %s", modelId);
		}
	}

	@Override
	public void setMaintenanceScheduleForModels(String[] modelIds, String startDate, String endDate, String description) {
		// Collects the ids of models whose update threw, in loop order.
		StringBuilder b = new StringBuilder();
		for (String modelId : modelIds) {
			try {
				// The call goes through getBusinessObject, not this, because a plain self-call
				// bypasses the container and would skip the REQUIRES_NEW attribute and the
				// interceptor. Each RuntimeException is caught so the remaining models are still
				// processed; a null modelIds array throws before the loop starts.
				ctx().getBusinessObject(getClass()).setMaintenanceScheduleForModel(modelId, startDate, endDate, description);
			} catch (RuntimeException re) {
				appendModelId(b, modelId, re);
			}
		}
		// Example: for ids m1, m2, m3 where m2 and m3 fail, b holds "m2, m3" and one exception
		// names both; when all succeed nothing is thrown.
		if (b.length() > 0) {
			// The cause is null because several failures are summarised; each one already went
			// through logAndCreateJMXRuntimeException in the per-model method.
			throw MBeanUtil.createJMXRuntimeException(null, "Could not set maintenance schedule for models: %s", b.toString());
		}
	}

	@Override
	public void setMaintenanceScheduleForAllModels(String startDate, String endDate, String description) {
		// An empty id collection yields an empty array, so the loop does nothing and no exception
		// is thrown.
		Collection<String> allModelIDs = emfInitializer().getAllModelIDs();
		String[] modelIds = new String[allModelIDs.size()];
		// toArray fills the presized array, since its length equals the collection's size.
		setMaintenanceScheduleForModels(allModelIDs.toArray(modelIds), startDate, endDate, description);
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
	public MaintenanceInfo getMaintenanceScheduleForModel(String modelId) {
		try {
			return maint().getMaintenanceSchedule(modelId);
		} catch (RuntimeException e) {
			throw MBeanUtil.logAndCreateJMXRuntimeException(
					LogCode.ERR_SERVER_ADMINISTRATION_GET_MAINTENANCE_SCHEDULE, getClass(), e,
					"Could not retrieve maintenance schedule for model: %s", modelId);
		}
	}

	@Override
	public MaintenanceInfo[] getMaintenanceScheduleForModels(String[] modelIds) {
		List<MaintenanceInfo> result = new ArrayList<MaintenanceInfo>(modelIds.length);
		// The business object is fetched once and reused so each read gets its own transaction and
		// interceptor. No per-model catch exists here, so the first failing model aborts the whole
		// call and no partial array is returned.
		ServerAdministration businessObject = ctx().getBusinessObject(getClass());
		for (String modelId : modelIds) {
			result.add(businessObject.getMaintenanceScheduleForModel(modelId));
		}
		// The result order matches the order of modelIds.
		return result.toArray(new MaintenanceInfo[result.size()]);
	}

	@Override
	public MaintenanceInfo[] getMaintenanceScheduleForAllModels() {
		Collection<String> allModelIDs = emfInitializer().getAllModelIDs();
		return getMaintenanceScheduleForModels(allModelIDs.toArray(new String[allModelIDs.size()]));
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
	public void resetMaintenanceScheduleStartForModel(String modelId, String startDate) {
		try {
			// Only the start date is changed; the end date is set by
			// resetMaintenanceScheduleEndForModel.
			maint().resetMaintenanceScheduleStart(modelId, startDate);
		} catch (RuntimeException e) {
			throw MBeanUtil.logAndCreateJMXRuntimeException(
					LogCode.ERR_SERVER_ADMINISTRATION_SET_MAINTENANCE_SCHEDULE_START, getClass(), e,
					"Could not change start date of maintenance schedule for model: %s", modelId);
		}
	}

	@Override
	public void resetMaintenanceScheduleStartForModels(String[] modelIds, String startDate) {
		StringBuilder b = new StringBuilder();
		for (String modelId : modelIds) {
			try {
				// Goes through the business object for the same reason as in
				// setMaintenanceScheduleForModels, and failures are collected instead of stopping
				// the loop.
				ctx().getBusinessObject(getClass()).resetMaintenanceScheduleStartForModel(modelId,
						startDate);
			} catch (RuntimeException re) {
				appendModelId(b, modelId, re);
			}
		}
		// Throws only if at least one model failed, listing the failed ids separated by commas.
		if (b.length() > 0) {
			throw MBeanUtil.createJMXRuntimeException(null,
					"Could not change start date of maintenance schedule for models: %s", b.toString());
		}
	}

	/** 
	 * Appends a modelId to a string builder, separating entries by comma
	 * @param b the string builder
	 * @param modelId the modelId as string
	 * @param ignored the exception that occurred for this model (not used)
	 */
	private static void appendModelId(StringBuilder b, String modelId, @SuppressWarnings("unused") Throwable ignored) {
		// A comma goes in only before the second and later ids, so "m2" then "m3" gives "m2, m3"
		// with no leading separator. The exception argument is accepted but not written into the
		// text.
		if (b.length() > 0) {
			b.append(", ");
		}
		b.append(modelId);
	}

	@Override
	public void resetMaintenanceScheduleStartForAllModels(String startDate) {
		Collection<String> allModelIDs = emfInitializer().getAllModelIDs();
		String[] modelIds = new String[allModelIDs.size()];
		// Fetching all ids happens outside any per-model transaction; each model then gets its own
		// in resetMaintenanceScheduleStartForModel.
		resetMaintenanceScheduleStartForModels(allModelIDs.toArray(modelIds), startDate);
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
	public void resetMaintenanceScheduleEndForModel(String modelId, String endDate) {
		try {
			maint().resetMaintenanceScheduleEnd(modelId, endDate);
		} catch (RuntimeException e) {
			throw MBeanUtil.logAndCreateJMXRuntimeException(
					LogCode.ERR_SERVER_ADMINISTRATION_SET_MAINTENANCE_SCHEDULE_END, getClass(), e,
					"Could not change end date of maintenance schedule for model: %s", modelId);
		}
	}

	@Override
	public void resetMaintenanceScheduleEndForModels(String[] modelIds, String endDate) {
		// Fetched once before the loop and reused for every model, instead of being looked up
		// again on each iteration as in the other multi-model loops.
		ServerAdministration businessObject = ctx().getBusinessObject(getClass());
		StringBuilder b = new StringBuilder();
		for (String modelId : modelIds) {
			try {
				businessObject.resetMaintenanceScheduleEndForModel(modelId, endDate);
			} catch (RuntimeException re) {
				appendModelId(b, modelId, re);
			}
		}
		if (b.length() > 0) {
			// The message template is held in a local only to keep the throw line short; the
			// failed ids fill the %s.
			String msg = "Could not change end date of maintenance schedule for models: %s";
			throw MBeanUtil.createJMXRuntimeException(null, msg, b.toString());
		}
	}

	@Override
	public void resetMaintenanceScheduleEndForAllModels(String endDate) {
		Collection<String> allModelIDs = emfInitializer().getAllModelIDs();
		resetMaintenanceScheduleEndForModels(allModelIDs.toArray(new String[allModelIDs.size()]), endDate);
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
	public void clearMaintenanceScheduleForModel(String modelId) {
		try {
			// Runs in its own new transaction like the other per-model schedule changes, so
			// clearing one model is independent of the rest.
			maint().clearMaintenanceSchedule(modelId);
		} catch (RuntimeException e) {
			throw MBeanUtil.logAndCreateJMXRuntimeException(
					LogCode.ERR_SERVER_ADMINISTRATION_CLEAR_MAINTENANCE_SCHEDULE, getClass(), e,
					"Could not clear maintenance schedule for model: %s", modelId);
		}
	}

	@Override
	public void clearMaintenanceScheduleForModels(String[] modelIds) {
		StringBuilder b = new StringBuilder();
		for (String modelId : modelIds) {
			try {
				// Failures per model are collected so that one model's failure does not stop
				// clearing the remaining ones.
				ctx().getBusinessObject(getClass()).clearMaintenanceScheduleForModel(modelId);
			} catch (RuntimeException re) {
				appendModelId(b, modelId, re);
			}
		}
		if (b.length() > 0) {
			throw MBeanUtil.createJMXRuntimeException(null, "Could not clear maintenance schedule for models: %s",
					b.toString());
		}
	}

	@Override
	public void clearMaintenanceScheduleForAllModels() {
		Collection<String> allModelIDs = emfInitializer().getAllModelIDs();
		// An empty model set leads to no calls and no exception.
		clearMaintenanceScheduleForModels(allModelIDs.toArray(new String[allModelIDs.size()]));
	}

	@Override
	@ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
	public void clearCacheForModel(String modelId) {
		try {
			// clearCacheForModel has no TransactionAttribute annotation, so it runs with the
			// bean's default transaction attribute.
			maint().clearCache(modelId);
		} catch (RuntimeException e) {
			throw MBeanUtil.logAndCreateJMXRuntimeException(LogCode.ERR_SERVER_ADMINISTRATION_CLEAR_CACHE, getClass(),
					e, "Could not clear cache for model: %s", modelId);
		}
	}

	@Override
	public void clearCacheForModels(String[] modelIds) {
		StringBuilder b = new StringBuilder();
		for (String modelId : modelIds) {
			try {
				// Called on this directly, not through getBusinessObject as in the maintenance
				// loops; failures are still caught per model and their ids collected.
				clearCacheForModel(modelId);
			} catch (RuntimeException re) {
				appendModelId(b, modelId, re);
			}
		}
		if (b.length() > 0) {
			// Same summary exception with a null cause as in the other multi-model operations.
			throw MBeanUtil.createJMXRuntimeException(null, "Could not clear cache for models: %s", b.toString());
		}
	}

	@Override
	public void clearCacheForAllModels() {
		Collection<String> allModelIDs = emfInitializer().getAllModelIDs();
		clearCacheForModels(allModelIDs.toArray(new String[allModelIDs.size()]));
	}

	@Override
	public void setLogActivity(boolean enable) {
		// A static switch on ExamLogger for the THREAD activity log kind, so the setting lives in
		// the logger and not in this bean.
		ExamLogger.setLogActivity(enable, ActivityLogFileKind.THREAD);
	}

	@Override
	public boolean getLogActivity() {
		// Reads back the same THREAD activity log setting that setLogActivity changes.
		return ExamLogger.getLogActivity(ActivityLogFileKind.THREAD);
	}
}
