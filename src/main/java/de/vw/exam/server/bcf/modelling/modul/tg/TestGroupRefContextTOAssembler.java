/*
 * Turns stored test groups into editor transfer objects. Each requested group is loaded and its
 * serialized list of calls is deserialized. Every call becomes an execution element, and the
 * element it refers to is collected into a ref context pool; for a called group, its parent suite
 * is collected as well. All methods share two instance maps: referredPOs gathers every loaded
 * element by id, and id2TO holds one transfer object per id, so repeated references reuse the same
 * object. Parent suites must be merged into referredPOs before execution elements are built,
 * because the TO getters read them from there. Neither map is ever cleared, so both keep growing
 * across calls on the same instance.
 */
package de.vw.exam.server.bcf.modelling.modul.tg;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.devel.ImplementedAsKindMapper;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractFlowPO;
import de.vw.exam.server.data.design.po.testexecution.XmTestGroupPO;
import de.vw.exam.server.data.design.so.tg.TGCalledSO;
import de.vw.exam.server.data.design.so.tg.TGGroupSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.AdminCaseTO;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.BasePackage;
import de.vw.exam.shared.ws1.base.LegacyAdminCaseTO;
import de.vw.exam.shared.ws1.base.LegacyTestCaseTO;
import de.vw.exam.shared.ws1.base.MainFlowBaseTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.base.TestCaseTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.TestGroupType;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.testgroup.TGCalledAdminCaseTO;
import de.vw.exam.shared.ws1.testgroup.TGCalledLegacyAdminCaseTO;
import de.vw.exam.shared.ws1.testgroup.TGCalledLegacyTestCaseTO;
import de.vw.exam.shared.ws1.testgroup.TGCalledMainFlowTO;
import de.vw.exam.shared.ws1.testgroup.TGCalledOtherTO;
import de.vw.exam.shared.ws1.testgroup.TGCalledTestCaseTO;
import de.vw.exam.shared.ws1.testgroup.TGCalledTestGroupTO;
import de.vw.exam.shared.ws1.testgroup.TGExecutionElementTO;
import de.vw.exam.shared.ws1.testgroup.TGExecutionElementsCTO;
import de.vw.exam.shared.ws1.testgroup.TGTestGroupCTO;
import de.vw.exam.shared.ws1.testgroup.TGTestGroupTO;
import de.vw.exam.shared.ws1.testgroup.TGTestSuiteTO;
import de.vw.exam.shared.ws1.testgroup.TestGroupMeta;
import de.vw.exam.shared.ws1.testgroup.TestGroupPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;

/**
 * assembles ref context objects and related transfer objects from test group
 * persistent object.
 */
public class TestGroupRefContextTOAssembler extends LockedObjectTOAssembler {

	/**
	 * contains pos which are directly referred by the assembled test group object
	 */
	private final Map<Long, IElement> referredPOs = new HashMap<Long, IElement>();

	/**
	 * helper container mapping ids to already created refs.
	 */
	private final Map<Long, ModelElementTO> id2TO = new HashMap<Long, ModelElementTO>();

