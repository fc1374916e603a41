package de.vw.exam.server.bcf.modelling.modul.se.replace;

import de.vw.exam.server.data.design.so.sd.SDArgumentValueSO;
import de.vw.exam.server.data.design.so.sd.SDForSO;
import de.vw.exam.server.data.design.so.sd.SDGuardStepSO;
import de.vw.exam.server.data.design.so.sd.SDOperationCallSO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.so.sd.SDStepSO;
import de.vw.exam.server.data.design.so.sd.devel.SDStepSOTreeIterator;
import de.vw.exam.shared.ws1.basetypes.Severity;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.searchreplace.SRImplLocationSdTO;
import de.vw.exam.shared.ws1.searchreplace.SRImplLocationTO;
import de.vw.exam.shared.ws1.searchreplace.SRStatusReplaceImplTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SequenceDiagramReplacer extends TextReplacer {

    /**
     * Holds the locations of one step, grouped so that each list shares one field type and one
     * argument id. The replace methods rely on this when they read the field type or argument id
     * from the first entry only.
     */
    protected class ImplLocTOsOfStep {
        /** ImplLocs grouped by key = fieldType|argumentId. */
        private final Map<String, List<SRImplLocationSdTO>> implLocTOsPerText =
            new HashMap<String, List<SRImplLocationSdTO>>();

        /**
         * Starts with one group, so a stored instance never has an empty map.
         */
        public ImplLocTOsOfStep(final SRImplLocationSdTO implLocTO) {
            super();
            final List<SRImplLocationSdTO> list = new ArrayList<SRImplLocationSdTO>();
            list.add(implLocTO);
            this.implLocTOsPerText.put(getKey(implLocTO), list);
        }

        public void add(final SRImplLocationSdTO implLocTO) {
            final String key = getKey(implLocTO);
            if (!this.implLocTOsPerText.containsKey(key)) {
                this.implLocTOsPerText.put(key, new ArrayList<SRImplLocationSdTO>());
            }
            this.implLocTOsPerText.get(key).add(implLocTO);
        }

        /**
         * Returns the live map, not a copy; callers iterate it once per field group.
         */
        public Map<String, List<SRImplLocationSdTO>> getImplLocTOs() {
            return this.implLocTOsPerText;
        }

        /**
         * A null argument id is appended as "null", so all such locations of one field type fall
         * into the same group.
         */
        private String getKey(final SRImplLocationSdTO to) {
            final StringBuffer sb = new StringBuffer();
            sb.append(to.getFieldType());
            sb.append("|");
            sb.append(to.getArgumentId());
            return sb.toString();
        }
    }

    /**
     * Creates a sequence diagram replacer with the specified values.
     * @param oldValue to replaces.
     * @param newValue to replace by.
     * @param isCaseSensitive flag if replace is case sensitive.
     * @param isReference flag if the values are references.
     */
    public SequenceDiagramReplacer(final String oldValue, final String newValue, final boolean isCaseSensitive, final boolean isReference) {
        super(oldValue, newValue, isCaseSensitive, isReference);
    }

    /**
     * Replaces all implementation locations within the sequence diagram and returns a collection of status
     * transfer objects for these replacement attempts.
     */
    public List<SRStatusReplaceImplTO> replace(final SDSequenceDiagramSO sequenceDiagramSO,
        final List<SRImplLocationTO> implLocTOs) {
        final Map<String, ImplLocTOsOfStep> impLocsPerStep = new HashMap<String, ImplLocTOsOfStep>();
        for (final SRImplLocationTO implLocTO : implLocTOs) {
            // Every location passed in must be a sequence diagram location; any other type throws
            // ClassCastException here.
            final SRImplLocationSdTO implLocSdTO = (SRImplLocationSdTO) implLocTO;
            // Locations are grouped by local id so that each step is matched once during the tree
            // walk below.
            final String localId = IdUtil.getLocalId(implLocTO.getElementId());
            if (!impLocsPerStep.containsKey(localId)) {
                impLocsPerStep.put(localId, new ImplLocTOsOfStep(implLocSdTO));
            } else {
                impLocsPerStep.get(localId).add(implLocSdTO);
            }
        }
        final List<SRStatusReplaceImplTO> statusTOs = new ArrayList<SRStatusReplaceImplTO>();
        final SDStepSOTreeIterator it = new SDStepSOTreeIterator(sequenceDiagramSO.getRootStep());
        while (it.hasNext()) {
            final SDStepSO stepSO = it.next();
            final String localId = stepSO.getLocalId();
            // Removing rather than reading leaves only the locations whose step was not reached,
            // which the error pass below reports. Steps without locations get null.
            final ImplLocTOsOfStep implLocCollection = impLocsPerStep.remove(localId);
            // This is called for every step, including steps with no locations, so overrides must
            // accept a null collection.
            replaceStep(sequenceDiagramSO, stepSO, implLocCollection, statusTOs);
        }
        // Add status for all ImplLoc which where not found in step collection.
        // This case occurs when the steps was removed from the diagram or changed.
        for (final ImplLocTOsOfStep implLocCollection : impLocsPerStep.values()) {
            for (final List<SRImplLocationSdTO> currentImplLocTOs : implLocCollection.getImplLocTOs().values()) {
                addStatus(currentImplLocTOs, "Could not find step. Maybe the SequenceDiagram has been changed.",
                    Severity.ERROR, statusTOs);
            }
        }
        return statusTOs;
    }

    /**
     * Does nothing here, so a step's locations stay unchanged unless a subclass handles them.
     */
    protected void replaceStep(final SDSequenceDiagramSO sequenceDiagramSO, final SDStepSO stepSO,
        final ImplLocTOsOfStep implLocCollection, final List<SRStatusReplaceImplTO> statusTOs) {
        // subclasses have to implement
    }

    /**
     * Replaces the argument value for a OperationCallStep.
     * @param stepSO the current step.
     * @param currentImplLocTOs the ImplLocs saved for the field type and argumentId of the current step.
     * @param statusTOs the list of current status TOs.
     */
    protected void replaceArgValue(final SDStepSO stepSO,
            final List<SRImplLocationSdTO> currentImplLocTOs, final List<SRStatusReplaceImplTO> statusTOs) {
        if (!(stepSO instanceof SDOperationCallSO)) {
            addStatus(currentImplLocTOs,
                "OperationCall expected but found different type. Maybe the SequenceDiagram has been changed.",
                Severity.ERROR, statusTOs);
            return;
        }
        final SDOperationCallSO callStepSO = (SDOperationCallSO) stepSO;
        boolean foundArg = false;
        // search for the argument with the given value and replace if found.
        final Iterator<SDArgumentValueSO> it = callStepSO.getArgumentValues().iterator();
        while (it.hasNext()) {
            final SDArgumentValueSO argumentValue = it.next();
            // Grouping gives every entry the same argument id, so the first entry decides which
            // argument is edited.
            if (argumentValue.getArgumentLocalId().equals(currentImplLocTOs.get(0).getArgumentId())) {
                foundArg = true;
                argumentValue.setValue(replaceExamExpression(argumentValue.getValue(), currentImplLocTOs, statusTOs));
                // An argument that is blank or only whitespace after replacing is removed from the
                // call rather than kept empty.
                if (argumentValue.getValue().trim().isEmpty()) {
                    it.remove();
                }
                // Only the first argument with a matching id is changed.
                break;
            }
        }
        if (!foundArg) {
            addStatus(currentImplLocTOs, "Argument not found. Maybe the SequenceDiagram has been changed.",
                Severity.ERROR, statusTOs);
            return;
        }
    }

    /**
     * Replaces the guard condition of a guard step.
     * @param stepSO the current step.
     * @param currentImplLocTOs the ImplLocs saved for the field type and argumentId of the current step.
     * @param statusTOs the list of current status TOs.
     */
    protected void replaceGuardExpression(final SDStepSO stepSO, final List<SRImplLocationSdTO> currentImplLocTOs,
        final List<SRStatusReplaceImplTO> statusTOs) {
        if (!(stepSO instanceof SDGuardStepSO)) {
            addStatus(currentImplLocTOs,
                "GuadCondition expected but found different type. Maybe the SequenceDiagram has been changed.",
                Severity.ERROR, statusTOs);
            return;
        }
        final SDGuardStepSO guardStepSO = (SDGuardStepSO) stepSO;
        final String newGuardCondition =
            replaceExamExpression(guardStepSO.getGuardCondition(), currentImplLocTOs, statusTOs);
        guardStepSO.setGuardCondition(newGuardCondition);
    }

    /**
     * Replaces the list expression of a For step.
     * @param stepSO the current step.
     * @param currentImplLocTOs the ImplLocs saved for the field type and argumentId of the current step.
     * @param statusTOs the list of current status TOs.
     */
    protected void replaceListExpression(final SDStepSO stepSO, final List<SRImplLocationSdTO> currentImplLocTOs,
        final List<SRStatusReplaceImplTO> statusTOs) {
        if (!(stepSO instanceof SDForSO)) {
            addStatus(currentImplLocTOs,
                "For-Step expected but found different type. Maybe the SequenceDiagram has been changed.",
                Severity.ERROR, statusTOs);
            return;
        }
        final SDForSO forSO = (SDForSO) stepSO;
        final String newListExpression =
            replaceExamExpression(forSO.getListExpression(), currentImplLocTOs, statusTOs);
        forSO.setListExpression(newListExpression);
    }

}
