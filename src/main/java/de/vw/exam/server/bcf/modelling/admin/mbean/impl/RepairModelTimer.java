/*
 * Schedules, runs, cancels and reports named repair functions on models through EJB timers.
 * scheduleRepairModel checks every function name, then registers a task list per model with that
 * model's RepairModelSchedule. When a timer fires, the private doRepairModel works through the
 * tasks in order and calls the public overload through the container proxy. Each function
 * therefore runs and commits in its own transaction. The first failure stops the remaining tasks
 * and is recorded as FAILED in the schedule that the status methods read.
 */
package de.vw.exam.server.bcf.modelling.admin.mbean.impl;

import de.vw.exam.server.bcf.modelling.admin.mbean.RepairModelTaskInfo;
import de.vw.exam.server.bcf.modelling.admin.repair.RepairModelFunctionCreator;
import de.vw.exam.server.bcf.modelling.admin.schedule.RepairModelSchedule;
import de.vw.exam.server.bcf.modelling.admin.schedule.RepairModelTask;
import de.vw.exam.server.bcf.modelling.admin.schedule.TaskState;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.po.schema.repair.IRepairModelFunction;
import de.vw.exam.server.data.design.po.schema.repair.IRepairModelFunctionCreator;
import de.vw.exam.server.shared.common.AdminBeansUtil;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.em.EntityManagerFactoryInitializerLocal;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.util.DateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.annotation.security.RunAs;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.LocalBean;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;

import org.eclipse.jdt.annotation.Checks;

@Stateless
@LocalBean
@RunAs("AxisWS")
public class RepairModelTimer extends AbstractTimer {

	private static final ExamLogger LOGGER = ExamLogger.getLogger(RepairModelTimer.class);

	@EJB(lookup="java:global/exam/EntityManagerFactoryInitializerLocal")
	private EntityManagerFactoryInitializerLocal emfInitializer;
	
	@Resource 
	private SessionContext ctx;
	
	private EntityManagerFactoryInitializerLocal emfInitializer() {
		return Checks.requireNonNull(emfInitializer);
	}
	
	private SessionContext ctx() {
		return Checks.requireNonNull(ctx);
	}
	

	public void scheduleRepairModel(String[] modelIds, String[] functionNames, String date) {
		
		Collection<String> uniqueModelIds = AdminBeansUtil.getUniqueModelIds(emfInitializer(), modelIds);

		// This creator has no model and serves only to check names, so one unknown name rejects
		// the whole request before any timer exists.
		IRepairModelFunctionCreator creator = new RepairModelFunctionCreator();
		for (String fctName : functionNames) {
			if ( ! creator.mayCreateRepairModelFunction(fctName)) {
				throw new IllegalArgumentException("No repair funktion known that has the name '" + fctName + "'.");
			}
		}
		
		Date startDate = DateUtil.getDate(date);
		for (String modelId : uniqueModelIds) {
			List<RepairModelTask> tasks = new ArrayList<RepairModelTask>();
			for (String functionName : functionNames) {
				// Each model gets its own task objects, one per function in the given order, and
				// each keeps the raw date string.
				tasks.add(new RepairModelTask(functionName, date));
			}
			RepairModelSchedule schedule = RepairModelSchedule.getInstance(modelId);
			createTimer(startDate, schedule, tasks, ctx());
		}
	}

	@Timeout
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public void timeoutCallback(Timer timer) {
		try {
			String modelId = (String) timer.getInfo(); 
			doRepairModel(modelId);
		} catch (NoSuchObjectLocalException e) {
			Object ignored = e;
		}
	}

