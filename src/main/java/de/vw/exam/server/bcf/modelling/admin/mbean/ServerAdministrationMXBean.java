/*
 * Declares the JMX management interface for administering models on the server. It covers toggling
 * activity logging, scheduling, inspecting and cancelling model imports and repairs, setting,
 * shifting, reading and clearing maintenance windows, and clearing caches. Most actions come in
 * three forms: one model id, an array of ids, or all models. Dates and step lists are passed as
 * plain strings, so a generic JMX console can call every operation. The @Name and @Description
 * annotations give each parameter a readable name and help text.
 */
package de.vw.exam.server.bcf.modelling.admin.mbean;

import com.actimem.jmx.metadata.Description;
import com.actimem.jmx.metadata.Name;

import javax.management.MXBean;

/**
 * Marks the interface as an MXBean, so the MBean server maps return types such as the info classes
 * and their arrays to open types (CompositeData) built from their getters, and clients need none
 * of these classes on their classpath.
 */
@MXBean(value = true)
public interface ServerAdministrationMXBean {

	// Activity Logging

	void setLogActivity(@Name(value = "aktivieren")
	@Description(value = "De- or activate the server activity logging.")
	boolean logActivity);

	/**
	 * Together with setLogActivity, this getter forms one read-write JMX attribute named
	 * LogActivity under the standard getter/setter naming rules, rather than two operations.
	 */
	boolean getLogActivity();

	// Model Import

	void scheduleModelImportForModel(
			@Name(value = "modelId")
			@Description(value = "The ID of the EXAM Model.")
			String modelId,

			@Name(value = "importSteps")
			@Description(value = "Defines which file has to be imported and if the import may delete. Example: file1.xmmdl,true,file2.xmmdl,false")
			String importSteps,

			@Name(value = "date")
			@Description(value = "The date of execution (Syntax: dd.MM.yyyy HH:mm, e.g. 01.12.2014 22:10). If the date is in the past the import is executed immediately.")
			String date);

	/**
	 * Batch form of the single-model schedule: one importSteps string and one date are shared by
	 * every id in the array.
	 */
	void scheduleModelImportForModels(
			@Name(value = "modelIds")
			@Description(value = "The IDs of the EXAM Models.")
			String[] modelIds,

			@Name(value = "importSteps")
			@Description(value = "Defines which file has to be imported and if the import may delete.Example: file1.xmmdl,true,file2.xmmdl,false")
			String importSteps,

			@Name(value = "date")
			@Description(value = "The date of execution (Syntax: dd.MM.yyyy HH:mm, e.g. 01.12.2014 22:10). If the date is in the past the import is executed immediately.")
			String date);

	/**
	 * Takes no model ids; which models count as all is decided by the implementation.
	 */
	void scheduleModelImportForAllModels(
			@Name(value = "importSteps")
			@Description(value = "Defines which file has to be imported and if the import may delete. Example: file1.xmmdl,true,file2.xmmdl,false")
			String importSteps,

			@Name(value = "date")
			@Description(value = "The date of execution (Syntax: dd.MM.yyyy HH:mm, e.g. 01.12.2014 22:10). If the date is in the past the import is executed immediately.")
			String date);

	/**
	 * Returns an array, so one model can report several import tasks; because it takes a
	 * parameter, JMX exposes it as an operation, not an attribute.
	 */
	ModelImportTaskInfo[] getModelImportStatusForModel(
			@Name(value = "modelId")
			@Description(value = "The ID of the EXAM Model.")
			String modelId);

	/**
	 * A no-argument getter, so JMX exposes it as the read-only attribute
	 * ModelImportStatusForAllModels and calls it on each attribute read.
	 */
	ModelImportTaskInfo[] getModelImportStatusForAllModels();

	/**
	 * Selects the scheduled import by model id alone; no task or date parameter picks among
	 * entries.
	 */
	void cancelScheduledModelImport(
			@Name(value = "modelId")
			@Description(value = "The ID of the EXAM Model.")
			String modelId);

	// Model Repair

