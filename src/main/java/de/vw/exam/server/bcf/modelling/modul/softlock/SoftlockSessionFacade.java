package de.vw.exam.server.bcf.modelling.modul.softlock;

import de.vw.exam.server.api.view.SoftlockLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.base.BaseChangeModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bo.authorization.api.local.AuthorizationAPILocal;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.List;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * Facade for the module that acquires, refreshes or releases a lock on
 * modelling element ids for a session and checks the lock status.
 *
 */
@Stateless
@Local(SoftlockLocal.class)
@DeclareRoles("AxisWS")
@RolesAllowed({ "AxisWS" })
@ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class,
		SessionInterceptor.class, LogActivityInterceptor.class })
public class SoftlockSessionFacade extends BaseChangeModelBCF implements
		SoftlockLocal {

	// Set by the container through the setter below and handed to every new assembler.
	private AuthorizationAPILocal authorizationAPI;

	/**
	 * Injects the API to align the lock duration in the softlock with the other
	 * authorization locks.
	 *
	 * @param authorizationAPILocal
	 *            method wrapper for the authorization module
	 */
	@EJB(lookup = "java:global/exam/AuthorizationAPILocal")
	public void setAuthorizationAPILocal(
			AuthorizationAPILocal authorizationAPILocal) {
		authorizationAPI = authorizationAPILocal;
	}

	/**
	 * Acquires and checks the acquired lock status of the locked objects. This
	 * delivers a list of messages showing a lock.
	 *
	 * @param sessionId
	 *            Identifies the current session.
	 * @param elements
	 *            not null, not empty, the ids of the requested elements
	 * @return not null, the lock status of the requested elements
	 */
	@Override
	public List<LockedObjectTO> acquire(String sessionId,
			List<String> elements) {
		// A new assembler per call, because the session id differs per call and this stateless
		// bean must hold no session state between calls.
		LockAssembler assembler = new LockAssembler(sessionId, getHasModelAPI(),
				authorizationAPI);
		// Runs before the assembler touches any lock, so if the check throws, no lock is changed
		// for any of the elements.
		checkVisibility(sessionId, elements);
		return assembler.assembleAcquireLocks(elements);
	}

	/**
	 * Refreshes a lock already acquired and checks the acquired lock status.
	 * This delivers a list of messages showing a lock.
	 *
	 * @param sessionId
	 *            Identifies the current session.
	 * @param elements
	 *            not null, not empty, the ids of the requested elements
	 * @return not null, the lock status of the requested elements
	 */
	@Override
	public List<LockedObjectTO> refresh(String sessionId, List<String> elements) {
		LockAssembler assembler = new LockAssembler(sessionId, getHasModelAPI(),
				authorizationAPI);
		// Same order as in acquire: visibility first, then the lock change.
		checkVisibility(sessionId, elements);
		return assembler.assembleRefreshLocks(elements);
	}

	/**
	 * Checks the current lock status for the elements without changing it. The
	 * result could be used to find out whether a given element is locked. This
	 * delivers a list of messages showing a lock.
	 *
	 * @param sessionId
	 *            Identifies the current session.
	 * @param elements
	 *            not null, not empty, the ids of the requested elements
	 * @return not null, the lock status of the requested elements
	 */
	@Override
	public List<LockedObjectTO> isLocked(String sessionId, List<String> elements) {
		LockAssembler assembler = new LockAssembler(sessionId, getHasModelAPI(),
				authorizationAPI);
		// Checked even though nothing is changed, so lock status is only reported for visible
		// elements.
		checkVisibility(sessionId, elements);
		return assembler.assembleIsLocked(elements);
	}

	/**
	 * Releases and checks the acquired lock status of the locked objects. This
	 * delivers a list of messages showing a lock.
	 *
	 * @param sessionId
	 *            Identifies the current session.
	 * @param elements
	 *            not null, not empty, the ids of the requested elements
	 * @return not null, the lock status of the requested elements
	 */
	@Override
	public List<LockedObjectTO> release(String sessionId, List<String> elements) {
		LockAssembler assembler = new LockAssembler(sessionId, getHasModelAPI(),
				authorizationAPI);
		// Checked before the release, so a failing check leaves every lock in place.
		checkVisibility(sessionId, elements);
		return assembler.assembleReleaseLocks(elements);
	}

	// Parses the ids the same way as the assembler, so the check covers exactly the ids that are
	// then locked.
	private static void checkVisibility(String sessionId, List<String> elements) {
		List<Long> elementIds = IdUtil.xmlAsPOList0(elements);
		// Checks all ids in one call; one invisible id fails the whole request.
		AuthModelHolder.getAuthModel().checkVisible(elementIds);
	}

}
