package de.vw.exam.server.bcf.modelling.modul.vc;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.common.modelling.versioning.AbstractHandler;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickedElementPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdPickerElementRelation;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.shared.common.constants.EnquiryIds;
import de.vw.exam.shared.ecore.util.CollectionUtil;

import java.util.Collection;
import java.util.Map;

/**
 * Baseclass of restore handlers that has fields and methds commonly used in
 * restore handlers.
 *
 */
public abstract class AbstractRestoreHandler extends AbstractHandler {

  /**
   * Starts empty, and the restore methods only read from it, so it must be filled before any
   * restore runs. A key that is missing yields null, which then reaches the change log entry as
   * the old version.
   */
  protected Map<IdObjBranchVersion, XmElementVersionPO> latestElementVersions = CollectionUtil.newMap(0);
  /**
   * Keyed by element id. When no version is given, restoreNonExistingVersion reads this entry
   * directly, so an element without an entry here fails with a NullPointerException.
   */
  protected Map<Long, XmVersionPickedElementPO> latestPublishedPickedElementsMap = CollectionUtil.newMap(0);

  /**
   * @param sessionId
   * @param versionConfigAPI
   * @param modelAPI
   * @param monitor
   */
  public AbstractRestoreHandler(String sessionId, IVersionConfigAPI versionConfigAPI, IModelAPI modelAPI,
      IJobProgressMonitor monitor) {
    super(sessionId, versionConfigAPI, modelAPI, monitor);
  }

  /**
   * Restores an existing Version
   * 
   * @param latestPickedElement
   * @param toRestore
   * @param latestPicker
   * @param elementVersionsToDelete
   */
  protected void restoreExistingVersion(XmVersionPickedElementPO latestPickedElement, XmElementVersionPO toRestore,
      VersionPicker latestPicker, Collection<IdObjBranchVersion> elementVersionsToDelete) {

    long elementId = toRestore.getId().getElementId();
    int versionToRestore = toRestore.getId().getVersionId();
    int latestVersion = latestPickedElement.getVersionId();

    // Only the version numbers are compared, not the branch. An equal number returns before the
    // element is added to elementIdsToCheck and before any change log entry is written.
    if (versionToRestore == latestVersion) {
      // nothing to do as already latest version
      return;
    }

    // latest is not the version to restore so we have to check if we have to
    // delete the latest version first
    IdObjBranchVersion latestElementId = IdUtilPO.asVersion(latestPickedElement);
    // Deletion is only queued in the caller's collection, and only when no other picker shares the
    // version. A shared version stays, because other pickers still point to it.
    if (!isPickedMultipleTimes(latestPickedElement)) {
      // no other picker uses the version so we can delete it
      elementVersionsToDelete.add(latestElementId);

      // The flag lives in the handler, so the enquiry is shown at most once, however many elements
      // are restored.
      if (!userAlreadyAsked) {
        // something will change-> ask user about element problems
        monitor.askUser(EnquiryIds.LATEST_NOT_EMPTY, new String[0]);

        userAlreadyAsked = true;
      }
    }

    // Looked up with the id taken before the picker is moved, so the change log entry records the
    // version being replaced and not the new one.
    XmElementVersionPO oldVersionPO = latestElementVersions.get(latestElementId);

    // create new version with restored version data(Also with relations)
    XmElementVersionPO newVersionPO = versionConfigAPI.duplicateElementVersionWithRelations(sessionId, toRestore.getId(),
        toRestore.getElementKind(), latestVersion + 1, latestPicker.getTargetBranchId());

    // change picker relation to new version
    latestPickedElement.setVersionId(latestVersion + 1);
    // The picker must match the duplicate: it gets the next number on the target branch. For
    // example, latest version 4 becomes version 5 on getTargetBranchId().
    latestPickedElement.setBranchId(latestPicker.getTargetBranchId());

    elementIdsToCheck.add(elementId);

    // create ChangeLogEntry
    change.createChangeLogEntry(oldVersionPO, newVersionPO, latestPicker.getId());
  }

