package de.vw.exam.server.bcf.modelling.modul.se.replace;

import de.vw.exam.server.data.design.so.sd.SDForSO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.so.sd.SDStepSO;
import de.vw.exam.shared.ws1.basetypes.Severity;
import de.vw.exam.shared.ws1.searchreplace.SRImplLocationSdTO;
import de.vw.exam.shared.ws1.searchreplace.SRStatusReplaceImplTO;

import java.util.List;
import java.util.Map;

/**
 * Replaces text within a sequence diagram.
 */
public class SequenceDiagramTextReplacer extends SequenceDiagramReplacer {

    /**
     * This is never a reference replacer, so expression replaces escape '@' as '@@' instead of
     * wrapping the values.
     */
    public SequenceDiagramTextReplacer(final String oldValue, final String newValue, final boolean isCaseSensitive) {
        super(oldValue, newValue, isCaseSensitive, false);
    }

    /**
     * Replaces all found expressions within a step.
     */
    @Override
    protected void replaceStep(final SDSequenceDiagramSO sequenceDiagramSO, final SDStepSO stepSO,
        final ImplLocTOsOfStep implLocCollection, final List<SRStatusReplaceImplTO> statusTOs) {
        // Steps without any recorded location arrive as null and are left untouched.
        if (implLocCollection == null) {
            return;
        }
        final Map<String, List<SRImplLocationSdTO>> implLocsPerField = implLocCollection.getImplLocTOs();
        // Each list holds a single field type, so the first entry's type selects the handler for
        // the whole list.
        for (final List<SRImplLocationSdTO> currentImplLocTOs : implLocsPerField.values()) {
            // Call the correct replace-method depending on the field type.
            switch (currentImplLocTOs.get(0).getFieldType()) {
                case ARGUMENT_VALUE:
                    replaceArgValue(stepSO, currentImplLocTOs, statusTOs);
                    break;
                case GUARD_CONDITION:
                    replaceGuardExpression(stepSO, currentImplLocTOs, statusTOs);
                    break;
                case LIST_EXPRESSION:
                    replaceListExpression(stepSO, currentImplLocTOs, statusTOs);
                    break;
                case VAR_NAME:
                    replaceVarName(stepSO, currentImplLocTOs, statusTOs);
                    break;
                case STEP_TEXT:
                    replaceStepText(stepSO, currentImplLocTOs, statusTOs);
                    break;
                // Other field types leave the step unchanged and add no status for their
                // locations.
                default: // Do nothing. Documentation cannot Change
            }
        }
    }

    /**
     * Replaces the Step Text.
     * @param stepSO the current step.
     * @param currentImplLocTOs the ImplLocs saved for the field type and argumentId of the current step.
     * @param statusTOs the list of current status TOs.
     */
    private void replaceStepText(final SDStepSO stepSO, final List<SRImplLocationSdTO> currentImplLocTOs,
        final List<SRStatusReplaceImplTO> statusTOs) {
        final String stepText = stepSO.getStepText();
        // Step text is rich text without references, so the raw old and new values are searched.
        // If the result is invalid, the old text is kept.
        final String newStepText = replaceRichText(stepText, currentImplLocTOs, statusTOs, false);
        stepSO.setStepText(newStepText);
    }

    /**
     * Replaces the variable name of a For step.
     * @param stepSO the current step.
     * @param currentImplLocTOs the ImplLocs saved for the field type and argumentId of the current step.
     * @param statusTOs the list of current status TOs.
     */
    private void replaceVarName(final SDStepSO stepSO, final List<SRImplLocationSdTO> currentImplLocTOs,
        final List<SRStatusReplaceImplTO> statusTOs) {
        if (!(stepSO instanceof SDForSO)) {
            addStatus(currentImplLocTOs,
                "For-Step expected but found different type. Maybe the SequenceDiagram has been changed.",
                Severity.ERROR, statusTOs);
            return;
        }
        final SDForSO forSO = (SDForSO) stepSO;
        final String newVarName = replaceExamExpression(forSO.getVarName(), currentImplLocTOs, statusTOs);
        forSO.setVarName(newVarName);
    }

}
