/*
 * Schedules, runs, cancels and reports timed imports of model files for models.
 * scheduleModelImport checks the pairs of file name and may-delete flag, builds a task list per
 * model and hands it with that model's ModelImportSchedule to the inherited createTimer. When a
 * timer fires, timeoutCallback reads the model id and goes through the container proxy to
 * doImportForModel. That method logs in, runs every task in one transaction and logs out. Task
 * states are set to RUNNING, then FINISHED or FAILED, in the per-model schedule that the status
 * methods read back. Configurations that the scheduled import user wrote for the first time get a
 * RebuildAll.
 */
package de.vw.exam.server.bcf.modelling.admin.mbean.impl;

import de.vw.exam.server.bcf.modelling.admin.mbean.ModelImportTaskInfo;
import de.vw.exam.server.bcf.modelling.admin.schedule.ModelImportSchedule;
import de.vw.exam.server.bcf.modelling.admin.schedule.ModelImportTask;
import de.vw.exam.server.bcf.modelling.admin.schedule.TaskState;
import de.vw.exam.server.bcf.modelling.modul.generator.GeneratorSessionFacade;
import de.vw.exam.server.bcf.modelling.modul.generator.RebuildAllHostProvider;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.IGeneratorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.ImportOptions;
import de.vw.exam.server.bo.modelling.modelapi.api.job.NullProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.local.GeneratorModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ImportModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.data.core.idgenerator.RandomIDGenerator;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.generator.base.api.RebuildAllMode;
import de.vw.exam.server.generator.base.api.local.GeneratorConfigurationCacheLocal;
import de.vw.exam.server.generator.base.api.local.RebuildAllHostLocal;
import de.vw.exam.server.shared.common.AdminBeansUtil;
import de.vw.exam.server.shared.common.ExamServerSharedConstants;
import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.em.EntityManagerFactoryInitializerLocal;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.server.shared.common.log.SyslogCode;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.server.shared.modelapi.util.callercontext.CallerContextExtended;
import de.vw.exam.shared.common.util.DateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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
import javax.naming.NamingException;

import org.eclipse.jdt.annotation.Checks;

@Stateless
@LocalBean
@RunAs("AxisWS")
public class ModelImportTimer extends AbstractTimer {

	private static final ExamLogger LOGGER = ExamLogger.getLogger(ModelImportTimer.class);

	@EJB(lookup="java:global/exam/EntityManagerFactoryInitializerLocal")
	EntityManagerFactoryInitializerLocal emfInitializer;
	
	@EJB
	GeneratorModelAPILocal generatorModelAPI;
	
	@EJB
	ImportModelAPILocal importModelAPI;
	
	@EJB(lookup="java:global/exam/ModelAPILocal")
	ModelAPILocal modelAPI;

	@EJB
	VersionConfigAPILocal vcAPI;

	@Resource 
	SessionContext ctx;
	
	/**
	 * Each accessor returns its injected reference through Checks.requireNonNull, so callers get a
	 * non-null type.
	 */
	private EntityManagerFactoryInitializerLocal emfInitializer() {
		return Checks.requireNonNull(emfInitializer);
	}
	
	private IModelAPI modelAPI() {
		return Checks.requireNonNull(modelAPI);
	}

	private IGeneratorModelAPI generatorModelAPI() {
		return Checks.requireNonNull(generatorModelAPI);
	}

	private ImportModelAPILocal importModelAPI() {
		return Checks.requireNonNull(importModelAPI);
	}

	private IVersionConfigAPI vcAPI() {
		return Checks.requireNonNull(vcAPI);
	}
	
