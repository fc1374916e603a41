package de.vw.exam.server.bcf.modelling.modul.vc;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.bo.modelling.modelapi.impl.IModelElement;
import de.vw.exam.server.bo.modelling.modelapi.impl.ModelElement;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.DatabaseKindUtil;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.dao.structure.XmElementVersionPODao;
import de.vw.exam.server.data.design.po.dao.structure.XmVersionBranchPODao;
import de.vw.exam.server.data.design.po.dao.structure.XmVersionPickerPODao;
import de.vw.exam.server.data.design.po.devel.ENativeVersioningQueries;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickedElementPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.NoDomainOrBackupBaselineForElementException;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Query;

/**
 * Helper class, containing the State of a Restore Operation.
 */
public class RestoreHandler extends AbstractRestoreHandler {
	/**
	 * Progress label for the phase that removes elements present in the latest state but absent
	 * from the baseline.
	 */
	private static final String DELETING_NON_CONTAINED = "Deleting Elements not contained in Baseline";

	/**
	 * These four fields start empty and are filled by initRestoreWithChildren before any restore
	 * step reads them.
	 */
	private Map<Long, XmVersionPickedElementPO> latestPickedElementsMap = CollectionUtil.newMap(0);
	private Map<Long, XmVersionPickedElementPO> baselinePickedElementsMap = CollectionUtil.newMap(0);
	private Map<IdObjBranchVersion, XmElementVersionPO> baselineElementVersions = CollectionUtil.newMap(0);
	/**
	 * Ids present in the latest state but not in the baseline; for a non-domain element it also
	 * holds every current child outside the baseline.
	 */
	private Set<Long> toDelete = CollectionUtil.newSet(0);

	/**
	 * Constructor
	 *
	 * @param sessionId
	 *          of current user
	 * @param versionConfigAPI
	 *          reference to version config api
	 * @param modelAPI
	 *          reference to model api
	 * @param monitor
	 *          of current restore job
	 */
	public RestoreHandler(String sessionId, IVersionConfigAPI versionConfigAPI, IModelAPI modelAPI,
			IJobProgressMonitor monitor) {
		super(sessionId, versionConfigAPI, modelAPI, monitor);
	}

	/**
	 * Restores the Element and all Contained Elements.
	 * 
	 * @param element
	 *          Element including all children to be restored
	 * @param baselineId
	 *          baseline id to which this element will be restored
	 * @param deleteNonBaselined
	 *          Indicate if elements which are not contained too by the baseline should be deleted or not
	 */
	public void restoreWithChildren(IElement element, Long baselineId, boolean deleteNonBaselined) {
		VersionPicker latestPicker = CallerContext.getVersionPickerForDomain(element.getDomainId());
		int branchId = latestPicker.getTargetBranchId();
		XmVersionPickerPO latestPublishedPicker = versionConfigAPI.getVersionPicker(sessionId, branchId,
				VersionPickerKind.LATEST_PUBLISHED);
		// Throws unless the baseline is the branch's root baseline or a domain or backup baseline,
		// so nothing is collected for an unsupported baseline.
		XmVersionPickerPO baselinePicker = getBaselinePicker(IdUtilElement.asPO(element), branchId, baselineId);
		initRestoreWithChildren(element, IdUtil.asPO(latestPicker.getId()), IdUtilPO.asPO(latestPublishedPicker),
				IdUtilPO.asPO(baselinePicker));

		Set<IdObjBranchVersion> elementVersionsToDelete = CollectionUtil.newSet(0);
		// Only baseline entries drive the restore; elements that exist only in the latest state
		// are left to deleteNonBaselined.
		for (Map.Entry<Long, XmVersionPickedElementPO> entry : baselinePickedElementsMap.entrySet()) {
			restoreWithChildren(entry, latestPicker, elementVersionsToDelete);
		}

		// toDelete is filled either way; this flag only decides whether it is acted on.
		if (deleteNonBaselined) {
			deleteNonBaselined(toDelete, elementVersionsToDelete);
		}

		if (!elementVersionsToDelete.isEmpty()) {
			monitor.beginTask("Deleting  " + elementVersionsToDelete.size() + " Element Versions.");
			// Writes pending entity manager changes, such as removed or re-pointed picked
			// elements, to the database before the versions they referenced are deleted.
			em.flush();
		}
		for (IdObjBranchVersion versionToDelete : elementVersionsToDelete) {
			// Every collected version must be a key of latestElementVersions; otherwise get
			// returns null and reading the element kind fails.
			versionConfigAPI.deleteElementVersionWithRelations(sessionId, versionToDelete, latestElementVersions
					.get(versionToDelete).getElementKind());
		}
	}

