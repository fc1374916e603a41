/*
 * Converts client variable-mapping transfer objects into server objects for the save flow run by
 * SaveSOBase. Each incoming object becomes one variable-mapping object holding two lists: one
 * class entry per mapping class, and one flat list of mappings taken from all classes in class
 * order. Mappings that have neither a short name string nor a short name reference are dropped.
 */
package de.vw.exam.server.bcf.modelling.modul.vm;

import de.vw.exam.server.bcf.modelling.modul.SaveSOBase;
import de.vw.exam.server.bo.modelling.modelapi.api.HasChangeModelAPI;
import de.vw.exam.server.data.design.so.vm.VMMappingClassSO;
import de.vw.exam.server.data.design.so.vm.VMMappingSO;
import de.vw.exam.server.data.design.so.vm.VMVariableMappingSO;
import de.vw.exam.server.data.design.so.vm.VmMeta;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.varmapping.VMMappingClassTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingTO;
import de.vw.exam.shared.ws1.varmapping.VMVariableMappingCTO;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.EList;

public class SaveVariableMappingSO extends SaveSOBase<VMVariableMappingCTO, VMVariableMappingSO> {

	public SaveVariableMappingSO(String sessionId, HasChangeModelAPI hasChangeModelAPI) {
		// Passes the variable-mapping element kind and that kind's singleton to the base class.
		super(sessionId, ElementKind.VARIABLE_MAPPING, ElementKind.VARIABLE_MAPPING.getSingleton(), hasChangeModelAPI);
	}

	@Override
	protected List<VMVariableMappingSO> convert(List<VMVariableMappingCTO> vmVariableMappingCTOs) {
		List<VMVariableMappingSO> varMappingSOs = new ArrayList<>();
		// Builds one server object per incoming object and keeps the input order.
		for (VMVariableMappingCTO vmCTO :vmVariableMappingCTOs) {
			varMappingSOs.add(assembleVarMappingSO(vmCTO));
		}
		return varMappingSOs;
	}

	private static VMVariableMappingSO assembleVarMappingSO(VMVariableMappingCTO vmVariableMappingCTO) {
		VMVariableMappingSO vmVariableMappingSO = VmMeta.FACTORY.createVMVariableMappingSO();
		EList<VMMappingClassTO> ctoClasses = vmVariableMappingCTO.getClasses();
		EList<VMMappingClassSO> soClasses = vmVariableMappingSO.getClasses();
		EList<VMMappingSO> soMappings = vmVariableMappingSO.getMappings();
		// Mappings from every class go into the one mappings list of the variable mapping rather
		// than under their class entry.
		for (VMMappingClassTO vmMappingClassTO : ctoClasses) {
			soClasses.add(assembleMappingClassSO(vmMappingClassTO));
			for (VMMappingTO vmMappingTO : vmMappingClassTO.getMappings()) {
				VMMappingSO vmMappingSO = assembleMappingSO(vmMappingTO);
				// A null result means the mapping had no short name at all, so it is left out.
				if (vmMappingSO!=null) {
					soMappings.add(vmMappingSO);
				}
			}
		}
		return vmVariableMappingSO;
	}

	private static VMMappingClassSO assembleMappingClassSO(VMMappingClassTO vmMappingClassTO) {
		VMMappingClassSO vmMappingClassSO = VmMeta.FACTORY.createVMMappingClassSO();
		vmMappingClassSO.setClazzId(vmMappingClassTO.getMappingClass().getId());
		return vmMappingClassSO;
	}

	private static VMMappingSO assembleMappingSO(VMMappingTO vmMappingTO) {
		// An empty name with a reference is kept, with an empty name string; an empty name with no
		// reference returns null.
		if (vmMappingTO.getShortnameName().isEmpty() && vmMappingTO.getShortnameRef() == null) {
			return null;
		}
		VMMappingSO vmMappingSO = VmMeta.FACTORY.createVMMappingSO();
		vmMappingSO.setDescription(vmMappingTO.getDescription());
		vmMappingSO.setSimulationVariable(vmMappingTO.getSimulationVariable());
		vmMappingSO.setUnit(vmMappingTO.getUnit());
		vmMappingSO.setTask(vmMappingTO.getTask());
		// The referred attribute is read without a check, so every kept mapping must have one.
		vmMappingSO.setAttrId(vmMappingTO.getReferredAttribute().getId());
		vmMappingSO.setShortNameString(vmMappingTO.getShortnameName());
		// The short name id is set only when a reference exists.
		if (vmMappingTO.getShortnameRef() != null) {
			vmMappingSO.setShortNameId(vmMappingTO.getShortnameRef().getId());
		}
		return vmMappingSO;
	}
}
