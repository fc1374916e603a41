/*
 * Builds parameter-set relation trees and flow lists for the parameter manager.
 * assembleChildParameterSets starts from one element and recursively collects related parameter
 * sets, choosing the relation by the kind of the start element. assembleParentParameterSets
 * follows PARAMETER_SET_INHERITANCE the other way, also recursively.
 * assembleParameterizedTestFlows lists the test flows linked to a parameter set. Each found
 * element is turned into a transfer object by the inherited fillElementTO, and nested results go
 * into the TO's own related-set list.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.shared.ws1.base.ComposableTestFlowTO;
import de.vw.exam.shared.ws1.base.devel.TestFlowTOFactory;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.parameter.PMRelatedParameterSetTO;
import de.vw.exam.shared.ws1.parameter.ParameterMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParameterManagerAssemblerCollection extends ElementTOAssembler {

	/**
	 * Constructor
	 */
	public ParameterManagerAssemblerCollection(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	public List<PMRelatedParameterSetTO> assembleChildParameterSets(String elementId) {
		Long poId = IdUtil.asPO(elementId);
		// Visibility is checked only for the start element; elements found later are passed to
		// collectVisibilities instead.
		AuthModelHolder.getAuthModel().checkVisible(Collections.singleton(poId));

		// The element is loaded with the kinds allowed for the parameter manager, and its kind
		// then decides the first-level relation.
		IElement po = modelAPI.getElementById(poId, ElementKindUtil.ELEMENT_FOR_PARAMETERMANAGER, false);

		// current version...
		po.getVersion();

		// result
		List<PMRelatedParameterSetTO> result = new ArrayList<>();

		// flag for the fact that a parameter set is browsed...
		boolean isParameterSet = po.getElementKind() == ElementKind.PARAMETER_SET;
		// The public entry delegates to the private overload with a one-element id set, and that
		// overload fills result in place.
		assembleChildParameterSets(result, Collections.singleton(poId), isParameterSet);
		return result;
	}

	private void assembleChildParameterSets(List<PMRelatedParameterSetTO> result, Set<Long> poIds,
			boolean isParameterSet) {

		Map<Long, IElement> children = null;
		// Example: a test flow start passes false, so the first level uses
		// FLOW_PARAMETERIZED_BY_PARAMETER_SET from the flow. Every deeper call passes true and
		// follows PARAMETER_SET_INHERITANCE to the related sets.
		if (isParameterSet) {
			children = modelAPI.findElementsRelatedTo(poIds, RelationKind.PARAMETER_SET_INHERITANCE.getSingleton(),
					ElementKind.PARAMETER_SET.getSingleton(), false);
		} else {
			children = modelAPI
					.findElementsRelatedFrom(poIds, RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET.getSingleton(),
							ElementKind.PARAMETER_SET.getSingleton(), false);
		}

		AuthModelHolder.getAuthModel().collectVisibilities(children.keySet(), children);

		for (IElement element : children.values()) {
			// fill the element type
			PMRelatedParameterSetTO pmRelatedParameterSetTO = ParameterMeta.FACTORY.createPMRelatedParameterSetTO();
			fillElementTO(pmRelatedParameterSetTO, ElementKind.PARAMETER_SET, element);

			// Each set's nested list is filled by recursing on that set's id alone, so the tree is
			// built depth first.
			assembleChildParameterSets(pmRelatedParameterSetTO.getRelatedParameterSets(),
					IdUtilElement.asPOSet0(element), true);
			result.add(pmRelatedParameterSetTO);
		}
	}

	/**
	 * This upward walk converts the id string itself and performs no rights or deletion check
	 * before querying.
	 */
	public List<PMRelatedParameterSetTO> assembleParentParameterSets(String psId) {
		List<PMRelatedParameterSetTO> result = new ArrayList<>();

		Set<Long> fromIds = IdUtil.asPOSet0(psId);
		Map<Long, IElement> children = modelAPI.findElementsRelatedFrom(fromIds,
				RelationKind.PARAMETER_SET_INHERITANCE.getSingleton(), ElementKind.PARAMETER_SET.getSingleton(), false);

		for (IElement element : children.values()) {
			PMRelatedParameterSetTO pmRelatedParameterSetTO = ParameterMeta.FACTORY.createPMRelatedParameterSetTO();
			fillElementTO(pmRelatedParameterSetTO, ElementKind.PARAMETER_SET, element);

			// The id written by fillElementTO is fed back as the next psId, so each inherited set
			// gets its own ancestors nested beneath it.
			pmRelatedParameterSetTO.getRelatedParameterSets()
					.addAll(assembleParentParameterSets(pmRelatedParameterSetTO.getId()));
			result.add(pmRelatedParameterSetTO);

		}
		return result;
	}

	public List<ComposableTestFlowTO> assembleParameterizedTestFlows(String psId) {
		Set<Long> poIds = IdUtil.asPOSet0(psId);

		AuthModelHolder.getAuthModel().checkVisible(poIds);
		AuthModelHolder.getAuthModel().checkDeleted(poIds);

		List<ComposableTestFlowTO> result = new ArrayList<>();
		Map<Long, IElement> testFlows = modelAPI.findElementsRelatedTo(poIds,
				RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET.getSingleton(), ElementKindUtil.TEST_FLOW_KINDS,
				false);
		AuthModelHolder.getAuthModel().collectVisibilities(testFlows.keySet(), testFlows);

		for (IElement element : testFlows.values()) {
			ElementKind elementKind = element.getElementKind();

			// fill the element type
			ComposableTestFlowTO testFlowPO = TestFlowTOFactory.createComposable(elementKind);
			// Kinds for which createComposable returns null are silently left out of the result.
			if (testFlowPO != null) {
				fillElementTO(testFlowPO, elementKind, element);
				result.add(testFlowPO);
			}
		}
		return result;
	}

}
