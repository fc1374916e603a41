/*
 * Converts sequence diagram transfer objects into storage objects, each one created through
 * SdMeta.FACTORY. For each diagram, convert copies the display settings, builds the lifelines and
 * records them by local id, and then converts the tree of steps below the root return step.
 * assembleStepSO picks a per-kind assembler by runtime type. Each assembler copies the shared
 * attributes through the chain fillGuardStepSO, then fillContainerStepSO, then fillStepSO, and
 * that chain recurses into contained steps. Lifelines must be built before any step, because
 * operation calls look up their target lifeline in the instance's lifelineSOMap.
 */
package de.vw.exam.server.bcf.modelling.modul.sd;

import de.vw.exam.server.bcf.modelling.modul.SaveSOBase;
import de.vw.exam.server.bcf.modelling.util.ExpandedReferencingStringConverter;
import de.vw.exam.server.bo.modelling.modelapi.api.HasChangeModelAPI;
import de.vw.exam.server.data.design.so.sd.SDAltNextSO;
import de.vw.exam.server.data.design.so.sd.SDAltSO;
import de.vw.exam.server.data.design.so.sd.SDArgumentValueSO;
import de.vw.exam.server.data.design.so.sd.SDBreakSO;
import de.vw.exam.server.data.design.so.sd.SDCatchSO;
import de.vw.exam.server.data.design.so.sd.SDContainerStepSO;
import de.vw.exam.server.data.design.so.sd.SDEmptyStepSO;
import de.vw.exam.server.data.design.so.sd.SDFinallySO;
import de.vw.exam.server.data.design.so.sd.SDForSO;
import de.vw.exam.server.data.design.so.sd.SDGuardStepSO;
import de.vw.exam.server.data.design.so.sd.SDLifelineSO;
import de.vw.exam.server.data.design.so.sd.SDOperationCallSO;
import de.vw.exam.server.data.design.so.sd.SDReturnSO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.so.sd.SDStepSO;
import de.vw.exam.server.data.design.so.sd.SDTestFlowRefSO;
import de.vw.exam.server.data.design.so.sd.SDTrySO;
import de.vw.exam.server.data.design.so.sd.SDWhileSO;
import de.vw.exam.server.data.design.so.sd.SdMeta;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.sd.SDAltNextTO;
import de.vw.exam.shared.ws1.sd.SDAltTO;
import de.vw.exam.shared.ws1.sd.SDArgumentTO;
import de.vw.exam.shared.ws1.sd.SDArgumentValueTO;
import de.vw.exam.shared.ws1.sd.SDBreakTO;
import de.vw.exam.shared.ws1.sd.SDCallStepTO;
import de.vw.exam.shared.ws1.sd.SDCallTO;
import de.vw.exam.shared.ws1.sd.SDCatchTO;
import de.vw.exam.shared.ws1.sd.SDContainerStepTO;
import de.vw.exam.shared.ws1.sd.SDFinallyTO;
import de.vw.exam.shared.ws1.sd.SDForTO;
import de.vw.exam.shared.ws1.sd.SDGuardStepTO;
import de.vw.exam.shared.ws1.sd.SDLifelineTO;
import de.vw.exam.shared.ws1.sd.SDOperationCallTO;
import de.vw.exam.shared.ws1.sd.SDReturnTO;
import de.vw.exam.shared.ws1.sd.SDSequenceDiagramCTO;
import de.vw.exam.shared.ws1.sd.SDStepTO;
import de.vw.exam.shared.ws1.sd.SDTestFlowRefTO;
import de.vw.exam.shared.ws1.sd.SDTryTO;
import de.vw.exam.shared.ws1.sd.SDWhileTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one piece of mutable state, lifelineSOMap: assembleLifeLineSOs fills it and
 * assembleOperationCallSO reads it, so the map is valid only while one diagram is being converted.
 */