	private SessionContext ctx() {
		return Checks.requireNonNull(ctx);
	}
	
	
	/**
	 * All input is checked before any timer is created. importSteps alternates file name and flag,
	 * so ["a", "true", "b", "FALSE"] yields the steps (a, true) and (b, false).
	 */
	public void scheduleModelImport(String[] modelIds, String[] importSteps, String date) {
		
		Collection<String> uniqueModelIds = AdminBeansUtil.getUniqueModelIds(emfInitializer(), modelIds);

		// An odd length leaves a file name without its flag, so for example three entries are
		// rejected.
		if (importSteps.length % 2 == 1) {
			throw new RuntimeException("Invalid number of parameters. It must be a multiple of <fileName>,<isMayDelete> parameters.");
		}
		
		List<ModelImportStep> modelImportSteps = new ArrayList<ModelImportStep>();
		
		for (int i = 0; i < importSteps.length; i+=2) {
			String fileName = importSteps[i].trim();
			String isMayDelete = importSteps[i+1].trim();
			// The returned path is not kept here; when the task runs, the path is resolved again
			// from the same name and extension.
			AdminBeansUtil.getFilePath(fileName, ".xmmdl");
			// Only true or false in any letter case passes, so a typo such as yes cannot reach
			// Boolean.parseBoolean and silently become false.
			if ( ! isMayDelete.equalsIgnoreCase("true") && ! isMayDelete.equalsIgnoreCase("false")) {
				throw new RuntimeException(
						String.format(
								"Invalid MayDeleteOption \"%s\". MayDeleteOption must be \"true\" or \"false\".", 
								isMayDelete));
			}
			modelImportSteps.add(new ModelImportStep(fileName, Boolean.parseBoolean(isMayDelete)));
		}
		Date startDate = DateUtil.getDate(date);
		for (String modelId : uniqueModelIds) {
			// Each model gets its own task objects, so status changes for one model never touch
			// another model's tasks.
			List<ModelImportTask> tasks = new ArrayList<ModelImportTask>();
			for (ModelImportStep step : modelImportSteps) {
				tasks.add(new ModelImportTask(step.getFileName(), step.isMayDelete(), date));
			}
			ModelImportSchedule schedule = ModelImportSchedule.getInstance(modelId);
			createTimer(startDate, schedule, tasks, ctx());
		}
	}

	
	@Timeout
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public void timeoutCallback(Timer timer) {
		try {
			String modelId = (String) timer.getInfo(); 
			// Going through the business object lets the container apply the transaction attribute
			// and interceptor of doImportForModel, which a plain self-call would skip.
			ModelImportTimer businessObject = (ModelImportTimer) ctx().getBusinessObject(ModelImportTimer.class);
			businessObject.doImportForModel(modelId);
		} catch (NoSuchObjectLocalException e) {
			Object ignored = e;
		}
	}

	/**
	 * The login commits in its own transaction and the import runs in a second one. Logout in
	 * finally closes the session whenever login returned one. A failure is logged and stored as
	 * FAILED against the current file, or against null if no file had started, and is not
	 * rethrown.
	 */
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	@ExamInterceptors({NotifyGeneratorInterceptor.class})
	public void doImportForModel(final String modelId) {
		if (modelId == null) {
			LOGGER.info(LogCode.INFO_SERVER_ADMINISTRATION_MODEL_REPAIR, "Cannot repair model 'null'");
			return;
		}
		LOGGER.info(LogCode.INFO_SERVER_ADMINISTRATION_MODEL_IMPORT, "Starting Modelimport for model '%s'...", modelId);
		// This one-element array is an out parameter. doImportForModelImpl writes the current
		// file's scheduled name into it, so the catch block knows which task failed.
		String[] fileName = {null};
		String sessionAndModelId = null;
		ModelImportSchedule schedule = ModelImportSchedule.getInstance(modelId);
		try {
			// Because this method has no transaction, REQUIRED on doImportForModelImpl starts a
			// fresh transaction for the import.
			ModelImportTimer businessObject = (ModelImportTimer) ctx().getBusinessObject(ModelImportTimer.class);
			sessionAndModelId = businessObject.loginScheduledImportInTransaction(modelId);
			businessObject.doImportForModelImpl(sessionAndModelId, schedule, fileName);
		} catch (RuntimeException e) {
			Throwable cause = e;
			// The container may wrap the real exception in EJBException layers, so the layers are
			// unwrapped before logging and storing the cause.
			while (cause instanceof EJBException) {
				cause = cause.getCause();
			}
			LogCode err = LogCode.ERR_SERVER_ADMINISTRATION_MODEL_IMPORT;
			String fName = fileName[0];
			if (fName == null) {
				LOGGER.error(err, cause, "Modelimport for model '%s' has failed!", modelId);
				schedule.setTaskStatus(null, TaskState.FAILED, cause.toString());
			} else {
				LOGGER.error(err, cause, "Modelimport for model '%s' has failed with file '%s'!", modelId, fName);
				schedule.setTaskStatus(fName, TaskState.FAILED, cause.toString());
			}
		} finally {
			if (sessionAndModelId != null) {
				generatorModelAPI().logout(sessionAndModelId);
			}
		}
	}
	
