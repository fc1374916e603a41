package de.vw.exam.server.bcf.modelling.modul.vc;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.common.modelling.versioning.AbstractPublishDiscardHandler;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.dao.structure.XmElementVersionPODao;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickedElementPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.shared.common.constants.EnquiryIds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Resets a user version of a model domain to its latest published state, element by element.
 */
public class DiscardHandler extends AbstractPublishDiscardHandler {

  /**
   * @param sessionId
   * @param versionConfigAPI
   * @param modelAPI
   * @param monitor
   */
  public DiscardHandler(String sessionId, IVersionConfigAPI versionConfigAPI, IModelAPI modelAPI,
      IJobProgressMonitor monitor) {
    super(sessionId, versionConfigAPI, modelAPI, monitor);
  }

  /**
   * Discards modifications to the given modelDomain that were made in the user version. Therefore the
   * XmVersionPickedElements must be changed so they point to the same XmElementVersion as they point to in
   * the parent version. Also all ChangeLogEntries created by the user belonging to this modelDomain will be
   * removed and ChangeLogEntries for the difference deleted/non-deleted and existing/non existing will be
   * created. Model elements that were deleted by the user must not be touched except if the branch and
   * version of the XmVersionPicked-Element were changed(don't remove the old xmPickedElement !).
   * 
   * @param domainId
   * @param newDirtyElementsSet
   */
  public void discardModelDomain(Long domainId, Collection<Long> newDirtyElementsSet) {

    // get user changed dirty elements
    Collection<Long> modifiedElements = initForDomain(domainId, newDirtyElementsSet, false);

    // get the latest version of all pickedElements
    // we use element versions because we want to open the database elements only once
    XmElementVersionPODao dao = new XmElementVersionPODao();
    // Both maps are loaded in one call each, so every element version is read from the database
    // once.
    Map<IdObjBranchVersion, XmElementVersionPO> latestVersions = dao.get(em,
        IdUtilPO.pickedAsVersionSet1(latestPickedElementsMap.values()));

    // get the latest published version of all pickedElements
    Map<IdObjBranchVersion, XmElementVersionPO> latestPublishedVersions = dao.get(em,
        IdUtilPO.pickedAsVersionSet1(latestPublishedPickedElementsMap.values()));

    // The enquiry is only raised when the domain has modified elements and it was not already
    // asked in this handler.
    if (modifiedElements.size() > 0) {
      if (!userAlreadyAsked) {
        // something will change-> ask user about element problems
        monitor.askUser(EnquiryIds.LATEST_NOT_EMPTY_DISCARD, new String[0]);

        userAlreadyAsked = true;
      }
    }

    // create ChangeLogEntries for difference to latest published version
    monitor.beginTask("Creating ChangeLogEntries for " + latestVersions.size() + " Elements.");
    // This must run before discardingChanges. It reads the user's picker version and deleted flag,
    // which discardingChanges then overwrites with the published values.
    handleChangeLogEntries(latestVersions, latestPublishedVersions);

    // remove all relations
    Collection<IdObjBranchVersion> versionsToDelete = new ArrayList<>();

    // for every modified element
    // - make picked element relation point to published element version
    // - collect old (modified) version for deletion
    monitor.beginTask("Discarding Changes for " + latestVersions.size() + " Elements.");
    discardingChanges(versionsToDelete);

    // for all modified element versions
    // delete all relations to properties etc. together with elementVersion
    if (versionsToDelete.size() > 0) {
      monitor.beginTask("Deleting  " + versionsToDelete.size() + " Element Versions.");
      // Flushed so that the moved and removed picker relations reach the database before the
      // versions they pointed to are deleted.
      em.flush();// to be sure all picked elements are updated before deletion of
                 // version
    }

    // Every id here comes from latestPickedElementsMap, which is the same source as the keys of
    // latestVersions, so the element kind is looked up there.
    for (IdObjBranchVersion versionToDelete : versionsToDelete) {
      // deletes all properties to all elementversions over all branches

      versionConfigAPI.deleteElementVersionWithRelations(sessionId, versionToDelete,
          latestVersions.get(versionToDelete).getElementKind());
    }
  }