	void scheduleRepairModelForModel(
			@Name(value = "modelId")
			@Description(value = "The ID of the EXAM Model.")
			String modelId,

			@Name(value = "repairFunction")
			@Description(value = "Defines which repair functions has to be executed as a comma separated list. Example: function1,function2")
			String repairFunction,

			@Name(value = "date")
			@Description(value = "The date of execution (Syntax: dd.MM.yyyy HH:mm, e.g. 01.12.2014 22:10). If the date is in the past the repair is executed immediately.")
			String date);

	/**
	 * Batch form of the single-model repair: one repairFunction list and one date apply to all
	 * listed ids.
	 */
	void scheduleRepairModelForModels(
			@Name(value = "modelIds")
			@Description(value = "The IDs of the EXAM Models.")
			String[] modelIds,

			@Name(value = "repairFunction")
			@Description(value = "Defines which repair functions has to be executed as a comma separated list. Example: function1,function2")
			String repairFunction,

			@Name(value = "date")
			@Description(value = "The date of execution (Syntax: dd.MM.yyyy HH:mm, e.g. 01.12.2014 22:10). If the date is in the past the repair is executed immediately.")
			String date);

	/**
	 * Repairs with a single function list and date, without passing any ids.
	 */
	void scheduleRepairModelForAllModels(
			@Name(value = "repairFunction")
			@Description(value = "Defines which repair functions has to be executed as a comma separated list. Example: function1,function2")
			String repairFunction,

			@Name(value = "date")
			@Description(value = "The date of execution (Syntax: dd.MM.yyyy HH:mm, e.g. 01.12.2014 22:10). If the date is in the past the repair is executed immediately.")
			String date);

	/**
	 * An operation because it takes a parameter; the task infos for the one model come back as an
	 * array mapped by MXBean rules.
	 */
	RepairModelTaskInfo[] getRepairModelStatusForModel(
			@Name(value = "modelId")
			@Description(value = "The ID of the EXAM Model.")
			String modelId);

	/**
	 * A no-argument getter, so it appears as the read-only attribute
	 * RepairModelStatusForAllModels.
	 */
	RepairModelTaskInfo[] getRepairModelStatusForAllModels();

	/**
	 * Like the import cancel, it identifies the pending repair only by model id.
	 */
	void cancelScheduledRepairModel(
			@Name(value = "modelId")
			@Description(value = "The ID of the EXAM Model.")
			String modelId);

	// Maintenance Mode

	void setMaintenanceScheduleForModel(
			@Name(value = "modelId")
			@Description(value = "The ID of the EXAM Model.")
			String modelId,

			@Name(value = "startDate")
			@Description(value = "Defines the beginning of the maintenance (Syntax: dd.MM.yyyy HH:mm, z.B. 15.12.2014 22:45).")
			String startDate,

			@Name(value = "endDate")
			@Description(value = "Defines the end of the maintenance (Syntax: dd.MM.yyyy HH:mm, z.B. 15.12.2014 22:45).")
			String endDate,

			@Name(value = "description ")
			@Description(value = "The description of the planned maintenance.")
			String description);

	/**
	 * Although its name starts with set, it takes four parameters, so JMX treats it as an
	 * operation, not as an attribute setter.
	 */
	void setMaintenanceScheduleForModels(
			@Name(value = "modelIds")
			@Description(value = "The IDs of the EXAM Models.")
			String[] modelIds,

			@Name(value = "startDate")
			@Description(value = "Defines the beginning of the maintenance (Syntax: dd.MM.yyyy HH:mm, z.B. 15.12.2014 22:45).")
			String startDate,

			@Name(value = "endDate")
			@Description(value = "Defines the end of the maintenance (Syntax: dd.MM.yyyy HH:mm, z.B. 15.12.2014 22:45).")
			String endDate,

			@Name(value = "description ")
			@Description(value = "The description of the planned maintenance.")
			String description);

	/**
	 * Applies one start, end and description to all models.
	 */
	void setMaintenanceScheduleForAllModels(
			@Name(value = "startDate")
			@Description(value = "Defines the beginning of the maintenance (Syntax: dd.MM.yyyy HH:mm, z.B. 15.12.2014 22:45).")
			String startDate,

			@Name(value = "endDate")
			@Description(value = "Defines the end of the maintenance (Syntax: dd.MM.yyyy HH:mm, z.B. 15.12.2014 22:45).")
			String endDate,

			@Name(value = "description ")
			@Description(value = "The description of the planned maintenance.")
			String description);

