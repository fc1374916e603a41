/*
 * Publishes every element contained in a model domain, then creates a named baseline picker on the
 * domain's branch and fills it with the element versions that the latest-published picker selects.
 * publishAndBaselineService drives the sequence, and publishDomain must finish first so that the
 * latest-published picker already holds the new versions when they are copied. After the check,
 * publishDomain also deletes problems for the element IDs the publish handler reports, then
 * persists its change-log entries. Both public and private paths end by flushing the session's
 * current entity manager. createModelDomainBaseline only builds the picker in memory, and the
 * caller saves it.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.job.NullProgressMonitor;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.modelling.versioning.PublishHandler;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

/**
 * Handles publishing of a ModelDomain and creation of its baseline.
 */
public class ServiceBaselineHelper extends ServiceVersioningElementHelper {
	/**
	 * Both templates take the requested baseline name as their only argument, so the name "B1"
	 * gives "Publish of B1 by service import" and "Baseline B1 created by service import".
	 */
	private static final String BL_DESC = "Baseline %s created by service import";
	private static final String PUB_COMMENT = "Publish of %s by service import";
	
	public ServiceBaselineHelper(ApiSessionLogger asl) {
		super(asl);
	}

	/**
	 * Publish all modifications of a given ModelDomain and create
	 * a baseline.
	 * @param domainId to publish
	 * @param blName requested named for baseline
	 * @return ID of the new baseline.
	 */
	@SuppressWarnings("unchecked")
	public long publishAndBaselineService(Long domainId, String blName) {
		log.info(LogCode.DBG, "Publishing all changes of ModelDomain " + domainId);
		String publishComment = String.format(PUB_COMMENT, blName);
		publishDomain(domainId, publishComment);
		
		log.info(LogCode.DBG, "Create Baseline " + blName + " of ModelDomain " + domainId);
		XmElementPO baseElem = createElementPO(ElementKind.VERSION_PICKER);
		// The baseline targets the branch of the caller context's picker for this domain, and the
		// latest-published picker read below comes from that same branch.
		VersionPicker latestPicker = CallerContext.getVersionPickerForDomain(domainId);
		int branchId = latestPicker.getTargetBranchId();
		String description = String.format(BL_DESC, blName);
		XmVersionPickerPO picker = createModelDomainBaseline(baseElem, domainId, branchId, blName, description);
		// Element and picker are saved before the copy, because the copy addresses the baseline by
		// the picker's ID.
		vcApi.saveVersionControlObjects(sessionId, baseElem, picker);
		
		// Get the picker for the just published stuff and set it for the baseline.
		XmVersionPickerPO lpPicker = vcApi.getVersionPicker(sessionId, branchId, VersionPickerKind.LATEST_PUBLISHED);
		// Copies the versions picked by the latest-published picker into the new baseline,
		// freezing the state just published.
		vcApi.copyPickedElementVersions(sessionId, lpPicker.getId(), picker.getId(), null);

		EntityManager em = ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
		em.flush();
		
		// This ID is the element ID of baseElem, which the picker was given in
		// createModelDomainBaseline.
		return picker.getId();
	}

	private void publishDomain(Long domainID, String publishComment) {
		EntityManager em = ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
		List<IdObjBranchVersion> allDomainElements = mApi.getContainedPOs(Collections.singletonList(domainID), null, true);
		Set<Long> idsToPublish = IdUtilPO.versionAsPOSet0(allDomainElements);
		// The domain's own ID is added so it is published together with the elements it contains.
		idsToPublish.add(domainID);
		
		PublishHandler handler = new PublishHandler(sessionId, vcApi, mApi, new NullProgressMonitor());
		handler.publishModelDomain(domainID, idsToPublish, publishComment, false);

		// Now delete from any assessments, any problems for the elements we could not check
		handler.checkElements(false);
		List<Long> elementIdsToDeleteProblemsFor = handler.getElementIdsToDeleteProblemsFor();
		// With an empty list, the picker and config lookups and the deletion are skipped entirely.
		if (!elementIdsToDeleteProblemsFor.isEmpty()) {
			Collection<XmVersionPickerPO> latestPublishedPickers = handler.getLatestPublishedPicker();
			Set<Long> configOrPickerIds = IdUtilPO.idAsPOSet0(latestPublishedPickers);
			Set<Long> mcIds = vcApi.getVersionConfigContainingPickerIds(sessionId, configOrPickerIds);
			
			// The version configs that contain those pickers are merged into the same set, so one
			// deleteProblems call covers pickers and configs alike.
			configOrPickerIds.addAll(mcIds);
			asl.getChangeModelApi().deleteProblems(sessionId, elementIdsToDeleteProblemsFor, configOrPickerIds);
		}
		// Now save into the database all the changes of the Problem-Assessment and its entries
		handler.persistChangeLogEntries();
		
		em.flush();
	}

    /**
     * Sets kind MODEL_DOMAIN_BASELINE, visibility, name and a single-language serialized
     * description, stamps the current user and time, and shares the ID of baseElem so picker and
     * element identify the same object.
     */
    private XmVersionPickerPO createModelDomainBaseline(XmElementPO baseElem, Long domainId, int branchId, String baselineName, String description) {
        long time = getTimeStamp();
        String currentUserFullname = getCurrentUser();

        XmVersionPickerPO picker = new XmVersionPickerPO();
        picker.setPickerKind(VersionPickerKind.MODEL_DOMAIN_BASELINE);
        picker.setDomainId(domainId);
        picker.setTargetBranchId(branchId);
        picker.setVisible(true);
        picker.setDescriptionSerialized(SOGetterSetter.serializeSingleLangText(description));
        picker.setName(baselineName);

        picker.setElement(baseElem);
        picker.setId(baseElem.getId());
        picker.setLastWriteBy(currentUserFullname);
        picker.setLastWriteDate(time);
        return picker;
    }
}
