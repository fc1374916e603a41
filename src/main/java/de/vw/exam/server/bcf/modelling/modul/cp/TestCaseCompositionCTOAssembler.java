/*
 * Builds reference-context transfer objects for test case compositions, given the XML ids of the
 * cases that own them. `assemble` first looks for compositions whose parent is one of the
 * requested ids. It then looks up any ids not found that way directly as composition elements. For
 * each composition, `assembleCTO` clears the per-composition caches, bulk loads the test flows and
 * parameter sets named anywhere in the call tree, and then turns that tree recursively into
 * composed call TOs. Each distinct flow or parameter set id gets one shared TO through the caches,
 * and those TOs go with the CTO to `RefContextTOAssembler` as its contained elements. The caches
 * are instance fields, so one instance must finish one composition before starting the next.
 */
package de.vw.exam.server.bcf.modelling.modul.cp;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.RefContextTOAssembler;
import de.vw.exam.server.bcf.modelling.util.FullNameAssemblerFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.so.cp.CPCallSO;
import de.vw.exam.server.data.design.so.cp.CPCompositionSO;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.ComposableTestFlowTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.base.ParameterSetTO;
import de.vw.exam.shared.ws1.base.devel.TestFlowTOFactory;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.composition.CPComposedCallTO;
import de.vw.exam.shared.ws1.composition.CPTestCaseCompositionCTO;
import de.vw.exam.shared.ws1.composition.CompositionMeta;
import de.vw.exam.shared.ws1.composition.devel.ComposedCallFactory;
import de.vw.exam.shared.ws1.types.FullnameTO;
import de.vw.exam.shared.ws1.types.NameTO;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TestCaseCompositionCTOAssembler extends LockedObjectTOAssembler
{
    /**
     * Cache of test flow TOs keyed by PO id, so that a flow called at several places in the tree
     * is represented by one TO instance; its values become contained elements of the result.
     */
    private Map <Long,ComposableTestFlowTO> id2testFlowTO = new HashMap<>();
    /**
     * Cache of parameter set TOs keyed by PO id, used the same way as the test flow cache.
     */
    private Map <Long,ParameterSetTO        > id2parameterSetTO = new HashMap<>();
    /**
     * XML ids of test flows that have a FLOW_PARAMETERIZED_BY_PARAMETER_SET relation;
     * `bulkLoadElements` fills it, and `assembleComposedCallTO` checks each call's referred flow
     * id against it.
     */
    private Set <String                        > testFlowRequiresParamSet = new HashSet<>();

    public TestCaseCompositionCTOAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
    }

    /**
     * Read rights on every requested id are checked before anything is loaded. Compositions found
     * through their parent come first in the result, followed by those found by their own id. Ids
     * matching neither produce no entry, so the result can be shorter than the input.
     */
    public List<RefContextTO> assemble(List<String> abstractCaseIds)
    {
        List<RefContextTO> result = new ArrayList<>();
        List<Long> poIds = IdUtil.xmlAsPOList0(abstractCaseIds);
        AuthModelHolder.getAuthModel().checkReadable(poIds);
        Map<Long, IElement> testCompositions = modelAPI.findElementsByParentId(poIds, ElementKind.TEST_COMPOSITION.getSingleton(), true);
        for (IElement current: testCompositions.values())
        {
            result.add(assembleCTO(current));
        }

        // Handle historic compositions as well.
        if (testCompositions.size() < abstractCaseIds.size())
        {
            List<Long> compositionIds = new ArrayList<>();
            // Only ids that are not keys of the first lookup's result are retried, for example the
            // third id when just two of three ids had a composition below them.
            for (Long compositionId : poIds)
            {
                if (!testCompositions.containsKey(compositionId))
                {
                    compositionIds.add(compositionId);
                }
            }
            Map<Long, IElement> compositions = modelAPI.getElementsById(compositionIds, ElementKindUtil.COMPOSITION_KINDS, true);
            for (IElement current: compositions.values())
            {
                result.add(assembleCTO(current));
            }
        }

        return result;
    }


    /**
     * Builds the CTO for one composition and pairs it with every flow and parameter set TO its
     * call tree refers to.
     */
    private RefContextTO assembleCTO(IElement current)
    {
        // The caches must start empty, otherwise TOs from the previous composition would be
        // returned as contained elements of this one.
        id2testFlowTO.clear();
        id2parameterSetTO.clear();
        testFlowRequiresParamSet.clear();

        XmElementDetailPO composition = current.getDetail();

        IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, current);
        CPCompositionSO compositionSO = SOGetterSetter.getCompositionSO(fullName, composition);

        final CPTestCaseCompositionCTO cto = CompositionMeta.FACTORY.createCPTestCaseCompositionCTO();
        fillEditableElementTOOnLoad(cto, ElementKind.TEST_COMPOSITION, current, true);

        // For a TEST_COMPOSITION, the parent is the main flow and supplies the full name and a
        // derived name; a flow named "Login" yields "Login_COMP".
        Long rootId = current.getParentId();
        IElement rootPO = modelAPI.getElementById(rootId, ElementKindUtil.LEGACY_MAIN_FLOW_KINDS, false);
        if (current.getElementKind() == ElementKind.TEST_COMPOSITION)
        {
            String mainFlowXmlId = IdUtil.asXML(rootId);
            FullnameTO fullNameTO = getFullNameTO(mainFlowXmlId);
            cto.setFullname(fullNameTO);
            NameTO nameTO = createNameTO(rootPO.getName() + "_COMP", mainFlowXmlId);
            cto.setName(nameTO);
            NameUtil.append(nameTO, fullNameTO);
        }
        else // legacy composition
        {
            // For a legacy composition, the composition itself serves as root, so the description
            // and the full-name fetcher below use its own id and version.
            rootId = IdUtilElement.asPO(current);
            rootPO = current; // will create description from this TC
        }

        CPCallSO root = compositionSO.getRoot();
        // A composition without a root call gets no root call TO, and its caches stay empty, so no
        // contained elements are passed on.
        if (root != null)
        {
            // This must run before the tree is assembled, because it fills
            // `testFlowRequiresParamSet`; without it, every call would be marked as not requiring
            // a parameter set.
            bulkLoadElements(root);
            cto.setRootCall(assembleComposedCallTO(root));
        }

        IFullNameFetcher rootFullName = new FullNameAssemblerFetcher(this, rootId);
        DocSO docSO = SOGetterSetter.getDocSO(rootFullName, rootPO.getVersion());
        cto.setBeschreibung(DescriptionUtil.getBeschreibung(docSO, this));
        cto.setDescription(DescriptionUtil.getDescription(docSO, this));

        // The live value views of both caches are passed, so everything cached while building the
        // tree is included.
        Collection<Collection<? extends ModelElementTO>> containedElementsPool = new ArrayList<Collection<? extends ModelElementTO>>(200);
        containedElementsPool.add(id2testFlowTO.values());
        containedElementsPool.add(id2parameterSetTO.values());

        return RefContextTOAssembler.assemble(cto, containedElementsPool);
    }

    /**
     * Gathers every flow and parameter set id in the tree and fetches them in two batched calls
     * ahead of the per-call lookups. The null id is removed first, because calls without a
     * parameter set contribute it to the sets.
     */
    private void bulkLoadElements(CPCallSO callSO)
    {
        Set<Long> testFlowIds = new HashSet<>();
        Set<Long> parameterSetIds = new HashSet<>();
        collectAllElementIds(testFlowIds, parameterSetIds, callSO);
        testFlowIds.remove(IdUtil.NULLID_PO);
        parameterSetIds.remove(IdUtil.NULLID_PO);

        modelAPI.getElementsById(testFlowIds, ElementKindUtil.TEST_FLOW_KINDS, false); // bulk load
        modelAPI.getElementsById(parameterSetIds, ElementKind.PARAMETER_SET, false); // bulk load

        // A relation is looked up only for the collected flows; each source id found is stored in
        // XML form, the form later compared with TO ids.
        List<XmElementRelationPO> relations = modelAPI.findRelation(testFlowIds, null, RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET);
        for (XmElementRelationPO relation : relations)
        {
            testFlowRequiresParamSet.add(IdUtilPO.fromAsXML(relation));
        }
    }

    /**
     * Walks the call tree depth-first; the sets drop duplicate ids from repeated calls.
     */
    private void collectAllElementIds(Set<Long> testFlowIds, Set<Long> parameterSetIds, CPCallSO callSO)
    {
        testFlowIds.add(IdUtil.asPO(callSO.getTestFlowId()));
        parameterSetIds.add(IdUtil.asPO(callSO.getParameterSetId()));
        for (CPCallSO childSO : callSO.getCalled())
        {
            collectAllElementIds(testFlowIds, parameterSetIds, childSO);
        }
    }

    /**
     * Converts one call and, recursively, all of its children in their stored order. It returns
     * null when no composable TO exists for the flow's kind.
     */
    private CPComposedCallTO assembleComposedCallTO(CPCallSO so)
    {
        IElement testFlow = modelAPI.getElementById(IdUtil.asPO(so.getTestFlowId()), ElementKindUtil.TEST_FLOW_KINDS, false);

        ComposableTestFlowTO testFlowTO = assembleCPTestFlowTO(testFlow);
        if (testFlowTO == null)
        {
            return null;
        }

        // The call TO type follows the flow's element kind, and the call keeps the stored call id.
        CPComposedCallTO callTO = ComposedCallFactory.create(testFlow.getElementKind(), testFlowTO);
        callTO.setCallID(so.getCallID());

        Long parameterSetId = IdUtil.asPO(so.getParameterSetId());
        // A null parameter set id means that no parameter set was assigned, and the assigned set
        // stays unset.
        if (!IdUtil.isNull(parameterSetId))
        {
            IElement parameterSetPO = modelAPI.getElementById(parameterSetId, ElementKind.PARAMETER_SET.getSingleton(), false);
            callTO.setAssignedParameterSet(assembleParameterSetTO(parameterSetPO));
        }

        // A call requires a parameter only if its referred flow appeared as a relation source
        // during the bulk load.
        if (testFlowRequiresParamSet.contains(callTO.getReferredTestFlow().getId()))
        {
            callTO.setParamRequired(true);
        }
        else
        {
            callTO.setParamRequired(false);
        }

        for (CPCallSO childSO : so.getCalled())
        {
            callTO.getCalled().add(assembleComposedCallTO(childSO));
        }
        return callTO;
    }

    /**
     * Creates and caches a flow TO on the first request for an id, and returns the cached instance
     * afterwards.
     */
    private ComposableTestFlowTO assembleCPTestFlowTO(IElement testFlow)
    {
        Long testFlowId = testFlow.getPOId();
        ComposableTestFlowTO testFlowTO = id2testFlowTO.get(testFlowId);
        if (testFlowTO == null)
        {
            testFlowTO = TestFlowTOFactory.createComposable(testFlow.getElementKind());
            if (testFlowTO == null)
            {
                return null;
            }

            fillElementTO(testFlowTO, testFlow.getElementKind(), testFlow);

            id2testFlowTO.put(testFlowId, testFlowTO);
        }

        return testFlowTO;
    }


    /**
     * Creates and caches a parameter set TO on the first request for an id; repeated calls with
     * the same id return the same instance.
     */
    public ParameterSetTO assembleParameterSetTO(IElement po)
    {
        Long parameterSetId = IdUtilElement.asPO(po);
        ParameterSetTO parameterSetTO = id2parameterSetTO.get(parameterSetId);
        if (parameterSetTO == null)
        {
            parameterSetTO = BaseMeta.FACTORY.createParameterSetTO();
            fillElementTO(parameterSetTO, po.getElementKind(), po);

            id2parameterSetTO.put(parameterSetId, parameterSetTO);
        }

        return parameterSetTO;
    }
}
