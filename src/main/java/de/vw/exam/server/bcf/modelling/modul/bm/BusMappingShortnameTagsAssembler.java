package de.vw.exam.server.bcf.modelling.modul.bm;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.mappings.XmMappingClassPO;
import de.vw.exam.server.data.design.po.mappings.XmMappingVariablePO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.shared.ws1.basetypes.BusTypeDetail;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.busmapping.BMMappingVariableShortNameState;
import de.vw.exam.shared.ws1.busmapping.BMMappingVariableTO;
import de.vw.exam.shared.ws1.busmapping.BMSetShortnameTagsResultTO;
import de.vw.exam.shared.ws1.busmapping.BMShortnameTO;
import de.vw.exam.shared.ws1.busmapping.BusmappingMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Assembler to provide transfer objects and calculations used by the
 * bus-mapping modul.
 */
public class BusMappingShortnameTagsAssembler extends ElementTOAssembler {

	// variables set by calculations to notify results
	private int countShortnamesAssigned = 0;
	/**
	 * Counters for the current call, reset at the start of each public method.
	 */
	private int countNoShortnameAssigned = 0;

	/**
	 * Default constructor.
	 * 
	 * @param sessionId
	 *            session-id.
	 * @param hasModelAPI
	 *            client model api.
	 */
	public BusMappingShortnameTagsAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	/**
	 * Assembles the short names of the mapping variables of a package.
	 * 
	 * @param packageId
	 *            id of the package.
	 * @param relationsToCreate
	 *            list of relations to create.
	 * @param monitor
	 *            progress monitor.
	 * @return transfer object describing the assembled classes.
	 */
	public BMSetShortnameTagsResultTO assembleSetShortnameTags(String packageId,
			List<XmElementRelationPO> relationsToCreate, IJobProgressMonitor monitor) {
		BMSetShortnameTagsResultTO result = BusmappingMeta.FACTORY.createBMSetShortnameTagsResultTO();

		// clear counters
		countShortnamesAssigned = 0;
		countNoShortnameAssigned = 0;

		Long packageIdLong = IdUtil.asPO(packageId);

		List<IElement> mappingVariables = getMappingVariables(packageIdLong);

		// Reserves two units beyond the one per variable. This method reports only the
		// per-variable units.
		monitor.start(mappingVariables.size() + 2);

		for (IElement mappingVariablePO : mappingVariables) {
			monitor.checkCancel();
			monitor.beginTask("Processing " + mappingVariablePO.getName());
			BMMappingVariableTO mappingVariableTO = createBMMappingVariableTO(mappingVariablePO);

			// 1. check if a default short name already exists
			Map<Long, IElement> defaultShortnames = modelAPI.findElementsRelatedFrom(
					IdUtilElement.asPOSet0(mappingVariablePO),
					RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME.getSingleton(), ElementKind.SHORT_NAME.getSingleton(),
					false);
			// An existing default short name takes precedence. If there are several, the first
			// from the map's value order is reported, and no action is set in this branch.
			if (!defaultShortnames.isEmpty()) {
				IElement defaultShortname = new ArrayList<>(defaultShortnames.values()).get(0);
				mappingVariableTO.getAssignedShortname().add(createBMShortnameTO(defaultShortname));
				countShortnamesAssigned++;
			} else {
				// 2. find possible short names elsewhere
				List<IElement> possibleShortnames = getPossibleShortnames(mappingVariablePO);
				if (possibleShortnames.isEmpty()) {
					mappingVariableTO.setAction(BMMappingVariableShortNameState.NO_SHORTNAME_FOUND);
					countNoShortnameAssigned++;
				} else {
					// assign short name
					if (possibleShortnames.size() == 1) {
						IElement shortname = possibleShortnames.get(0);
						XmElementRelationPO relation = StructureUtil.createRelation(mappingVariablePO.getVersion(),
								RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME, shortname.getVersion());
						relationsToCreate.add(relation);
						mappingVariableTO.getAssignedShortname().add(createBMShortnameTO(shortname));
						mappingVariableTO.setAction(BMMappingVariableShortNameState.SHORTNAME_ASSIGNED);
						countShortnamesAssigned++;
					} else {
						// multiple short names
						mappingVariableTO.setAction(BMMappingVariableShortNameState.MULTIPLE_SHORTNAMES_FOUND);
						for (IElement shortname : possibleShortnames) {
							mappingVariableTO.getAssignedShortname().add(createBMShortnameTO(shortname));
						}
						countNoShortnameAssigned++;
					}
				}
			}
			result.getAttributes().add(mappingVariableTO);

			monitor.worked(1);
		}

		result.setNumberOfMappingVariables(mappingVariables.size());
		result.setNoShortNamesAssigned(countNoShortnameAssigned);
		result.setShortnamesAssigned(countShortnamesAssigned);

		return result;
	}

