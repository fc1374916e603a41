/*
 * Checks that a group of sequence diagram element versions describe the same step sequence, and
 * throws ConvertException with a formatted message at the first difference found. assertEqual
 * picks the first version as the reference and compares every later one to it. Each comparison
 * loads both diagrams' step trees and walks them in lockstep, skipping empty and commented-out
 * steps. It hands each step pair to an overload chosen by step type. The fields elm1 and elm2 hold
 * the current pair so that every overload can put both diagram names and ids into its message, so
 * they must be set before any compare call runs.
 */
package de.vw.exam.server.bcf.modelling.modul.pm.convert;

import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.impl.FullNameModelElementFetcher;
import de.vw.exam.server.bo.modelling.modelapi.impl.IModelElement;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.so.sd.SDArgumentValueSO;
import de.vw.exam.server.data.design.so.sd.SDEmptyStepSO;
import de.vw.exam.server.data.design.so.sd.SDForSO;
import de.vw.exam.server.data.design.so.sd.SDGuardStepSO;
import de.vw.exam.server.data.design.so.sd.SDLifelineSO;
import de.vw.exam.server.data.design.so.sd.SDOperationCallSO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.so.sd.SDStepSO;
import de.vw.exam.server.data.design.so.sd.SDTestFlowRefSO;
import de.vw.exam.server.data.design.so.sd.devel.SDStepSOTreeIterator;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class CompareSequenceDiagram {

	/**
	 * Context passed into FullNameModelElementFetcher when getSO loads each diagram's step
	 * structure.
	 */
	private final IModelElement modelElement;
	/**
	 * Reference version and the version currently being checked against it; each assertEqual call
	 * resets them, and the message-building overloads read them.
	 */
	private IElementVersionPO elm1;
	private IElementVersionPO elm2;

	/**
	 * Every template takes the first diagram's name, its element id as XML and a line number, then
	 * the same three for the second diagram; some templates also insert the two differing values
	 * after each line number.
	 */
	private static final String DIFFERENT_OPERATION_CALL = "Step on sequence diagram %s (%s) with line number %s calls operation %s and step on sequence diagram %s (%s) with line number %s calls operation %s.";
	private static final String DIFFERENT_STEP_TYPES = "Step on sequence diagram %s (%s) with line number %s has a different type than step on sequence diagram %s (%s) with line number %s.";
	private static final String ONE_OF_THE_STEPS_IS_NULL = "One of the steps on sequence diagram %s (%s) with line number %s or on sequence diagram %s (%s) with line number %s is null.";
	private static final String DIFFERENT_GUARD_CONDITIONS = "Step on sequence diagram %s (%s) with line number %s has guard condition %s and step on sequence diagram %s (%s) with line number %s has guard condition %s.";
	private static final String DIFFERENT_FLOW = "Step on sequence diagram %s (%s) with line number %s calls flow %s and step on sequence diagram %s (%s) with line number %s calls flow %s.";
	private static final String DIFFERENT_LIST_EXPRESSION = "Step on sequence diagram %s (%s) with line number %s has list expression/var name %s/%s and step on sequence diagram %s (%s) with line number %s has list expression/var name %s/%s.";
	private static final String DIFFERENT_LIFELINES = "Step on sequence diagram %s (%s) with line number %s calls operation on a different lifeline than step on sequence diagram %s (%s) with line number %s.";
	private static final String NULL_LIFELINES = "Step on sequence diagram %s (%s) with line number %s or step on sequence diagram %s (%s) with line number %s has no lifeline.";
	private static final String DIFFERENT_ARGUMENTS_LIST = "Step on sequence diagram %s (%s) with line number %s has a different arguments list than step on sequence diagram %s (%s) with line number %s.";

	public CompareSequenceDiagram(IModelElement modelElement) {
		this.modelElement = modelElement;
	}

	/**
	 * Throws a ConvertException.
	 */
	public void assertEqual(Collection<IElement> elements) {
		// Only the version POs are needed; the list follows the collection's iteration order,
		// which decides which element becomes the reference.
		List<IElementVersionPO> legacyMainFlowElementVersionPos =
				elements.stream().map(IElement::getIElementVersionPO)
				.collect(Collectors.toList());

		// Cleared first so that state from an earlier call does not remain when this call returns
		// early.
		elm1 = null;
		elm2 = null;

		// With zero or one element there is nothing to compare, so no exception can be thrown.
		if (legacyMainFlowElementVersionPos.size() < 2) {
			return;
		}

		elm1 = legacyMainFlowElementVersionPos.get(0);

		// Each later element is compared with the first, not with its neighbour: for A, B, C this
		// checks A against B and A against C. The first mismatch throws and ends the loop.
		for (int i = 1; i < legacyMainFlowElementVersionPos.size(); i++) {
			elm2 = legacyMainFlowElementVersionPos.get(i);
			compare(elm1, elm2);

		}
	}

	private void compare(IElementVersionPO e1, IElementVersionPO e2) {

		// Each iterator walks one diagram's step tree from its root and reports the line number of
		// the step it last returned, which the messages use.
		SDStepSOTreeIterator stepper1 = new SDStepSOTreeIterator(getSO(e1).getRootStep());
		SDStepSOTreeIterator stepper2 = new SDStepSOTreeIterator(getSO(e2).getRootStep());

		SDStepSO step1 = getNextRelevantStep(stepper1);
		SDStepSO step2 = getNextRelevantStep(stepper2);

		// Runs until both diagrams are exhausted; getNextRelevantStep returns null at the end of a
		// tree.
		while (step1 != null || step2 != null) {

			// One diagram has more relevant steps than the other; for example, ten steps against
			// nine fails on the tenth pair.
			if (step1 == null || step2 == null) {
				throw new ConvertException(String.format(ONE_OF_THE_STEPS_IS_NULL,
						elm1.getName(), IdUtil.asXML(e1.getId().getElementId()),
						stepper1.getLineNumber(),
						elm2.getName(), IdUtil.asXML(e2.getId().getElementId()),
						stepper2.getLineNumber()));

			}

			// Compares exact classes, so a subclass does not match its parent; this check also
			// makes the casts of step2 in the dispatching overload valid.
			if (!step1.getClass().equals(step2.getClass())) {
				throw new ConvertException(String.format(DIFFERENT_STEP_TYPES,
						elm1.getName(), IdUtil.asXML(e1.getId().getElementId()),
						stepper1.getLineNumber(),
						elm2.getName(), IdUtil.asXML(e2.getId().getElementId()),
						stepper2.getLineNumber()));

			}

			compare(step1, step2, stepper1.getLineNumber(), stepper2.getLineNumber());

			step1 = getNextRelevantStep(stepper1);
			step2 = getNextRelevantStep(stepper2);
		}

	}

	/**
	 * Dispatches on the runtime type of step1; any step type other than these four passes once the
	 * classes match, with no further checks.
	 */
	private void compare(SDStepSO step1, SDStepSO step2, Integer lineNumber1, Integer lineNumber2) {
		if (step1 instanceof SDOperationCallSO) {
			compare((SDOperationCallSO) step1, (SDOperationCallSO) step2, lineNumber1, lineNumber2);
		} else if (step1 instanceof SDTestFlowRefSO) {
			compare((SDTestFlowRefSO) step1, (SDTestFlowRefSO) step2, lineNumber1, lineNumber2);
		} else if (step1 instanceof SDForSO) {
			compare((SDForSO) step1, (SDForSO) step2, lineNumber1, lineNumber2);
		} else if (step1 instanceof SDGuardStepSO) {
			compare((SDGuardStepSO) step1, (SDGuardStepSO) step2, lineNumber1, lineNumber2);
		}
	}

	private void compare(SDForSO step1, SDForSO step2, Integer lineNumber1, Integer lineNumber2) {
		// Both the list expression and the loop variable name must match, ignoring case.
		if (!step1.getListExpression().equalsIgnoreCase(step2.getListExpression()) ||
				!step1.getVarName().equalsIgnoreCase(step2.getVarName())) {
			throw new ConvertException(String.format(DIFFERENT_LIST_EXPRESSION,
					elm1.getName(), IdUtil.asXML(elm1.getId().getElementId()),
					lineNumber1,
					step1.getListExpression(),
					step1.getVarName(),
					elm2.getName(), IdUtil.asXML(elm2.getId().getElementId()),
					lineNumber2,
					step2.getListExpression(),
					step2.getVarName()));

		}
	}

	private void compare(SDGuardStepSO step1, SDGuardStepSO step2, Integer lineNumber1, Integer lineNumber2) {
		// Guard conditions are compared ignoring case, so "x > 1" and "X > 1" count as equal.
		if (!step1.getGuardCondition().equalsIgnoreCase(step2.getGuardCondition())) {
			throw new ConvertException(String.format(DIFFERENT_GUARD_CONDITIONS,
					elm1.getName(), IdUtil.asXML(elm1.getId().getElementId()),
					lineNumber1,
					step1.getGuardCondition(),
					elm2.getName(), IdUtil.asXML(elm2.getId().getElementId()),
					lineNumber2,
					step2.getGuardCondition()));

		}
	}

	private void compare(SDTestFlowRefSO step1, SDTestFlowRefSO step2, Integer lineNumber1, Integer lineNumber2) {
		// Referenced test flows are compared by their string value, ignoring case.
		if (!step1.getTestFlow().equalsIgnoreCase(step2.getTestFlow())) {
			throw new ConvertException(String.format(DIFFERENT_FLOW,
					elm1.getName(), IdUtil.asXML(elm1.getId().getElementId()),
					lineNumber1,
					step1.getTestFlow(),
					elm2.getName(), IdUtil.asXML(elm2.getId().getElementId()),
					lineNumber2,
					step2.getTestFlow()));

		}
	}

	private void compare(SDOperationCallSO step1, SDOperationCallSO step2, Integer lineNumber1, Integer lineNumber2) {
		// Operation names are compared first, ignoring case; the target lifeline and then the
		// arguments are checked only when the names match.
		if (!step1.getOperation().equalsIgnoreCase(step2.getOperation())) {
			throw new ConvertException(String.format(DIFFERENT_OPERATION_CALL,
					elm1.getName(), IdUtil.asXML(elm1.getId().getElementId()),
					lineNumber1,
					step1.getOperation(),
					elm2.getName(), IdUtil.asXML(elm2.getId().getElementId()),
					lineNumber2,
					step2.getOperation()));

		}

		compare(step1.getTargetLifeline(), step2.getTargetLifeline(), lineNumber1, lineNumber2);

		compare(step1.getArgumentValues(), step2.getArgumentValues(), lineNumber1, lineNumber2);

	}

	private void compare(SDLifelineSO targetLifeline1, SDLifelineSO targetLifeline2,
			Integer lineNumber1, Integer lineNumber2) {
		// Both operation calls need a target lifeline before their classes can be compared.
		if (targetLifeline1 == null || targetLifeline2 == null) {
			throw new ConvertException(String.format(NULL_LIFELINES,
					elm1.getName(), IdUtil.asXML(elm1.getId().getElementId()),
					lineNumber1,
					elm2.getName(), IdUtil.asXML(elm2.getId().getElementId()),
					lineNumber2));

		}

		// Lifelines count as the same when their getClazz values are equal; no other lifeline
		// property is compared.
		if (!targetLifeline1.getClazz().equals(targetLifeline2.getClazz())) {
			throw new ConvertException(String.format(DIFFERENT_LIFELINES,
					elm1.getName(), IdUtil.asXML(elm1.getId().getElementId()),
					lineNumber1,
					elm2.getName(), IdUtil.asXML(elm2.getId().getElementId()),
					lineNumber2));

		}
	}

	private void compare(List<SDArgumentValueSO> argumentValues1, List<SDArgumentValueSO> argumentValues2,
			Integer lineNumber1, Integer lineNumber2) {

		// Differing counts fail before sorting, which also keeps the index loop below in range for
		// both lists.
		if (argumentValues1.size() != argumentValues2.size()) {
			throw new ConvertException(String.format(DIFFERENT_ARGUMENTS_LIST,
					elm1.getName(), IdUtil.asXML(elm1.getId().getElementId()),
					lineNumber1,
					elm2.getName(), IdUtil.asXML(elm2.getId().getElementId()),
					lineNumber2));
		}

		// Sorts both given lists in place by argument local id, so values are paired per argument
		// rather than by stored order; for example, ids 2,1 and 1,2 both become 1,2.
		Collections.sort(argumentValues1, (d1, d2) -> d1.getArgumentLocalId().compareTo(d2.getArgumentLocalId()));
		Collections.sort(argumentValues2, (d1, d2) -> d1.getArgumentLocalId().compareTo(d2.getArgumentLocalId()));

		for (int i = 0; i < argumentValues1.size(); i++) {
			String value1 = argumentValues1.get(i).getValue();
			String value2 = argumentValues2.get(i).getValue();

			// Unlike the names and expressions above, argument values are compared
			// case-sensitively.
			if (!value1.equals(value2)) {
				throw new ConvertException(String.format(DIFFERENT_ARGUMENTS_LIST,
						elm1.getName(), IdUtil.asXML(elm1.getId().getElementId()),
						lineNumber1,
						elm2.getName(), IdUtil.asXML(elm2.getId().getElementId()),
						lineNumber2));
			}
		}

	}

	/**
	 * Treats the version PO as an element detail PO and reads its sequence diagram structure
	 * through SOGetterSetter, using a full-name fetcher built from modelElement and this element.
	 */
	private SDSequenceDiagramSO getSO(IElementVersionPO element) {
		XmElementDetailPO detail = (XmElementDetailPO) element;
		FullNameModelElementFetcher fullName = new FullNameModelElementFetcher(modelElement, element);
		return SOGetterSetter.getSequenceDiagramSO(fullName, detail);
	}

	/**
	 * Returns the next step that is neither an empty step nor commented out, or null once the
	 * iterator has no more steps; skipped steps therefore never take part in the comparison or
	 * shift the pairing.
	 */
	private static SDStepSO getNextRelevantStep(SDStepSOTreeIterator stepper) {
		 while (stepper.hasNext()) {
			 SDStepSO step = stepper.next();
			 if (step instanceof SDEmptyStepSO || step.isCommentedOut()) {
				 continue;
			 }

			 return step;
		 }

		 return null;
	}
}
