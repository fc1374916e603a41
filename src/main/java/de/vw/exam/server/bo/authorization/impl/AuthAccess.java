/*
 * Answers the authorization questions of one session through the entity manager that VcSupport
 * gives for its session id. It caches the session, user, membership, parents, elements and
 * per-right lookups until clearCaches. A rights check runs through lacking: loadParents resolves
 * all ancestors in rounds (the caller's ParentHierarchy first, else element versions),
 * ancestorsAndSelf builds each chain, and one batched query per right tells which chain elements a
 * membership of the current user holds the right on directly. The is methods return the failing
 * ids, the check methods throw for them, and checkWritable also rejects foreign soft locks. Caches
 * never refresh on their own, so clearCaches must follow any change.
 */
package de.vw.exam.server.bo.authorization.impl;

import de.vw.exam.server.bo.authorization.api.DataAccessAuthorizationException;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.vc.ElementVersions;
import de.vw.exam.server.bo.modelling.modelapi.vc.VcSupport;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.authorization.XmAuthCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthGroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelAdmin2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelDomain2CirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2ElementPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.authorization.XmSessionPO;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.po.softlock.devel.SoftLockUtil;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.types.IdAuthRelation;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.server.shared.common.ExamServerSharedConstants;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.exception.InvalidUserException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.exception.SoftLockException;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.AuthRole;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

/**
 * Read access to the authorization data of the current model for one session: the session and its
 * user, users, groups and circles with their memberships and managers, the user circles of the
 * model domains, the data rights on elements, and soft locks.
 * <p>
 * Data rights (visible, readable, writable, manage) are held by users, groups and circles on
 * elements; a right on an element holds for all elements below it (as the caller's model
 * configuration shows them). A user holds the rights of the groups and circles it belongs to,
 * directly or through a group. Users with the emergency role and the system users hold all data
 * rights. Readable means visible and readable, writable means readable and writable, and for model
 * elements also that the caller's configuration changes the element's model domain (writable
 * picker).
 */
public class AuthAccess {

	/** A session expires this long after its last refresh (14 hours). */
	public static final long SESSION_TIMEOUT_MS = 14L * 60L * 60L * 1000L;

	/** Session id with model. */
	protected final String sessionId;

	/**
	 * Never null, because the constructor substitutes an empty one. loadParents consults it before
	 * the database, so parents the caller put in win over stored versions.
	 */
	private final ParentHierarchy parentHierarchy;

	/** The version configuration API of the caller, may be <code>null</code>. */
	protected final IVersionConfigAPI versionConfigAPI;

	/**
	 * Set only after a successful lookup. Expiry is checked only on that first load, so a session
	 * that expires later is still returned until clearCaches.
	 */
	private XmSessionPO currentSession;

	private XmAuthUserPO currentUser;

	/**
	 * Unmodifiable set of the current user's id and all its groups and circles; callers receive
	 * copies.
	 */
	private Set<Integer> currentMembership;

	/** element id to parent id (null for none), as the caller's configuration shows the element */
	private final Map<Long, Long> parents = new HashMap<>();

	/** element id to element (null for elements that do not exist) */
	private final Map<Long, XmElementPO> elementCache = new HashMap<>();

	/** per right: element id to whether a membership of the current user holds it there directly */
	private final Map<AuthRight, Map<Long, Boolean>> assignedToCurrentUser = new EnumMap<>(AuthRight.class);

	/**
	 * Access for the session, with an empty parent hierarchy.
	 *
	 * @param sessionId session id with model
	 */
	public AuthAccess(final String sessionId) {
		// Without a version configuration API, checkWritable(Set) takes branches from the current
		// element versions instead.
		this(sessionId, new ParentHierarchy(), null);
	}

	/**
	 * @param sessionId session id with model
	 * @param parentHierarchy the parent hierarchy the caller fills (handed out by
	 *            {@link #getParentHierarchy()})
	 * @param versionConfigAPI the version configuration API, may be <code>null</code>
	 */
	public AuthAccess(final String sessionId, final ParentHierarchy parentHierarchy,
			final IVersionConfigAPI versionConfigAPI) {
		this.sessionId = sessionId;
		// A null hierarchy is replaced, so every later use can skip null checks.
		this.parentHierarchy = parentHierarchy != null ? parentHierarchy : new ParentHierarchy();
		this.versionConfigAPI = versionConfigAPI;
	}

	/**
	 * @return the session id with model
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * @return the parent hierarchy of this access
	 */
	public ParentHierarchy getParentHierarchy() {
		// The same object the loader reads, so parents the caller adds after construction are used
		// for elements not yet loaded.
		return parentHierarchy;
	}

	/**
	 * @return the entity manager of the current call
	 */
	protected EntityManager em() {
		// Looked up on every call, so each query uses the manager that VcSupport assigns to the
		// session id at that moment.
		return VcSupport.em(sessionId);
	}

	/**
	 * Forgets everything read so far (after rights or memberships changed).
	 */
	public void clearCaches() {
		// Drops every cache, including the per-right assignments. The caller's parent hierarchy is
		// left as it is.
		currentSession = null;
		currentUser = null;
		currentMembership = null;
		parents.clear();
		elementCache.clear();
		assignedToCurrentUser.clear();
	}

	// ---------------------------------------------------------------------------------------------
	// Session and current user

	/**
	 * @return the session of this access
	 * @throws InvalidUserException if the session does not exist or has expired
	 */
	public XmSessionPO getCurrentSession() {
		// A missing or expired session throws on every call, because only a valid session is
		// cached.
		if (currentSession == null) {
			final XmSessionPO s = em().find(XmSessionPO.class, sessionId);
			if (s == null || isExpired(s)) {
				throw new InvalidUserException("Session " + ModelAndSessionId.getSessionId(sessionId), 'U'); //$NON-NLS-1$
			}
			currentSession = s;
		}
		return currentSession;
	}

	/**
	 * @return whether the session expired (no refresh within {@link #SESSION_TIMEOUT_MS})
	 */
	protected static boolean isExpired(final XmSessionPO session) {
		final Date refreshed = session.getRefreshedTime();
		// A missing refresh time counts as expired. The limit is 50,400,000 ms: a session
		// refreshed at 08:00 is still valid at exactly 22:00 and expired one millisecond later,
		// because the comparison is strict.
		return refreshed == null || refreshed.getTime() + SESSION_TIMEOUT_MS < System.currentTimeMillis();
	}

	/**
	 * @return the user of the session
	 */
	public XmAuthUserPO getCurrentUser() {
		if (currentUser == null) {
			// Goes through the session, so an invalid session throws InvalidUserException before
			// the user is read. The user id is then checked to name a user.
			currentUser = getUser(getCurrentSession().getUserId());
		}
		return currentUser;
	}