public class SaveSequenceDiagramSO
		extends
			SaveSOBase<SDSequenceDiagramCTO, SDSequenceDiagramSO> {

	// map id's of lifelines in order to create step references
	private final Map<String, SDLifelineSO> lifelineSOMap = new HashMap<String, SDLifelineSO>();

	/**
	 * Passes the SEQUENCE_DIAGRAM kind and the set of element kinds that hold a serialized diagram
	 * on to the base class.
	 */
	public SaveSequenceDiagramSO(String xmSessionId,
			HasChangeModelAPI hasChangeModelAPI) {

		super(xmSessionId, ElementKind.SEQUENCE_DIAGRAM,
				ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_SEQUENCEDIAGRAM,
				hasChangeModelAPI);

	}

	/**
	 * Returns one storage object per input diagram, in input order; an empty input list gives an
	 * empty result.
	 */
	@Override
    public List<SDSequenceDiagramSO> convert(
            List<SDSequenceDiagramCTO> sequenceDiagramCTOs) {

		List<SDSequenceDiagramSO> sequenceDiagramSOs = new ArrayList<SDSequenceDiagramSO>();
		for (SDSequenceDiagramCTO sequenceDiagramCTO : sequenceDiagramCTOs) {
			// Without clearing, a target lifeline id that the current diagram does not define
			// could resolve to a lifeline left over from an earlier diagram.
			lifelineSOMap.clear(); // for each new diagram we need a new ID map
			sequenceDiagramSOs
					.add(assembleSequenceDiagramSO(sequenceDiagramCTO));
		}
		return sequenceDiagramSOs;
	}

	private SDSequenceDiagramSO assembleSequenceDiagramSO(
			SDSequenceDiagramCTO sequenceDiagramCTO) {

		// Copies the scalar settings first, then the lifelines, then the step tree.
		SDSequenceDiagramSO sequenceDiagramSO = SdMeta.FACTORY
				.createSDSequenceDiagramSO();

		sequenceDiagramSO.setNextLocalId(sequenceDiagramCTO.getNextLocalId());
		sequenceDiagramSO.setShowLifelineFullnames(sequenceDiagramCTO
				.getShowLifelineFullnames());
		sequenceDiagramSO.setShowLifelineStereotypes(sequenceDiagramCTO
				.getShowLifelineStereotypes());
		sequenceDiagramSO.setShowLifelineTwoRows(sequenceDiagramCTO
				.getShowLifelineTwoRows());
		sequenceDiagramSO.setStepTextWidth(sequenceDiagramCTO
				.getStepTextWidth());

		// Must run before the root step is converted: operation calls nested anywhere below the
		// root resolve targets through lifelineSOMap, and HashMap.get would return null for every
		// target if the map were still empty.
		assembleLifeLineSOs(sequenceDiagramSO.getLifelines(),
				sequenceDiagramCTO.getLifelines());

		// The root of the step tree is always a return step.
		sequenceDiagramSO.setRootStep(assembleReturnSO(sequenceDiagramCTO
				.getRootStep()));

		return sequenceDiagramSO;
	}

	/**
	 * Converted purely as a guard step, so it gets its guard condition, the common step attributes
	 * and its contained steps.
	 */
	private SDReturnSO assembleReturnSO(SDReturnTO returnTO) {

		SDReturnSO returnSO = SdMeta.FACTORY.createSDReturnSO();

		// only guard-step - no other attributes at returnTO!
		fillGuardStepSO(returnSO, returnTO);

		return returnSO;
	}

	/**
	 * Appends to the caller's list, which is the diagram's own lifeline list. If two lifelines
	 * share a local id, both stay in the list, but the map keeps only the later one.
	 */
	private void assembleLifeLineSOs(List<SDLifelineSO> lifelineSOs,
			List<SDLifelineTO> lifelineTOs) {

		for (SDLifelineTO lifelineTO : lifelineTOs) {

			SDLifelineSO lifelineSO = SdMeta.FACTORY.createSDLifelineSO();
			// The class is stored by its id string; getClazz() is dereferenced directly, so a
			// lifeline without a class throws a NullPointerException.
			lifelineSO.setClazz(lifelineTO.getClazz().getId()); // XML ID!
			lifelineSO.setLocalId(lifelineTO.getLocalId());
			lifelineSO.setXPos(lifelineTO.getXPos());

			lifelineSOMap.put(lifelineSO.getLocalId(), lifelineSO);

			lifelineSOs.add(lifelineSO);
		}
	}

	/**
	 * Common step attributes come from the call's getStep(), not from the outer call step, and the
	 * operation is stored by id only.
	 */
	private SDStepSO assembleOperationCallSO(SDOperationCallTO operationCallTO) {

		SDOperationCallSO operationCallSO = SdMeta.FACTORY
				.createSDOperationCallSO();

		fillStepSO(operationCallSO, operationCallTO.getStep());

		operationCallSO.setOperation(operationCallTO.getOperation().getId()); // XML
																				// string
																				// ID

		operationCallSO
				.setTargetLifeline(lifelineSOMap.get(operationCallTO
						.getTargetLifeline().getLocalId()));

		/*
		 * Collect argument values in a Map keyed by Argument Ids
		 */
		List<SDArgumentValueTO> values = operationCallTO.getArgumentValues();
		// Argument values are keyed by argument id; any value whose argument or argument id is
		// null is dropped, and for a duplicated id the later value replaces the earlier one.
		int size = values.size();
		Map<String, SDArgumentValueTO> map = new HashMap<String, SDArgumentValueTO>(size);
		for (SDArgumentValueTO argumentValueTO : operationCallTO
				.getArgumentValues()) {
			SDArgumentTO argument = argumentValueTO.getArgument();
			if (argument != null && argument.getId() != null) {
				map.put(argument.getId(), argumentValueTO);
			}
		}
		/*
		 * Sort the argumentIDs
		 */
		String[] ids = map.keySet().toArray(new String[map.size()]);
		// Sorting gives a fixed output order that follows the lexicographic order of the ids, so
		// an id ending in "10" comes before one ending in "9".
		Arrays.sort(ids);

		/*
		 * Now process the argument values in sorted order, skipping empty
		 * values.
		 */
		for (String id : ids) {
			SDArgumentValueTO argumentValueTO = map.get(id);
			// Each value is converted to its database form and trimmed, so a value made only of
			// spaces such as "  " becomes empty and produces no argument value.
			String value = ExpandedReferencingStringConverter.getDatabaseString(
					argumentValueTO.getValue()).trim();
			if (!value.isEmpty()) {
				SDArgumentValueSO argumentValueSO = SdMeta.FACTORY
						.createSDArgumentValueSO();
				// Only the local part of the argument id is stored.
				String localId = IdUtil.getLocalId(argumentValueTO
						.getArgument().getId());
				argumentValueSO.setArgumentLocalId(localId);
				argumentValueSO.setValue(value);

				// now add complete argumentvalue to argumentvalue list
				operationCallSO.getArgumentValues().add(argumentValueSO);
			}
		}
		// The argument values end up in sorted id order and include only the non-empty ones.
		return operationCallSO;
	}

	/**
	 * Static because it does not need lifelineSOMap; the test flow is stored by id only.
	 */
	private static SDStepSO assembleTestFlowRefSO(SDTestFlowRefTO testflowRefTO) {

		SDTestFlowRefSO testFlowRefSO = SdMeta.FACTORY.createSDTestFlowRefSO();
		fillStepSO(testFlowRefSO, testflowRefTO.getStep());

		testFlowRefSO.setTestFlow(testflowRefTO.getTestFlow().getId()); // XML-ID!

		return testFlowRefSO;
	}

	/**
	 * A try without a finally block keeps a null finally.
	 */
	private SDFinallySO assembleFinallySO(SDFinallyTO finallyTO) {
		if (finallyTO == null) {
			return null;
		}
		SDFinallySO finallySO = SdMeta.FACTORY.createSDFinallySO();
		fillContainerStepSO(finallySO, finallyTO);

		return finallySO;
	}

	/**
	 * A catch block carries only guard-step attributes.
	 */
	private SDCatchSO assembleCatchSO(SDCatchTO catchTO) {
		SDCatchSO catchSO = SdMeta.FACTORY.createSDCatchSO();
		fillGuardStepSO(catchSO, catchTO);

		return catchSO;
	}

	/**
	 * Each alt-next branch is converted as a guard step and appended in input order, separately
	 * from the contained steps.
	 */
	private SDAltSO assembleAltSO(SDAltTO altTO) {

		SDAltSO altSO = SdMeta.FACTORY.createSDAltSO();
		fillGuardStepSO(altSO, altTO);

		for (SDAltNextTO altNextTO : altTO.getAltNext()) {
			altSO.getAltNext().add(assembleAltNextSO(altNextTO));
		}

		return altSO;
	}

	private SDAltNextSO assembleAltNextSO(SDAltNextTO altNextTO) {

		SDAltNextSO altNextSO = SdMeta.FACTORY.createSDAltNextSO();
		fillGuardStepSO(altNextSO, altNextTO);

		return altNextSO;
	}

	private SDWhileSO assembleWhileSO(SDWhileTO whileTO) {
		SDWhileSO whileSO = SdMeta.FACTORY.createSDWhileSO();
		fillGuardStepSO(whileSO, whileTO);

		return whileSO;
	}

	private SDForSO assembleForSO(SDForTO forTO) {
		SDForSO forSO = SdMeta.FACTORY.createSDForSO();
		fillContainerStepSO(forSO, forTO);

		// The list expression goes through the same database-string conversion as guard
		// conditions, while the variable name is copied unchanged.
		forSO.setListExpression(ExpandedReferencingStringConverter
				.getDatabaseString(forTO.getListExpression()));
		forSO.setVarName(forTO.getVarName());

		return forSO;
	}

	/**
	 * A try is a container step and not a guard step; its optional finally and its catches, kept
	 * in input order, are attached after its contained steps.
	 */
	private SDTrySO assembleTrySO(SDTryTO tryTO) {
		SDTrySO trySO = SdMeta.FACTORY.createSDTrySO();
		fillContainerStepSO(trySO, tryTO);

		trySO.setFinally(assembleFinallySO(tryTO.getFinally()));

		for (SDCatchTO catchTO : tryTO.getCatch()) {
			trySO.getCatch().add(assembleCatchSO(catchTO));
		}

		return trySO;
	}

	private SDBreakSO assembleBreakSO(SDBreakTO breakTO) {
		SDBreakSO breakSO = SdMeta.FACTORY.createSDBreakSO();
		fillGuardStepSO(breakSO, breakTO);

		return breakSO;
	}

	/**
	 * A null step gives null. Otherwise the step is dispatched on its runtime type in the order
	 * shown, and any type not listed also gives null.
	 */
	private SDStepSO assembleStepSO(SDStepTO to) {

		if (to == null) {
			return null;
		}

		if (to instanceof SDCallStepTO) {
			return assembleCallStepSO((SDCallStepTO) to);
		}

		if (to instanceof SDAltTO) { // altTO
			return assembleAltSO((SDAltTO) to);
		}

		if (to instanceof SDWhileTO) { // whileTO
			return assembleWhileSO((SDWhileTO) to);
		}

		if (to instanceof SDForTO) { // forTO
			return assembleForSO((SDForTO) to);
		}

		if (to instanceof SDTryTO) {
			return assembleTrySO((SDTryTO) to);
		}

		if (to instanceof SDReturnTO) {
			return assembleReturnSO((SDReturnTO) to);
		}

		if (to instanceof SDBreakTO) {
			return assembleBreakSO((SDBreakTO) to);
		}

		// should never happen ...
		return null;
	}

	/**
	 * A call step either wraps a call or stands alone. With an operation call or a test flow
	 * reference, the call's own object becomes the step; with no call, an empty step is made that
	 * carries only the common attributes.
	 */
	private SDStepSO assembleCallStepSO(SDCallStepTO to) {

		if (to.getCall() != null) { // just call method, abstract parents don't
									// exist
			SDCallTO callTO = to.getCall();

			if (callTO instanceof SDOperationCallTO) {
				return assembleOperationCallSO((SDOperationCallTO) callTO);

			} else if (callTO instanceof SDTestFlowRefTO) {
				return assembleTestFlowRefSO((SDTestFlowRefTO) callTO);
			}

			// should never happen ...
			return null;
		}

		SDEmptyStepSO emptyStepSO = SdMeta.FACTORY.createSDEmptyStepSO();
		fillStepSO(emptyStepSO, to);
		return emptyStepSO;
	}

	// assemble guard-step-attributes
	private void fillGuardStepSO(SDGuardStepSO so, SDGuardStepTO to) {
		fillContainerStepSO(so, to);

		so.setGuardCondition(ExpandedReferencingStringConverter.getDatabaseString(to.getGuardCondition()));
	}

	// assemble container-step-attributes
	private void fillContainerStepSO(SDContainerStepSO so,
			SDContainerStepTO containerStepTO) {
		fillStepSO(so, containerStepTO);

		// Each contained step goes back through assembleStepSO, so the whole tree is converted
		// depth-first and child order is kept.
		for (SDStepTO stepTO : containerStepTO.getContainedSteps()) {
			so.getContainedSteps().add(assembleStepSO(stepTO));
		}
	}

	// assemble step-attributes
	private static void fillStepSO(SDStepSO so, SDStepTO to) {
		// Copies the four attributes that every kind of step shares.
		so.setCommentedOut(to.isCommentedOut());
		so.setDocumentStepInReport(to.isDocumentStepInReport());
		so.setStepText(to.getStepText());
		so.setLocalId(to.getLocalId());
	}

}