	/**
	 * Assembles the results of the verify short-names operation.
	 * 
	 * @param packageId
	 *            id of the package.
	 * @param monitor
	 *            progress monitor.
	 * @return result.
	 */
	public BMSetShortnameTagsResultTO assembleVerifyShortnameTags(String packageId, IJobProgressMonitor monitor) {
		BMSetShortnameTagsResultTO result = BusmappingMeta.FACTORY.createBMSetShortnameTagsResultTO();

		// clear counters
		countShortnamesAssigned = 0;
		countNoShortnameAssigned = 0;

		Long packageIdLong = IdUtil.asPO(packageId);

		List<IElement> mappingVariables = getMappingVariables(packageIdLong);

		// Verify is read-only: it creates no relations and sets no action.
		monitor.start(mappingVariables.size());

		for (IElement mappingVariablePO : mappingVariables) {
			monitor.checkCancel();
			monitor.beginTask("Processing " + mappingVariablePO.getName());
			BMMappingVariableTO mappingVariableTO = createBMMappingVariableTO(mappingVariablePO);
			Map<Long, IElement> defaultShortnames = modelAPI.findElementsRelatedFrom(
					IdUtilElement.asPOSet0(mappingVariablePO),
					RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME.getSingleton(), ElementKind.SHORT_NAME.getSingleton(),
					false);
			if (defaultShortnames.isEmpty()) {
				countNoShortnameAssigned++;
			} else {
				IElement defaultShortname = new ArrayList<>(defaultShortnames.values()).get(0);
				mappingVariableTO.getAssignedShortname().add(createBMShortnameTO(defaultShortname));
				countShortnamesAssigned++;
			}
			result.getAttributes().add(mappingVariableTO);
			monitor.worked(1);
		}

		result.setNumberOfMappingVariables(mappingVariables.size());
		result.setNoShortNamesAssigned(countNoShortnameAssigned);
		result.setShortnamesAssigned(countShortnamesAssigned);

		return result;
	}

	/**
	 * Returns all mapping variables below the given package-id.
	 * 
	 * @param packageId
	 *            id of the package.
	 * @return list of mapping variables below the given package-id.
	 */
	private List<IElement> getMappingVariables(Long packageId) {
		// Two levels: mapping classes directly below the package, then variables below those
		// classes. Variables without a version or not visible are dropped.
		Map<Long, IElement> mappingClasses = modelAPI.findElementsByParentId(packageId,
				ElementKind.MAPPING_CLASS.getSingleton(), false);
		List<IElement> result = new ArrayList<>();

		Map<Long, IElement> mappingVariables = modelAPI.findElementsByParentId(mappingClasses.keySet(),
				ElementKind.MAPPING_VARIABLE.getSingleton(), true);
		// Visibilities are collected before the per-variable isVisible checks below.
		AuthModelHolder.getAuthModel().collectVisibilities(mappingVariables.keySet(), mappingVariables);
		for (IElement mappingVariable : mappingVariables.values()) {
			if (mappingVariable.hasVersion()
					&& AuthModelHolder.getAuthModel().isVisible(IdUtilElement.asPO(mappingVariable))) {
				result.add(mappingVariable);
			}
		}
		return result;
	}

