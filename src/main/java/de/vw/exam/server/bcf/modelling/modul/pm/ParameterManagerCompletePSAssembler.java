/*
 * Finds, for each requested test flow, the parameters that the flow's implementation refers to but
 * that no parameter value in its parameter sets supplies. The missing parameters and their
 * containers are returned in one RefContextTO per flow, in input order. assembleTestFlow asks
 * ParameterManagerRefContextTOAssembler for the flow's managed element and flattens its values
 * into parameter ids. It then groups the referenced parameters by parent container and builds the
 * difference into a fresh context. The helper assembler also supplies the parameter and container
 * TOs, so it is shared state for every step.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.parameter.PMParameterContainerInstanceTO;
import de.vw.exam.shared.ws1.parameter.PMParameterContainerTO;
import de.vw.exam.shared.ws1.parameter.PMParameterManagedElementCTO;
import de.vw.exam.shared.ws1.parameter.PMParameterSetContentTO;
import de.vw.exam.shared.ws1.parameter.PMParameterTO;
import de.vw.exam.shared.ws1.parameter.PMParameterValueTO;
import de.vw.exam.shared.ws1.parameter.ParameterMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParameterManagerCompletePSAssembler extends ElementTOAssembler {

	/**
	 * Created once in the constructor with the same session id and model API and reused for every
	 * flow.
	 */
	private ParameterManagerRefContextTOAssembler parameterManagerRefContextTOAssembler;

	/**
	 * Constructor
	 */
	public ParameterManagerCompletePSAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);

		this.parameterManagerRefContextTOAssembler = new ParameterManagerRefContextTOAssembler(this.sessionId,
				hasModelAPI);
	}


	public List<RefContextTO> assemble(List<Long> testFlow) {
		List<RefContextTO> result = new ArrayList<>();

		// Visibility is checked once for the whole list before any per-flow work; no deletion
		// check is made here.
		AuthModelHolder.getAuthModel().checkVisible(testFlow);

		for (Long testFlowId : testFlow) {
			assembleTestFlow(testFlowId, result);
		}

		return result;
	}

	private void assembleTestFlow(Long testFlowId, List<RefContextTO> result) {
		// A fresh context is created for every flow and always added to the result, so a flow with
		// nothing missing still yields an empty context.
		RefContextTO missingRefContextTO = AnyEditorMeta.FACTORY.createRefContextTO();

		List<RefContextTO> incomplete = parameterManagerRefContextTOAssembler
				.assembleParameterManagedElement(Arrays.asList(testFlowId));
		// Only one id was passed in, so only the first returned context is read.
		RefContextTO incompleteRefContextTO = incomplete.get(0);

		// the testflow id is the id from the contextresident
		PMParameterManagedElementCTO contextResident = (PMParameterManagedElementCTO) incompleteRefContextTO
				.getContextResident();
		Set<String> parameterizedParameterIds = assembleParameterizedParameters(contextResident);


		List<PMParameterContainerTO> referencedClassesAndValues = assembleReferencedContainersAndValues(testFlowId);
		for (PMParameterContainerTO referencedClassTO : referencedClassesAndValues) {
			for (String referencedParameterId : referencedClassTO.getParameterIds()) {
				if (parameterizedParameterIds.contains(referencedParameterId)) {
					// parameter of class is already parameterized => nothing missing
					continue;
				}

				// the parameter value is missing
				// add parameter to missingRefContextTO
				PMParameterTO missingParameter = parameterManagerRefContextTOAssembler
						.getPMParameterTO(referencedParameterId);
				missingRefContextTO.getContainedElementsPool().add(missingParameter);


				// The container is looked up in the context being built. Example: class C has
				// missing parameters p1 and p2; p1 creates C with [p1] and adds it to the pool,
				// then p2 finds C and appends itself, giving [p1, p2].
				PMParameterContainerTO missingParameterContainer = (PMParameterContainerTO) missingRefContextTO
						.get(referencedClassTO.getId());
				if (missingParameterContainer != null) {
					// the class already exists => only add the additional parameter to id list
					missingParameterContainer.getParameterIds().add(referencedParameterId);
					continue;
				}

				Object container;
				// the class does not exist => create it for that parameter
				if (ElementKind.PARAMETER_CLASS.equals(referencedClassTO.getType())) {
					container = ParameterMeta.FACTORY.createPMParameterClassTO();
				} else if (ElementKind.PARAMETER_GROUP.equals(referencedClassTO.getType())) {
					container = ParameterMeta.FACTORY.createPMParameterGroupTO();
				} else {
					continue;
				}

				((PMParameterContainerTO) container).setId(referencedClassTO.getId());
				((PMParameterContainerTO) container).setName(referencedClassTO.getName());
				((PMParameterContainerTO) container).setType(referencedClassTO.getType());
				((PMParameterContainerTO) container).setIconStereotypeId(referencedClassTO.getIconStereotypeId());
				((PMParameterContainerTO) container).setVisible(referencedClassTO.isVisible());

				// The new container goes into the pool before its id list receives the first
				// parameter; both refer to the same object, so the parameter is still recorded.
				missingRefContextTO.getContainedElementsPool().add((PMParameterContainerTO) container);
				((PMParameterContainerTO) container).getParameterIds().add(referencedParameterId);


			}
		}
		result.add(missingRefContextTO);
	}

	private List<PMParameterContainerTO> assembleReferencedContainersAndValues(Long testFlowId) {
		List<PMParameterContainerTO> result = new ArrayList<>();
		// Keyed by parent id so each container TO is fetched from the helper only once per flow.
		Map<Long, PMParameterContainerTO> referencedContainers = new HashMap<>();

		// load from backend referenced parameters
		List<Long> fromIds = IdUtil.asPOList0(testFlowId);
		Map<Long, IElement> referencedParameters = modelAPI.findElementsRelatedFrom(fromIds, RelationKind.FLOW_IMPLEMENTATION_REFERS.getSingleton(), ElementKind.PARAMETER.getSingleton(), false);

		for (IElement parameter : referencedParameters.values()) {
			if (parameter.getElementKind().equals(ElementKind.PARAMETER)) {
				Long parameterContainerId = parameter.getParentId();

				PMParameterContainerTO referencedContainer = referencedContainers.get(parameterContainerId);
				if(referencedContainer == null) {
					// The container is requested by its XML id, and the parameter ids it collects
					// use the same XML form through IdUtilElement.asXML.
					String sParameterClassId = IdUtil.asXML(parameterContainerId.longValue());
					referencedContainer = parameterManagerRefContextTOAssembler.getPMParameterContainerTO(sParameterClassId);
					referencedContainers.put(parameterContainerId, referencedContainer);
				}

				String sParameterId = IdUtilElement.asXML(parameter);
				referencedContainer.getParameterIds().add(sParameterId);
			}
		}

		// The containers come from a HashMap, so their order in the list is not defined.
		result.addAll(referencedContainers.values());
		return result;
	}

	/**
	 * Flattens parameter sets, then container instances, then values, into one id set, so a
	 * parameter valued in several sets counts once.
	 */
	private static Set<String> assembleParameterizedParameters(PMParameterManagedElementCTO cto) {
		Set<String> result = new HashSet<>();

		// Gather all parameter Ids from parameterized
		for (PMParameterSetContentTO content : cto.getParameterSets()) {
			for (PMParameterContainerInstanceTO instance : content.getParameterContainerInstances()) {
				for (PMParameterValueTO value : instance.getParameterValues()) {
					result.add(value.getParameterId());
				}
			}
		}

		return result;
	}

}
