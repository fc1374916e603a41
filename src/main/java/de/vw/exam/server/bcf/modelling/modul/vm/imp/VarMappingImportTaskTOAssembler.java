/*
 * Builds the single import task objects that describe what importing a variable mapping would
 * change, and attaches each one to the task list of the class instance or variable pair it
 * concerns. The first class create task also builds one package task, and that package's full name
 * becomes the prefix of every new class. Create tasks for classes and variables get generated ids
 * and a rights check. Value tasks are chosen as create, update or ignore by comparing the imported
 * and model values. Ignored renames and containers are passed to a separate conflict assembler.
 */
package de.vw.exam.server.bcf.modelling.modul.vm.imp;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.modul.vm.VariableMapping;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.fullname.FullnameStringBuilder;
import de.vw.exam.shared.common.constants.DisplayTextConstants;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.varmapping.VMCreateMappingClassInstanceTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMCreateMappingClassTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMCreateMappingValueTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMCreateMappingVariableTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMCreatePackageTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMIgnoreCreateMappingClassTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMIgnoreEmptyValueTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMIgnoreMappingValueTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMIgnoreRenameMappingClassTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMIgnoreRenameMappingVariableTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMImportTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingClassInstanceTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingValueTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingVariablePairTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingVariableTO;
import de.vw.exam.shared.ws1.varmapping.VMUpdateMappingValueTaskTO;
import de.vw.exam.shared.ws1.varmapping.VarMappingFactory;
import de.vw.exam.shared.ws1.varmapping.impl.VarMappingFactoryImpl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class VarMappingImportTaskTOAssembler {
    /**
     * Joins the five value fields in createValueString; for example, shortname S, simulation
     * variable X, an empty unit, task T and description D give S;X;;T;D.
     */
    private static final String DELIMITER = ";";

    private final HasModelAPI hasModelAPI;
    private final VarMappingFactory factory;
    private final VarMappingImportChecker checker;
    /**
     * Created on the first addCreateClassTask call and then reused, so all new mapping classes
     * built by one assembler instance share a single generated package; it is added only to the
     * task list of the instance passed on that first call.
     */
    private VMCreatePackageTaskTO packageTask = null;

    /**
     * These counters are static, so generated ids such as NewMc_0 and NewMc_1 keep increasing
     * across all assembler instances in the process and are never reset; varIdIdx does the same
     * for NewMv_ ids.
     */
    private static int clsIdIdx = 0;
    private static int varIdIdx = 0;

    /**
     * Uses the shared factory singleton and builds a rights checker bound to the session and model
     * access, which every create task method uses.
     */
    public VarMappingImportTaskTOAssembler (final String sessionId, final HasModelAPI hasModelAPI) {
        this.hasModelAPI = hasModelAPI;
        factory = VarMappingFactoryImpl.eINSTANCE;
        checker = new VarMappingImportChecker(sessionId, this.hasModelAPI);
    }

    /**
     * Builds the create task for a new mapping class inside the generated package, with full name
     * package + separator + class name. A null UUID is stored as an empty string, and the id is
     * the next NewMc_ value. The task is added to the instance before the rights check runs
     * against the parent id and the package name.
     */
    public VMCreateMappingClassTaskTO addCreateClassTask (final VMMappingClassInstanceTO inst, final VariableMapping.Mapping mapping, final String vmName, final Long parentId) {
        // The class full name is derived from the package, so the package task must exist first;
        // it is created and attached only once.
        if (packageTask == null) {
            packageTask = addCreatePackageTask(vmName, parentId);
            inst.getTasks().add(packageTask);
        }
        final String uuid = mapping.getMappingClassUUID();
        final VMCreateMappingClassTaskTO task = factory.createVMCreateMappingClassTaskTO();
        final String fullname = packageTask.getFullname() +
                DisplayTextConstants.FULL_QUALIFIED_NAME_SEPARATOR_STRING + mapping.getMappingClassName();
        task.setFullname(fullname);
        task.setName(mapping.getMappingClassName());
        task.setUuid(uuid == null ? "" : uuid); //$NON-NLS-1$
        final String classId = "NewMc_" + clsIdIdx; //$NON-NLS-1$
        clsIdIdx++;
        task.setClassId(classId);
        inst.getTasks().add(task);
        checker.checkRights(task, parentId, packageTask.getFullname());
        return task;
    }

    /**
     * Records that creating the class for this variable is skipped: the ignore task goes on the
     * variable pair, and a container conflict is registered with the class full name and the
     * variable name.
     */
    public void addIgnoreCreateClassTask (final VMMappingVariablePairTO var, final VMMappingClassInstanceTO clazz, final String varUuid, final String classUuid) {
        final VMIgnoreCreateMappingClassTaskTO task = factory.createVMIgnoreCreateMappingClassTaskTO();
        task.setClassName(clazz.getName());
        task.setClassUuid(classUuid);
        task.setVariableName(var.getName());
        task.setVariableUuid(varUuid);
        var.getTasks().add(task);
        new VarMappingImportConflictTOAssembler().addContainerConflict(task, clazz.getFullname(), var.getName());
    }

    /**
     * Builds the create task for a new mapping variable under its parent class instance. The
     * parent's id and full name are used both on the task and for the rights check; a null UUID
     * becomes an empty string, and the id comes from the static NewMv_ counter.
     */
    public VMCreateMappingVariableTaskTO addCreateVariableTask (final VariableMapping.Mapping mapping, final VMMappingVariablePairTO var, final VMMappingClassInstanceTO parent) {
        final VMCreateMappingVariableTaskTO task = factory.createVMCreateMappingVariableTaskTO();
        task.setName(mapping.getMappingVariableName());
        task.setParentFullname(parent.getFullname());
        task.setParentId(parent.getId());
        final String uuid = mapping.getMappingVariableUUID();
        task.setUuid(uuid == null ? "" : uuid);
        final String varId = "NewMv_" + varIdIdx;
        varIdIdx++;
        task.setVariableId(varId);
        var.getTasks().add(task);
        checker.checkRights(task, parent.getId(), parent.getFullname());
        return task;
    }

    /**
     * Adds at most one create-instance task per class instance: if the task list already holds
     * one, the method returns unchanged, so repeated calls for the same instance have no further
     * effect.
     */
    public void addCreateInstanceTask (final VMMappingClassInstanceTO inst) {
        for (final VMImportTaskTO impTask : inst.getTasks()) {
            if (impTask instanceof VMCreateMappingClassInstanceTaskTO) return;
        }
        final VMCreateMappingClassInstanceTaskTO task = factory.createVMCreateMappingClassInstanceTaskTO();
        task.setClassId(inst.getId());
        task.setFullname(inst.getFullname());
        inst.getTasks().add(task);
    }

    /**
     * Records an ignored class rename: the old name comes from the model full name, the new one
     * from the instance name, and a class name conflict is registered for the full name.
     */
    public void addRenameClassTask (final VMMappingClassInstanceTO inst) {
        final VMIgnoreRenameMappingClassTaskTO task = factory.createVMIgnoreRenameMappingClassTaskTO();
        // Takes the text after the last separator of the full name as the model class name; for
        // example, A.B.Cls gives Cls when the separator is a dot. With no separator, lastIndexOf
        // gives -1, so the whole full name is used.
        final String modelName = inst.getFullname().substring(inst.getFullname().lastIndexOf(DisplayTextConstants.FULL_QUALIFIED_NAME_SEPARATOR_STRING) + 1);
        task.setClassName(modelName);
        task.setNewName(inst.getName());
        inst.getTasks().add(task);
        new VarMappingImportConflictTOAssembler().addClassNameConflict(task, inst.getFullname());
    }

    /**
     * Records an ignored variable rename, with the imported pair name as the new name and the
     * given model name as the old one, and registers a variable name conflict under the given full
     * name.
     */
    public void addRenameVariableTask (final VMMappingVariablePairTO pair, final String modelName, final String fullname) {
        final VMIgnoreRenameMappingVariableTaskTO task = factory.createVMIgnoreRenameMappingVariableTaskTO();
        task.setNewName(pair.getName());
        task.setVariableName(modelName);
        pair.getTasks().add(task);
        new VarMappingImportConflictTOAssembler().addVariableNameConflict(task, fullname);
    }

    /**
     * @param parent
     * @param clazz(Instance)
     * @return
     */
    public VMCreateMappingValueTaskTO addCreateValueTask (final VMMappingVariablePairTO parent, final VMMappingClassInstanceTO clazz) {
        // The shortname visibility check runs first, before the empty test decides which task is
        // added.
        checkShortNameVisibility(parent);
        final VMMappingVariableTO var = parent.getXml();
        if (isEmpty(var)) { // do not add a create task for empty variables
            // For an empty variable no create task exists, so null is returned and only the ignore
            // task is recorded on the pair.
            addIgnoreCreateEmptyValueTask(parent, clazz);
            return null;
        }
        final VMCreateMappingValueTaskTO task = factory.createVMCreateMappingValueTaskTO();
        fillMappingValueTask(task, parent, clazz);
        task.setVariableId(parent.getId());
        parent.getTasks().add(task);
        return task;
    }

    /**
     * @param parent
     * @param clazz (Instance)
     * @return
     */
    public VMUpdateMappingValueTaskTO addUpdateValueTask (final VMMappingVariablePairTO parent, final VMMappingClassInstanceTO clazz) {
        checkShortNameVisibility(parent);
        final String xmlValue = createValueString(parent.getXml());
        final String modelValue = createValueString(parent.getModel());
        // Values are compared as whole delimited strings; equal strings give an ignore task and a
        // null return. parent.getModel() must be non-null here, since createValueString reads from
        // it.
        if (xmlValue.equals(modelValue)) {
            final VMIgnoreMappingValueTaskTO task = factory.createVMIgnoreMappingValueTaskTO();
            fillMappingValueTask(task, parent, clazz);
            parent.getTasks().add(task);
            return null;
        }
        final VMUpdateMappingValueTaskTO task = factory.createVMUpdateMappingValueTaskTO();
        fillMappingValueTask(task, parent, clazz);
        // Only create and update tasks carry the variable id; the ignore task built above gets
        // none.
        task.setVariableId(parent.getId());
        parent.getTasks().add(task);
        return task;
    }

    /**
     * @param vmName
     * @param parentId
     * @return
     */
    private VMCreatePackageTaskTO addCreatePackageTask (final String vmName, final Long parentId) {
        final FullnameStringBuilder builder = new FullnameStringBuilder();
        // The parent's full name is both the prefix of the package full name and the path passed
        // to the rights check.
        final String fullname = hasModelAPI.modelAPI().getFullname(parentId, builder);
        final Date d = new Date();
        final DateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss"); //$NON-NLS-1$
        final String timestamp = sdf.format(d);
        // The package name is the mapping name, a fixed infix and the current local time to the
        // second (pattern yyyyMMdd_HHmmss), so two imports of the same mapping in the same second
        // produce the same name.
        final String packageName = vmName + "_New_Mappings_" + timestamp; //$NON-NLS-1$
        final VMCreatePackageTaskTO task = factory.createVMCreatePackageTaskTO();
        task.setFullname(fullname + DisplayTextConstants.FULL_QUALIFIED_NAME_SEPARATOR_STRING + packageName);
        checker.checkRights(task, parentId, fullname);
        return task;
    }

    /**
     * @param task
     * @param parent
     * @param clazz(Instance)
     */
    private static void fillMappingValueTask (final VMMappingValueTaskTO task, final VMMappingVariablePairTO parent, final VMMappingClassInstanceTO clazz) {
        final VMMappingVariableTO var = parent.getXml();
        task.setClassFullname(clazz.getFullname());
        task.setDescription(StringUtil.nonNull(var.getDescription()));
        task.setName(parent.getName());
        if (var.getShortnameRef() != null) {
            task.setShortnameId(var.getShortnameRef().getId());
            task.setShortnameName(var.getShortnameRef().getName().getDisplayText());
        } else {
            task.setShortnameName(StringUtil.nonNull(var.getShortnameName()));
        }
        task.setSimulationVariable(StringUtil.nonNull(var.getSimulationVariable()));
        task.setUnit(StringUtil.nonNull(var.getUnit()));
        task.setTask(StringUtil.nonNull(var.getTask()));
    }

    /**
     * @param parent
     * @param clazz(Instance)
     */
    private void addIgnoreCreateEmptyValueTask (final VMMappingVariablePairTO parent, final VMMappingClassInstanceTO clazz) {
        // Records that no value is created for this empty imported variable, identified by class
        // name and variable name.
        final VMIgnoreEmptyValueTaskTO task = factory.createVMIgnoreEmptyValueTaskTO();
        task.setClassName(clazz.getName());
        task.setVariableName(parent.getName());
        parent.getTasks().add(task);
    }

    /**
     * True only if simulation variable, unit and description are all null or empty; shortname and
     * task are not considered.
     */
    private static boolean isEmpty (final VMMappingVariableTO  var) {
        return StringUtil.nonNull(var.getSimulationVariable()).isEmpty() && StringUtil.nonNull(var.getUnit()).isEmpty() &&
                StringUtil.nonNull(var.getDescription()).isEmpty();
    }

    private static String createValueString (final VMMappingVariableTO var) {
        final StringBuilder b = new StringBuilder();
        // A shortname reference takes precedence over the plain shortname name, so a reference and
        // a plain name with the same display text compare as equal.
        final String shortnameString = var.getShortnameRef() == null ? var.getShortnameName() : var.getShortnameRef().getName().getDisplayText();
        b.append(StringUtil.nonNull(shortnameString));
        b.append(DELIMITER);
        b.append(StringUtil.nonNull(var.getSimulationVariable()));
        b.append(DELIMITER);
        b.append(StringUtil.nonNull(var.getUnit()));
        b.append(DELIMITER);
        b.append(StringUtil.nonNull(var.getTask()));
        b.append(DELIMITER);
        b.append(StringUtil.nonNull(var.getDescription()));
        return b.toString();
    }

    /**
     * Checks that the shortname referenced by the xml or the model variable is visible.
     * @param parent
     */
    private static void checkShortNameVisibility(final VMMappingVariablePairTO parent) {
        // Collects at most one id: the xml reference if the xml variable is non-empty and has one,
        // otherwise the model reference if a model variable exists; with neither, no check is
        // made.
        final Set<Long> toCheckVisibility = new HashSet<Long>();
        if (!isEmpty(parent.getXml()) && parent.getXml().getShortnameRef() != null) {
            toCheckVisibility.add(IdUtilTO.asPO(parent.getXml().getShortnameRef()));
        } else if (parent.getModel() != null && parent.getModel().getShortnameRef() != null) {
            toCheckVisibility.add(IdUtilTO.asPO(parent.getModel().getShortnameRef()));
        }
        if (!toCheckVisibility.isEmpty()) {
            AuthModelHolder.getAuthModel().checkVisible(toCheckVisibility);
        }
    }

}