	/**
	 * Restore Element with all Children
	 */
	private void restoreWithChildren(Map.Entry<Long, XmVersionPickedElementPO> entry, VersionPicker latestPicker,
			Set<IdObjBranchVersion> elementVersionsToDelete) {
		Long elmId = entry.getKey();
		XmVersionPickedElementPO baselinePicked = entry.getValue();
		XmElementVersionPO baselineVersion = baselineElementVersions.get(IdUtilPO.asVersion(baselinePicked));
		XmVersionPickedElementPO latestPicked = latestPickedElementsMap.get(elmId);
		// An element is either deleted in the latest picker, live in it, or absent from it, and
		// each case needs a different restore.
		if (latestPicked != null) {
			if (latestPicked.isDeleted()) {
				restoreDeletedVersion(latestPicked, baselineVersion, latestPicker, elementVersionsToDelete);
			} else {
				restoreExistingVersion(latestPicked, baselineVersion, latestPicker, elementVersionsToDelete);
			}
		} else {
			restoreNonExistingVersion(baselineVersion, latestPicker, null);
		}
	}

	/**
	 * Calculate all elements which need to be restored or deleted.
	 * 
	 * @param element
	 *          element on wich restore was called
	 * @param latestPickerId
	 *          id of picker for working branch
	 * @param latestPublishedPickerId
	 *          id of latest published picker
	 * @param baselinePickerId
	 *          id of baseline picker
	 */
	private void initRestoreWithChildren(IElement element, Long latestPickerId, Long latestPublishedPickerId,
			Long baselinePickerId) {
		Set<Long> latestChangedElements = CollectionUtil.newSet(100);
		Set<Long> latestChangedPublishedElements = CollectionUtil.newSet(100);
		Set<Long> baselineElements = CollectionUtil.newSet(100);

		// An element whose id equals its domain id is the domain itself, so a single diff query
		// covers the whole domain. Any other element is limited to its contained subtree.
		if (element.getPOId().equals(element.getDomainId())) {
			collectDiffsForDomain(latestPickerId, baselinePickerId, latestChangedElements,
					latestChangedPublishedElements, baselineElements);
		} else {
			Set<Long> allChildren = collectDiffsForElement(element, latestPickerId, baselinePickerId,
					latestChangedElements, latestChangedPublishedElements, baselineElements);

			// Current children that are outside the baseline join both changed sets, so their
			// picked entries are loaded, and join toDelete, so they can be removed.
			latestChangedElements.addAll(allChildren);
			latestChangedPublishedElements.addAll(allChildren);
			toDelete.addAll(allChildren);
		}

		// Expands the changed ids to everything they contain: the working state through the model
		// API, the published state through the latest published picker.
		List<Long> latestChangedContainedElementIds = IdUtilPO.versionAsPOList0(modelAPI.getContainedPOs(
				latestChangedElements, ElementKind.VALUES, true));
		List<Long> latestChangedPublishedContainedElementIds = IdUtilPO.versionAsPOList0(versionConfigAPI
				.getContainedPOs(sessionId, latestChangedPublishedElements, null, true,
						Collections.singletonList(latestPublishedPickerId)));

		latestPickedElementsMap = versionConfigAPI.findVersionPickedElementsMap(sessionId,
				latestChangedContainedElementIds, latestPickerId, true);
		latestPublishedPickedElementsMap = versionConfigAPI.findVersionPickedElementsMap(sessionId,
				latestChangedPublishedContainedElementIds, latestPublishedPickerId, true);

		baselinePickedElementsMap = versionConfigAPI
				.findVersionPickedElementsMap(sessionId, baselineElements, baselinePickerId, false);

		XmElementVersionPODao dao = XmElementVersionPODao.INSTANCE;
		// Versions are keyed by id, branch and version, so a picked element can be resolved to its
		// version row.
		latestElementVersions = dao.find(em, IdUtilPO.pickedAsVersionSet1(latestPickedElementsMap.values()));

		baselineElementVersions = dao.find(em, IdUtilPO.pickedAsVersionSet1(baselinePickedElementsMap.values()));
	}

