/*
 * Builds the model for assigning parameter sets to the sub-flows called from one or more main
 * flows. It reads the test compositions below the given ids and walks each call tree recursively.
 * This maps every called sub-flow to the set of parameter set ids used on its calls. It then emits
 * lock data for each composition and one test-flow object per sub-flow, whose assigned parameter
 * set is a concrete set when all calls agree, an empty marker when none has one, and null when
 * they differ. Entries under IdUtil.NULLID_PO are stripped both globally and per flow before
 * anything is looked up.
 */
package de.vw.exam.server.bcf.modelling.modul.me;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.so.cp.CPCallSO;
import de.vw.exam.server.data.design.so.cp.CPCompositionSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.LockedTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.multiedit.APAssignParameterSetsModelCTO;
import de.vw.exam.shared.ws1.multiedit.APParameterSetTO;
import de.vw.exam.shared.ws1.multiedit.APRegularParameterSetTO;
import de.vw.exam.shared.ws1.multiedit.APTestFlowTO;
import de.vw.exam.shared.ws1.multiedit.MultiEditMeta;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AssignParameterSetsCTOAssembler extends ElementTOAssembler {

    public AssignParameterSetsCTOAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
    }

    public APAssignParameterSetsModelCTO assemble(List<String> mainFlowIds) {
        List<Long> elementIds = IdUtil.xmlAsPOList0(mainFlowIds);
        // Read access is checked on the main flows before any of their compositions are loaded.
        AuthModelHolder.getAuthModel().checkReadable(elementIds);

        // Compositions are found by parent id, so the result is keyed by composition id, not by
        // the main flow ids passed in.
        Map<Long, IElement> testCompositions = modelAPI.findElementsByParentId(elementIds, ElementKind.TEST_COMPOSITION.getSingleton(), true);

        // go through all mainFlows (= testcompositions)
        // and collect all subFlows and their parameter sets
        Map<Long, Set<Long>> subFlow2parameterSet = new HashMap<>();
        Set<Long> allParamSetIds = new HashSet<>();
        for (Map.Entry<Long, IElement> entry : testCompositions.entrySet()) {
            XmElementDetailPO testComposition = entry.getValue().getDetail();
            // The fetcher is bound to the composition's id and is used while decoding its
            // composition structure.
            IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, entry.getKey());

            CPCompositionSO compositionSO = SOGetterSetter.getCompositionSO(fullName, testComposition);
            // Only the calls below the root are walked, so the root's own flow and parameter set
            // never enter the maps.
            CPCallSO testCase = compositionSO.getRoot();
            if(testCase != null) {
                collectAllIds(allParamSetIds, subFlow2parameterSet, testCase.getCalled());
            }
        }
        // Removing the null id here keeps it out of the element lookups for sub-flows and
        // parameter sets below.
        allParamSetIds.remove(IdUtil.NULLID_PO);
        subFlow2parameterSet.remove(IdUtil.NULLID_PO);

        APAssignParameterSetsModelCTO cto = MultiEditMeta.FACTORY.createAPAssignParameterSetsModelCTO();

        for (Map.Entry<Long, IElement> entry : testCompositions.entrySet()) {
            Long compositionId = entry.getKey();
            XmElementDetailPO testComposition = entry.getValue().getDetail();

            LockedTO compositionTO = AnyEditorMeta.FACTORY.createLockedTO();
            compositionTO.setId(IdUtil.asXML(compositionId));
            compositionTO.setLockVersion(testComposition.getLockv2());
            cto.getCompositions().add(compositionTO);
        }

        // Every remaining sub-flow id is expected to resolve here, because the loop below
        // dereferences the looked-up flow without a null check.
        Map<Long, IElement> subFlows = modelAPI.getElementsById(subFlow2parameterSet.keySet(), ElementKindUtil.TEST_FLOW_KINDS, true);
        Map<Long, IElement> parameterSets = modelAPI.getElementsById(allParamSetIds, ElementKind.PARAMETER_SET.getSingleton(), false);
        // Visibilities for all parameter sets are gathered in one batch before the objects are
        // filled.
        AuthModelHolder.getAuthModel().collectVisibilities(allParamSetIds, parameterSets);

        for (Map.Entry<Long, Set<Long>> entry : subFlow2parameterSet.entrySet()) {
            Long subFlowId = entry.getKey();
            Set<Long> parameterSetIds = entry.getValue();

            // A call without a parameter set does not count as a conflict: for example, ids {7,
            // NULLID} become {7} and yield set 7, while {NULLID} becomes empty and yields the
            // empty marker.
            parameterSetIds.remove(IdUtil.NULLID_PO);

            APTestFlowTO testFlowTO = MultiEditMeta.FACTORY.createAPTestFlowTO();
            IElement testFlow = subFlows.get(subFlowId);
            fillElementTO(testFlowTO, testFlow.getElementKind(), testFlow);
            testFlowTO.setFullname(getFullNameTO(testFlow));

            APParameterSetTO parameterSetTO = assembleParameterSetTO(parameterSetIds, parameterSets);
            testFlowTO.setAssigned(parameterSetTO);

            cto.getTestFlows().add(testFlowTO);
        }
        return cto;
    }

    /**
     * Collect the ids of all parameter sets
     */
    private void collectAllIds(Set<Long> allParamSetIds, Map<Long, Set<Long>> subFlow2parameterSetIds, List<CPCallSO> callSOs) {
        // A sub-flow called from several places or compositions accumulates the parameter set ids
        // of all those calls in one shared set.
        for (CPCallSO callSO : callSOs) {
            Long subFlowId = IdUtil.asPO(callSO.getTestFlowId());
            Set<Long> paramSetIds = subFlow2parameterSetIds.get(subFlowId);
            if (paramSetIds == null) {
                paramSetIds = new HashSet<Long>();
                subFlow2parameterSetIds.put(subFlowId, paramSetIds);
            }
            // Each call adds its parameter set id both to its sub-flow's set and to the global set
            // used for the batch load.
            Long parameterSetId = IdUtil.asPO(callSO.getParameterSetId());
            paramSetIds.add(parameterSetId);
            allParamSetIds.add(parameterSetId);
            // Recursion is depth-first into the calls made from this call.
            collectAllIds(allParamSetIds, subFlow2parameterSetIds, callSO.getCalled());
        }
    }

    /**
     * According to the parameterSetIds collects the assigned parameterSet. If there are 2 different parameterSets, no parameterSet is
     * returned (we return null for this case)
     */
    private APParameterSetTO assembleParameterSetTO(Set<Long> parameterSetIds, Map<Long, IElement> parameterSets) {
        // Works on a copy, so the caller's set stays unchanged.
        Set<Long> values = new HashSet<Long>(parameterSetIds);
        // For example, {42} yields a regular object for set 42, {} yields the empty marker, and
        // {42, 43} falls through to null.
        if (values.size() == 1) {
            Long paramSetId = values.iterator().next();
            IElement parameterSet = parameterSets.get(paramSetId);
            APRegularParameterSetTO parameterSetTO = MultiEditMeta.FACTORY.createAPRegularParameterSetTO();
            fillElementTO(parameterSetTO, parameterSet.getElementKind(), parameterSet);
            parameterSetTO.setFullname(getFullNameTO(parameterSet));
            return parameterSetTO;
        }
        if(values.size() == 0) {
            return MultiEditMeta.FACTORY.createAPEmptyParameterSetTO();
        }
        return null;
    }
}