	/**
	 * repairFunction holds the function most recently started, so a failure is logged and marked
	 * against that function.
	 */
	private void doRepairModel(String modelId) {
		if (modelId == null) {
			LOGGER.info(LogCode.INFO_SERVER_ADMINISTRATION_MODEL_REPAIR, "Cannot repair model 'null'");
			return;
		}
		LOGGER.info(LogCode.INFO_SERVER_ADMINISTRATION_MODEL_REPAIR, "Starting repair for model '%s'...", modelId);
		RepairModelSchedule schedule = RepairModelSchedule.getInstance(modelId);
		String repairFunction = null;
		try {
			List<RepairModelTask> tasks = schedule.getTasks();
			for (RepairModelTask task : tasks) {
				// Remember the repair function for the error message.
				repairFunction = task.getRepairFunction();
				// A self-call on this would skip the REQUIRED attribute and the interceptor on the
				// public overload.
				RepairModelTimer businessObject = (RepairModelTimer) ctx().getBusinessObject(RepairModelTimer.class);
				businessObject.doRepairModel(modelId, repairFunction, schedule);
			}
			LOGGER.info(LogCode.INFO_SERVER_ADMINISTRATION_MODEL_REPAIR, "Repair of model '%s' has finished successfully!", modelId);
		} catch (RuntimeException e) {
			Throwable cause = e;
			// The EJBException layers are unwrapped so that the log and the status carry the
			// underlying cause.
			while (cause instanceof EJBException) {
				cause = cause.getCause();
			}
			LogCode err = LogCode.ERR_SERVER_ADMINISTRATION_MODEL_REPAIR;
			LOGGER.error(err, cause, "Repair of model '%s' has failed with function '%s'!", modelId, repairFunction);
			schedule.setTaskStatus(repairFunction, TaskState.FAILED, cause.toString());
		}
	}
	
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@ExamInterceptors({CreateCurrentEntityManagerInterceptor.class})
	public void doRepairModel(final String modelId, final String repairFunction, RepairModelSchedule schedule) {
		LOGGER.info(LogCode.INFO_SERVER_ADMINISTRATION_MODEL_REPAIR, "Starting repair of model '%s' with function '%s'...!", modelId, repairFunction);
		schedule.setTaskStatus(repairFunction, TaskState.RUNNING, "");
		EntityManager em = ExamEntityManagerProvider.getInstance(modelId).getCurrentEntityManager();
		// The creator receives the model id, the current entity manager and the session context;
		// the fourth argument is null.
		IRepairModelFunctionCreator creator = new RepairModelFunctionCreator(modelId, em, ctx, null);
		IRepairModelFunction impl = creator.createRepairModelFunction(repairFunction);
		impl.checkPreconditions();
		String result = null;
		try {
			result = impl.repair();
		} finally {
			impl.cleanUp();
		}
		// A non-null result adds a third placeholder to the message and also becomes the text of
		// the FINISHED status.
		String format = result == null 
				? "Repair of model '%s' with function '%s' has succeeded!"
				: "Repair of model '%s' with function '%s' has succeeded with '%s'!";
		LOGGER.info(LogCode.INFO_SERVER_ADMINISTRATION_MODEL_REPAIR, format, modelId, repairFunction, result);
		schedule.setTaskStatus(repairFunction, TaskState.FINISHED, result);
	}

	
	/**
	 * Cancels through the inherited cancelTimer, using the same schedule, keyed by model, that
	 * scheduling used.
	 */
	public void cancelScheduledRepairModel(String modelId) {
		cancelTimer(modelId, RepairModelSchedule.getInstance(modelId), ctx());
	}

	
	public List<RepairModelTaskInfo> getRepairModelStatusForModel(String modelId) {
		List<RepairModelTask> tasks = RepairModelSchedule.getInstance(modelId).getTasks();
		List<RepairModelTaskInfo> infos = new ArrayList<RepairModelTaskInfo>(tasks.size());
		for (RepairModelTask task : tasks) {
			infos.add(new RepairModelTaskInfo(modelId, task));
		}
		return infos;
	}

	public List<RepairModelTaskInfo> getRepairModelStatusForAllModels() {
		// The per-model lists are joined for every model id the schedule class reports; 20 is only
		// an initial capacity.
		List<RepairModelTaskInfo> infos = new ArrayList<RepairModelTaskInfo>(20);
		for (String modelId : RepairModelSchedule.getModelIds()) {
			infos.addAll(getRepairModelStatusForModel(modelId));
		}
		return infos;
	}

}