	/**
	 * Collects all elements in differences between latest and baseline version picker
	 */
	private void collectDiffsForDomain(Long latestPickerId, Long baselinePickerId, Set<Long> latestChangedElements,
			Set<Long> latestChangedPublishedElements, Set<Long> baselineElements) {
		// The native SQL text depends on the database kind of the model named in the session.
		DatabaseKind dbKind = DatabaseKindUtil.getDbKind(ModelAndSessionId.getModelName(sessionId));
		String sql = ENativeVersioningQueries.MODIFIED_AGAINST_DOMAIN_BASELINE.get(dbKind);
		Query query = em.createNativeQuery(sql);

		query.setParameter("pickerId", latestPickerId);
		query.setParameter("baselinePickerId", baselinePickerId);

		collectDiff(query, latestChangedElements, latestChangedPublishedElements, baselineElements);
	}

	/**
	 * Collects all elements in differences between latest and baseline version picker
	 */
	private Set<Long> collectDiffsForElement(IElement element, Long latestPickerId, Long baselinePickerId,
			Set<Long> latestChangedElements, Set<Long> latestChangedPublishedElements, Set<Long> baselineElements) {
		// Everything the baseline contains below the element. The diff query is restricted to it,
		// and child traversal uses it as the exclusion set.
		List<IdObjBranchVersion> baselineContainedElements = versionConfigAPI.getContainedPOs(sessionId,
				IdUtilElement.asPOList0(element), null, true, IdUtil.asPOList0(baselinePickerId));
		Set<Long> baselineContainedElementIds = IdUtilPO.versionAsPOSet0(baselineContainedElements);

		DatabaseKind dbKind = DatabaseKindUtil.getDbKind(ModelAndSessionId.getModelName(sessionId));
		String sql = ENativeVersioningQueries.MODIFIED_AGAINST_DOMAIN_BASELINE_FOR_ELEM.get(dbKind);
		Query query = em.createNativeQuery(sql);
		Set<Long> children = CollectionUtil.newSet(0);

		IModelElement me = new ModelElement();

		// Paginate following query in chunks of 1000 ids
		for (List<Long> partition : QueryUtil.partition(baselineContainedElementIds, 1000)) {
			// The same query object is reused, so all three parameters are set again for every
			// partition.
			query.setParameter("elementId", partition);
			query.setParameter("pickerId", latestPickerId);
			query.setParameter("baselinePickerId", baselinePickerId);
			collectDiff(query, latestChangedElements, latestChangedPublishedElements, baselineElements);
			// Seeds the traversal with direct children of this partition that are not in the
			// baseline.
			findNextChildren(me, partition, children, baselineContainedElementIds);
		}

		Set<Long> allChildren = CollectionUtil.newSet(100);

		List<Long> nextChildren = CollectionUtil.newList(1000);
		// Breadth-first walk in batches of at most 1000. Each id moves from children to
		// allChildren before its own children are looked up, so the loop ends once a level yields
		// no new ids.
		while (!children.isEmpty()) {
			nextChildren.clear();
			Iterator<Long> it = children.iterator();
			for (int i = 0; i < 1000 && it.hasNext(); i++) {
				Long next = it.next();
				nextChildren.add(next);
				allChildren.add(next);
				it.remove();
			}
			findNextChildren(me, nextChildren, children, baselineContainedElementIds);
		}

		return allChildren;
	}

	/**
	 * Finds next children.
	 * 
	 * @param me
	 *          model element
	 * @param parentIds
	 *          list of directly connected parents
	 * @param collectedChildren
	 *          set with all collected children
	 * @param excluded
	 *          set with baseline elements ids
	 */
	private static void findNextChildren(IModelElement me, List<Long> parentIds, Set<Long> collectedChildren,
			Set<Long> excluded) {
		// Result is keyed by parent id. Only the child ids matter here, and ids in the exclusion
		// set are skipped.
		Map<Long, List<IdObjBranchVersion>> ids = me.findElementChildren(parentIds);
		for (List<IdObjBranchVersion> list : ids.values()) {
			for (IdObjBranchVersion idOBV : list) {
				Long id = IdUtilPO.asPO(idOBV);
				if (!excluded.contains(id)) {
					collectedChildren.add(id);
				}
			}
		}
	}

