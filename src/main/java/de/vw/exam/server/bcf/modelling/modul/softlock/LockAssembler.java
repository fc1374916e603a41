package de.vw.exam.server.bcf.modelling.modul.softlock;

import de.vw.exam.server.bcf.modelling.authorization.AuthModel;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bo.authorization.api.IAuthorizationAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.server.shared.common.exception.SoftLockException;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Collection of methods to assemble multiple lock transfer objects for
 * modelling elements and the corresponding methods to change the lock status of
 * several modelling element ids.
 *
 */
public class LockAssembler extends LockedObjectTOAssembler {

	/**
	 * Performs every acquire, refresh and release; the session id and model access come from the
	 * superclass.
	 */
	private final IAuthorizationAPI authorizationAPI;

	/**
	 * Creates an assembler to acquire, refresh, release and check the lock
	 * status for a set of modelling element ids.
	 *
	 * @param sessionId
	 *            identifies the current session
	 * @param hasModelAPI
	 *            method wrapper to get model elements
	 * @param authAPI
	 *            allows to align the lock duration with the other authorization
	 *            locks
	 */
	public LockAssembler(String sessionId, HasModelAPI hasModelAPI,
			IAuthorizationAPI authAPI) {
		super(sessionId, hasModelAPI);
		authorizationAPI = authAPI;
	}

	/**
	 * Acquires a non blocking soft lock for each requested modelling element
	 * and delivers the corresponding messages. If a module can not be locked
	 * because of lock contention, nothing will happen.
	 *
	 * @param elements
	 *            not null, xml ids of the modelling elements to lock
	 * @return not null, the messages for all requested modelling ids
	 */
	public List<LockedObjectTO> assembleAcquireLocks(List<String> elements) {
		// Parsed once, so the lock loop and the element lookup below use the same id list.
		List<Long> ids = IdUtil.xmlAsPOList0(elements);
		ParentHierarchy parentHierarchy = AuthModelHolder.getAuthAccess()
				.getParentHierarchy();
		AuthModel authModel = AuthModelHolder.getAuthModel();

		// Each id is locked in its own call with a singleton set, so a SoftLockException for one
		// id still lets the remaining ids be processed. One batch call would lose every id on a
		// single contention.
		for (Long id : ids) {
			try {
				Collection<IdObjBranch> branchIds = authModel
						.getIdObjBranch(Collections.singleton(id));
				// A failed acquire is swallowed here and reported only through the lock status
				// built below.
				authorizationAPI.aquireLock(sessionId, branchIds,
						parentHierarchy);
			} catch (SoftLockException e) {
				// nothing to do at the moment, the problem will become visible
				// in the check
			}
		}

		// Loaded after the loop so the returned status reflects the locks just changed, including
		// those that failed.
		Map<Long, IElement> iPoMap = modelAPI.getElementsById(ids,
				ElementKindUtil.ELEMENT_ALL_PERSISTENT, true);
		// The original xml ids are passed, so the result has an entry for every requested id, even
		// one that could not be resolved or locked.
		return assembleLockedObjects(elements, iPoMap, true);
	}

	/**
	 * Refreshes the non blocking soft lock for each requested modelling
	 * element and delivers the corresponding messages. If a lock can not be
	 * refreshed, nothing will happen.
	 *
	 * @param elements
	 *            not null, xml ids of the modelling elements to refresh
	 * @return not null, the messages for all requested modelling ids
	 */
	public List<LockedObjectTO> assembleRefreshLocks(List<String> elements) {
		List<Long> ids = IdUtil.xmlAsPOList0(elements);
		ParentHierarchy parentHierarchy = AuthModelHolder.getAuthAccess()
				.getParentHierarchy();
		AuthModel authModel = AuthModelHolder.getAuthModel();

		for (Long id : ids) {
			try {
				// Same per-id isolation as in acquire: one failed refresh does not stop the
				// others.
				Collection<IdObjBranch> branchIds = authModel
						.getIdObjBranch(Collections.singleton(id));
				authorizationAPI.refreshLock(sessionId, branchIds,
						parentHierarchy);
			} catch (SoftLockException e) {
				// nothing to do at the moment, the problem will become visible
				// in the check
			}
		}

		// Read after refreshing, so the messages show the refreshed state.
		Map<Long, IElement> iPoMap = modelAPI.getElementsById(ids,
				ElementKindUtil.ELEMENT_ALL_PERSISTENT, true);
		return assembleLockedObjects(elements, iPoMap, true);
	}

	/**
	 * Gets the messages for the requested modelling elements ids.
	 *
	 * @param elements
	 *            not null, multiple xml ids of the modelling elements to check
	 * @return not null, the messages for the requested modelling ids
	 */
	public List<LockedObjectTO> assembleIsLocked(List<String> elements) {
		List<Long> ids = IdUtil.xmlAsPOList0(elements);
		// No lock call here; this only reads the current status and never changes it.
		Map<Long, IElement> iPoMap = modelAPI.getElementsById(ids,
				ElementKindUtil.ELEMENT_ALL_PERSISTENT, true);
		return assembleLockedObjects(elements, iPoMap, true);
	}

	/**
	 * Releases an acquired non blocking soft lock for each requested modelling
	 * element and delivers the corresponding messages. If a lock can not be
	 * released, nothing will happen.
	 *
	 * @param elements
	 *            not null, xml ids of the modelling elements to release
	 * @return not null, the messages for all requested modelling ids
	 */
	public List<LockedObjectTO> assembleReleaseLocks(List<String> elements) {
		List<Long> ids = IdUtil.xmlAsPOList0(elements);
		ParentHierarchy parentHierarchy = AuthModelHolder.getAuthAccess()
				.getParentHierarchy();
		AuthModel authModel = AuthModelHolder.getAuthModel();

		for (Long id : ids) {
			try {
				// Per-id release, so an id whose lock cannot be released does not block the
				// remaining ids.
				Collection<IdObjBranch> branchIds = authModel
						.getIdObjBranch(Collections.singleton(id));
				authorizationAPI.releaseLock(sessionId, branchIds,
						parentHierarchy);
			} catch (SoftLockException e) {
				// nothing to do at the moment, the problem will become visible
				// in the check
			}
		}

		Map<Long, IElement> iPoMap = modelAPI.getElementsById(ids,
				ElementKindUtil.ELEMENT_ALL_PERSISTENT, true);
		return assembleLockedObjects(elements, iPoMap, true);
	}
}
