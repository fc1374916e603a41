/*
 * Replaces references in sequence diagram steps that point to one operation or test flow so they
 * point to a new referred element, rewriting call targets, argument values and the diagram's
 * lifelines. replace clears two per-run collections that replaceStep and replaceCall fill, runs
 * the superclass replace, then swaps each recorded test flow step for the operation call built for
 * it, and finally removes every lifeline that no recorded step targets. Operation call steps are
 * changed in place, while test flow references get a new operation call step that takes their
 * position in the containing step list. Argument values for the new call come from mappedArgs,
 * paired by index with the new operation's argument list.
 */
package de.vw.exam.server.bcf.modelling.modul.se.replace;

import de.vw.exam.server.bcf.modelling.util.ExpandedReferencingStringConverter;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.data.design.so.sd.SDArgumentValueSO;
import de.vw.exam.server.data.design.so.sd.SDContainerStepSO;
import de.vw.exam.server.data.design.so.sd.SDLifelineSO;
import de.vw.exam.server.data.design.so.sd.SDOperationCallSO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.so.sd.SDStepSO;
import de.vw.exam.server.data.design.so.sd.SDTestFlowRefSO;
import de.vw.exam.server.data.design.so.sd.SdMeta;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ws1.basetypes.Severity;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.searchreplace.SRImplLocationSdTO;
import de.vw.exam.shared.ws1.searchreplace.SRImplLocationTO;
import de.vw.exam.shared.ws1.searchreplace.SRMappedArgumentTO;
import de.vw.exam.shared.ws1.searchreplace.SRStatusReplaceImplTO;
import de.vw.exam.shared.ws1.types.ExpandedReferencingStringTO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * Class to replace references to Element in SequenceDiagram.
 * 
 */
public class SequenceDiagramReferenceReplacer extends SequenceDiagramReplacer {

	/**
	 * Used in the constructor to load the new referred element.
	 */
	private final ModelAPILocal modelAPI;
	/**
	 * The new referred element; its parent id decides which lifeline new or changed calls target.
	 */
	private final IElement newElementPO;
	private final String newReferredId;
	/**
	 * Mappings paired by position with newOperationArgList: entry i fills the new operation's i-th
	 * argument.
	 */
	private final List<SRMappedArgumentTO> mappedArgs;
	/**
	 * Stays null unless the new element is an operation kind, because only then is it loaded in
	 * the constructor.
	 */
	private EList<OpArgumentSO> newOperationArgList;
	/**
	 * Test flow steps mapped to the operation call steps that replace them; the swap waits until
	 * super.replace returns, so step lists are not changed while it runs.
	 */
	private final HashMap<SDStepSO, SDOperationCallSO> flowRefReplaceMap = new HashMap<>();
	/**
	 * Lifelines still targeted by some step; all others are removed at the end of replace.
	 */
	private final Set<SDLifelineSO> keepLifelines = new HashSet<SDLifelineSO>();

	/**
	 * @param oldReferredId
	 *            the id of the old referred element (Operation or Testflow)
	 * @param newReferredId
	 *            the id of the new referred element
	 * @param mappedArgs
	 *            a list of mappings from old to new arguments
	 * @param modelAPI
	 *            the modelAPI to access the database
	 */
	public SequenceDiagramReferenceReplacer(String oldReferredId, String newReferredId,
			List<SRMappedArgumentTO> mappedArgs, ModelAPILocal modelAPI) {
		super(oldReferredId, newReferredId, false, true);
		this.newReferredId = newReferredId;
		this.mappedArgs = mappedArgs;
		this.modelAPI = modelAPI;
		// The third argument to getElementById is passed as true, and the element is looked up
		// among ELEMENT_ALL_REFERENCE_SEARCHABLE kinds.
		newElementPO = this.modelAPI.getElementById(IdUtil.asPO(newReferredId),
				ElementKindUtil.ELEMENT_ALL_REFERENCE_SEARCHABLE, true);
		if (ElementKindUtil.ELEMENT_OPERATION_PERSISTENT.contains(newElementPO.getElementKind())) {
			XmElementDetailPO detailPO = newElementPO.getDetail();
			FullNameModelAPIFetcher fullNameFetcher = new FullNameModelAPIFetcher(modelAPI, detailPO);
			OpOperationSO opSO = SOGetterSetter.getOperationSO(fullNameFetcher, detailPO);
			newOperationArgList = opSO.getArgs();
		}
	}

	@Override
	public List<SRStatusReplaceImplTO> replace(SDSequenceDiagramSO sequenceDiagramSO,
			List<SRImplLocationTO> implLocTOs) {
		// Both collections live on the instance, so without clearing, entries from an earlier
		// diagram would be swapped into or kept in this one.
		flowRefReplaceMap.clear();
		keepLifelines.clear();
		List<SRStatusReplaceImplTO> statusTOs = super.replace(sequenceDiagramSO, implLocTOs);

		// Runs before updateLifelines so the lifelines of newly built steps are already in
		// keepLifelines.
		replaceTestFlowStep(flowRefReplaceMap);

		updateLifelines(sequenceDiagramSO, keepLifelines);

		return statusTOs;
	}