	/**
	 * @return the full name of the user of the session
	 */
	public String getCurrentUserFullName() {
		return UserUtil.getFullName(getCurrentUser());
	}

	/**
	 * @param userId a user id
	 * @return the user
	 * @throws InvalidUserException if there is no such user
	 */
	public XmAuthUserPO getUser(final int userId) {
		final XmAuthUserGroupOrCirclePO po = em().find(XmAuthUserGroupOrCirclePO.class, Integer.valueOf(userId));
		// Also rejects ids of groups and circles, since the same find by base type returns them.
		// instanceof is false for a missing entity.
		if (!(po instanceof XmAuthUserPO)) {
			throw new InvalidUserException(String.valueOf(userId), 'U');
		}
		return (XmAuthUserPO) po;
	}

	/**
	 * @param userId a user id
	 * @return the other sessions of the user, the newest login first
	 */
	public List<XmSessionPO> findAllSessionsOfUser(final int userId) {
		// Copied into an ArrayList so that the current session can be removed. The query already
		// orders by login time, newest first.
		final List<XmSessionPO> result = new ArrayList<>(em()
				.createQuery("SELECT S FROM XmSessionPO S WHERE S.userId = :u ORDER BY S.loginTime DESC", //$NON-NLS-1$
						XmSessionPO.class)
				.setParameter("u", Integer.valueOf(userId)).getResultList()); //$NON-NLS-1$
		// Drops the entry whose session id equals the one this access was built with.
		result.removeIf(s -> sessionId.equals(s.getSessionId()));
		return result;
	}

	/**
	 * @return whether the current user holds every data right (emergency user or system user)
	 */
	protected boolean isPrivileged() {
		final XmAuthUserPO user = getCurrentUser();
		// Loads the session and the user first, so it throws for an invalid session. Every rights
		// check that returns early for privileged users depends on this test.
		return user.getRoles().contains(AuthRole.EMERGENCY_USER) || isSystemUserOrGroupOrCircle(user);
	}

	// ---------------------------------------------------------------------------------------------
	// Users, groups, circles

	/**
	 * @param subject a user, group or circle
	 * @return whether it is one of the server's own (a user of the system domain, or one of the
	 *         system groups and circles)
	 */
	public boolean isSystemUserOrGroupOrCircle(final XmAuthUserGroupOrCirclePO subject) {
		if (subject == null) {
			return false;
		}
		if (subject instanceof XmAuthUserPO) {
			// Users are compared by domain, ignoring case; groups and circles by exact name in the
			// fixed name sets.
			return ExamServerSharedConstants.SYSTEM_DOMAIN.equalsIgnoreCase(((XmAuthUserPO) subject).getDomain());
		}
		if (subject instanceof XmAuthGroupPO) {
			return ExamServerSharedConstants.SYSTEM_GROUP_NAMES.contains(subject.getName());
		}
		// Anything that is neither a user nor a group is treated as a circle.
		return ExamServerSharedConstants.SYSTEM_CIRCLE_NAMES.contains(subject.getName());
	}

	/**
	 * @return all users, sorted by name and domain
	 */
	public List<XmAuthUserPO> findAllUsers() {
		// Returned as a new list, so callers may change it without touching the query result.
		return new ArrayList<>(em().createQuery("SELECT U FROM XmAuthUserPO U ORDER BY U.name, U.domain", //$NON-NLS-1$
				XmAuthUserPO.class).getResultList());
	}

	/**
	 * @return all user groups, sorted by name
	 */
	public List<XmAuthGroupPO> findAllGroups() {
		return new ArrayList<>(em().createQuery("SELECT G FROM XmAuthGroupPO G ORDER BY G.name", //$NON-NLS-1$
				XmAuthGroupPO.class).getResultList());
	}

	/**
	 * @return all user circles, sorted by name
	 */
	public List<XmAuthCirclePO> findAllCircles() {
		return new ArrayList<>(em().createQuery("SELECT C FROM XmAuthCirclePO C ORDER BY C.name", //$NON-NLS-1$
				XmAuthCirclePO.class).getResultList());
	}

	/**
	 * @return the groups with the ids (ids of other subjects are left out)
	 */
	public List<XmAuthGroupPO> findGroups(final Collection<Integer> groupIds) {
		final List<XmAuthGroupPO> result = new ArrayList<>();
		// Keeps the order of getAuthorized and drops users, circles and unknown ids.
		for (final XmAuthUserGroupOrCirclePO po : getAuthorized(groupIds).values()) {
			if (po instanceof XmAuthGroupPO) {
				result.add((XmAuthGroupPO) po);
			}
		}
		return result;
	}

	/**
	 * @return the user, group or circle, <code>null</code> if there is none
	 */
	public XmAuthUserGroupOrCirclePO findAuthorized(final Integer subjectId) {
		// A null id yields null without a query.
		return subjectId == null ? null : em().find(XmAuthUserGroupOrCirclePO.class, subjectId);
	}

	/**
	 * @return the user, group or circle
	 * @throws InvalidUserException if there is none
	 */
	public XmAuthUserGroupOrCirclePO getAuthorized(final Integer subjectId) {
		final XmAuthUserGroupOrCirclePO po = findAuthorized(subjectId);
		if (po == null) {
			throw new InvalidUserException(String.valueOf(subjectId), '?');
		}
		return po;
	}

	/**
	 * @return id to user, group or circle, for the existing ones
	 */
	public Map<Integer, XmAuthUserGroupOrCirclePO> getAuthorized(final Collection<Integer> subjectIds) {
		final Map<Integer, XmAuthUserGroupOrCirclePO> result = new LinkedHashMap<>();
		// VcSupport.inParts runs the IN query on parts of the ids and joins the results. The
		// LinkedHashMap keeps the result order, duplicate ids collapse to one entry, and unknown
		// ids are absent.
		for (final XmAuthUserGroupOrCirclePO po : VcSupport.inParts(subjectIds, part -> em()
				.createQuery("SELECT A FROM XmAuthUserGroupOrCirclePO A WHERE A.id IN :ids", //$NON-NLS-1$
						XmAuthUserGroupOrCirclePO.class)
				.setParameter("ids", part).getResultList())) { //$NON-NLS-1$
			result.put(Integer.valueOf(po.getId()), po);
		}
		return result;
	}

