/*
 * Creates one copy of a test case per parameter set, in the same parent as the original, and
 * prepares each copy for saving. Each copy comes from the refactor model API as a save context,
 * and its new element POs and relations are appended to the two lists the caller passes in. The
 * copied test case and its composition then get a free name. The composition's call tree is
 * rewritten so that its root points at the copy, the chosen sub-flow call uses the parameter set,
 * and call IDs carry the copy's UUID.
 */
package de.vw.exam.server.bcf.modelling.modul.modeler;

import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.modelling.util.NameCreatorUtil;
import de.vw.exam.server.data.design.fullname.FullnameStringBuilder;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.testdesign.XmLegacyTestCasePO;
import de.vw.exam.server.data.design.po.testdesign.XmTestCompositionPO;
import de.vw.exam.server.data.design.so.common.CallIDUtil;
import de.vw.exam.server.data.design.so.cp.CPCallSO;
import de.vw.exam.server.data.design.so.cp.CPCompositionSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.FullNameStringFetcher;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CreateTestCaseVariantsAssembler extends ElementTOAssembler {
	
	private final IRefactorModelAPI refactorModelAPI;

	public CreateTestCaseVariantsAssembler(String sessionId, HasRefactorModelAPI hasRefactorModelAPI) {
		super(sessionId, hasRefactorModelAPI);
		refactorModelAPI = hasRefactorModelAPI.refactorModelAPI();
	}

	/**
	 * The test case ID must resolve to an element of a test flow kind. posToCreate and
	 * relationsToCreate are outputs only, and an empty parameterSetIds list adds nothing to them.
	 */
	public void assembleTestCaseVariants(String testCaseId, String subFlowCallId, List<String> parameterSetIds, List<IElementVersionPO> posToCreate, List<XmElementRelationPO> relationsToCreate) {
		Long testCaseIdLong = IdUtil.asPO(testCaseId);
		IElement testCase = modelAPI.getElementById(testCaseIdLong, ElementKindUtil.TEST_FLOW_KINDS, false);
		Long parentId = testCase.getParentId();
		String parentFullName = (String) modelAPI.getFullname(parentId, new FullnameStringBuilder());
		// Starts with the names of all current siblings of the test case, so that generated names
		// do not clash with them.
		List<String> existingNames = new ArrayList<>();
		
		{
			Map<Long, IElement> children = modelAPI.findElementsByParentId(parentId, null, false);
			for (IElement child : children.values()) {
				existingNames.add(child.getName());
			}
		}
		
		for (String parameterSetId : parameterSetIds) {
			
			// Each iteration copies the original test case, so every variant starts from the
			// original rather than from the previous variant.
			SaveContext ctx = refactorModelAPI.copyTestCaseTo(sessionId, parentId, testCaseIdLong);
			posToCreate.addAll(ctx.getUnmodifiableNewElements());
			relationsToCreate.addAll(ctx.getUnmodifiableNewRelations());
			XmTestCompositionPO  newCompositionPO = null;
			XmLegacyTestCasePO testCasePO = null;
			
			// The copied test case is recognised by having the same element kind as the original.
			for (IElementVersionPO copiedPO : ctx.getUnmodifiableNewElements()) {
				if (copiedPO.getElementKind() == ElementKind.TEST_COMPOSITION) {
					newCompositionPO = (XmTestCompositionPO) copiedPO;
					continue;
				}
				if (copiedPO.getElementKind() == testCase.getElementKind()) {
					testCasePO = (XmLegacyTestCasePO) copiedPO;
				}
			}
			
			if (testCasePO == null || newCompositionPO == null) {
				continue;
			}
			
			String name = testCasePO.getName();
			String newName = NameCreatorUtil.calculateFreeName(name, existingNames);
			testCasePO.setName(newName);
			String compositionName = newName + "_COMP";
			newCompositionPO.setName(compositionName);
			// Recording the new name makes the next variant in this loop pick a different free
			// name.
			existingNames.add(newName);
			
			IFullNameFetcher fullName = new FullNameStringFetcher(parentFullName, compositionName);
			CPCompositionSO compositionSO = SOGetterSetter.getCompositionSO(fullName, newCompositionPO);
			CPCallSO root = compositionSO.getRoot();
			root.setTestFlowId(IdUtilPO.asXML(testCasePO));
			// The sub-flow call is looked up before the call IDs are rewritten below, so
			// subFlowCallId is matched against the IDs as copied from the original.
			CPCallSO callSO = findCallByCallId(root, subFlowCallId);
			callSO.setParameterSetId(parameterSetId);
			
			String uuid = testCasePO.getUuid();
			for (CPCallSO call : root.getCalled()) {
				String callId = call.getCallID();
				String[] split = callId.split("_");
				// Only direct children of the root are renamed. An ID with exactly one underscore,
				// such as "A_7", keeps the part after it, "7", which is combined with the copy's
				// UUID. IDs with no underscore or with several underscores stay unchanged.
				if (split.length == 2) {
					String localId = split[1];
					call.setCallID(CallIDUtil.getCallId(uuid, localId));
				}
			}
			
			// Stores the edited call tree back into the composition PO under the composition's new
			// full name.
			SOGetterSetter.setCompositionSO(fullName, newCompositionPO, compositionSO);
			
			testCasePO.setTestCaseId(testCasePO.getUuid());
		}
		
	}

	/**
	 * Depth-first search that checks the given call first, then its callees in order. Returns the
	 * first call whose ID equals callId, or null when none matches.
	 */
	private CPCallSO findCallByCallId(CPCallSO rootCallSO, String callId) {
		if (rootCallSO.getCallID().equals(callId)) {
			return rootCallSO;
		}
		for (CPCallSO callSO : rootCallSO.getCalled()) {
			CPCallSO found = findCallByCallId(callSO, callId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

}
