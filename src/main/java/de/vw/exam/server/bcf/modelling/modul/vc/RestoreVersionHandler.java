package de.vw.exam.server.bcf.modelling.modul.vc;

import de.vw.exam.server.bo.authorization.api.DataAccessAuthorizationException;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.dao.structure.XmElementVersionPODao;
import de.vw.exam.server.data.design.po.dao.structure.XmVersionBranchPODao;
import de.vw.exam.server.data.design.po.dao.structure.XmVersionPickedElementPODao;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickedElementPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdPickerElementRelation;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.shared.ws1.basetypes.AuthRight;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Helper class, containing the State of a Restore Operation.
 */
public class RestoreVersionHandler extends AbstractRestoreHandler {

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
	public RestoreVersionHandler(String sessionId, IVersionConfigAPI versionConfigAPI, IModelAPI modelAPI,
			IJobProgressMonitor monitor) {
		super(sessionId, versionConfigAPI, modelAPI, monitor);
	}

	/**
	 * Restores an Element to a specific version
	 * 
	 * @param elmId
	 *          the Element Id
	 * 
	 * @param versionToRestore
	 *          the Version to restore
	 */
	public void restoreVersion(Long elmId, int versionToRestore) {
		IElement element = modelAPI.getElementById(elmId);
		// The domain's picker must be writable before anything is read or changed.
		if (!CallerContext.isVersionPickerForDomainWritable(element.getDomainId()))
			throw new DataAccessAuthorizationException(AuthRight.WRITABLE, "DomainId: " + element.getDomainId());

		VersionPicker latestPicker = CallerContext.getVersionPickerForDomain(element.getDomainId());
		int branchId = latestPicker.getTargetBranchId();
		IdPickerElementRelation idRel = new IdPickerElementRelation(latestPicker.getId(), elmId);
		// The element's entry in the current working picker. Its version is the one being
		// replaced.
		XmVersionPickedElementPO latestPickedElement = XmVersionPickedElementPODao.INSTANCE.find(em, idRel);

		IdObjBranchVersion idToRestore = new IdObjBranchVersion(elmId, branchId, versionToRestore);
		XmElementVersionPO elementVersionToRestore = XmElementVersionPODao.INSTANCE.find(em, idToRestore);
		// The version is first looked up on the current branch. If the branch holds no such
		// version, the same version number is taken from the root baseline's branch.
		if (elementVersionToRestore == null) {
			elementVersionToRestore = loadVersionFromBaseBranch(idToRestore, elmId, branchId, versionToRestore);
		}

		// Loaded so that the element kind of each version removed below can be looked up.
		latestElementVersions = XmElementVersionPODao.INSTANCE.find(em,
				IdUtilPO.asVersionList1(latestPickedElement));

		Collection<IdObjBranchVersion> elementVersionsToDelete = new ArrayList<>();
		restoreExistingVersion(latestPickedElement, elementVersionToRestore, latestPicker, elementVersionsToDelete);

		if (elementVersionsToDelete.size() > 0) {
			monitor.beginTask("Deleting  " + elementVersionsToDelete.size() + " Element Versions.");
			// Pending entity manager changes are written to the database before versions are
			// deleted.
			em.flush();
		}
		for (IdObjBranchVersion versionToDelete : elementVersionsToDelete) {
			versionConfigAPI.deleteElementVersionWithRelations(sessionId, versionToDelete, latestElementVersions
					.get(versionToDelete).getElementKind());

		}
	}

	/**
	 * Loads the element version from the branch of the root baseline.
	 * 
	 * @param idToRestore
	 *          the id of the version to restore in the current branch
	 * @param elmId
	 *          the id of element
	 * @param branchId
	 *          the branch id
	 * @param versionToRestore
	 *          the version to restore
	 * @return Found Element Version
	 * @throws ServerInternalErrorException
	 */
	private XmElementVersionPO loadVersionFromBaseBranch(IdObjBranchVersion idToRestore, Long elmId, int branchId,
			int versionToRestore) throws ServerInternalErrorException {
		XmVersionBranchPO branchPO = XmVersionBranchPODao.INSTANCE.find(em, branchId);
		// The element's entry in the root baseline tells which branch holds its versions. Only the
		// branch is swapped; the version number is kept.
		XmVersionPickedElementPO vpElmPO = versionConfigAPI.findVersionPickedElement(sessionId, elmId,
				branchPO.getRootBaselineId(), true);
		if (vpElmPO == null) {
			// The element is not in the root baseline, so the requested version cannot be located.
			throw new ServerInternalErrorException("Version does not exist:", idToRestore.toString(), null);
		}
		return XmElementVersionPODao.INSTANCE.find(em,
				new IdObjBranchVersion(elmId, vpElmPO.getBranchId(), versionToRestore));

	}
}
