/*
 * Builds toolbox parameter-group transfer objects for a parameter table, listing parameters that
 * the table could still take in. It checks rights on the table, then findAllParameters walks the
 * table's inheritance chain and gathers every parameter already attached to those tables.
 * findParamGroups turns those parameters into their owning groups. For each visible, versioned
 * group, assemble lists the group's parameters that the tables do not already hold. The
 * used-parameter map does double duty: it locates the groups and it excludes parameters from them,
 * and groups left with no parameters are dropped.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.parameter.ParameterMeta;
import de.vw.exam.shared.ws1.parameter.ToolboxParameterGroupTO;
import de.vw.exam.shared.ws1.parameter.ToolboxParameterTO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PTToolboxParamGroupTOAssembler extends BrowserElementTOAssembler {

	public PTToolboxParamGroupTOAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	public List<ToolboxParameterGroupTO> assemble(String tableId) {
		List<ToolboxParameterGroupTO> result = new ArrayList<>();

		// The table id string becomes a list of persistent ids; rights and deletion are checked on
		// it before any model lookup runs.
		List<Long> poId = IdUtil.asPOList0(tableId);
		checkRightsAndDeleted(poId);

		Map<Long, IElement> usedParameters = findAllParameters(poId);
		Map<Long, IElement> paramGroups = findParamGroups(usedParameters);

		for (Map.Entry<Long, IElement> entry : paramGroups.entrySet()) {
			Long paramGroupId = entry.getKey();
			IElement element = entry.getValue();
			// Groups without a version or not visible in this session are skipped entirely, even
			// if they still hold unused parameters.
			if (element.hasVersion() && isVisible(paramGroupId)) {
				ToolboxParameterGroupTO to = ParameterMeta.FACTORY.createToolboxParameterGroupTO();

				Map<Long, IElement> allParamsOfGrp = modelAPI.findElementsByParentId(paramGroupId,
						ElementKind.PARAMETER.getSingleton(), true);

				for (Map.Entry<Long, IElement> paramOfGrp : allParamsOfGrp.entrySet()) {
					// Example: the group holds parameters 1, 2 and 3, and some table in the
					// inheritance chain already holds 2, so the group TO lists only 1 and 3.
					if (usedParameters.keySet().contains(paramOfGrp.getKey())) {
						// if a given param is already in table level above: skip it!
						continue;
					}

					ToolboxParameterTO toolboxParameterTO = ParameterMeta.FACTORY.createToolboxParameterTO();
					toolboxParameterTO = (ToolboxParameterTO) assembleBrowserElementTO(null, paramOfGrp.getValue(),
							toolboxParameterTO);

					to.getParameters().add(toolboxParameterTO);
				}
				// consider this group only if it has at least one param!
				if (!to.getParameters().isEmpty()) {
					// The group itself is filled only after its parameter list is known, and it is
					// kept only when assembleBrowserElementTO returns a non-null result.
					if (assembleBrowserElementTO(IdUtil.asXML(element.getId()), element,
							to) != null) {
						result.add(to);
					}
				}
			}
		}

		return result;
	}

	private Map<Long, IElement> findAllParameters(List<Long> poId) {
		Set<Long> paramTablesProcessed = new HashSet<>();
		List<Long> paramTablesToProcess = new ArrayList<>();

		Map<Long, IElement> initialParamTable = modelAPI.findElementsById(poId,
				ElementKind.PARAMETER_TABLE.getSingleton(), false);
		paramTablesToProcess.addAll(initialParamTable.keySet());

		Map<Long, IElement> inheritedParamTables;
		// The loop stops only when a level yields no further unprocessed inherited tables.
		while (!paramTablesToProcess.isEmpty()) {
			inheritedParamTables = modelAPI.findElementsRelatedFrom(paramTablesToProcess,
					RelationKind.PARAMETER_TABLE_INHERITANCE.getSingleton(), ElementKind.PARAMETER_TABLE.getSingleton(),
					false);

			// The current level must be marked processed before computing the next level,
			// otherwise a table inheriting from itself would be queued again.
			paramTablesProcessed.addAll(paramTablesToProcess);
			paramTablesToProcess = inheritedParamTables.values().stream().map(iElement -> iElement.getId())
					.filter(id -> !paramTablesProcessed.contains(id)).distinct()
					.collect(Collectors.toList());
		}

		// Parameters are fetched for every processed table, including the starting ones, so a
		// parameter reached through any ancestor counts as used.
		return modelAPI.findElementsRelatedFrom(paramTablesProcessed, RelationKind.PARAM_TABLE_TO_PARAM
				.getSingleton(), ElementKind.PARAMETER.getSingleton(), true);
	}

	private Map<Long, IElement> findParamGroups(Map<Long, IElement> relatedParams) {
		Set<Long> paramGroupIds = new HashSet<>();
		for (Map.Entry<Long, IElement> entry : relatedParams.entrySet()) {
			Long paramId = entry.getKey();
			IElement element = entry.getValue();
			// Parameters without a parent add no group, and several parameters sharing a parent
			// collapse into one group id through the set.
			if (element.hasVersion() && isVisible(paramId) && element.getParentId() != null) {
				paramGroupIds.add(element.getParentId());
			}

		}
		return modelAPI
				.findElementsById(paramGroupIds, ElementKind.PARAMETER_GROUP.getSingleton(), false);
	}

	/**
	 * Both checks run on the same id list, rights first and then deletion.
	 */
	private static void checkRightsAndDeleted(List<Long> poId) {
		// rights
		AuthModelHolder.getAuthModel().checkVisible(poId);
		// delete
		AuthModelHolder.getAuthModel().checkDeleted(poId);
	}

}
