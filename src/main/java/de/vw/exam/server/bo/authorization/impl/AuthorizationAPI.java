/*
 * Stores users, groups and circles with a version check, and manages soft locks on element
 * branches for a session, always through the session's entity manager from VcSupport. The lock
 * methods build an AuthAccess for the session and share checkNotForeign, so a live lock of another
 * user or client process aborts the whole call with a SoftLockException. refreshLock only extends
 * locks the session already holds and hands every other id to aquireLock. aquireLock takes free or
 * expired locks on writable elements and silently skips elements that are not writable.
 */
package de.vw.exam.server.bo.authorization.impl;

import de.vw.exam.server.bo.authorization.api.AdditionalUserProps;
import de.vw.exam.server.bo.authorization.api.local.AuthorizationAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.vc.VcSupport;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.authorization.XmSessionPO;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.po.softlock.devel.SoftLockUtil;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.server.shared.common.ExamServerSharedConstants;
import de.vw.exam.server.shared.common.exception.OptimisticLockingException;
import de.vw.exam.server.shared.common.exception.SoftLockException;
import de.vw.exam.shared.ws1.basetypes.AuthRole;
import de.vw.exam.shared.ws1.basetypes.devel.AuthRoleUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;

/**
 * The authorization API bean: creates and stores users, groups and circles and manages the soft
 * locks of sessions, through the current entity manager of the session.
 */
@Stateless(name = "AuthorizationAPI")
@Local(AuthorizationAPILocal.class)
@EJB(name = "java:global/exam/AuthorizationAPILocal", beanInterface = AuthorizationAPILocal.class, beanName = "AuthorizationAPI")
public class AuthorizationAPI implements AuthorizationAPILocal {

	@Override
	public XmAuthUserPO createUser(final String sessionId, final String userName, final String userDomain,
			final AdditionalUserProps props, final String description, final Set<AuthRole> roles) {
		return new AuthChange(sessionId).createUser(userName, userDomain, props, description, roles);
	}

	@Override
	public XmAuthUserGroupOrCirclePO saveAuthorized(final String sessionId, final XmAuthUserGroupOrCirclePO subject) {
		final EntityManager em = VcSupport.em(sessionId);
		// The stored row is looked up by id to tell a new subject, which is persisted as given,
		// from one that must be merged.
		final XmAuthUserGroupOrCirclePO stored = em.find(XmAuthUserGroupOrCirclePO.class, Integer.valueOf(subject.getId()));
		if (stored == null) {
			em.persist(subject);
			return subject;
		}
		// When the caller passes the managed instance itself, no version comparison is made.
		// Otherwise a different lockv means the row changed since the subject was read, e.g.
		// stored 4 against given 3 fails.
		if (stored != subject && stored.getLockv() != subject.getLockv()) {
			throw new OptimisticLockingException(UserUtil.getFullName(subject));
		}
		final XmAuthUserGroupOrCirclePO merged = em.merge(subject);
		// Only the merged copy gets the raised version; as a short it wraps from 32767 to -32768.
		merged.setLockv((short) (merged.getLockv() + 1));
		if (merged instanceof XmAuthUserPO) {
			// a user holding the role of a system circle or group is its member, as on creation
			final AuthChange change = new AuthChange(sessionId);
			// One map is shared by all roles of the user and handed to every
			// createMissingRelationsForRole call.
			final Map<Integer, XmAuthRelUser2GroupPO> memberships = new HashMap<>();
			for (final AuthRole role : ((XmAuthUserPO) merged).getRoles()) {
				if (AuthRoleUtil.WITH_AFFECTED_SYSTEM_CIRCLE_OR_GROUP.contains(role)) {
					change.createMissingRelationsForRole(merged.getId(), role,
							change.getCircleByName(ExamServerSharedConstants.SYSTEM_CIRCLE_NAMES),
							change.getGroupByName(ExamServerSharedConstants.SYSTEM_GROUP_NAMES), memberships);
				}
			}
		}
		// Flushing writes the merge and any new relations now, so database errors surface inside
		// this call.
		em.flush();
		return merged;
	}