	/**
	 * Fills ChangedElements, ChangedPublishedElements with query result.
	 * 
	 * @param query
	 *          query to exe
	 * @param latestChangedElements
	 *          set of all changed elements to fill
	 * @param latestChangedPublishedElements
	 *          set of all changed elements to fill
	 * @param baselineElements
	 *          set of baseline element ids to fill
	 */
	@SuppressWarnings("unchecked")
	private void collectDiff(Query query, Set<Long> latestChangedElements, Set<Long> latestChangedPublishedElements,
			Set<Long> baselineElements) {
		for (Object resultSet : query.getResultList()) {
			Object[] result = (Object[]) resultSet;

			// Each row is a pair of a latest id and a baseline id. Either may be null, and the
			// numeric type varies by database, hence the Number cast.
			Long lElementId = QueryUtil.asLongOrNull((Number) result[0]);
			Long bElementId = QueryUtil.asLongOrNull((Number) result[1]);
			// Only in the baseline: the element must be brought back, so it is loaded from the
			// published and baseline side.
			if (lElementId == null && bElementId != null) {
				latestChangedPublishedElements.add(bElementId);
				baselineElements.add(bElementId);
			} else if (lElementId != null && bElementId == null) {
				latestChangedElements.add(lElementId);
				latestChangedPublishedElements.add(lElementId);
				toDelete.add(lElementId);
			} else if (lElementId != null && bElementId != null) {
				latestChangedPublishedElements.add(bElementId);
				latestChangedElements.add(lElementId);
				baselineElements.add(bElementId);
			}
		}
	}

	/**
	 * Get baseline picker for given baseline id.
	 * 
	 * @param elementId
	 *          id of element
	 * @param branchId
	 *          branch id of working branch
	 * @param baselineId
	 *          baseline id to retrieve version picker
	 * @return version picker
	 */
	private XmVersionPickerPO getBaselinePicker(Long elementId, int branchId, Long baselineId) {
		XmVersionPickerPO baselinePicker = XmVersionPickerPODao.INSTANCE.find(em, baselineId);
		VersionPickerKind pickerKind = baselinePicker == null ? null : baselinePicker.getPickerKind();

		XmVersionBranchPO branchPO = XmVersionBranchPODao.INSTANCE.find(em, branchId);
		// Accepted if the id is the branch's root baseline, or the picker is a domain or backup
		// baseline. An unknown picker passes only as root baseline and is then returned as null.
		if (!(branchPO != null && baselineId.equals(branchPO.getRootBaselineId()))
				&& !(pickerKind == VersionPickerKind.MODEL_DOMAIN_BASELINE || pickerKind == VersionPickerKind.BACKUP_BASELINE))
			throw new NoDomainOrBackupBaselineForElementException(baselineId, elementId);

		return baselinePicker;
	}

	/**
	 * Deletes the given Elements, which are not contained in the baseline.
	 * 
	 * @param elementIds
	 *          set of element ids to delete
	 * @param elementVersionsToDelete
	 *          set of all element versions to delete
	 */
	private void deleteNonBaselined(Set<Long> elementIds, Set<IdObjBranchVersion> elementVersionsToDelete) {
		monitor.beginTask(DELETING_NON_CONTAINED);
		// The write check covers all ids before any entry is touched.
		AuthModelHolder.getAuthModel().checkWritable(elementIds, false);

		for (Long toDeleteId : elementIds) {
			XmVersionPickedElementPO latestPicked = latestPickedElementsMap.get(toDeleteId);
			if (latestPicked != null && !latestPicked.isDeleted()) {
				XmElementVersionPO latestVersion = latestElementVersions.get(IdUtilPO.asVersion(latestPicked));
				// Model domains are never deleted here.
				if (ElementKindUtil.MODEL_DOMAINS.contains(latestVersion.getElementKind())) {
					continue;
				}
				elementIdsToDeleteProblemsFor.add(toDeleteId);
				// A change log entry with no new version records the deletion.
				change.createChangeLogEntry(latestVersion, null, latestPicked.getId().getPickerId());

				// A version still used by other pickers keeps its row. Only this picker's entry is
				// marked deleted.
				if (isPickedMultipleTimes(latestPicked)) {
					latestPicked.setDeleted(true);
				} else {
					elementVersionsToDelete.add(IdUtilPO.asVersion(latestPicked));
					// With a live published entry, the picker entry is re-pointed to the published
					// version and marked deleted, so the deletion shows against the published
					// state. Without one, the entry is removed outright.
					XmVersionPickedElementPO lP = latestPublishedPickedElementsMap.get(toDeleteId);
					if (lP != null && !lP.isDeleted()) {
						latestPicked.setBranchId(lP.getBranchId());
						latestPicked.setVersionId(lP.getVersionId());
						latestPicked.setDeleted(true);
					} else {
						em.remove(latestPicked);
					}
				}
			}
		}
	}
}