  /**
   * Restores an non existing Version
   * 
   * @param toRestore
   * @param latestPicker
   * @param versionToUseForComposition
   *          Version to use, will be calculated normally if null
   */
  protected void restoreNonExistingVersion(XmElementVersionPO toRestore, VersionPicker latestPicker,
      Integer versionToUseForComposition) {

    // The element id alone is the key of latestPublishedPickedElementsMap.
    Long elementId = IdUtilPO.asPO(toRestore);

    Integer version = versionToUseForComposition;
    if (version == null) {
      // Restoring an element that doesn't exist in the user version since it was deleted.
      // So we create a new Version of the element in the user version,
      // and we want to make the icon change for other branches to the anual icon when the changes are applied.
      // For this to work the newly created version must be one greater than the latest published version.
      XmVersionPickedElementPO latestPublishedPickedElement = latestPublishedPickedElementsMap.get(elementId);
      // The new version is placed one above the latest published version. For example, published 3
      // gives 4, even if the user version already held a higher number before deletion.
      version = latestPublishedPickedElement.getVersionId() + 1;
    }

    // A fresh picker relation is built because the user version has no relation for this element
    // to reuse.
    IdPickerElementRelation idRel = new IdPickerElementRelation(latestPicker.getId(), elementId);
    XmVersionPickedElementPO latestPickedElement = new XmVersionPickedElementPO();
    latestPickedElement.setId(idRel);
    latestPickedElement.setBranchId(latestPicker.getTargetBranchId());
    latestPickedElement.setVersionId(version);

    // also duplicates relations
    XmElementVersionPO newElementVersion = versionConfigAPI.duplicateElementVersionWithRelations(sessionId,
        toRestore.getId(), toRestore.getElementKind(), version, latestPicker.getTargetBranchId());

    // make the picker point to the new version
    em.persist(latestPickedElement);
    // Persisted only after the duplicate exists, so the relation points to a version that has
    // already been created.
    elementIdsToCheck.add(elementId);

    // create ChangeLogEntry
    change.createChangeLogEntry(null, newElementVersion, latestPicker.getId());
  }

  /**
   * Restores a deleted Version
   * 
   * @param latestPickedElement
   * @param toRestore
   * @param latestPicker
   * @param elementVersionsToDelete
   */
  protected void restoreDeletedVersion(XmVersionPickedElementPO latestPickedElement, XmElementVersionPO toRestore,
      VersionPicker latestPicker, Collection<IdObjBranchVersion> elementVersionsToDelete) {

    long elementId = toRestore.getId().getElementId();
    int versionToRestore = toRestore.getId().getVersionId();
    int latestVersion = latestPickedElement.getVersionId();

    // Unlike restoreExistingVersion, this asks without checking anything first, because undeleting
    // always changes the element.
    if (!userAlreadyAsked) {
      // something will change-> ask user about element problems
      monitor.askUser(EnquiryIds.LATEST_NOT_EMPTY, new String[0]);

      userAlreadyAsked = true;
    }

    XmElementVersionPO newVersionPO;
    // The deleted flag is cleared on both paths below, including when the version number stays the
    // same.
    latestPickedElement.setDeleted(false);

    if (versionToRestore != latestVersion) {
      // latest is not the version to restore so we have to check if we have to
      // delete the latest version first
      if (!isPickedMultipleTimes(latestPickedElement)) {
        // no other picker uses the version so we can delete it
        elementVersionsToDelete.add(IdUtilPO.asVersion(latestPickedElement));
      }

      // create new version with restored version data
      newVersionPO = versionConfigAPI.duplicateElementVersionWithRelations(sessionId, toRestore.getId(),
          toRestore.getElementKind(), latestVersion + 1, latestPicker.getTargetBranchId());

      // change picker relation to new version
      latestPickedElement.setVersionId(latestVersion + 1);
      latestPickedElement.setBranchId(latestPicker.getTargetBranchId());

    } else {

      // Same version: nothing is duplicated and the picker is not moved. The existing version is
      // reused as the "new" side of the entry, which has no old side because the element came back
      // from deleted.
      newVersionPO = latestElementVersions.get(IdUtilPO.asVersion(latestPickedElement));
    }

    elementIdsToCheck.add(elementId);

    // create ChangeLogEntry
    change.createChangeLogEntry(null, newVersionPO, latestPicker.getId());
  }
}
