package de.vw.exam.server.bo.authorization.api;

import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.shared.ws1.basetypes.AuthRole;

import java.util.Collection;
import java.util.Set;

/**
 * Changes of the authorization data of the current model that need a transaction of their own:
 * users, groups and circles, and the soft locks on element branches.
 */
public interface IAuthorizationAPI {

	/**
	 * Creates a user; name is stored lower case, domain upper case.
	 *
	 * @param props the additional properties, may be <code>null</code>
	 * @return the new user
	 */
	XmAuthUserPO createUser(String sessionId, String userName, String userDomain, AdditionalUserProps props,
			String description, Set<AuthRole> roles);

	/**
	 * Stores a changed user, group or circle (its lock version is checked and counted up).
	 *
	 * @return the stored object
	 */
	XmAuthUserGroupOrCirclePO saveAuthorized(String sessionId, XmAuthUserGroupOrCirclePO subject);

	/**
	 * Acquires the soft locks of the current session on the element branches.
	 *
	 * @throws de.vw.exam.server.shared.common.exception.SoftLockException if another session holds
	 *             a lock
	 */
	void aquireLock(String sessionId, Collection<IdObjBranch> branchIds, ParentHierarchy parentHierarchy);

	/**
	 * Extends the soft locks of the current session on the element branches.
	 *
	 * @throws de.vw.exam.server.shared.common.exception.SoftLockException if another session holds
	 *             a lock
	 */
	void refreshLock(String sessionId, Collection<IdObjBranch> branchIds, ParentHierarchy parentHierarchy);

	/**
	 * Releases the soft locks of the current session on the element branches.
	 *
	 * @throws de.vw.exam.server.shared.common.exception.SoftLockException if another session holds
	 *             a lock
	 */
	void releaseLock(String sessionId, Collection<IdObjBranch> branchIds, ParentHierarchy parentHierarchy);
}