	/**
	 * Session id and model API go to the base assembler, which provides the modelAPI field used by
	 * every load below.
	 */
	public TestGroupRefContextTOAssembler (String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	/**
	 * assemble ref contexts for po test groups
	 * @param testGroupIds testgroupIds
	 * @return list of ref context to
	 */
	public List<RefContextTO> assembleForLoad(List<Long> testGroupIds) {
		// Readability of the whole id list is checked before any element is loaded.
		AuthModelHolder.getAuthModel().checkReadable(testGroupIds);
		List<RefContextTO> result = new ArrayList<RefContextTO>();
		// The result follows the iteration order of the returned map, not the order of
		// testGroupIds, and an id the model API does not return gets no context.
		Map<Long, IElement> testGroupPOs = this.modelAPI.getElementsById(testGroupIds, ElementKind.TEST_GROUP, true);

		for (Entry<Long, IElement> entry : testGroupPOs.entrySet()) {
			XmElementDetailPO testGroupPO = entry.getValue().getDetail();

			Long id = entry.getKey();
			String groupId = IdUtil.asXML(id);
			// The group type is found by matching the detail PO's name against the TestGroupType
			// names.
			TestGroupType testGroupType = TestGroupType.getByName(testGroupPO.getName());

			IFullNameFetcher fullName = new FullNameModelAPIFetcher(this.modelAPI, testGroupPO);
			// The stored call list is deserialized from the detail PO, with a full-name fetcher
			// bound to that same PO.
			TGGroupSO groupDeserialized = SOGetterSetter.getGroupSO(fullName, testGroupPO);

			// Besides building the CTO, this adds every called element and its parent suite to
			// referredPOs and caches their TOs in id2TO, which the pool step below relies on.
			TGTestGroupCTO cto = assembleTestGroupCTO(groupDeserialized, groupId, testGroupType);

			RefContextTO context = AnyEditorMeta.FACTORY.createRefContextTO();
			context.setContextResident(cto);
			// The resident CTO takes its editable element data from the loaded element, using the
			// kind of the detail PO.
			fillEditableElementTOOnLoad(cto, testGroupPO.getElementKind(), entry.getValue(), true);

			// collect the referred elements into the context pool
			assembleReferredElements(cto.getExecutionElements(), context);

			result.add(context);
		}

		return result;
	}

	/**
	 * create testgroup cto from serialized object. fills {@link #referredPOs} with the called elements.
	 * @param groupDeserialized deserialized group
	 * @param groupId groupId
	 * @param testGroupType testGroupType
	 * @return testgroup cto
	 */
	private TGTestGroupCTO assembleTestGroupCTO(TGGroupSO groupDeserialized, String groupId,
			TestGroupType testGroupType) {
		TGTestGroupCTO response = TestGroupMeta.FACTORY.createTGTestGroupCTO();
		response.setId(groupId);
		response.setNextLocalId(groupDeserialized.getNextLocalId());
		response.setGroupType(testGroupType);
		
		/* collect necessary ids */
		Set<Long> ids = new HashSet<Long>();
		
		// the directly called elements in this group
		EList<TGCalledSO> calledSOs = groupDeserialized.getCalled();
		// Called ids are stored in XML form and converted to PO ids. The set drops duplicates, so
		// an element called twice is fetched only once, while each call below still gets its own
		// execution element.
		for (TGCalledSO calledSO : calledSOs) {
			ids.add(IdUtil.asPO(calledSO.getCalledElementId()));
		}
		
		// retrieve called children:
		Map<Long, IElement> refPOs = this.referredPOs;
		// All called elements are fetched in one request for the TEST_GROUP_CALLED kinds and
		// merged into the shared referredPOs, where they stay for later groups handled by this
		// instance.
		CollectionUtil.mergeMaps(refPOs, this.modelAPI.getElementsById(ids, ElementKindUtil.TEST_GROUP_CALLED, true), null);

		// merge these into the same map
		loadTestGroupsWithParents(refPOs);
		
		// first setup the containment tree:
		for (TGCalledSO calledSO : calledSOs) {
			/* CHILDS */
			Long calledPOId = IdUtil.asPO(calledSO.getCalledElementId());
			// By this point the map also holds the reloaded groups and the parent suites added by
			// loadTestGroupsWithParents.
			IElement calledPO = refPOs.get(calledPOId);

			// The call's stored local id, runs, retry and commented-out flag are carried over
			// unchanged.
			TGExecutionElementTO execElementTO = assembleExecutionElementTO(calledPO, calledSO.getLocalId(),
					calledSO.getRuns(), calledSO.getRetry(), calledSO.isCommentedOut());
			// attach to the containment tree of the group
			execElementTO.setParent(response); 
		}
		
		return response;
	}

	/**
	 * collect all test groups with parents
	 * 
	 * @param refPOs elements by id, extended in place
	 */
	private void loadTestGroupsWithParents(Map<Long, IElement> refPOs) {
		Set<Long> missingTestGroupIds = new HashSet<Long>(refPOs.size());
		Set<Long> parentIds = new HashSet<Long>(refPOs.size());
		for (Entry<Long, IElement> entry : refPOs.entrySet()) {
			IElement element = entry.getValue();
			// Only versioned test groups are considered; for each one, the parent id is queued so
			// the parent suite can be loaded.
			if (element.getElementKind() == ElementKind.TEST_GROUP && element.hasVersion()) {
				parentIds.add(element.getParentId());
				// A versioned group held as an element that is not an XmTestGroupPO is queued to
				// be loaded again with the TEST_GROUP kind.
				if (!(element instanceof XmTestGroupPO)) {
					missingTestGroupIds.add(entry.getKey());
				}
			}
		}

		// The extra reload request is made only when some group is queued; the parent suite fetch
		// below runs in every case.
		if (!missingTestGroupIds.isEmpty()) {
			CollectionUtil.mergeMaps(refPOs, this.modelAPI.getElementsById(missingTestGroupIds,
					ElementKind.TEST_GROUP, true), null);
		}
		// Parent suites are fetched with the flag set to false, unlike the other fetches, and
		// merged into the same map; getParentSuiteTO reads them from there by parent id.
		CollectionUtil.mergeMaps(refPOs, this.modelAPI.getElementsById(parentIds, ElementKind.TEST_SUITE, false), null);

		// Visibility is collected for every id now in the map, including the parent suites just
		// added.
		AuthModelHolder.getAuthModel().collectVisibilities(refPOs.keySet(), refPOs);
	}

	/**
	 * will assemble the context map for the given execution elements.
	 * @param executionElements to be contained in context
	 * @param refContextTO TO
	 */
	private static void assembleReferredElements(List<? extends TGExecutionElementTO> executionElements,
			RefContextTO refContextTO) {
		EList<ModelElementTO> pool = refContextTO.getContainedElementsPool();
		// A called test group contributes both its parent suite and its group TO, and a
		// TGCalledMainFlowTO contributes its called TO. Any other execution element adds nothing
		// to the pool.
		for (TGExecutionElementTO executionElementTO : executionElements) {
			if (executionElementTO instanceof TGCalledTestGroupTO) {
				TGCalledTestGroupTO tgCalledTestGroupTO = (TGCalledTestGroupTO) executionElementTO;
				pool.add(tgCalledTestGroupTO.getParentSuite());
				pool.add(tgCalledTestGroupTO.getTestGroup());
			} else if (executionElementTO instanceof TGCalledMainFlowTO) {
				ModelElementTO ac = ((TGCalledMainFlowTO) executionElementTO).getCalledTO();
				pool.add(ac);
			}
		}
	}

	/**
	 * @param calledPO po
	 * @param localId localId
	 * @param runs runs expression, maybe null
	 * @param retries retries expression, maybe null
	 * @param isCommentedOut isCommentedOut
	 * @return execution element
	 */
	private TGExecutionElementTO assembleExecutionElementTO(IElement calledPO, String localId, String runs, String retries, boolean isCommentedOut) {
		TGExecutionElementTO result = null;

		// The element kind selects the TO subtype. Every case fills its referenced element through
		// the id-cached getters, so a target that is called several times shares one TO. Every
		// kind except TEST_GROUP gets a retries expression; a called group gets its parent suite
		// instead.
		switch (calledPO.getElementKind()) {
		case LEGACY_ADMIN_CASE :
			TGCalledLegacyAdminCaseTO lac = TestGroupMeta.FACTORY.createTGCalledLegacyAdminCaseTO();
			result = lac;
			lac.setAdminCase(getLegacyAdminCaseTO(calledPO));
			lac.setRetries(createExamExpressionTO(retries));
			break;
		case LEGACY_TEST_CASE :
			TGCalledLegacyTestCaseTO ltc = TestGroupMeta.FACTORY.createTGCalledLegacyTestCaseTO();
			result = ltc;
			ltc.setTestCase(getLegacyTestCaseTO(calledPO));
			ltc.setRetries(createExamExpressionTO(retries));
			break;
		case ADMIN_CASE :
			TGCalledAdminCaseTO ac = TestGroupMeta.FACTORY.createTGCalledAdminCaseTO();
			result = ac;
			ac.setAdminCase(getAdminCaseTO(calledPO));
			ac.setRetries(createExamExpressionTO(retries));
			break;
		case TEST_CASE :
			TGCalledTestCaseTO tc = TestGroupMeta.FACTORY.createTGCalledTestCaseTO();
			result = tc;
			tc.setTestCase(getTestCaseTO(calledPO));
			tc.setRetries(createExamExpressionTO(retries));
			break;
		case TEST_GROUP :
			TGCalledTestGroupTO tg = TestGroupMeta.FACTORY.createTGCalledTestGroupTO();
			result = tg;
			tg.setTestGroup(getTestGroupTO(calledPO));
			// The suite TO is built from the parent loaded in loadTestGroupsWithParents.
			tg.setParentSuite(getParentSuiteTO(calledPO.getParentId()));
			break;
		default :
			TGCalledOtherTO to = TestGroupMeta.FACTORY.createTGCalledOtherTO();
			result = to;
			to.setReference(getOtherTO(calledPO));
			to.setRetries(createExamExpressionTO(retries));
			break;
		}

		// Runs, the commented-out flag and the local id apply to every kind, so they are set after
		// the switch.
		result.setRuns(createExamExpressionTO(runs));
		result.setCommentedOut(isCommentedOut);
		result.setLocalId(localId);

		return result;
	}

	private TGTestSuiteTO getParentSuiteTO(Long parentId) {
		// The cache is checked first. On a miss, the suite is built from referredPOs, given its
		// full name and cached under its id. A null parentId returns null and caches nothing.
		TGTestSuiteTO parentSuite = (TGTestSuiteTO) this.id2TO.get(parentId);
		if (parentSuite == null && parentId != null) {
			IElement ts = this.referredPOs.get(parentId);
			parentSuite = TestGroupMeta.FACTORY.createTGTestSuiteTO();
			fillElementTO(parentSuite, ElementKind.TEST_SUITE, ts);
			parentSuite.setFullname(getFullNameTO(ts));

			this.id2TO.put(parentId, parentSuite);
		}
		return parentSuite;
	}

	private TGTestGroupTO getTestGroupTO(IElement calledPO) {
		TGTestGroupTO tg = (TGTestGroupTO) createElementTO(TestGroupMeta.FACTORY, calledPO,
				TestGroupPackage.Literals.TG_TEST_GROUP_TO);
		// Default runs are set only for versioned groups, and the integer becomes a text
		// expression; for example, 3 becomes "3".
		if (calledPO.hasVersion()) {
			XmTestGroupPO group = (XmTestGroupPO) calledPO.getDetail();
			tg.setDefaultRuns(createExamExpressionTO(Integer.toString(group.getDefaultRuns())));
		}
		return tg;
	}

	private LegacyTestCaseTO getLegacyTestCaseTO(IElement calledPO) {
		LegacyTestCaseTO to = (LegacyTestCaseTO) createMainFlowBaseTO(BaseMeta.FACTORY, calledPO,
				BasePackage.Literals.LEGACY_TEST_CASE_TO);
		return to;
	}

	private LegacyAdminCaseTO getLegacyAdminCaseTO(IElement calledPO) {
		LegacyAdminCaseTO to = (LegacyAdminCaseTO) createMainFlowBaseTO(BaseMeta.FACTORY, calledPO,
				BasePackage.Literals.LEGACY_ADMIN_CASE_TO);
		return to;
	}

	private TestCaseTO getTestCaseTO(IElement calledPO) {
		TestCaseTO to = (TestCaseTO) createMainFlowBaseTO(BaseMeta.FACTORY, calledPO, BasePackage.Literals.TEST_CASE_TO);
		return to;
	}

	private AdminCaseTO getAdminCaseTO(IElement calledPO) {
		AdminCaseTO to = (AdminCaseTO) createMainFlowBaseTO(BaseMeta.FACTORY, calledPO, BasePackage.Literals.ADMIN_CASE_TO);
		return to;
	}

	private ModelElementTO getOtherTO(IElement calledPO) {
		ModelElementTO to = createElementTO(BaseMeta.FACTORY, calledPO, BasePackage.Literals.MODEL_ELEMENT_TO);
		return to;
	}

	private MainFlowBaseTO createMainFlowBaseTO(EFactory f, IElement calledPO, EClass eClass) {
		MainFlowBaseTO mainFlowBaseTO = (MainFlowBaseTO) createElementTO(f, calledPO, eClass);
		// The diagram type is mapped from the flow's implementedAs value only when version detail
		// exists; otherwise it is left unset.
		if (calledPO.hasVersionDetail()) {
			XmAbstractFlowPO flowPO = (XmAbstractFlowPO) calledPO.getDetail();
			mainFlowBaseTO.setImplementationDiagramType(ImplementedAsKindMapper.map2ImplementationDiagramType(flowPO.getImplementedAs()));
		}
		return mainFlowBaseTO;
	}

	private ModelElementTO createElementTO(EFactory f, IElement calledPO, EClass eClass) {
		// There is one TO per PO id. On a cache hit the existing TO is returned whatever factory
		// or eClass is passed, so the first request for an id decides its type.
		Long id = calledPO.getPOId();
		ModelElementTO to = this.id2TO.get(id);
		if (to == null) {
			ElementKind elementKind = calledPO.getElementKind();
			to = (ModelElementTO) f.create(eClass);
			fillElementTO(to, elementKind, calledPO);
			this.id2TO.put(id, to);
		}
		return to;
	}

	/**
	 * assemble a ref context object and related transfer objects from test group persistent objects.
	 * 
	 * @param testGroupIds ids of the test groups
	 * @return ref context
	 */
	public RefContextTO assembleForGetTestGroup(List<Long> testGroupIds) {
		// Visibility and deletion are checked for all requested ids before anything is loaded;
		// this path makes no readability check.
		AuthModelHolder.getAuthModel().checkVisible(testGroupIds);
		AuthModelHolder.getAuthModel().checkDeleted(testGroupIds);
		
		RefContextTO context = AnyEditorMeta.FACTORY.createRefContextTO();

		TGExecutionElementsCTO cto = TestGroupMeta.FACTORY.createTGExecutionElementsCTO();
		context.setContextResident(cto);

		// This is the CTO's own execution element list, so adding to it fills the resident
		// directly.
		List<TGCalledTestGroupTO> testGroups = cto.getExecutionElements();
		Map<Long, IElement> refPOs = this.referredPOs;
		// The groups are merged into referredPOs and then completed with reloads and parent
		// suites. This must happen before the loop, because parent suite TOs are read from the
		// map.
		CollectionUtil.mergeMaps(refPOs, this.modelAPI.getElementsById(testGroupIds, ElementKind.TEST_GROUP, true), null);

		loadTestGroupsWithParents(refPOs);

		// Local ids are numbered from 1 in the order of testGroupIds; for example, ids [7, 9] get
		// local ids built from 1 and 2. A repeated id gets a new local id but shares its group TO.
		int localId = 0;
		for (Long testGroupId : testGroupIds) {
			IElement testGroupPO = refPOs.get(testGroupId);
			localId++;
			// No runs or retries expression is given, and the call is not commented out. The cast
			// relies on the elements having been fetched as TEST_GROUP, which selects the
			// called-group branch.
			TGExecutionElementTO execElementTO = assembleExecutionElementTO(testGroupPO,
					IdUtil.convert2LocalID(localId), null, null, false);
			testGroups.add((TGCalledTestGroupTO) execElementTO);
		}

		// always create ref context
		assembleReferredElements(cto.getExecutionElements(), context);

		return context;
	}

}