	/**
	 * REQUIRES_NEW commits the login before the import starts. The session belongs to the fixed
	 * user EXAMScheduledImport with the default locale and a fresh random UUID.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@ExamInterceptors({CreateCurrentEntityManagerInterceptor.class})
	public String loginScheduledImportInTransaction(final String modelId) {
		String sessionId = generatorModelAPI().login(modelId, 
				"EXAMScheduledImport", 
				"SYSTEM", 
				Locale.getDefault().toString(), 
				RandomIDGenerator.get().randomUUID());
		return sessionId;
	}
	
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@ExamInterceptors({CreateCurrentEntityManagerInterceptor.class, LogActivityInterceptor.class})
	public void doImportForModelImpl(final String sessionAndModelId, final ModelImportSchedule schedule, String[] fileName) {
		String modelId = ModelAndSessionId.getModelName(sessionAndModelId);
		Long defaultModelConfigId = SpecialElementIdGetter.getDefaultModelConfigId(modelAPI());
		// Remember the config ids last written by the scheduled import user before import.
		Collection<Long> configsBeforeImport = vcAPI().getVersionConfigByLastWriteBy(sessionAndModelId, ExamServerSharedConstants.SCHEDULED_IMPORT_USER_FULL_NAME);
		List<ModelImportTask> tasks = schedule.getTasks();
		
		for (ModelImportTask task : tasks) {
			// always ensure to import into the default configuration.
			CallerContextExtended.setCurrentModelConfigurationByID(defaultModelConfigId, vcAPI(), modelAPI());
			// The file name as scheduled is the key for setTaskStatus; the bare file name appears in
			// the logs.
			String filePath = AdminBeansUtil.getFilePath(task.getFileName(), ".xmmdl");
			File file = new File(filePath);
			String fName = file.getName();
			// This is set before the import, so a failure below is reported under this task's
			// scheduled name.
			fileName[0] = task.getFileName();
			LOGGER.info(LogCode.INFO_SERVER_ADMINISTRATION_MODEL_IMPORT, "Starting Modelimport for model '%s' with file '%s'...!", modelId, fName);
			ExamLogger.syslogInfo(SyslogCode.IMPORT_MODEL, "Starting scheduled Modelimport with file %s", fName);
			schedule.setTaskStatus(task.getFileName(), TaskState.RUNNING, "");
			// Only the first option changes from task to task, carrying the may-delete flag.
			ImportOptions options = new ImportOptions(task.isMayDelete(), false, true, true, true);
			importModelAPI().importModel(sessionAndModelId, file, options, new NullProgressMonitor());
			LOGGER.info(LogCode.INFO_SERVER_ADMINISTRATION_MODEL_IMPORT, "Modelimport for model '%s' with file '%s' has succeeded!", modelId, fName);
			schedule.setTaskStatus(task.getFileName(), TaskState.FINISHED, "");
		}
		// Remember the config ids last written by the scheduled import user after import.
		Collection<Long> configsAfterImport = vcAPI().getVersionConfigByLastWriteBy(sessionAndModelId, ExamServerSharedConstants.SCHEDULED_IMPORT_USER_FULL_NAME);
		// Start RebuildAll for all configs that are new after the import.
		configsAfterImport.removeAll(configsBeforeImport);
		// For example, before {1, 2} and after {1, 2, 5} leave {5}. An empty difference starts no
		// rebuild.
		if (!configsAfterImport.isEmpty()) {
			startRebuildAllForConfigs(sessionAndModelId, configsAfterImport);
		}
		
		LOGGER.info(LogCode.INFO_SERVER_ADMINISTRATION_MODEL_IMPORT, "Modelimport for model '%s' has finished successfully!", modelId);
	}

	/**
	 * A RebuildAll is started in AVOID_ALL_PICKERS mode for the given configs and the deployed
	 * sub-generators, passing the current time. A missing host or cache returns silently and a
	 * NamingException is only logged, so neither fails the import.
	 */
	private static void startRebuildAllForConfigs(final String sessionId, Collection<Long> configIds) {
		RebuildAllHostLocal rebuildAllHostLocal = RebuildAllHostProvider.getRebuildAllHostLocal();
		GeneratorConfigurationCacheLocal genConfigCacheLocal = GeneratorSessionFacade.getGeneratorConfigurationCache();
		if (rebuildAllHostLocal == null || genConfigCacheLocal == null) {
			return;
		}

		try {
			rebuildAllHostLocal.startRebuildAllForModelConfigs(
					sessionId, 
					configIds, 
					genConfigCacheLocal.getDeployedSubGeneratorIDs(), 
					RebuildAllMode.AVOID_ALL_PICKERS, 
					Calendar.getInstance());
		} catch (NamingException e) {
			LOGGER.error(LogCode.ERR_MODUL_GENERATOR, e, "Error retrieving deployed SubGenerators from JNDI.");
		}
	}

	
	public void cancelScheduledModelImport(String modelId) {
		cancelTimer(modelId, ModelImportSchedule.getInstance(modelId), ctx());
	}

	
	/**
	 * One info is built per task, in schedule order, showing the states last set by the import.
	 */
	public List<ModelImportTaskInfo> getModelImportStatusForModel(String modelId) {
		List<ModelImportTask> tasks = ModelImportSchedule.getInstance(modelId).getTasks();
		List<ModelImportTaskInfo> infos = new ArrayList<ModelImportTaskInfo>(tasks.size());
		for (ModelImportTask task : tasks) {
			infos.add(new ModelImportTaskInfo(modelId, task));
		}
		return infos;
	}

	public List<ModelImportTaskInfo> getModelImportStatusForAllModels() {
		// The per-model lists are joined for every model id the schedule class reports; 20 is only
		// a starting capacity.
		List<ModelImportTaskInfo> infos = new ArrayList<ModelImportTaskInfo>(20);
		for (String modelId : ModelImportSchedule.getModelIds()) {
			infos.addAll(getModelImportStatusForModel(modelId));
		}
		return infos;
	}

}
