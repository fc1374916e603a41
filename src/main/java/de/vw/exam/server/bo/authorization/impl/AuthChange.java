/*
 * Writes the authorization data of the current model for one session, on top of the lookups
 * inherited from AuthAccess: session rows, users, groups and circles, their membership and manager
 * relations, the links between circles and model domains, and element rights. Each write goes
 * through the shared EntityManager from em(). Most writes that touch sessions, relations or rights
 * are followed by clearCaches(). Users, groups and circles all draw their ids from one generator,
 * so relations can refer to any of them by a bare int. After a change, checkDomainRights and
 * checkHiddenRootRights fail with OperationNotPossibleException when a model domain or the root
 * package would be left without the needed rights.
 */
package de.vw.exam.server.bo.authorization.impl;

import de.vw.exam.server.bo.authorization.IAuthChange;
import de.vw.exam.server.bo.authorization.api.AdditionalUserProps;
import de.vw.exam.server.bo.authorization.create.AuthorizationPOFactory;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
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
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.types.IdDomainCircleRelation;
import de.vw.exam.server.data.design.po.types.IdUserElementRelation;
import de.vw.exam.server.data.design.po.types.XmUserState;
import de.vw.exam.server.data.design.util.IdGeneratorSharedUtil;
import de.vw.exam.server.shared.common.ExamServerSharedConstants;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.SyslogCode;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.AuthRole;
import de.vw.exam.shared.ws1.basetypes.devel.AuthRoleUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityManager;

/**
 * Changes of the authorization data of the current model for one session: sessions (create,
 * refresh, logout), users, groups and circles with their memberships and managers, the user
 * circles of the model domains, data rights on elements, soft locks of users; and the checks that
 * the rules of the rights still hold after a change.
 */
public class AuthChange extends AuthAccess implements IAuthChange {

	/**
	 * Changes for the session, with an empty parent hierarchy.
	 *
	 * @param sessionId session id with model
	 */
	public AuthChange(final String sessionId) {
		super(sessionId);
	}

	/**
	 * @param sessionId session id with model
	 * @param parentHierarchy the parent hierarchy of the caller
	 * @param versionConfigAPI the version configuration API, may be <code>null</code>
	 */
	public AuthChange(final String sessionId, final ParentHierarchy parentHierarchy,
			final IVersionConfigAPI versionConfigAPI) {
		super(sessionId, parentHierarchy, versionConfigAPI);
	}