	/**
	 * Returns possible short names for the given mapping variable. That is the
	 * default short names of bus mapping variables with the same name in a
	 * package named like the variable's package, which must be "RX" or "TX".
	 * 
	 * @param mappingVariable
	 *            the mapping variable.
	 * @return list of possible short names.
	 */
	private List<IElement> getPossibleShortnames(IElement mappingVariable) {
		List<IElement> result = new ArrayList<>();
		// Assumes the variable's parent is a mapping class whose parent is a package. A missing
		// parent would fail on the next line.
		IElement parentMC = modelAPI.getElementById(mappingVariable.getParentId(), ElementKind.MAPPING_CLASS, false);
		IElement srcPkg = modelAPI.getElementById(parentMC.getParentId(), ElementKind.PACKAGE, false);

		// search for mapping variables with the same name
		Map<Long, IElement> mvMap = modelAPI.findElementsByName(mappingVariable.getName(),
				ElementKind.MAPPING_VARIABLE.getSingleton(), false);
		AuthModelHolder.getAuthModel().collectVisibilities(mvMap.keySet(), mvMap);
		for (IElement mVar : mvMap.values()) {
			if (mVar.hasVersion() && AuthModelHolder.getAuthModel().isVisible(IdUtilElement.asPO(mVar))) {
				IElement parentMappingClass = modelAPI.getElementById(mVar.getParentId(), ElementKind.MAPPING_CLASS, true);
				XmMappingClassPO cDetail = (XmMappingClassPO) parentMappingClass.getDetail();
				if (!cDetail.isBus()) {
					continue;
				}
				IElement parentPkg = modelAPI.getElementById(parentMappingClass.getParentId(),
						ElementKindUtil.PACKAGE_VARIANTS, false);
				String parentName = parentPkg.getName();
				// Candidates come only from a bus class in a package with the same name as the
				// source package, and that name must be "RX" or "TX".
				if (srcPkg.getName().equals(parentName) && ("RX".equals(parentName) || "TX".equals(parentName))) {
					XmMappingVariablePO mappingVariableDetail = (XmMappingVariablePO) mappingVariable.getDetail();
					BusTypeDetail mappingVariableChannel = mappingVariableDetail.getBusTypeDetail();
					// The channel filter applies only when the source variable has a concrete bus
					// type.
					if ((mappingVariableChannel != null) && (!BusTypeDetail.NOTAPPLICABLE.equals(mappingVariableChannel))) {
						IElement mVarDetail = modelAPI.getElementById(IdUtilElement.asPO(mVar),
								ElementKind.MAPPING_VARIABLE, true);
						XmMappingVariablePO vDetail = (XmMappingVariablePO) mVarDetail.getDetail();
						if (mappingVariableChannel != vDetail.getBusTypeDetail()) {
							continue;
						}
					}
					// collect possible default short names
					Map<Long, IElement> defaultShortname = modelAPI.findElementsRelatedFrom(
							IdUtilElement.asPOSet0(mVar),
							RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME.getSingleton(),
							ElementKind.SHORT_NAME.getSingleton(), false);
					AuthModelHolder.getAuthModel().collectVisibilities(defaultShortname.keySet(), defaultShortname);
					// Only the first related short name of each matching variable is taken. The
					// list is not deduplicated, so two variables sharing one short name produce
					// two entries and count as multiple.
					if (!defaultShortname.isEmpty()
							&& AuthModelHolder.getAuthModel().isVisible(defaultShortname.keySet().iterator().next())) {
						result.add(defaultShortname.values().iterator().next());
					}
				}
			}
		}
		return result;
	}

	/**
	 * Creates a short-name transfer-object from the given short-name.
	 * 
	 * @param shortnamePO
	 *            the short-name.
	 * @return the short-name transfer-object.
	 */
	private BMShortnameTO createBMShortnameTO(IElement shortnamePO) {
		BMShortnameTO result = BusmappingMeta.FACTORY.createBMShortnameTO();
		fillElementTO(result, ElementKind.SHORT_NAME, shortnamePO);
		result.setFullname(getFullNameTO(shortnamePO));
		return result;
	}

	/**
	 * Creates a mapping variable transfer-object from the given mapping
	 * variable.
	 * 
	 * @param mappingVariablePO
	 *            the mapping variable.
	 * @return the mapping variable transfer-object.
	 */
	private BMMappingVariableTO createBMMappingVariableTO(IElement mappingVariablePO) {
		BMMappingVariableTO result = BusmappingMeta.FACTORY.createBMMappingVariableTO();
		fillElementTO(result, ElementKind.MAPPING_VARIABLE, mappingVariablePO);
		result.setFullname(getFullNameTO(mappingVariablePO));
		return result;
	}
}