	@Override
	protected void replaceStep(SDSequenceDiagramSO sequenceDiagramSO, SDStepSO stepSO, ImplLocTOsOfStep implLocCollection,
			List<SRStatusReplaceImplTO> statusTOs) {
		// A null collection means the step has no match; an unchanged operation call still keeps
		// its target lifeline so updateLifelines does not drop it.
		if (implLocCollection == null) {
			if (stepSO instanceof SDOperationCallSO) {
				SDOperationCallSO operationCallSO = (SDOperationCallSO) stepSO;
				keepLifelines.add(operationCallSO.getTargetLifeline());
			}
			return;
		}
		Map<String, List<SRImplLocationSdTO>> implLocsPerField = implLocCollection.getImplLocTOs();
		for (List<SRImplLocationSdTO> currentImplLocTOs : implLocsPerField.values()) {
			// Each list holds the locations of one field, so its first entry decides the field
			// type; an empty list would fail here.
			switch (currentImplLocTOs.get(0).getFieldType()) {
			case CALL:
				replaceCall(sequenceDiagramSO, stepSO, currentImplLocTOs, statusTOs);
				break;

			// The call keeps its operation, so its current target lifeline must survive.
			case ARGUMENT_VALUE:
				if (stepSO instanceof SDOperationCallSO) {
					keepLifelines.add(((SDOperationCallSO) stepSO).getTargetLifeline());
				}
				replaceArgValue(stepSO, currentImplLocTOs, statusTOs);
				break;

			case GUARD_CONDITION:
				replaceGuardExpression(stepSO, currentImplLocTOs, statusTOs);
				break;

			case LIST_EXPRESSION:
				replaceListExpression(stepSO, currentImplLocTOs, statusTOs);
				break;

			default:
				break;
			}
		}

	}

	private void replaceCall(SDSequenceDiagramSO sequenceDiagramSO, SDStepSO step,
			List<SRImplLocationSdTO> currentImplLocTOs, List<SRStatusReplaceImplTO> statusTOs) {

		if (step instanceof SDOperationCallSO) {
			SDOperationCallSO operationCallSO = (SDOperationCallSO) step;
			modifyOperationCallStep(sequenceDiagramSO, operationCallSO);
			addStatus(currentImplLocTOs, "", Severity.INFO, statusTOs);
			keepLifelines.add(operationCallSO.getTargetLifeline());

		} else if (step instanceof SDTestFlowRefSO) {
			// The new step is not inserted yet; it is recorded in flowRefReplaceMap and swapped in
			// by replaceTestFlowStep.
			SDOperationCallSO newOpStep = convertStepToOperationCall(sequenceDiagramSO, step);
			addStatus(currentImplLocTOs, "", Severity.INFO, statusTOs);
			keepLifelines.add(newOpStep.getTargetLifeline());
			flowRefReplaceMap.put(step, newOpStep);
		} else {
			// The step's kind no longer matches what the search recorded, so every location of
			// this field gets an ERROR status.
			addStatus(
					currentImplLocTOs,
					"OperationCall or TestFlowReference expected but found different type. Maybe the SequenceDiagram has been changed.",
					Severity.ERROR, statusTOs);
		}
	}

	private static void updateLifelines(SDSequenceDiagramSO sequenceDiagramSO, Set<SDLifelineSO> keepLifelineSOs) {
		Iterator<SDLifelineSO> it = sequenceDiagramSO.getLifelines().iterator();
		while (it.hasNext()) {
			SDLifelineSO lifelineSO = it.next();
			if (!keepLifelineSOs.contains(lifelineSO)) {
				it.remove();
			}
		}
	}

	private static void replaceTestFlowStep(HashMap<SDStepSO, SDOperationCallSO> flowRefReplaceMap) {
		for (Map.Entry<SDStepSO, SDOperationCallSO> replaceEntry : flowRefReplaceMap.entrySet()) {
			SDStepSO oldStep = replaceEntry.getKey();
			SDStepSO newStep = replaceEntry.getValue();
			EList<SDStepSO> stepList = ((SDContainerStepSO) oldStep.eContainer()).getContainedSteps();
			// Removing and re-adding at the same index keeps the order: for steps [A, T, B] with T
			// at index 1, the result is [A, N, B].
			int stepIndex = stepList.indexOf(oldStep);
			stepList.remove(stepIndex);
			stepList.add(stepIndex, newStep);
		}
	}