	/**
	 * @param name user name
	 * @param domain user domain; <code>null</code> to find the user by its full name (or by its name
	 *            alone)
	 * @return the user, <code>null</code> if there is none
	 */
	public XmAuthUserPO findUserByName(final String name, final String domain) {
		if (name == null) {
			return null;
		}
		// With a domain, the name is lowered and the domain upper-cased on both sides, matching
		// how createUser stores them. Of several hits, the first is taken.
		if (domain != null) {
			final List<XmAuthUserPO> found = em().createQuery(
					"SELECT U FROM XmAuthUserPO U WHERE LOWER(U.name) = :n AND UPPER(U.domain) = :d", XmAuthUserPO.class) //$NON-NLS-1$
					.setParameter("n", name.toLowerCase()).setParameter("d", domain.toUpperCase()).getResultList(); //$NON-NLS-1$ //$NON-NLS-2$
			return found.isEmpty() ? null : found.get(0);
		}
		// Without a domain, an exact full-name match wins at once; otherwise the first user whose
		// plain name matches ignoring case is returned. Since users come sorted by name and
		// domain, two users named tester in domains A and B yield the one in A.
		XmAuthUserPO byName = null;
		for (final XmAuthUserPO user : findAllUsers()) {
			if (name.equals(UserUtil.getFullName(user))) {
				return user;
			}
			if (byName == null && name.equalsIgnoreCase(user.getName())) {
				byName = user;
			}
		}
		return byName;
	}

	/**
	 * @return the circle with the name
	 * @throws InvalidUserException if there is none
	 */
	public XmAuthCirclePO getCircleByName(final String name) {
		final XmAuthCirclePO circle = getCircleByName(Collections.singleton(name)).get(name);
		if (circle == null) {
			throw new InvalidUserException(name, 'C');
		}
		return circle;
	}

	/**
	 * @return name to circle, for the existing ones
	 */
	public Map<String, XmAuthCirclePO> getCircleByName(final Collection<String> names) {
		final Map<String, XmAuthCirclePO> result = new LinkedHashMap<>();
		for (final XmAuthCirclePO c : VcSupport.inParts(names, part -> em()
				.createQuery("SELECT C FROM XmAuthCirclePO C WHERE C.name IN :n", XmAuthCirclePO.class) //$NON-NLS-1$
				.setParameter("n", part).getResultList())) { //$NON-NLS-1$
			// If several circles share a name, the first one returned is kept.
			result.putIfAbsent(c.getName(), c);
		}
		return result;
	}

	/**
	 * @return the group with the name
	 * @throws InvalidUserException if there is none
	 */
	public XmAuthGroupPO getGroupByName(final String name) {
		final XmAuthGroupPO group = getGroupByName(Collections.singleton(name)).get(name);
		if (group == null) {
			throw new InvalidUserException(name, 'G');
		}
		return group;
	}