	@Override
	public void aquireLock(final String sessionId, final Collection<IdObjBranch> branchIds,
			final ParentHierarchy parentHierarchy) {
		final AuthAccess access = new AuthAccess(sessionId, parentHierarchy, null);
		final XmSessionPO session = access.getCurrentSession();
		final List<Long> elementIds = elementIds(branchIds);
		// Writability is checked once for all element ids; ids in the returned set are skipped
		// below without error.
		final Set<Long> notWritable = access.isWritable(elementIds);
		final EntityManager em = VcSupport.em(sessionId);
		for (final IdObjBranch id : branchIds) {
			if (notWritable.contains(Long.valueOf(id.getElementId()))) {
				continue;
			}
			XmSoftLockPO lock = em.find(XmSoftLockPO.class, id);
			// This runs before the null test so that a live foreign lock aborts the call. An
			// expired foreign lock passes and is taken over in the else branch.
			checkNotForeign(access, session, lock, id);
			if (lock == null) {
				lock = new XmSoftLockPO();
				lock.setId(new IdObjBranch(id.getElementId(), id.getBranchId()));
				lock.setUserId(session.getUserId());
				lock.setClientProcessUuid(session.getClientProcessUuid());
				// extendedAt is the time base used by SoftLockUtil.isExpired, so setting it now
				// starts a fresh lock period.
				lock.setExtendedAt(System.currentTimeMillis());
				em.persist(lock);
			} else {
				lock.setUserId(session.getUserId());
				lock.setClientProcessUuid(session.getClientProcessUuid());
				lock.setExtendedAt(System.currentTimeMillis());
			}
		}
	}

	@Override
	public void refreshLock(final String sessionId, final Collection<IdObjBranch> branchIds,
			final ParentHierarchy parentHierarchy) {
		final AuthAccess access = new AuthAccess(sessionId, parentHierarchy, null);
		final XmSessionPO session = access.getCurrentSession();
		final EntityManager em = VcSupport.em(sessionId);
		final List<IdObjBranch> toAcquire = new ArrayList<>();
		for (final IdObjBranch id : branchIds) {
			final XmSoftLockPO lock = em.find(XmSoftLockPO.class, id);
			checkNotForeign(access, session, lock, id);
			// Only a lock already held by this user and client process is extended here. Missing
			// locks and expired foreign ones are collected for acquiring.
			if (lock != null && SoftLockUtil.isSoftLockOfUser(lock, session.getClientProcessUuid(), session.getUserId())) {
				lock.setExtendedAt(System.currentTimeMillis());
			} else {
				toAcquire.add(id);
			}
		}
		if (!toAcquire.isEmpty()) {
			// aquireLock checks writability and ownership again, so a refresh can create locks but
			// never takes a live foreign one.
			aquireLock(sessionId, toAcquire, parentHierarchy);
		}
	}

	@Override
	public void releaseLock(final String sessionId, final Collection<IdObjBranch> branchIds,
			final ParentHierarchy parentHierarchy) {
		final AuthAccess access = new AuthAccess(sessionId, parentHierarchy, null);
		final XmSessionPO session = access.getCurrentSession();
		final EntityManager em = VcSupport.em(sessionId);
		for (final IdObjBranch id : branchIds) {
			final XmSoftLockPO lock = em.find(XmSoftLockPO.class, id);
			// A live foreign lock stops the loop, after earlier ids in the collection have already
			// been removed from the persistence context.
			checkNotForeign(access, session, lock, id);
			// Ids without a lock are ignored; expired foreign locks are removed like own ones.
			if (lock != null) {
				em.remove(lock);
			}
		}
	}

	/**
	 * @throws SoftLockException if the lock exists, has not expired and belongs to another user or
	 *             client process
	 */
	private static void checkNotForeign(final AuthAccess access, final XmSessionPO session, final XmSoftLockPO lock,
			final IdObjBranch id) {
		// The element is reported by its xml id, together with the holder name that AuthAccess
		// resolves.
		if (lock != null && !SoftLockUtil.isExpired(lock.getExtendedAt())
				&& !SoftLockUtil.isSoftLockOfUser(lock, session.getClientProcessUuid(), session.getUserId())) {
			throw new SoftLockException(Collections.singleton(IdUtil.asXML(id.getElementId())),
					access.lockHolderName(lock));
		}
	}

	private static List<Long> elementIds(final Collection<IdObjBranch> branchIds) {
		final List<Long> result = new ArrayList<>(branchIds.size());
		for (final IdObjBranch id : branchIds) {
			result.add(Long.valueOf(id.getElementId()));
		}
		return result;
	}
}
