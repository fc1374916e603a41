package de.vw.exam.server.bcf.modelling.modul.rq;

import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.IChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.so.rq.RQSynchronizationContextSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.common.util.TextWithLinksUtil;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Neglecting and un-neglecting test cases
 */
public class TestCaseNeglecter {

	/**
	 * The model api getting the data
	 */
	private final IModelAPI modelAPI;

	/**
	 * The model api modifying the data
	 */
	private final IChangeModelAPI changeModelAPI;

	/**
	 * The session ID
	 */
	private final String sessionId;

	/**
	 * Constructor
	 * @param pSessionId session ID
	 * @param pModelAPI {@link #modelAPI}
	 * @param pChangeModelAPI {@link #changeModelAPI}
	 */
	public TestCaseNeglecter(final String pSessionId, final IModelAPI pModelAPI,
		final IChangeModelAPI pChangeModelAPI) {
		super();
		this.sessionId = pSessionId;
		this.modelAPI = pModelAPI;
		this.changeModelAPI = pChangeModelAPI;
	}

	/**
	 * Saves neglected test case sync IDs. If a syncId is found in the ignored sync IDs of the
	 * {@link RQSynchronizationContextSO} it will be removed from the set. If not yet present, it is added
	 * @param contextPkgXmlId the context package ID
	 * @param comment the comment to set
	 * @param syncIds synchronization IDs
	 * @return The complete set of ignored test cases
	 */
	public List<String> ignore(final String contextPkgXmlId, final String comment, final List<String> syncIds) {
		// The XML ID is converted to a PO ID, and the element must be a package variant.
		IElement pkgPO = modelAPI.getElementById(IdUtil.asPO(contextPkgXmlId),
			ElementKindUtil.PACKAGE_VARIANTS, true);
		XmElementDetailPO pgkDetailPO = pkgPO.getDetail();
		FullNameModelAPIFetcher fullname = new FullNameModelAPIFetcher(modelAPI, pkgPO);

		RQSynchronizationContextSO syncContextSO = SOGetterSetter.getSyncContextSO(fullname, pgkDetailPO);
		if (syncContextSO == null) {
			throw new OperationNotPossibleException(RejectedOperation.COMPARE, fullname,
				"Element has no SynchronizationContext");
		}
		List<String> ignored = new ArrayList<String>();
		List<String> unignored = new ArrayList<String>();
		Set<String> ignoreSet = TextWithLinksUtil.deserializeSyncIds(syncContextSO.getIgnoredSyncIdsSerialized());
		for (String syncId : syncIds) {
			// Each ID toggles its state: one that is already ignored is removed and marked for
			// un-ignoring, any other is added. A duplicate toggles twice, so ["A","A"] with A not
			// ignored leaves A un-ignored and puts it in both lists.
			if (!ignoreSet.remove(syncId)) {
				ignoreSet.add(syncId);
				ignored.add(syncId);
			} else {
				unignored.add(syncId);
			}
		}
		List<String> ignoreList = new ArrayList<String>(ignoreSet);
		// Sorting keeps the serialized form the same for the same set, whatever order the IDs came
		// in.
		Collections.sort(ignoreList);
		// The detail is prepared for modification before the context is written back into it.
		PreparePOModification.prepare(sessionId, pgkDetailPO);
		
		syncContextSO.setIgnoredSyncIdsSerialized(TextWithLinksUtil.serializeSyncIds(ignoreList));
		SOGetterSetter.setSyncContextSO(fullname, pgkDetailPO, syncContextSO);
		
		SaveContext saveContext = new SaveContext();
		saveContext.addModifyElement(pgkDetailPO);
		modifyComments(saveContext, comment, ignored, unignored);
		// The package and all changed test case comments are saved together in a single call.
		changeModelAPI.save(sessionId, saveContext);
		return ignoreList;
	}

	/**
	 * Modifies the comment for all test case. If a test case was unignored, the comment is removed
	 * @param ctx the save context collecting the modified elements
	 * @param comment the comment to set
	 * @param ignored a list of sync ID of the test cases to set the comment
	 * @param unignored list of the sync IDs of the test cases where to reset the comment
	 */
	private void modifyComments(SaveContext ctx, String comment, List<String> ignored, List<String> unignored) {
		List<String> syncIds = new ArrayList<String>();
		syncIds.addAll(ignored);
		syncIds.addAll(unignored);
		Map<String, List<IElement>> testCaseMap = modelAPI
			.findElementsBySyncId(syncIds, ElementKindUtil.TEST_CASE_KINDS, true);
		setComment(ctx, comment, testCaseMap, ignored);
		// Ignored comments are set first and cleared ones second. An ID that appears in both lists
		// therefore ends with no comment.
		setComment(ctx, null, testCaseMap, unignored);
	}

	/**
	 * Sets the comment on the given test cases
	 * @param ctx the save context collecting the modified elements
	 * @param comment the comment to set
	 * @param testCaseMap the test cases corresponding to the syncId
	 * @param syncIds The sync IDs of the test case
	 */
	private void setComment(SaveContext ctx, String comment, Map<String, List<IElement>> testCaseMap,
		List<String> syncIds) {
		for (String syncId : syncIds) {
			List<IElement> detailPOList = testCaseMap.get(syncId);
			// IDs without a matching test case are skipped. Every test case that shares a syncId
			// gets the same comment.
			if (detailPOList != null && !detailPOList.isEmpty()) {
				for (IElement detailPO : detailPOList) {
					XmAbstractTestCasePO tc = (XmAbstractTestCasePO) detailPO.getDetail();
					PreparePOModification.prepare(sessionId, tc);
					tc.setTestCaseStateComment(comment);
					ctx.addModifyElement(tc);
				}
			}
		}
	}
}