	/**
	 * Changes only the window start for one model; the end and description are not parameters
	 * here.
	 */
	void resetMaintenanceScheduleStartForModel(
			@Name(value = "modelId")
			@Description(value = "The ID of the EXAM Model.")
			String modelId,

			@Name(value = "startDate")
			@Description(value = "Defines the beginning of the maintenance (Syntax: dd.MM.yyyy HH:mm, z.B. 15.12.2014 22:45).")
			String startDate);

	/**
	 * Batch form of the start-only change, with one start date shared by all listed ids.
	 */
	void resetMaintenanceScheduleStartForModels(
			@Name(value = "modelIds")
			@Description(value = "The IDs of the EXAM Models.")
			String[] modelIds,

			@Name(value = "startDate")
			@Description(value = "Defines the beginning of the maintenance (Syntax: dd.MM.yyyy HH:mm, z.B. 15.12.2014 22:45).")
			String startDate);

	/**
	 * Start-only change for all models.
	 */
	void resetMaintenanceScheduleStartForAllModels(
			@Name(value = "startDate")
			@Description(value = "Defines the beginning of the maintenance (Syntax: dd.MM.yyyy HH:mm, z.B. 15.12.2014 22:45).")
			String startDate);

	/**
	 * End-only counterpart of resetMaintenanceScheduleStartForModel.
	 */
	void resetMaintenanceScheduleEndForModel(
			@Name(value = "modelId")
			@Description(value = "The ID of the EXAM Model.")
			String modelId,

			@Name(value = "endDate")
			@Description(value = "Defines the end of the maintenance (Syntax: dd.MM.yyyy HH:mm, z.B. 15.12.2014 22:45).")
			String endDate);

	/**
	 * Batch form of the end-only change, with one end date shared by all ids.
	 */
	void resetMaintenanceScheduleEndForModels(
			@Name(value = "modelIds")
			@Description(value = "The IDs of the EXAM Models.")
			String[] modelIds,

			@Name(value = "endDate")
			@Description(value = "Defines the end of the maintenance (Syntax: dd.MM.yyyy HH:mm, z.B. 15.12.2014 22:45).")
			String endDate);

	/**
	 * End-only change for all models.
	 */
	void resetMaintenanceScheduleEndForAllModels(
			@Name(value = "endDate")
			@Description(value = "Defines the end of the maintenance (Syntax: dd.MM.yyyy HH:mm, z.B. 15.12.2014 22:45).")
			String endDate);

	/**
	 * Returns a single MaintenanceInfo, unlike the multi-model reads, which return arrays.
	 */
	MaintenanceInfo getMaintenanceScheduleForModel(
			@Name(value = "modelId")
			@Description(value = "The ID of the EXAM Model.")
			String modelId);

	/**
	 * An operation because it takes an array parameter.
	 */
	MaintenanceInfo[] getMaintenanceScheduleForModels(@Name(value = "modelIds")
	@Description(value = "The IDs of the EXAM Models.")
	String[] modelIds);

	/**
	 * A no-argument getter, so it is the read-only attribute MaintenanceScheduleForAllModels.
	 */
	MaintenanceInfo[] getMaintenanceScheduleForAllModels();

	/**
	 * Clears the stored window for one model.
	 */
	void clearMaintenanceScheduleForModel(
			@Name(value = "modelId")
			@Description(value = "The ID of the EXAM Model.")
			String modelId);

	/**
	 * Batch form of the single-model clear.
	 */
	void clearMaintenanceScheduleForModels(@Name(value = "modelIds")
	@Description(value = "The IDs of the EXAM Models.")
	String[] modelIds);

	/**
	 * Void and not prefixed with get, so it stays an operation despite having no arguments.
	 */
	void clearMaintenanceScheduleForAllModels();

	// server caches

	void clearCacheForModel(@Name(value = "modelId")
	@Description(value = "The ID of the EXAM Model.")
	String modelId);

	/**
	 * Batch form of clearCacheForModel.
	 */
	void clearCacheForModels(@Name(value = "modelIds")
	@Description(value = "The IDs of the EXAM Models.")
	String[] modelIds);

	/**
	 * Like the other void no-argument methods, exposed as an operation.
	 */
	void clearCacheForAllModels();
}