  private void handleChangeLogEntries(Map<IdObjBranchVersion, XmElementVersionPO> latestVersions,
      Map<IdObjBranchVersion, XmElementVersionPO> latestPublishedVersions) {

    long latestPickerId = latestPicker.getId();

    // There are four cases per element. When both sides are deleted, no entry is written and the
    // element is not checked.
    for (Map.Entry<Long, XmVersionPickedElementPO> entry : latestPickedElementsMap.entrySet()) {
      Long elementId = entry.getKey();
      XmVersionPickedElementPO latestPickedElement = entry.getValue();

      XmElementVersionPO latestVersion = latestVersions.get(IdUtilPO.asVersion(latestPickedElement));

      XmVersionPickedElementPO latestPublishedElement = latestPublishedPickedElementsMap.get(elementId);
      // With no published relation, the element was added by the user, so its entry runs from the
      // user version to nothing.
      if (latestPublishedElement == null) {
        // element additon was discarded(not published)
        // -> problems of the added element must be deleted too
        change.createChangeLogEntry(latestVersion, null, latestPickerId);
        elementIdsToDeleteProblemsFor.add(elementId);
        // element is created in latest version, but is deleted before
        continue;
      }
      // else existing in published
      XmElementVersionPO latestPublishedVersion = latestPublishedVersions
          .get(IdUtilPO.asVersion(latestPublishedElement));

      if (latestPickedElement.isDeleted() && !latestPublishedElement.isDeleted()) {
        // deletion was discarded(not published)
        // new version shall be created in picker version
        // the elementId is already in the list of elements to check (see
        // AbstractHandler, just need to create new ChangeLogEntry
        change.createChangeLogEntry(null, latestPublishedVersion, latestPickerId);
        getElementIdsToCheck().add(elementId);// was removed in initForDomain

        continue;
      }
      if (latestPublishedElement.isDeleted() && !latestPickedElement.isDeleted()) {
        // existing(not published) deleted item was discarded
        // -> problems of the deleted element must be deleted too
        change.createChangeLogEntry(latestVersion, null, latestPickerId);
        elementIdsToDeleteProblemsFor.add(elementId);

        continue;
      }

      // Even an unchanged version gets an entry from the user version to the published one, as
      // publish does.
      if (!latestPublishedElement.isDeleted() && !latestPickedElement.isDeleted()) {
        // create cl entry as in publish
        change.createChangeLogEntry(latestVersion, latestPublishedVersion, latestPickerId);
        getElementIdsToCheck().add(elementId);
      }
    }
  }

  private void discardingChanges(Collection<IdObjBranchVersion> elementVersionsToDelete) {

    for (Map.Entry<Long, XmVersionPickedElementPO> entry : latestPickedElementsMap.entrySet()) {
      Long elementId = entry.getKey();
      XmVersionPickedElementPO latestPickedElement = entry.getValue();

      XmVersionPickedElementPO latestPublishedPickedElement = latestPublishedPickedElementsMap.get(elementId);
      IdObjBranchVersion latestPickedElementId = IdUtilPO.asVersion(latestPickedElement);

      // A user-created element has no published relation, so both its version and its picker
      // relation are removed.
      if (latestPublishedPickedElement == null) {
        // If the element was created by the user then I know it was not published.
        // So the elementId must appear only in the latestPickedElementsIds.
        // The referenced XmElementVersion belongs here to the user.
        // The XmVersionPickedElement belonging to an XmElementVersion belonging to the user
        // can only exist once.
        // So I delete it and therefore the XmElementVersion and the XmProperties together with it.

        elementVersionsToDelete.add(latestPickedElementId);

        // it was already deleted!
        // this happens if a newly added model item is changed and discarded
        em.remove(latestPickedElement);
        continue;
      }
      // else we got info about the published elements version

      if (!IdUtilPO.asVersion(latestPublishedPickedElement).equals(latestPickedElementId)) {
        // The version of the latest picked element was not equal to the version
        // of published, so the user made changes. These must be removed.
        elementVersionsToDelete.add(latestPickedElementId);
      }

      // else nothing has to be done

      // make the versions of elementVersion and Properties be equal to published
      latestPickedElement.setVersionId(latestPublishedPickedElement.getVersionId());
      // The branch and deleted flag are copied together with the version, so the relation matches
      // the published one exactly.
      latestPickedElement.setBranchId(latestPublishedPickedElement.getBranchId());
      latestPickedElement.setDeleted(latestPublishedPickedElement.isDeleted());

      // A published-deleted element has its relation updated and then removed in the same pass.
      if (latestPublishedPickedElement.isDeleted()) {
        // The element was deleted by the user, but discarded now.
        // Since it was deleted in the user branch, the PickedElement belongs
        // to the user branch. So it must have been deleted by the user
        // and not by any branch, here is published.
        // Otherwise it would not be deleted.
        // Therefore it is safe to delete it here.
        em.remove(latestPickedElement);
      }
    }
  }
}