	/**
	 * Replaces the operation in the given operation call step by a new operation.
	 * 
	 * @param sequenceDiagramSO
	 *            the SequenceDiagram containing the step
	 * @param opCallStep
	 *            the Step to replace
	 */
	private void modifyOperationCallStep(SDSequenceDiagramSO sequenceDiagramSO, SDOperationCallSO opCallStep) {
		EList<SDArgumentValueSO> oldArgValues = opCallStep.getArgumentValues();
		EList<SDArgumentValueSO> newArgValues = new BasicEList<SDArgumentValueSO>();
		// For example, mappings [old argument with local id a2, literal 5] against new arguments
		// [x, y] give x the value of the step's old a2 argument and y the database string of 5.
		for (int i = 0; i < mappedArgs.size(); i++) {
			SDArgumentValueSO newArgValueSO = SdMeta.FACTORY.createSDArgumentValueSO();
			newArgValueSO.setArgumentLocalId(newOperationArgList.get(i).getLocalId());
			// find old arg value
			String internalRef = IdUtil.getLocalId(mappedArgs.get(i).getArgumentId());
			// A mapping that names an old argument copies that argument's current value; one with
			// a literal value uses its database string; one with neither is skipped.
			if (internalRef != null) {
				for (SDArgumentValueSO oldArgValue : oldArgValues) {
					if (oldArgValue.getArgumentLocalId().equals(internalRef)) {
						newArgValueSO.setValue(oldArgValue.getValue());
						break;
					}
				}
			} else if (mappedArgs.get(i).getValue() != null) {
				String mappingValue = ExpandedReferencingStringConverter
						.getDatabaseString(mappedArgs.get(i).getValue());
				newArgValueSO.setValue(mappingValue);
			} else {
				continue;
			}
			// Values left null or empty are dropped, as when the named old argument has no value
			// on this step.
			if (!StringUtil.isEmpty(newArgValueSO.getValue())) {
				newArgValues.add(newArgValueSO);
			}
		}
		// The step keeps its own local id and position; only the operation, the lifeline and the
		// arguments change.
		opCallStep.setOperation(newReferredId);
		opCallStep.setTargetLifeline(getTargetLifeline(sequenceDiagramSO));
		// The old argument values are cleared before the new ones are added, so none of them is
		// left on the step.
		opCallStep.getArgumentValues().clear();
		opCallStep.getArgumentValues().addAll(newArgValues);
	}

	/**
	 * Create a new OperationCall Step out of the given testflow step.
	 * 
	 * @param sequenceDiagramSO
	 *            the sequence diagram containing the testflow step
	 * @param sourceStep
	 *            the testflow step to convert to an operationCall step
	 * @return the new SDOperationCallSO
	 */
	private SDOperationCallSO convertStepToOperationCall(SDSequenceDiagramSO sequenceDiagramSO, SDStepSO sourceStep) {
		SDOperationCallSO newOpStep = SdMeta.FACTORY.createSDOperationCallSO();
		// The new step copies the local id, text, commented-out and report flags, so only its
		// kind, target and arguments differ from the test flow step.
		newOpStep.setLocalId(sourceStep.getLocalId());
		newOpStep.setStepText(sourceStep.getStepText());
		newOpStep.setCommentedOut(sourceStep.isCommentedOut());
		newOpStep.setDocumentStepInReport(sourceStep.isDocumentStepInReport());
		newOpStep.setOperation(newReferredId);
		newOpStep.setTargetLifeline(getTargetLifeline(sequenceDiagramSO));

		EList<SDArgumentValueSO> newArgValues = new BasicEList<SDArgumentValueSO>();
		for (int i = 0; i < mappedArgs.size(); i++) {
			ExpandedReferencingStringTO mappedValue = mappedArgs.get(i).getValue();
			// Only mappings with a literal value produce an argument here. Mappings that name an
			// old argument are not carried over. The value is stored as database string.
			if (mappedValue != null) {
				SDArgumentValueSO newArgValueSO = SdMeta.FACTORY.createSDArgumentValueSO();
				newArgValueSO.setArgumentLocalId(newOperationArgList.get(i).getLocalId());
				newArgValueSO.setValue(ExpandedReferencingStringConverter.getDatabaseString(mappedValue));
				newArgValues.add(newArgValueSO);
			}
		}
		newOpStep.getArgumentValues().addAll(newArgValues);

		return newOpStep;
	}

	private SDLifelineSO getTargetLifeline(SDSequenceDiagramSO sequenceDiagramSO) {
		EList<SDLifelineSO> lifelines = sequenceDiagramSO.getLifelines();
		// Lifelines are matched by comparing their class with the new element's parent id in XML
		// form.
		String parentId = IdUtil.asXML(newElementPO.getParentId());
		for (SDLifelineSO lifeline : lifelines) {
			if (parentId.equals(lifeline.getClazz())) {
				return lifeline;
			}
		}
		// The created lifeline is appended to the diagram, so later calls during the same run find
		// it in the loop above instead of creating another.
		SDLifelineSO lifeline = SdMeta.FACTORY.createSDLifelineSO();
		lifeline.setClazz(parentId);
		lifeline.setLocalId(sequenceDiagramSO.createNextLocalId());
		sequenceDiagramSO.getLifelines().add(lifeline);

		return lifeline;
	}

}