	/**
	 * @return a new random session id (without model)
	 */
	public static String createSessionId() {
		// A random UUID string has 36 characters including four hyphens, so removing them leaves
		// 32 hex characters.
		return UUID.randomUUID().toString().replace("-", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Writes all changes to the database.
	 */
	public void flush() {
		em().flush();
	}

	// ---------------------------------------------------------------------------------------------
	// Sessions

	/**
	 * Creates the session of this access (its id is the session id with model) and removes the
	 * expired sessions of the model.
	 *
	 * @param locale locale of the client
	 * @param clientUuid id of the client process
	 * @param userId the logged in user
	 * @return the new session
	 */
	public XmSessionPO createSession(final String locale, final String clientUuid, final int userId) {
		final EntityManager em = em();
		// Expired sessions of every user are removed before the lookup below, so an expired row
		// with this id is gone and gets recreated with a fresh login time instead of being
		// extended.
		em.createQuery("DELETE FROM XmSessionPO S WHERE S.refreshedTime < :t") //$NON-NLS-1$
				.setParameter("t", new Date(System.currentTimeMillis() - SESSION_TIMEOUT_MS)).executeUpdate(); //$NON-NLS-1$
		XmSessionPO session = em.find(XmSessionPO.class, sessionId);
		final Date now = new Date();
		// A new session starts with login time equal to refreshed time; an existing one only gets
		// its refreshed time moved, and its user, client, locale and configuration stay as stored.
		if (session == null) {
			session = new XmSessionPO();
			session.setSessionId(sessionId);
			session.setLoginTime(now);
			session.setRefreshedTime(now);
			session.setUserId(userId);
			session.setClientProcessUuid(clientUuid);
			session.setLocale(locale);
			session.setConfigId(CallerContext.getCurrentModelConfigurationId());
			em.persist(session);
		} else {
			session.setRefreshedTime(now);
		}
		clearCaches();
		return session;
	}

	/**
	 * Extends the session of this access.
	 *
	 * @return the session
	 * @throws de.vw.exam.server.shared.common.exception.InvalidUserException if it does not exist
	 *             or has expired
	 */
	public XmSessionPO refreshCurrentSession() {
		// Fails through getCurrentSession when the session is missing or expired, so a dead
		// session is never revived here.
		final XmSessionPO session = getCurrentSession();
		session.setRefreshedTime(new Date());
		return session;
	}

	/**
	 * Ends the session of this access.
	 */
	public void logoutCurrentSession() {
		// A session that is already gone, for example removed by the expiry delete in
		// createSession, is skipped without error.
		final XmSessionPO session = em().find(XmSessionPO.class, sessionId);
		if (session != null) {
			em().remove(session);
		}
		clearCaches();
	}

	/**
	 * Ends all sessions of the user.
	 */
	public void deleteAllSessions(final Integer userId) {
		em().createQuery("DELETE FROM XmSessionPO S WHERE S.userId = :u").setParameter("u", userId).executeUpdate(); //$NON-NLS-1$ //$NON-NLS-2$
		clearCaches();
	}

	/**
	 * Removes all soft locks of the user.
	 */
	public void deleteAllSoftLocks(final Integer userId) {
		em().createQuery("DELETE FROM XmSoftLockPO L WHERE L.userId = :u").setParameter("u", userId).executeUpdate(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// ---------------------------------------------------------------------------------------------
	// Users, groups, circles

	/**
	 * Creates a user (name lower case, domain upper case) who belongs to the circle of all users.
	 *
	 * @param props additional properties, may be <code>null</code>
	 * @return the new user
	 */
	public XmAuthUserPO createUser(final String name, final String domain, final AdditionalUserProps props,
			final String description, final Set<AuthRole> roles) {
		// A blank name such as "   " is rejected before an id is drawn, so no id is used up.
		if (name == null || name.trim().isEmpty()) {
			throw new IllegalParameterException(RejectedOperation.CREATE, "A user needs a name"); //$NON-NLS-1$
		}
		final EntityManager em = em();
		final XmAuthUserPO user = new XmAuthUserPO();
		user.setId(nextSubjectId());
		// Names are stored trimmed and lower case, and domains trimmed and upper case, both with
		// Locale.ROOT so the result does not depend on the server locale; " Alice " becomes
		// "alice" and " ab" becomes "AB".
		user.setName(name.trim().toLowerCase(Locale.ROOT));
		user.setDomain(domain == null ? null : domain.trim().toUpperCase(Locale.ROOT));
		user.setDescription(description);
		if (props != null) {
			user.setForeName(props.getFirstname());
			user.setLastName(props.getLastname());
			user.setEmail(props.getMail());
			user.setDepartment(props.getDepartment());
			user.setCompany(props.getCompany());
		}
		// The roles are copied into a fresh EnumSet, so null gives an empty role set.
		final EnumSet<AuthRole> roleSet = EnumSet.noneOf(AuthRole.class);
		if (roles != null) {
			roleSet.addAll(roles);
		}
		user.setRoles(roleSet);
		user.setState(XmUserState.ACTIVE);
		em.persist(user);
		// Without a circle of that name the user is created with no membership in it.
		final Map<String, XmAuthCirclePO> everyone = getCircleByName(
				java.util.Collections.singleton(ExamServerSharedConstants.CIRCLE_EVERYONE));
		final XmAuthCirclePO circle = everyone.get(ExamServerSharedConstants.CIRCLE_EVERYONE);
		// Seeded with the membership just made, so createMissingRelationsForRole does not persist
		// a second relation to the same circle.
		final Map<Integer, XmAuthRelUser2GroupPO> memberships = new HashMap<>();
		if (circle != null) {
			final XmAuthRelUser2GroupPO rel = AuthorizationPOFactory.createXmAuthRelUser2GroupPO(user.getId(),
					circle.getId());
			em.persist(rel);
			memberships.put(Integer.valueOf(circle.getId()), rel);
		}
		// roles that make their users members of a system circle or group
		for (final AuthRole role : roleSet) {
			// Only roles in WITH_AFFECTED_SYSTEM_CIRCLE_OR_GROUP lead to memberships. The system
			// circles and groups are looked up again for each such role.
			if (AuthRoleUtil.WITH_AFFECTED_SYSTEM_CIRCLE_OR_GROUP.contains(role)) {
				createMissingRelationsForRole(user.getId(), role,
						getCircleByName(ExamServerSharedConstants.SYSTEM_CIRCLE_NAMES),
						getGroupByName(ExamServerSharedConstants.SYSTEM_GROUP_NAMES), memberships);
			}
		}
		return user;
	}

	/**
	 * Creates a user group in the circle.
	 *
	 * @return the new group
	 */
	public XmAuthGroupPO createGroup(final String name, final String description, final int circleId) {
		// An unknown id yields null and a group id yields a group; both fail the instanceof test
		// and the create is rejected.
		final XmAuthUserGroupOrCirclePO circle = findAuthorized(Integer.valueOf(circleId));
		if (!(circle instanceof XmAuthCirclePO)) {
			throw new IllegalParameterException(RejectedOperation.CREATE, "A user group must belong to a user circle", //$NON-NLS-1$
					name);
		}
		final XmAuthGroupPO group = new XmAuthGroupPO();
		group.setId(nextSubjectId());
		group.setName(name);
		group.setDescription(description);
		group.setCircleId(Integer.valueOf(circleId));
		em().persist(group);
		// Also stores the group itself as a member of its circle, so the group appears in the same
		// relation table as users.
		em().persist(AuthorizationPOFactory.createXmAuthRelUser2GroupPO(group.getId(), circleId));
		ExamLogger.syslogInfo(SyslogCode.MODIFY_GROUP, "CREATED group %s in circle %s by %s", name, circle.getName(), //$NON-NLS-1$
				getCurrentUserFullName());
		return group;
	}

	/**
	 * Creates a user circle.
	 *
	 * @return the new circle
	 */
	public XmAuthCirclePO createCircle(final String name, final String description) {
		final XmAuthCirclePO circle = new XmAuthCirclePO();
		circle.setId(nextSubjectId());
		circle.setName(name);
		circle.setDescription(description);
		em().persist(circle);
		ExamLogger.syslogInfo(SyslogCode.MODIFY_CIRCLE, "CREATED circle %s by %s", name, getCurrentUserFullName()); //$NON-NLS-1$
		return circle;
	}

	private int nextSubjectId() {
		// Users, groups and circles share the sequence kept for XmAuthUserGroupOrCirclePO, which
		// keeps their ids distinct from each other.
		return IdGeneratorSharedUtil.generateNextId(sessionId, XmAuthUserGroupOrCirclePO.class, em()).intValue();
	}

	/**
	 * Makes a user with a role tied to a system circle or group (the circle and group named like
	 * the role) a member of them, unless it already is.
	 *
	 * @param circlesByName the system circles by name
	 * @param groupsByName the system groups by name
	 * @param existing the memberships of the user by the id of the group or circle; the new ones
	 *            are added
	 */
	public void createMissingRelationsForRole(final int userId, final AuthRole role,
			final Map<String, XmAuthCirclePO> circlesByName, final Map<String, XmAuthGroupPO> groupsByName,
			final Map<Integer, XmAuthRelUser2GroupPO> existing) {
		// The role name in lower case is the key into both maps; a role named "Admin" looks up
		// "admin".
		final String name = role.getName().toLowerCase(Locale.ROOT);
		final XmAuthCirclePO circle = circlesByName.get(name);
		if (circle != null) {
			addMissingMembership(userId, circle.getId(), existing);
		}
		final XmAuthGroupPO group = groupsByName.get(name);
		if (group != null) {
			// The membership in the group's circle is added before the one in the group itself.
			if (group.getCircleId() != null) {
				addMissingMembership(userId, group.getCircleId().intValue(), existing);
			}
			addMissingMembership(userId, group.getId(), existing);
		}
	}

	/**
	 * First checks the map, then the stored relations, and persists only when neither holds one.
	 * Either way the relation goes into the map, so calling this twice for the same id adds it
	 * once.
	 */
	private void addMissingMembership(final int userId, final int groupOrCircleId,
			final Map<Integer, XmAuthRelUser2GroupPO> existing) {
		final Integer key = Integer.valueOf(groupOrCircleId);
		if (existing.containsKey(key)) {
			return;
		}
		XmAuthRelUser2GroupPO rel = findAuthorizedRelation(Integer.valueOf(userId), key);
		if (rel == null) {
			rel = AuthorizationPOFactory.createXmAuthRelUser2GroupPO(userId, groupOrCircleId);
			em().persist(rel);
		}
		existing.put(key, rel);
	}

	/**
	 * Deletes a user, group or circle (its relations must be deleted before).
	 */
	public void deleteAuthorized(final Integer subjectId) {
		// An unknown id is ignored, but the caches are cleared anyway.
		final XmAuthUserGroupOrCirclePO po = findAuthorized(subjectId);
		if (po != null) {
			em().remove(po);
		}
		clearCaches();
	}

	// ---------------------------------------------------------------------------------------------
	// Memberships and managers

	/**
	 * Stores a membership.
	 */
	public void addMember(final XmAuthRelUser2GroupPO membership, final SyslogCode code) {
		// The relation is persisted only if none is stored for the same pair; the log line and
		// cache clear happen in both cases.
		if (findAuthorizedRelation(Integer.valueOf(membership.getId().getFromId()),
				Integer.valueOf(membership.getId().getToId())) == null) {
			em().persist(membership);
		}
		syslog(code, "ADDED member %s to %s by %s", membership.getId().getFromId(), membership.getId().getToId()); //$NON-NLS-1$
		clearCaches();
	}

	/**
	 * Removes a membership.
	 */
	public void removeMember(final XmAuthRelUser2GroupPO membership, final SyslogCode code) {
		// Looks up the stored relation by its key, since the given object may not be the managed
		// instance; the log line is written even when nothing was removed.
		final XmAuthRelUser2GroupPO stored = findAuthorizedRelation(Integer.valueOf(membership.getId().getFromId()),
				Integer.valueOf(membership.getId().getToId()));
		if (stored != null) {
			em().remove(stored);
		}
		syslog(code, "REMOVED member %s from %s by %s", membership.getId().getFromId(), membership.getId().getToId()); //$NON-NLS-1$
		clearCaches();
	}

	/**
	 * Stores an administration relation.
	 */
	public void addManager(final XmAuthRelAdmin2GroupPO manager, final SyslogCode code) {
		// Same pattern as addMember, for manager relations: persist only when the pair is not yet
		// stored, then log and clear.
		if (findAdministrationRelation(Integer.valueOf(manager.getId().getFromId()),
				Integer.valueOf(manager.getId().getToId())) == null) {
			em().persist(manager);
		}
		syslog(code, "ADDED manager %s to %s by %s", manager.getId().getFromId(), manager.getId().getToId()); //$NON-NLS-1$
		clearCaches();
	}

	/**
	 * Removes an administration relation.
	 */
	public void removeManager(final XmAuthRelAdmin2GroupPO manager, final SyslogCode code) {
		// Removes the stored relation found by its key, not the given object; logs even when none
		// existed.
		final XmAuthRelAdmin2GroupPO stored = findAdministrationRelation(Integer.valueOf(manager.getId().getFromId()),
				Integer.valueOf(manager.getId().getToId()));
		if (stored != null) {
			em().remove(stored);
		}
		syslog(code, "REMOVED manager %s from %s by %s", manager.getId().getFromId(), manager.getId().getToId()); //$NON-NLS-1$
		clearCaches();
	}

	/**
	 * The format gets, in order, the name of the from side, the name of the to side and the full
	 * name of the current user.
	 */
	private void syslog(final SyslogCode code, final String format, final int fromId, final int toId) {
		ExamLogger.syslogInfo(code, format, subjectName(fromId), subjectName(toId), getCurrentUserFullName());
	}

	private String subjectName(final int id) {
		final XmAuthUserGroupOrCirclePO po = findAuthorized(Integer.valueOf(id));
		// A subject that no longer exists is logged by its id, so removing member 42 after its
		// deletion logs "42".
		return po == null ? String.valueOf(id) : UserUtil.getFullName(po);
	}

	/**
	 * Removes all memberships of the subject and in the subject.
	 */
	public void deleteAllAuthorizedRelations(final Integer subjectId) {
		// Matches both directions: for a group this removes its own membership in its circle and
		// all memberships of users in it.
		em().createQuery("DELETE FROM XmAuthRelUser2GroupPO R WHERE R.id.fromId = :s OR R.id.toId = :s") //$NON-NLS-1$
				.setParameter("s", subjectId).executeUpdate(); //$NON-NLS-1$
		clearCaches();
	}

	/**
	 * Removes all administration relations of the subject and to the subject.
	 */
	public void deleteAllAdministrationRelations(final Integer subjectId) {
		// Both directions again, so the subject loses the relations it holds as manager and those
		// that name it as managed.
		em().createQuery("DELETE FROM XmAuthRelAdmin2GroupPO R WHERE R.id.fromId = :s OR R.id.toId = :s") //$NON-NLS-1$
				.setParameter("s", subjectId).executeUpdate(); //$NON-NLS-1$
		clearCaches();
	}

	// ---------------------------------------------------------------------------------------------
	// Model domains and circles

	/**
	 * Lets the circle see the model domain.
	 */
	public void createCircleDomainRel(final Long domainId, final Integer circleId) {
		// Both arguments are unboxed, so neither may be null; the relation is persisted only when
		// it is not already stored.
		if (em().find(XmAuthRelDomain2CirclePO.class,
				new IdDomainCircleRelation(domainId.longValue(), circleId.intValue())) == null) {
			em().persist(AuthorizationPOFactory.createXmAuthRelDomain2CirclePO(domainId.longValue(), circleId.intValue()));
		}
	}

	/**
	 * Removes the relation of the circle to the model domain.
	 */
	public void deleteCircleDomainRel(final Long domainId, final Integer circleId) {
		final XmAuthRelDomain2CirclePO rel = em().find(XmAuthRelDomain2CirclePO.class,
				new IdDomainCircleRelation(domainId.longValue(), circleId.intValue()));
		if (rel != null) {
			em().remove(rel);
		}
	}

	/**
	 * Removes the relations of the circle to all model domains.
	 */
	public void deleteCircleDomainRel(final Integer circleId) {
		// Removes every relation whose target side is this circle, whatever the domain.
		em().createQuery("DELETE FROM XmAuthRelDomain2CirclePO R WHERE R.id.toId = :c").setParameter("c", circleId) //$NON-NLS-1$ //$NON-NLS-2$
				.executeUpdate();
	}

	// ---------------------------------------------------------------------------------------------
	// Element rights

	/**
	 * Gives the subject the right on the element.
	 */
	public void createElementRights(final AuthRight right, final Integer subjectId, final Long elementId) {
		// The key holds subject, right and element together, so one subject may hold several
		// different rights on the same element, and repeating the same right stores nothing new.
		final IdUserElementRelation id = new IdUserElementRelation(subjectId.intValue(), right, elementId.longValue());
		if (em().find(XmAuthRelUser2ElementPO.class, id) == null) {
			em().persist(AuthorizationPOFactory.createXmAuthRelUser2ElementPO(right, subjectId.intValue(),
					elementId.longValue()));
		}
		clearCaches();
	}

	/**
	 * Takes the right on the element from the subject.
	 */
	public void deleteElementRights(final AuthRight right, final Integer subjectId, final Long elementId) {
		// Removes only the given right; other rights of the subject on the element stay.
		final XmAuthRelUser2ElementPO po = em().find(XmAuthRelUser2ElementPO.class,
				new IdUserElementRelation(subjectId.intValue(), right, elementId.longValue()));
		if (po != null) {
			em().remove(po);
		}
		clearCaches();
	}

	/**
	 * Takes all rights on elements from the subject.
	 */
	public void deleteAllElementRights(final Integer subjectId) {
		em().createQuery("DELETE FROM XmAuthRelUser2ElementPO R WHERE R.id.subjectId = :s").setParameter("s", subjectId) //$NON-NLS-1$ //$NON-NLS-2$
				.executeUpdate();
		clearCaches();
	}

	/**
	 * Takes the rights on the model domain and on all elements of it from the subject.
	 */
	public void deleteElementRightsOfUserInDomain(final Integer subjectId, final Long domainId) {
		// Collects the elements of this domain on which the subject holds any right, by joining
		// the rights to the elements' domain id.
		final List<Long> elementIds = em()
				.createQuery("SELECT R.id.elementId FROM XmAuthRelUser2ElementPO R, XmElementPO E" //$NON-NLS-1$
						+ " WHERE R.id.subjectId = :s AND E.id = R.id.elementId AND E.domainId = :d", Long.class) //$NON-NLS-1$
				.setParameter("s", subjectId).setParameter("d", domainId).getResultList(); //$NON-NLS-1$ //$NON-NLS-2$
		final Set<Long> ids = new HashSet<>(elementIds);
		// The domain is an element too, so rights held on the domain itself are removed with the
		// same deletes; the set also drops duplicate ids that come from several rights on one
		// element.
		ids.add(domainId);
		// The ids are handed to VcSupport.inParts, and each part it hands back is removed with one
		// IN query. No result is needed, so the lambda returns an empty list.
		VcSupport.inParts(ids, part -> {
			em().createQuery("DELETE FROM XmAuthRelUser2ElementPO R WHERE R.id.subjectId = :s AND R.id.elementId IN :e") //$NON-NLS-1$
					.setParameter("s", subjectId).setParameter("e", part).executeUpdate(); //$NON-NLS-1$ //$NON-NLS-2$
			return java.util.Collections.emptyList();
		});
		clearCaches();
	}

	// ---------------------------------------------------------------------------------------------
	// Rule checks

	/**
	 * Checks that each model domain is still managed: a user holds the manage right on it
	 * (directly or through a group or circle) and belongs to one of its circles.
	 *
	 * @param domains domain id to its name
	 * @param operation the operation to report
	 * @param name name of the changed object, for the message
	 * @throws OperationNotPossibleException for the first domain without manager
	 */
	public void checkDomainRights(final Map<Long, IFullNameFetcher> domains, final RejectedOperation operation,
			final String name) {
		for (final Map.Entry<Long, IFullNameFetcher> e : domains.entrySet()) {
			final Long domainId = e.getKey();
			final XmElementPO domain = element(domainId);
			// A domain id that no longer resolves to an element is skipped rather than reported.
			if (domain == null) {
				continue;
			}
			final Set<Integer> circles = new HashSet<>();
			for (final XmAuthRelDomain2CirclePO rel : findCirclesOfModelDomain(domainId)) {
				circles.add(Integer.valueOf(rel.getId().getToId()));
			}
			if (!hasDomainManager(domainId, circles)) {
				// Without a name fetcher, the message shows the domain id instead.
				final String domainName = e.getValue() == null ? String.valueOf(domainId) : e.getValue().fullName();
				throw new OperationNotPossibleException(operation, name, String.format(
						"The model domain %s would have no user with manage right any more.", domainName)); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Goes through all users and stops at the first non-system user who holds both ADMIN and
	 * VISIBLE on the domain, through the ids in its membership set. When the domain has circles,
	 * the user must share at least one of them: with circles {7}, a user with membership {3, 7} is
	 * checked and one with {3} is skipped. When the domain has no circles, every user is checked.
	 */
	private boolean hasDomainManager(final Long domainId, final Set<Integer> circles) {
		for (final XmAuthUserPO user : findAllUsers()) {
			if (isSystemUserOrGroupOrCircle(user)) {
				continue;
			}
			final Set<Integer> membership = findMembership(Integer.valueOf(user.getId()));
			if (!circles.isEmpty() && java.util.Collections.disjoint(membership, circles)) {
				continue;
			}
			if (hasRight(AuthRight.ADMIN, domainId, membership) && hasRight(AuthRight.VISIBLE, domainId, membership)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks that the root package stays visible for somebody and for the current user.
	 *
	 * @param rootPackageId the root package of the model
	 * @throws OperationNotPossibleException if the root package would be hidden
	 */
	public void checkHiddenRootRights(final Long rootPackageId) {
		// A model without a root package id passes without any check.
		if (rootPackageId == null) {
			return;
		}
		// Counts the stored VISIBLE rights on the root package for any subject, comparing the
		// right by its value as a short.
		final Long holders = em().createQuery(
				"SELECT COUNT(R) FROM XmAuthRelUser2ElementPO R WHERE R.id.elementId = :e AND R.id.rightImpl = :r", Long.class) //$NON-NLS-1$
				.setParameter("e", rootPackageId).setParameter("r", Short.valueOf((short) AuthRight.VISIBLE.getValue())) //$NON-NLS-1$ //$NON-NLS-2$
				.getSingleResult();
		// Fails if no subject holds that right at all, or if the root is not visible to this
		// access, even when others still see it.
		if (holders.longValue() == 0L || !isVisible(rootPackageId)) {
			throw new OperationNotPossibleException(RejectedOperation.EDIT_ASSIGNED_RIGHTS, IdUtil.asXML(rootPackageId),
					"The root package must stay visible."); //$NON-NLS-1$
		}
	}
}