	/**
	 * @return name to group, for the existing ones
	 */
	public Map<String, XmAuthGroupPO> getGroupByName(final Collection<String> names) {
		final Map<String, XmAuthGroupPO> result = new LinkedHashMap<>();
		for (final XmAuthGroupPO g : VcSupport.inParts(names, part -> em()
				.createQuery("SELECT G FROM XmAuthGroupPO G WHERE G.name IN :n", XmAuthGroupPO.class) //$NON-NLS-1$
				.setParameter("n", part).getResultList())) { //$NON-NLS-1$
			// As for circles, the first group returned for a name is kept.
			result.putIfAbsent(g.getName(), g);
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------------
	// Memberships and managers

	/**
	 * @param subjectId a user or group
	 * @return the subject and all groups and circles it belongs to, directly or through groups
	 */
	public Set<Integer> findMembership(final Integer subjectId) {
		// Breadth-first walk over membership relations, from member (fromId) to group or circle
		// (toId), with one query round per level.
		final Set<Integer> result = new LinkedHashSet<>();
		if (subjectId == null) {
			return result;
		}
		// The subject itself belongs to the result, so its own rights count together with those of
		// its groups.
		result.add(subjectId);
		Collection<Integer> todo = Collections.singleton(subjectId);
		while (!todo.isEmpty()) {
			final List<Integer> next = new ArrayList<>();
			for (final Integer to : VcSupport.inParts(todo, part -> em()
					.createQuery("SELECT R.id.toId FROM XmAuthRelUser2GroupPO R WHERE R.id.fromId IN :ids", Integer.class) //$NON-NLS-1$
					.setParameter("ids", part).getResultList())) { //$NON-NLS-1$
				// Only ids not seen before are followed, so cyclic group memberships end. Example:
				// user 5 in group 10, group 10 in circle 20 and circle 20 in group 10 gives 5, 10,
				// 20 and then stops.
				if (result.add(to)) {
					next.add(to);
				}
			}
			todo = next;
		}
		return result;
	}

	/**
	 * @param includeUser whether the id of the user itself is part of the result
	 * @return the groups and circles the current user belongs to (directly or through groups)
	 */
	public Set<Integer> findMembershipOfCurrentUser(final boolean includeUser) {
		if (currentMembership == null) {
			// Computed once per cache lifetime with the user id included. The includeUser flag is
			// applied to a copy, so the cache keeps the user.
			currentMembership = Collections.unmodifiableSet(findMembership(Integer.valueOf(getCurrentUser().getId())));
		}
		final Set<Integer> result = new LinkedHashSet<>(currentMembership);
		if (!includeUser) {
			result.remove(Integer.valueOf(getCurrentUser().getId()));
		}
		return result;
	}

	/**
	 * @return the groups and circles the current user belongs to
	 */
	public Set<Integer> getGroupAndCirclesCurrent() {
		return findMembershipOfCurrentUser(false);
	}

	/**
	 * @return the groups and circles the current user manages (itself or through a group it
	 *         belongs to)
	 */
	public Set<Integer> getGroupAndCirclesManageable() {
		return getGroupAndCirclesManageable(Integer.valueOf(getCurrentUser().getId()));
	}

	/**
	 * @param userId a user
	 * @return the groups and circles the user manages (itself or through a group it belongs to)
	 */
	public Set<Integer> getGroupAndCirclesManageable(final Integer userId) {
		// Managers include the user and every group or circle it belongs to. Example: user 5 in
		// group 10 plus an administration relation from 10 to 30 make 30 manageable for user 5.
		final Set<Integer> managers = findMembership(userId);
		return new LinkedHashSet<>(VcSupport.inParts(managers, part -> em()
				.createQuery("SELECT R.id.toId FROM XmAuthRelAdmin2GroupPO R WHERE R.id.fromId IN :ids", Integer.class) //$NON-NLS-1$
				.setParameter("ids", part).getResultList())); //$NON-NLS-1$
	}

	/**
	 * @return whether the current user manages the group or circle (emergency and system users
	 *         manage all)
	 */
	public boolean isGroupOrCircleAdmin(final Integer groupOrCircleId) {
		// Privileged users get true before any relation query runs.
		return isPrivileged() || isGroupOrCircleAdmin(Integer.valueOf(getCurrentUser().getId()), groupOrCircleId);
	}

	/**
	 * @return whether the user manages the group or circle (itself or through a group it belongs
	 *         to)
	 */
	public boolean isGroupOrCircleAdmin(final Integer userId, final Integer groupOrCircleId) {
		return getGroupAndCirclesManageable(userId).contains(groupOrCircleId);
	}

	/**
	 * @return the direct members (users and groups) of the group or circle
	 */
	public Set<Integer> findMembers(final Integer groupOrCircleId) {
		return findMembers(Collections.singleton(groupOrCircleId));
	}

	/**
	 * @return the direct members (users and groups) of the groups and circles
	 */
	public Set<Integer> findMembers(final Collection<Integer> groupOrCircleIds) {
		// Only direct members are returned; members of member groups are not expanded.
		return new LinkedHashSet<>(VcSupport.inParts(groupOrCircleIds, part -> em()
				.createQuery("SELECT R.id.fromId FROM XmAuthRelUser2GroupPO R WHERE R.id.toId IN :ids", Integer.class) //$NON-NLS-1$
				.setParameter("ids", part).getResultList())); //$NON-NLS-1$
	}

	/**
	 * @return the users that are direct members of the group or circle, sorted by name
	 */
	public List<XmAuthUserPO> findMemberUsers(final Integer groupOrCircleId) {
		return findMemberUsers(Collections.singleton(groupOrCircleId));
	}

	/**
	 * @return the users that are direct members of one of the groups or circles, sorted by name
	 */
	public List<XmAuthUserPO> findMemberUsers(final Collection<Integer> groupOrCircleIds) {
		final List<XmAuthUserPO> result = new ArrayList<>();
		// Non-user members such as groups are dropped.
		for (final XmAuthUserGroupOrCirclePO po : getAuthorized(findMembers(groupOrCircleIds)).values()) {
			if (po instanceof XmAuthUserPO) {
				result.add((XmAuthUserPO) po);
			}
		}
		// Users without a name sort first instead of failing the comparator.
		result.sort(Comparator.comparing(XmAuthUserPO::getName, Comparator.nullsFirst(Comparator.naturalOrder())));
		return result;
	}

	/**
	 * @return the groups of the circle, sorted by name
	 */
	public List<XmAuthGroupPO> findMemberGroups(final Integer circleId) {
		// Only the groups of the circle are returned; member users are dropped by findGroups.
		final List<XmAuthGroupPO> result = findGroups(findMembers(circleId));
		result.sort(Comparator.comparing(XmAuthGroupPO::getName, Comparator.nullsFirst(Comparator.naturalOrder())));
		return result;
	}

	/**
	 * @return the ids of the users and groups managing the group or circle
	 */
	public List<Integer> findMemberManagers(final Integer groupOrCircleId) {
		// Ordered by id, so the result is stable.
		return new ArrayList<>(em().createQuery(
				"SELECT R.id.fromId FROM XmAuthRelAdmin2GroupPO R WHERE R.id.toId = :id ORDER BY R.id.fromId", Integer.class) //$NON-NLS-1$
				.setParameter("id", groupOrCircleId).getResultList()); //$NON-NLS-1$
	}

	/**
	 * @return the membership of the user or group in the group or circle, <code>null</code> if
	 *         there is none
	 */
	public XmAuthRelUser2GroupPO findAuthorizedRelation(final Integer memberId, final Integer groupOrCircleId) {
		// Null ids yield null instead of building a key.
		if (memberId == null || groupOrCircleId == null) {
			return null;
		}
		// The key order is member first, group or circle second, as in AuthorizationPOFactory.
		return em().find(XmAuthRelUser2GroupPO.class, new IdAuthRelation(memberId.intValue(), groupOrCircleId.intValue()));
	}

	/**
	 * @return the memberships in the group or circle (its members)
	 */
	public Set<XmAuthRelUser2GroupPO> findAuthorizedRelationsFrom(final Integer groupOrCircleId) {
		// Relations ending at the group or circle, that is, its direct members.
		return new LinkedHashSet<>(em().createQuery("SELECT R FROM XmAuthRelUser2GroupPO R WHERE R.id.toId = :id", //$NON-NLS-1$
				XmAuthRelUser2GroupPO.class).setParameter("id", groupOrCircleId).getResultList()); //$NON-NLS-1$
	}

	/**
	 * @return the memberships of the user or group (the groups and circles it belongs to directly)
	 */
	public Set<XmAuthRelUser2GroupPO> findAuthorizedRelationsTo(final Integer memberId) {
		// Relations starting at the member: the groups and circles it is directly in.
		return new LinkedHashSet<>(em().createQuery("SELECT R FROM XmAuthRelUser2GroupPO R WHERE R.id.fromId = :id", //$NON-NLS-1$
				XmAuthRelUser2GroupPO.class).setParameter("id", memberId).getResultList()); //$NON-NLS-1$
	}

	/**
	 * @return the administration relation of the manager to the group or circle, <code>null</code>
	 *         if there is none
	 */
	public XmAuthRelAdmin2GroupPO findAdministrationRelation(final Integer managerId, final Integer groupOrCircleId) {
		if (managerId == null || groupOrCircleId == null) {
			return null;
		}
		// The key order is manager first, then the managed group or circle.
		return em().find(XmAuthRelAdmin2GroupPO.class,
				new IdAuthRelation(managerId.intValue(), groupOrCircleId.intValue()));
	}

	/**
	 * @return the administration relations to the group or circle (its managers)
	 */
	public Set<XmAuthRelAdmin2GroupPO> findAdministrationRelationsFrom(final Integer groupOrCircleId) {
		return new LinkedHashSet<>(em().createQuery("SELECT R FROM XmAuthRelAdmin2GroupPO R WHERE R.id.toId = :id", //$NON-NLS-1$
				XmAuthRelAdmin2GroupPO.class).setParameter("id", groupOrCircleId).getResultList()); //$NON-NLS-1$
	}

	/**
	 * @return the administration relations of the manager (the groups and circles it manages)
	 */
	public Set<XmAuthRelAdmin2GroupPO> findAdministrationRelationsTo(final Integer managerId) {
		return new LinkedHashSet<>(em().createQuery("SELECT R FROM XmAuthRelAdmin2GroupPO R WHERE R.id.fromId = :id", //$NON-NLS-1$
				XmAuthRelAdmin2GroupPO.class).setParameter("id", managerId).getResultList()); //$NON-NLS-1$
	}

	/**
	 * Checks that no other user with the administrator role would be left if the user lost the
	 * role.
	 *
	 * @throws OperationNotPossibleException if the user is the last administrator
	 */
	public void checkLastAdministrator(final XmAuthUserPO user) {
		// A user without the administrator role cannot be the last administrator.
		if (!user.getRoles().contains(AuthRole.ADMIN)) {
			return;
		}
		for (final XmAuthUserPO other : findAllUsers()) {
			// Any other administrator suffices, but system users do not count. So taking the role
			// from the only non-system administrator is refused.
			if (other.getId() != user.getId() && other.getRoles().contains(AuthRole.ADMIN)
					&& !isSystemUserOrGroupOrCircle(other)) {
				return;
			}
		}
		throw new OperationNotPossibleException(RejectedOperation.SAVE, UserUtil.getFullName(user),
				"The user is the last administrator of the model."); //$NON-NLS-1$
	}

	/**
	 * Checks that the current user manages each of the groups and circles.
	 *
	 * @throws OperationNotPossibleException for the first one it does not manage
	 */
	public void checkGroupOrCircleAdmin(final Collection<Integer> groupOrCircleIds) {
		// There is nothing to check for no ids or for privileged users.
		if (groupOrCircleIds == null || groupOrCircleIds.isEmpty() || isPrivileged()) {
			return;
		}
		// Loaded once and reused for all ids. The first unmanaged id throws, named by its full
		// name or, if unknown, by the id.
		final Set<Integer> manageable = getGroupAndCirclesManageable();
		for (final Integer id : groupOrCircleIds) {
			if (!manageable.contains(id)) {
				final XmAuthUserGroupOrCirclePO po = findAuthorized(id);
				throw new OperationNotPossibleException(RejectedOperation.SAVE,
						po == null ? String.valueOf(id) : UserUtil.getFullName(po),
						"You have no manage right on the group or circle."); //$NON-NLS-1$
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Model domains and circles

	/**
	 * @return the model domain of the element, <code>null</code> for elements outside of domains
	 */
	public Long getModelDomain(final Long elementId) {
		// Uses the element cache, so a missing element or a null id gives null.
		final XmElementPO e = element(elementId);
		return e == null ? null : e.getDomainId();
	}

	/**
	 * @return the circle relations of the model domain
	 */
	public List<XmAuthRelDomain2CirclePO> findCirclesOfModelDomain(final Long domainId) {
		// Domain-circle relations store the domain as fromId and the circle as toId.
		return new ArrayList<>(em().createQuery("SELECT R FROM XmAuthRelDomain2CirclePO R WHERE R.id.fromId = :d", //$NON-NLS-1$
				XmAuthRelDomain2CirclePO.class).setParameter("d", domainId).getResultList()); //$NON-NLS-1$
	}

	/**
	 * @return the relations of the circle to the model domains it sees
	 */
	public List<XmAuthRelDomain2CirclePO> findModelDomainsOfCircle(final Integer circleId) {
		return new ArrayList<>(em().createQuery("SELECT R FROM XmAuthRelDomain2CirclePO R WHERE R.id.toId = :c", //$NON-NLS-1$
				XmAuthRelDomain2CirclePO.class).setParameter("c", circleId).getResultList()); //$NON-NLS-1$
	}

	/**
	 * @return the relations of all circles the user or group belongs to, to the model domains
	 */
	public Set<XmAuthRelDomain2CirclePO> findModelDomainsOfUserOrGroup(final Integer subjectId) {
		// The membership contains the subject itself, so a circle id passed here also finds its
		// own domains.
		return new LinkedHashSet<>(VcSupport.inParts(findMembership(subjectId), part -> em()
				.createQuery("SELECT R FROM XmAuthRelDomain2CirclePO R WHERE R.id.toId IN :ids", //$NON-NLS-1$
						XmAuthRelDomain2CirclePO.class)
				.setParameter("ids", part).getResultList())); //$NON-NLS-1$
	}

	// ---------------------------------------------------------------------------------------------
	// Assigned rights

	/**
	 * @return the rights the subjects hold directly on the element
	 */
	public Set<AuthRight> getAssignedRightsAtElement(final Long elementId, final Collection<Integer> subjectIds) {
		final EnumSet<AuthRight> result = EnumSet.noneOf(AuthRight.class);
		// Only rights assigned directly on this element are included; rights inherited from above
		// are not.
		for (final Short r : VcSupport.inParts(subjectIds, part -> em().createQuery(
				"SELECT DISTINCT R.id.rightImpl FROM XmAuthRelUser2ElementPO R WHERE R.id.elementId = :e AND R.id.subjectId IN :s", //$NON-NLS-1$
				Short.class).setParameter("e", elementId).setParameter("s", part).getResultList())) { //$NON-NLS-1$ //$NON-NLS-2$
			// The stored short code is mapped back to the enum.
			result.add(AuthRight.get(r.intValue()));
		}
		return result;
	}

	/**
	 * @return the users, groups and circles holding a right directly on the element
	 */
	public Set<Integer> getUsersGroupsOrCirclesWithAssignedRightsAtElement(final Long elementId) {
		return new LinkedHashSet<>(em().createQuery(
				"SELECT DISTINCT R.id.subjectId FROM XmAuthRelUser2ElementPO R WHERE R.id.elementId = :e", Integer.class) //$NON-NLS-1$
				.setParameter("e", elementId).getResultList()); //$NON-NLS-1$
	}

	/**
	 * @return the rights the user, group or circle holds directly on elements
	 */
	public List<XmAuthRelUser2ElementPO> findAssignedRightsOfUser(final Integer subjectId) {
		return new ArrayList<>(em().createQuery("SELECT R FROM XmAuthRelUser2ElementPO R WHERE R.id.subjectId = :s", //$NON-NLS-1$
				XmAuthRelUser2ElementPO.class).setParameter("s", subjectId).getResultList()); //$NON-NLS-1$
	}

	/**
	 * @return whether one of the subjects holds the right on the element or an element above it
	 */
	public boolean hasRight(final AuthRight right, final Long elementId, final Collection<Integer> subjectIds) {
		// The subject ids are used as given, without expanding memberships and without the
		// privileged shortcut.
		if (elementId == null || subjectIds == null || subjectIds.isEmpty()) {
			return false;
		}
		// The right on any chain element counts, since rights hold for everything below the
		// element that holds them.
		final List<Long> chain = ancestorsAndSelf(elementId);
		final List<Long> holders = VcSupport.inParts(chain, part -> em().createQuery(
				"SELECT R.id.elementId FROM XmAuthRelUser2ElementPO R WHERE R.id.rightImpl = :r AND R.id.elementId IN :e" //$NON-NLS-1$
						+ " AND R.id.subjectId IN :s", //$NON-NLS-1$
				Long.class).setParameter("r", Short.valueOf((short) right.getValue())).setParameter("e", part) //$NON-NLS-1$ //$NON-NLS-2$
				.setParameter("s", new ArrayList<>(subjectIds)).setMaxResults(1).getResultList()); //$NON-NLS-1$
		return !holders.isEmpty();
	}

	// ---------------------------------------------------------------------------------------------
	// Rights of the current user

	/**
	 * @return the subset of the elements the current user lacks one of the rights on
	 */
	protected Set<Long> lacking(final Collection<Long> elementIds, final AuthRight... rights) {
		final Set<Long> result = new LinkedHashSet<>();
		// Privileged users lack nothing, and an empty or null input lacks nothing.
		if (elementIds == null || elementIds.isEmpty() || isPrivileged()) {
			return result;
		}
		// Loads parents for all elements in one pass, so the ancestorsAndSelf calls below find
		// them cached instead of querying per element.
		loadParents(elementIds);
		// Holds all chain elements together, so each right needs only one batched lookup.
		final Set<Long> all = new HashSet<>();
		final Map<Long, List<Long>> chains = new HashMap<>();
		for (final Long id : elementIds) {
			if (id != null) {
				final List<Long> chain = ancestorsAndSelf(id);
				// Keyed by id, so a duplicate input id is checked and reported once.
				chains.put(id, chain);
				all.addAll(chain);
			}
		}
		// Each right is checked on its own along the chain, and an element lacking any one of them
		// is reported. Example: with chain 7, 3, 1, VISIBLE held on 1 and READABLE on 7 make 7
		// readable; if READABLE is held nowhere in the chain, 7 is returned.
		for (final AuthRight right : rights) {
			// Cached per right, so a second check on the same elements runs no query.
			final Map<Long, Boolean> assigned = assignedToCurrentUser(right, all);
			for (final Map.Entry<Long, List<Long>> e : chains.entrySet()) {
				boolean has = false;
				for (final Long c : e.getValue()) {
					if (Boolean.TRUE.equals(assigned.get(c))) {
						has = true;
						break;
					}
				}
				if (!has) {
					result.add(e.getKey());
				}
			}
		}
		// A null id is always reported, so a check on null fails rather than passes. It is added
		// last because the chains skip it.
		for (final Long id : elementIds) {
			if (id == null) {
				result.add(null);
			}
		}
		return result;
	}

	private Map<Long, Boolean> assignedToCurrentUser(final AuthRight right, final Collection<Long> elementIds) {
		// Per-right cache mapping an element id to whether a membership holds that right there
		// directly.
		final Map<Long, Boolean> known = assignedToCurrentUser.computeIfAbsent(right, r -> new HashMap<>());
		final List<Long> unknown = new ArrayList<>();
		for (final Long id : elementIds) {
			if (!known.containsKey(id)) {
				unknown.add(id);
			}
		}
		if (!unknown.isEmpty()) {
			// The subjects are the user plus all its groups and circles.
			final List<Integer> subjects = new ArrayList<>(findMembershipOfCurrentUser(true));
			final Short r = Short.valueOf((short) right.getValue());
			// One batched query per part of the unknown ids, returning the ids where the right is
			// held directly.
			final Set<Long> holding = new HashSet<>(VcSupport.inParts(unknown, part -> em().createQuery(
					"SELECT DISTINCT R.id.elementId FROM XmAuthRelUser2ElementPO R WHERE R.id.rightImpl = :r" //$NON-NLS-1$
							+ " AND R.id.elementId IN :e AND R.id.subjectId IN :s", //$NON-NLS-1$
					Long.class).setParameter("r", r).setParameter("e", part).setParameter("s", subjects) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.getResultList()));
			// Every queried id gets an entry, false when no row came back, so misses are cached
			// too.
			for (final Long id : unknown) {
				known.put(id, Boolean.valueOf(holding.contains(id)));
			}
		}
		// Returns the whole cache for the right; callers look up only the ids they need.
		return known;
	}

	/**
	 * @return the subset of the elements the current user may not see
	 */
	public Set<Long> isVisible(final Collection<Long> elementIds) {
		// Needs only VISIBLE on the element or on an element above it.
		return lacking(elementIds, AuthRight.VISIBLE);
	}

	/**
	 * @return whether the current user may see the element
	 */
	public boolean isVisible(final Long elementId) {
		// A null id counts as not visible.
		return isVisible(Collections.singleton(elementId)).isEmpty();
	}

	/**
	 * @return the subset of the elements the current user may not read
	 */
	public Set<Long> isReadable(final Collection<Long> elementIds) {
		// Readable requires both rights; VISIBLE alone is not enough.
		return lacking(elementIds, AuthRight.VISIBLE, AuthRight.READABLE);
	}

	/**
	 * @return the subset of the elements the current user may not read
	 */
	public Set<Long> hasReadRight(final Collection<Long> elementIds) {
		return isReadable(elementIds);
	}

	/**
	 * @return whether the current user may read the element
	 */
	public boolean hasReadRight(final Long elementId) {
		return isReadable(Collections.singleton(elementId)).isEmpty();
	}

	/**
	 * @return whether the current user may read the element
	 */
	public boolean hasReadRight(final long elementId) {
		return hasReadRight(Long.valueOf(elementId));
	}

	/**
	 * @return whether the current user holds the write right on the element (regardless of the
	 *         configuration)
	 */
	public boolean hasWriteRight(final Long elementId) {
		// Checks the WRITABLE right alone: neither VISIBLE, READABLE nor the configuration is
		// required here.
		return lacking(Collections.singleton(elementId), AuthRight.WRITABLE).isEmpty();
	}

	/**
	 * @return whether the current user holds the manage right on the element
	 */
	public boolean hasManageRight(final Long elementId) {
		// The manage right is the ADMIN constant.
		return lacking(Collections.singleton(elementId), AuthRight.ADMIN).isEmpty();
	}

	/**
	 * @return whether the current user may manage the element
	 */
	public boolean isManagable(final Long elementId) {
		return hasManageRight(elementId);
	}

	/**
	 * @return the subset of the elements the current user may not change (rights, or the
	 *         configuration does not change the element's model domain)
	 */
	public Set<Long> isWritable(final Collection<Long> elementIds) {
		// First the three rights are checked; then, only when ElementVersions reports current
		// pickers, the configuration is checked for each id that passed.
		final Set<Long> result = lacking(elementIds, AuthRight.VISIBLE, AuthRight.READABLE, AuthRight.WRITABLE);
		if (elementIds != null && ElementVersions.hasCurrentPickers()) {
			for (final Long id : elementIds) {
				// Null ids are already in the result from lacking and are skipped here.
				if (id != null && !result.contains(id) && !isConfigurationWritable(id)) {
					result.add(id);
				}
			}
		}
		return result;
	}

	/**
	 * @return whether the current user may change the element
	 */
	public boolean isWritable(final Long elementId) {
		// A null id is never writable.
		return isWritable(Collections.singleton(elementId)).isEmpty();
	}

	/**
	 * @return whether the caller's configuration changes the element (model elements only; version
	 *         configurations and pickers are not picked)
	 */
	private boolean isConfigurationWritable(final Long elementId) {
		final XmElementPO e = element(elementId);
		// A missing element never counts as writable.
		if (e == null) {
			return false;
		}
		final ElementKind kind = e.getElementKind();
		// Version configurations and pickers pass without a picker check.
		if (kind == ElementKind.VERSION_CONFIG || kind == ElementKind.VERSION_PICKER) {
			return true;
		}
		// Other elements depend on whether the caller's picker for the element's domain is
		// writable.
		return CallerContext.isVersionPickerForDomainWritable(e.getDomainId());
	}

	/**
	 * @throws DataAccessAuthorizationException if the current user may not see the element
	 */
	public void checkVisible(final Long elementId) {
		checkVisible(Collections.singleton(elementId));
	}

	/**
	 * @throws DataAccessAuthorizationException if the current user may not see one of the elements
	 */
	public void checkVisible(final Collection<Long> elementIds) {
		check(AuthRight.VISIBLE, isVisible(elementIds));
	}

	/**
	 * @throws DataAccessAuthorizationException if the current user may not read one of the
	 *             elements
	 */
	public void checkReadable(final Collection<Long> elementIds) {
		// Reported under READABLE even when the element also lacks VISIBLE.
		check(AuthRight.READABLE, isReadable(elementIds));
	}

	/**
	 * @throws DataAccessAuthorizationException if the current user may not manage the element
	 */
	public void checkManagable(final Long elementId) {
		checkManagable(Collections.singleton(elementId));
	}

	/**
	 * @throws DataAccessAuthorizationException if the current user may not manage one of the
	 *             elements
	 */
	public void checkManagable(final Collection<Long> elementIds) {
		check(AuthRight.ADMIN, lacking(elementIds, AuthRight.ADMIN));
	}

	/**
	 * Checks rights and configuration, and that no other session holds a soft lock.
	 *
	 * @throws DataAccessAuthorizationException if the current user may not change one of the
	 *             elements
	 * @throws SoftLockException if another session holds a lock
	 */
	public void checkWritable(final Set<Long> elementIds) {
		// Rights and configuration are checked first, so soft locks are only looked up when the
		// user may change every element.
		checkWritableWithoutSoftLock(elementIds);
		final List<IdObjBranch> branches = new ArrayList<>();
		// The branches come from the version configuration API when present. Otherwise they come
		// from each element's current version, and an element without such a version adds no
		// branch and so no lock check.
		if (versionConfigAPI != null) {
			branches.addAll(versionConfigAPI.getIdObjBranch(sessionId, elementIds));
		} else {
			for (final Map.Entry<Long, XmElementVersionPO> e : ElementVersions
					.currentVersions(em(), elementIds, true).entrySet()) {
				// The branch of the element's current version, keyed by its element id.
				branches.add(new IdObjBranch(e.getKey().longValue(), e.getValue().getId().getBranchId()));
			}
		}
		// Locks of the same user in other client processes are accepted here.
		checkSoftLocks(branches, true);
	}

	/**
	 * Checks rights and configuration, and that no other session holds a soft lock on the element
	 * branches.
	 *
	 * @param sameClientAllowed whether locks of the same user in another client process are
	 *            accepted
	 */
	public void checkWritable(final Collection<IdObjBranch> branchIds, final boolean sameClientAllowed) {
		// Element ids are taken from the branch ids for the rights check; the locks are then
		// checked on exactly the given branches.
		final Set<Long> ids = new LinkedHashSet<>();
		for (final IdObjBranch b : branchIds) {
			ids.add(Long.valueOf(b.getElementId()));
		}
		checkWritableWithoutSoftLock(ids);
		checkSoftLocks(branchIds, sameClientAllowed);
	}

	/**
	 * @throws DataAccessAuthorizationException if the current user may not change one of the
	 *             elements
	 */
	public void checkWritableWithoutSoftLock(final Collection<Long> elementIds) {
		// Failures are reported as WRITABLE even when VISIBLE or READABLE is what is missing.
		check(AuthRight.WRITABLE, isWritable(elementIds));
	}

	/**
	 * Checks the data rights only, not the caller's configuration (the model writer checks that
	 * on its own).
	 *
	 * @throws DataAccessAuthorizationException if the current user lacks a right to change one of
	 *             the elements
	 */
	public void checkWriteRights(final Collection<Long> elementIds) {
		// Same three rights as isWritable, but without the picker check.
		check(AuthRight.WRITABLE, lacking(elementIds, AuthRight.VISIBLE, AuthRight.READABLE, AuthRight.WRITABLE));
	}

	/**
	 * Turns the failing ids into XML form, keeping null as a null entry, and throws one exception
	 * naming all of them.
	 */
	private static void check(final AuthRight right, final Set<Long> failed) {
		if (!failed.isEmpty()) {
			final List<String> ids = new ArrayList<>(failed.size());
			for (final Long id : failed) {
				ids.add(id == null ? null : IdUtil.asXML(id));
			}
			throw new DataAccessAuthorizationException(right, ids);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Soft locks

	/**
	 * @return element id to its soft lock on the branch, only for the given elements whose branch
	 *         is locked
	 */
	public Map<Long, XmSoftLockPO> findSoftLock(final Collection<IdObjBranch> branchIds) {
		final Map<Long, XmSoftLockPO> result = new LinkedHashMap<>();
		// A null collection gives an empty map without a query.
		if (branchIds == null) {
			return result;
		}
		final Set<Long> elementIds = new LinkedHashSet<>();
		for (final IdObjBranch b : branchIds) {
			elementIds.add(Long.valueOf(b.getElementId()));
		}
		// A set of the requested branches makes the test per lock a hash lookup.
		final Set<IdObjBranch> wanted = new HashSet<>(branchIds);
		// Locks are queried by element id, which also returns locks on other branches.
		for (final XmSoftLockPO lock : VcSupport.inParts(elementIds, part -> em()
				.createQuery("SELECT L FROM XmSoftLockPO L WHERE L.id.elementId IN :ids", XmSoftLockPO.class) //$NON-NLS-1$
				.setParameter("ids", part).getResultList())) { //$NON-NLS-1$
			// Only locks whose id equals a requested branch id stay. If two branches of one
			// element are both locked, the later one replaces the earlier in the map.
			if (wanted.contains(lock.getId())) {
				result.put(Long.valueOf(lock.getId().getElementId()), lock);
			}
		}
		return result;
	}

	/**
	 * Checks that no other user or client process holds one of the (unexpired) soft locks, and
	 * removes the expired locks from the map: what stays are the locks the given client process
	 * of the given user holds.
	 *
	 * @param softLocks element id to its lock, see {@link #findSoftLock(Collection)}
	 * @param clientUuid the client process that may hold the locks
	 * @param userId the user that may hold the locks
	 * @param names element id to its name, for the message
	 * @throws SoftLockException naming the locked elements and the holder of the first lock
	 */
	public void filterSoftLocks(final Map<Long, XmSoftLockPO> softLocks, final String clientUuid, final int userId,
			final Map<Long, IFullNameFetcher> names) {
		// Changes the caller's map: expired locks are removed from it before any check.
		softLocks.values().removeIf(lock -> SoftLockUtil.isExpired(lock.getExtendedAt()));
		final List<String> locked = new ArrayList<>();
		XmSoftLockPO first = null;
		for (final Map.Entry<Long, XmSoftLockPO> e : softLocks.entrySet()) {
			final XmSoftLockPO lock = e.getValue();
			// Locks of this client process and user, as SoftLockUtil decides, are neither reported
			// nor blocking.
			if (SoftLockUtil.isSoftLockOfUser(lock, clientUuid, userId)) {
				continue;
			}
			// The first foreign lock in map order names the holder in the message.
			if (first == null) {
				first = lock;
			}
			final IFullNameFetcher name = names == null ? null : names.get(e.getKey());
			// Without a name fetcher for the element, the XML id is shown.
			locked.add(name != null ? name.fullName() : IdUtil.asXML(e.getKey()));
		}
		if (first != null) {
			throw new SoftLockException(locked, lockHolderName(first));
		}
	}

	private void checkSoftLocks(final Collection<IdObjBranch> branchIds, final boolean sameClientAllowed) {
		// Throws for an invalid session before any lock is read.
		final XmSessionPO session = getCurrentSession();
		final Map<Long, XmSoftLockPO> locks = findSoftLock(branchIds);
		if (sameClientAllowed) {
			// When the same client is allowed, every lock of this user is dropped first, whatever
			// its client process.
			locks.values().removeIf(lock -> lock.getUserId() == session.getUserId());
		}
		// No names are passed, so the exception lists XML ids.
		filterSoftLocks(locks, session.getClientProcessUuid(), session.getUserId(), null);
	}

	/**
	 * @return the full name of the user holding the lock
	 */
	protected String lockHolderName(final XmSoftLockPO lock) {
		final XmAuthUserGroupOrCirclePO holder = findAuthorized(Integer.valueOf(lock.getUserId()));
		// An unknown holder is shown by its numeric id.
		return holder == null ? String.valueOf(lock.getUserId()) : UserUtil.getFullName(holder);
	}

	// ---------------------------------------------------------------------------------------------
	// Element hierarchy

	/**
	 * @return the element, <code>null</code> if it does not exist
	 */
	protected XmElementPO element(final Long elementId) {
		if (elementId == null) {
			return null;
		}
		// Checked with containsKey because a missing element is cached as null, so it is not
		// looked up again.
		if (!elementCache.containsKey(elementId)) {
			elementCache.put(elementId, em().find(XmElementPO.class, elementId));
		}
		return elementCache.get(elementId);
	}

	/**
	 * @return the element and the elements above it, nearest first
	 */
	protected List<Long> ancestorsAndSelf(final Long elementId) {
		// Makes sure every ancestor's parent is in the parents map before walking it.
		loadParents(Collections.singleton(elementId));
		final List<Long> chain = new ArrayList<>();
		final Set<Long> seen = new HashSet<>();
		Long id = elementId;
		// The seen set stops the walk on a cycle. Example: parents 7 to 3 and 3 to 1 give 7, 3, 1;
		// if 1 pointed back to 7, the walk would still end after 1.
		while (id != null && seen.add(id)) {
			chain.add(id);
			id = parents.get(id);
		}
		return chain;
	}

	/**
	 * Determines the parents of the elements and of all elements above them: the parent of the
	 * version the caller's configuration shows (else of the newest version); an element without
	 * versions (a picker) lies below its model domain.
	 */
	protected void loadParents(final Collection<Long> elementIds) {
		// Only ids without a known parent are loaded; null ids are skipped.
		Set<Long> todo = new HashSet<>();
		for (final Long id : elementIds) {
			if (id != null && !parents.containsKey(id)) {
				todo.add(id);
			}
		}
		// Each round resolves one level and queues newly found parents, until all ancestors are
		// known.
		while (!todo.isEmpty()) {
			final Set<Long> next = new HashSet<>();
			final Set<Long> unknown = new HashSet<>();
			for (final Long id : todo) {
				// the caller's hierarchy knows the parents as its view shows them
				if (parentHierarchy.contains(id)) {
					putParent(id, parentHierarchy.getParentId(id), next);
				} else {
					unknown.add(id);
				}
			}
			if (!unknown.isEmpty()) {
				final EntityManager em = em();
				// Unknown ids are loaded in batches: the elements and their current versions,
				// through the same versions lookup that checkWritable uses.
				final Map<Long, XmElementPO> elements = ElementVersions.elements(em, unknown);
				final Map<Long, XmElementVersionPO> versions = ElementVersions.currentVersions(em, unknown, true);
				for (final Long id : unknown) {
					final XmElementPO e = elements.get(id);
					// Fills the element cache as a side effect, including null for missing
					// elements.
					elementCache.put(id, e);
					Long parent = null;
					final XmElementVersionPO v = versions.get(id);
					if (v != null) {
						// A version's parent wins. Only without a version does the element hang
						// below its model domain, except a domain element itself, which gets no
						// parent.
						parent = v.getParentId();
					} else if (e != null && e.getDomainId() != null && e.getDomainId().longValue() != e.getId()) {
						parent = e.getDomainId();
					}
					putParent(id, parent, next);
				}
			}
			todo = next;
		}
	}

	private void putParent(final Long id, final Long parent, final Set<Long> next) {
		// A null id, an id that IdUtil treats as null, or a self reference makes the element a
		// root.
		final Long realParent = parent == null || IdUtil.isNull(parent) || parent.equals(id) ? null : parent;
		// Root elements are stored with null, so their parent is not looked up again.
		parents.put(id, realParent);
		// A parent is queued only if its own parent is still unknown, so shared ancestors are
		// resolved once.
		if (realParent != null && !parents.containsKey(realParent)) {
			next.add(realParent);
		}
	}
}
