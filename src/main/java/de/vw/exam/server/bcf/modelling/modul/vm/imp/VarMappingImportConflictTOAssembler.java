/*
 * Builds conflict transfer objects from the varmapping factory and appends each one to the given
 * task's conflict list, so a task can accumulate several conflicts. Name conflicts take their
 * import name from the task's new name and are typed as mapping class or mapping variable.
 * Short-name conflicts distinguish a clash found in the model, which lists the clashing variables'
 * full names, from a clash inside the import, which is signalled by an empty variable list.
 */
package de.vw.exam.server.bcf.modelling.modul.vm.imp;

import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.varmapping.VMContainerConflictTO;
import de.vw.exam.shared.ws1.varmapping.VMIgnoreRenameMappingClassTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMIgnoreRenameMappingVariableTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMImportTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMMissingFunctionalRightConflictTO;
import de.vw.exam.shared.ws1.varmapping.VMMissingRightsConflictTO;
import de.vw.exam.shared.ws1.varmapping.VMNameConflictTO;
import de.vw.exam.shared.ws1.varmapping.VMShortnameConflictTO;
import de.vw.exam.shared.ws1.varmapping.VarMappingFactory;
import de.vw.exam.shared.ws1.varmapping.impl.VarMappingFactoryImpl;

import java.util.Collection;

public class VarMappingImportConflictTOAssembler {

    private final VarMappingFactory f;

    public VarMappingImportConflictTOAssembler() {
        // Uses the shared factory instance, viewed through the VarMappingFactory interface.
        this.f = (VarMappingFactory) VarMappingFactoryImpl.eINSTANCE;
    }

    public void addClassNameConflict(VMIgnoreRenameMappingClassTaskTO task, String fullname) {
        VMNameConflictTO conflict = f.createVMNameConflictTO();
        conflict.setFullname(fullname);
        conflict.setImportName(task.getNewName());
        conflict.setType(ElementKind.MAPPING_CLASS);

        // Appended to the task's existing conflicts; earlier conflicts are kept.
        task.getConflicts().add(conflict);
    }

    public void addVariableNameConflict(VMIgnoreRenameMappingVariableTaskTO task, String fullname) {
        VMNameConflictTO conflict = f.createVMNameConflictTO();
        conflict.setFullname(fullname);
        conflict.setImportName(task.getNewName());
        conflict.setType(ElementKind.MAPPING_VARIABLE);

        task.getConflicts().add(conflict);
    }

    public void addMissingRightsConflict(VMImportTaskTO task, String fullname) {
        VMMissingRightsConflictTO conflict = f.createVMMissingRightsConflictTO();
        conflict.setFullname(fullname);

        task.getConflicts().add(conflict);
    }

    public void addMissingFunctionalRightConflict(VMImportTaskTO task) {
        VMMissingFunctionalRightConflictTO conflict = f.createVMMissingFunctionalRightConflictTO();

        task.getConflicts().add(conflict);
    }

    public void addContainerConflict(VMImportTaskTO task, String fullname, String importName) {
        VMContainerConflictTO conflict = f.createVMContainerConflictTO();
        conflict.setFullname(fullname);
        conflict.setImportName(importName);

        task.getConflicts().add(conflict);
    }

    public void addShortnameConflict(VMImportTaskTO task, String shortname, Collection<String> variables) {
        VMShortnameConflictTO conflict = f.createVMShortnameConflictTO();
        conflict.setName(shortname);
        // An empty list marks a clash within the import data, as VarMappingImportChecker passes
        // for duplicated names. A non-empty list holds full names of model variables already using
        // the short name.
        conflict.setConflictInImport(variables.isEmpty());
        conflict.getVariables().addAll(variables);

        task.getConflicts().add(conflict);
    }
}
