/*
 * Finds where one given element is referenced inside the implementations of other elements. The
 * searched id from the query becomes the String pattern of a single ImplLocationTOAssembler, used
 * for all elements, so its id counter runs through the whole search. Python bodies are turned into
 * an expanded referencing string and searched as one text. Sequence diagrams are walked step by
 * step: argument values of operation calls, guard conditions and for-loop list expressions are
 * searched as text. A call or test-flow step whose target is the searched element adds its own
 * location with field type CALL.
 */
package de.vw.exam.server.bcf.modelling.modul.se.search;

import de.vw.exam.server.bcf.modelling.util.ExpandedReferencingStringConverter;
import de.vw.exam.server.bcf.modelling.util.NameAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.so.sd.SDArgumentValueSO;
import de.vw.exam.server.data.design.so.sd.SDForSO;
import de.vw.exam.server.data.design.so.sd.SDGuardStepSO;
import de.vw.exam.server.data.design.so.sd.SDOperationCallSO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.so.sd.SDStepSO;
import de.vw.exam.server.data.design.so.sd.SDTestFlowRefSO;
import de.vw.exam.server.data.design.so.sd.SdCallSO;
import de.vw.exam.server.data.design.so.sd.devel.SDStepSOTreeIterator;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.searchreplace.SRImplLocationSdTO;
import de.vw.exam.shared.ws1.searchreplace.SRImplLocationTO;
import de.vw.exam.shared.ws1.searchreplace.SRReferenceSearchQueryTO;
import de.vw.exam.shared.ws1.searchreplace.SRTextIndexTO;
import de.vw.exam.shared.ws1.searchreplace.SdField;
import de.vw.exam.shared.ws1.searchreplace.SearchReplaceMeta;
import de.vw.exam.shared.ws1.types.ExpandedReferencingStringTO;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public class ReferenceLocationFinder extends AbstractLocationFinder {
	
	/**
	 * XML id of the element whose references are sought; it is both the assembler's pattern and
	 * the target compared in call steps.
	 */
	private final String searchElementId;
	private final ImplLocationTOAssembler<String> finder;
	
	public ReferenceLocationFinder(String sessionId, IModelAPI modelAPI, SRReferenceSearchQueryTO queryTO) {
		super(sessionId, modelAPI, queryTO.getTypes(), queryTO.getLimit());	
		searchElementId = queryTO.getElementId();		
		// locUID is still 0 here, so location ids start at 0.
		finder = new ImplLocationTOAssembler<String>(searchElementId, locUID);
	}

	@Override
	protected EList<SRImplLocationTO> findInPython(String elementId, String pythonBody) {
		// TODO look if can be cached at least for the whole search... and to limit search for python for names only at the beginning
		NameAssembler assembler = new NameAssembler(sessionId, modelAPI);
		// The body is converted to an expanded referencing string because the assembler finds the
		// searched element only among reference fragments.
		ExpandedReferencingStringTO pbTO = assembler.createExamExpressionTO(pythonBody);
		EList<SRImplLocationTO> foundLocations = finder.find(elementId, pbTO);
		
		return foundLocations;
	}

	@Override
	protected EList<SRImplLocationTO> findInSequence(String elementId, SDSequenceDiagramSO sequenceDiagramSO) {
		EList<SRImplLocationTO> foundLocations = new BasicEList<SRImplLocationTO>();
		// The searched element is loaded on each call for its name, which labels call hits; for
		// persistent operation kinds the parent's name becomes a prefix.
		XmElementVersionPO po = modelAPI.getElementById(IdUtil.asPO(searchElementId)).getVersion();
		String opName = po.getName();
		String parentName = null;
		if (ElementKindUtil.ELEMENT_OPERATION_PERSISTENT.contains(po.getElementKind())) {
			parentName = modelAPI.getElementById(po.getParentId()).getName();
		}
		
		// Every step of the tree is visited; steps other than calls, guards and for loops add
		// nothing.
		SDStepSOTreeIterator it = new SDStepSOTreeIterator(sequenceDiagramSO.getRootStep());
		while (it.hasNext()) {
			SDStepSO step = it.next();
			if(step instanceof SdCallSO) {
				findInCallSO (elementId, opName, parentName, (SdCallSO) step, foundLocations);
			} else if (step instanceof SDGuardStepSO) {
				findInGuardStepSO (elementId, (SDGuardStepSO)step, foundLocations);		
			} else if (step instanceof SDForSO) {
				findInForSO (elementId, (SDForSO)step, foundLocations);	
			}
		}
		
		return foundLocations;
	}
	
	/**
	 * Argument values are searched only for operation calls; test-flow references contribute just
	 * their target id, and other call kinds keep the empty callId.
	 */
	private void findInCallSO (String elementId, String opName, String parentName, SdCallSO callStep, EList<SRImplLocationTO> locations) {
		String callId = "";
		if (callStep instanceof SDOperationCallSO) {
			callId = ((SDOperationCallSO) callStep).getOperation();	
		
			EList<SDArgumentValueSO> argumentValues = ((SDOperationCallSO) callStep).getArgumentValues();
			for (SDArgumentValueSO argumentValue : argumentValues) {
				ExpandedReferencingStringTO argValueTO = ExpandedReferencingStringConverter.getExpandedReferencingString(argumentValue.getValue(), modelAPI, sessionId);
				// Hits are keyed by the element id and the step's local id joined by a hyphen, and
				// name the argument by its local id.
				locations.addAll(finder.find((elementId +"-" + callStep.getLocalId()), argumentValue.getArgumentLocalId(), SdField.ARGUMENT_VALUE, argValueTO));
			}
			
		} else if (callStep instanceof SDTestFlowRefSO) {
			callId = ((SDTestFlowRefSO) callStep).getTestFlow();
		}
		
		// A call hit is added after any argument hits of the same step.
		if (callId.equals(searchElementId)) {
			SRImplLocationSdTO locationTO = createImplLocationTO(elementId, opName, parentName, callStep);
			locations.add(locationTO);
		}	
	}

	/**
	 * Only the length of the index is set here, and the id comes from the assembler's counter, so
	 * it differs from the ids of the argument and guard hits.
	 */
	private SRImplLocationSdTO createImplLocationTO(String elementId, String opName, String parentName, SdCallSO callStep) {
		SRImplLocationSdTO locationTO = SearchReplaceMeta.FACTORY.createSRImplLocationSdTO();
		SRTextIndexTO indexTO = SearchReplaceMeta.FACTORY.createSRTextIndexTO();
		indexTO.setLength(opName.length());
		locationTO.setIndex(indexTO);
		locationTO.setElementId(elementId +"-" + callStep.getLocalId());
		locationTO.setImplLocId(finder.nextLocId());
		locationTO.setFieldType(SdField.CALL);
		locationTO.setText(getOperationText(opName, parentName, callStep));
		return locationTO;
	}
	
	/**
	 * List expressions go through the three-argument find, so hits are SD locations with an empty
	 * argument id and field type LIST_EXPRESSION; guard conditions below work the same way with
	 * GUARD_CONDITION.
	 */
	private void findInForSO (String elementId, SDForSO forSO, EList<SRImplLocationTO> locations) {
		ExpandedReferencingStringTO referencingStringTO = ExpandedReferencingStringConverter.getExpandedReferencingString(forSO.getListExpression(), modelAPI, sessionId);
		locations.addAll(finder.find((elementId +"-" + forSO.getLocalId()), SdField.LIST_EXPRESSION, referencingStringTO));				

	}
	
	private void findInGuardStepSO (String elementId, SDGuardStepSO guardStep, EList<SRImplLocationTO> locations) {
		ExpandedReferencingStringTO referencingStringTO = ExpandedReferencingStringConverter.getExpandedReferencingString(guardStep.getGuardCondition(), modelAPI, sessionId);
		locations.addAll(finder.find((elementId +"-" + guardStep.getLocalId()), SdField.GUARD_CONDITION, referencingStringTO));
	}
	
	/**
	 * Builds the call text as a diagram shows it. Example: parentName "P", opName "f" and argument
	 * values "1" and "x" give "P.f(1, x)"; a call without arguments gives "P.f()". A test-flow
	 * reference shows only the name.
	 */
	private ExpandedReferencingStringTO getOperationText(String opName, String parentName, SdCallSO step) {
		if (step instanceof SDOperationCallSO) {
			StringBuilder sb = new StringBuilder(50);
			if (parentName != null) {
				sb.append(parentName);
				sb.append(".");
			}
			sb.append(opName);

			sb.append("(");
			EList<SDArgumentValueSO> argumentValues = ((SDOperationCallSO) step).getArgumentValues();
			boolean isFirstArg = true;
			for (SDArgumentValueSO argumentValue : argumentValues) {
				if (!isFirstArg)
					sb.append(", ");
				sb.append(argumentValue.getValue());
				isFirstArg = false;
			}
			sb.append(")");	
			return ExpandedReferencingStringConverter.getExpandedReferencingString(sb.toString(), modelAPI, sessionId);
		} else {
			StringBuilder sb = new StringBuilder(opName.length());
			sb.append(opName);
			return ExpandedReferencingStringConverter.getExpandedReferencingString(sb.toString(), modelAPI, sessionId);
		}		
	}


}
