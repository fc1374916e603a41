/*
 * Builds flat lists of browser transfer objects for users, groups and circles, limited to what the
 * current user may see. getAllAUObjects lists every visible subject of the requested kinds, and
 * getAUChildren lists the subjects related to one model domain or one subject. A user holding any
 * role in CAN_SEE_ALL_SUBJECTS sees everything. Otherwise visibility starts from the groups and
 * circles the current user belongs to: circles are taken directly, groups are also collected by
 * descending through circle members, and users are the members of those groups and circles. All
 * lookups go through the AuthAccess taken from AuthModelHolder.
 */
package de.vw.exam.server.bcf.modelling.modul.au;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.data.design.po.IdUtilAuthPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthGroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelDomain2CirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.base.AdminObjectTO;
import de.vw.exam.shared.ws1.basetypes.AuthRole;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.AuthRoleUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilAuth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Assembles the tree structure for the
 * user, groups and circles.
 */
public class AuthorizationElementAssembler {

	/**
	 * Default filter used when the requested kinds produce an empty set, so every kind is
	 * returned.
	 */
	private static final Set<ElementKind> USER_GROUP_OR_CIRCLE = EnumSet.of(
		ElementKind.USER, ElementKind.USER_CIRCLE, ElementKind.USER_GROUP
	);

	/**
	 * Fetched once when the assembler is created and reused for all calls on this instance.
	 */
	private AuthAccess authAccess = AuthModelHolder.getAuthAccess();

	/**
	 * Output order is circles, then groups, then users, each block only if its kind passes the
	 * filter.
	 */
	public List<AdminObjectTO> getAllAUObjects( final List<ElementKind> includedTypes) {
		List<AdminObjectTO> elements = new ArrayList<AdminObjectTO>();
		Set<ElementKind> filter = ElementKind.getEnumeratorClass().copyOf( includedTypes);
		if ( filter.isEmpty()) {
			filter = USER_GROUP_OR_CIRCLE;
		}
		EnumSet<AuthRole> roles = authAccess.getCurrentUser().getRoles();
		// A single matching role is enough to bypass the membership-based narrowing in getUsers,
		// getGroups and getCircles.
		boolean canSeeAllSubjects = CollectionUtil.containsAny( roles, AuthRoleUtil.CAN_SEE_ALL_SUBJECTS);
		if ( filter.contains( ElementKind.USER_CIRCLE)) {
			// These id sets set the member and canMaintain flags on each circle and group transfer
			// object.
			Set<Integer> member = authAccess.getGroupAndCirclesCurrent();
			Set<Integer> canMaintain = authAccess.getGroupAndCirclesManageable();
			Collection<XmAuthCirclePO> circles = getCircles( canSeeAllSubjects);
			for ( XmAuthCirclePO circlePO : circles) {
				elements.add( AuthorizationObjectAssembler.assembleAUUserCircleTO( circlePO, member, canMaintain));
			}
		}
		if ( filter.contains( ElementKind.USER_GROUP)) {
			Set<Integer> member = authAccess.getGroupAndCirclesCurrent();
			Set<Integer> canMaintain = authAccess.getGroupAndCirclesManageable();
			// already include circles in group entries
			Collection<XmAuthGroupPO> groups = getGroups( canSeeAllSubjects);
			for ( XmAuthGroupPO groupPO : groups) {
				elements.add( AuthorizationObjectAssembler.assembleAUUserGroupTO( groupPO, member, canMaintain));
			}
		}
		if ( filter.contains( ElementKind.USER)) {
			Collection<XmAuthUserPO> users = getUsers( canSeeAllSubjects);
			for ( XmAuthUserPO userPO : users) {
				// System users, groups or circles are left out of the list even when visible.
				if ( authAccess.isSystemUserOrGroupOrCircle( userPO))
					continue;
				elements.add( AuthorizationObjectAssembler.assembleAUUserTO( userPO));
			}
		}
		return elements;
	}

	/**
	 * Without the see-all right, only users who are members of the current user's groups and
	 * circles are returned.
	 */
	private Collection<XmAuthUserPO> getUsers( boolean canSeeAllSubjects) {
		if ( canSeeAllSubjects) {
			return authAccess.findAllUsers();
		}
		Set<Integer> groupAndCirclesCurrent = authAccess.getGroupAndCirclesCurrent();
		Collection<XmAuthUserPO> users = authAccess.findMemberUsers( groupAndCirclesCurrent);
		return users;
	}

	/**
	 * The map is keyed by group id, so a group reached through several circles appears once.
	 */
	private Collection<XmAuthGroupPO> getGroups( boolean canSeeAllSubjects) {
		if ( canSeeAllSubjects) {
			return authAccess.findAllGroups();
		}
		Map<Integer, XmAuthGroupPO> groups = new HashMap<Integer, XmAuthGroupPO>();
		Set<Integer> groupAndCirclesCurrent = authAccess.getGroupAndCirclesCurrent();
		getGroups( groupAndCirclesCurrent, groups);
		return groups.values();
	}

	private void getGroups( Set<Integer> candidateIds, Map<Integer, XmAuthGroupPO> groups) {
		getGroups( candidateIds, groups, new HashSet<Integer>());
	}

	/**
	 * Walks the candidate ids: a group is stored, a circle is expanded into its members, and users
	 * are ignored. For example, if the current user is in circle C1 and group G1, C1 holds G2 and
	 * C2, and C2 holds C1 again, the result is G1 and G2; visitedCircles stops the second visit to
	 * C1 so the cycle ends.
	 */
	private void getGroups( Set<Integer> candidateIds, Map<Integer, XmAuthGroupPO> groups, Set<Integer> visitedCircles) {
		Map<Integer, XmAuthUserGroupOrCirclePO> candidateMap = authAccess.getAuthorized( candidateIds);
		for ( Integer candidateId : candidateIds) {
			XmAuthUserGroupOrCirclePO candidate = candidateMap.get( candidateId);
			if ( candidate.isUserGroup()) {
				groups.put( candidateId, (XmAuthGroupPO) candidate);
			}
			else if ( candidate.isUserCircle()) {
				Integer id = IdUtilAuthPO.asPO( candidate);
				// add returns false for a circle already expanded, which stops repeated work and
				// endless recursion on cyclic circles.
				if ( !visitedCircles.add( id))
					continue;
				Set<Integer> newCandidateIds = authAccess.findMembers( id);
				// Removing the circle's own id keeps it out of its own expansion.
				newCandidateIds.remove( id);
				getGroups( newCandidateIds, groups, visitedCircles);
			}
		}
	}

	/**
	 * Unlike getGroups, this does not descend into circle members: only circles the current user
	 * directly belongs to are returned.
	 */
	private Collection<XmAuthCirclePO> getCircles( boolean canSeeAllSubjects) {
		if ( canSeeAllSubjects) {
			return authAccess.findAllCircles();
		}
		List<XmAuthCirclePO> circles = new ArrayList<XmAuthCirclePO>();
		Set<Integer> groupAndCirclesCurrent = authAccess.getGroupAndCirclesCurrent();
		Map<Integer, XmAuthUserGroupOrCirclePO> authorizedMap = authAccess.getAuthorized( groupAndCirclesCurrent);
		for ( XmAuthUserGroupOrCirclePO authorized : authorizedMap.values()) {
			if ( authorized.isUserCircle())
				circles.add( (XmAuthCirclePO) authorized);
		}
		return circles;
	}

	/**
	 * The element string is first read as a model-domain id, giving the circles linked to that
	 * domain, then as a subject id; if it is neither, an empty list is returned. For a subject,
	 * users and groups add the groups and circles they belong to, and groups and circles add their
	 * members, so a group gets both directions.
	 */
	public List<AdminObjectTO> getAUChildren( final String element, final List<ElementKind> includedTypes) {
		final List<AdminObjectTO> allElements = CollectionUtil.newList( 0);
		final Set<Integer> authIds;
		if ( !IdUtil.isNull( element)) {
			final Long id = IdUtil.asPO( element);
			final List<XmAuthRelDomain2CirclePO> relations = authAccess.findCirclesOfModelDomain( id);
			authIds = IdUtilAuthPO.domRelToIdAsPOSet1( relations);
		}
		else if ( !IdUtilAuth.isNull( element)) {
			final Integer authId = IdUtilAuth.asPO( element);
			final XmAuthUserGroupOrCirclePO authorized = authAccess.getAuthorized( authId);
			authIds = CollectionUtil.newSet( 0);
			if ( authorized.isUserGroup() || authorized.isUser()) {
				// don't show recursive groups and circles
				final Set<Integer> userGroupAndCircleIds = authAccess.findMembership( authId);
				authIds.addAll( userGroupAndCircleIds);
			}
			if ( authorized.isUserGroup() || authorized.isUserCircle()) {
				// don't show recursive groups and circles
				final Set<Integer> groupAndUserIds = authAccess.findMembers( authId);
				authIds.addAll( groupAndUserIds);
			}
			// Drops the subject itself so it never shows up among its own children.
			authIds.remove( authId);
		}
		else {
			return allElements;
		}
		// Same filter defaulting as getAllAUObjects, applied after the related ids are collected.
		Set<ElementKind> filter = ElementKind.getEnumeratorClass().copyOf( includedTypes);
		if ( filter.isEmpty()) {
			filter = USER_GROUP_OR_CIRCLE;
		}
		final Set<Integer> member = authAccess.getGroupAndCirclesCurrent();
		final Set<Integer> canMaintain = authAccess.getGroupAndCirclesManageable();
		final Map<Integer, XmAuthUserGroupOrCirclePO> map = authAccess.getAuthorized( authIds);
		// Results follow the iteration order of the map from getAuthorized, and kinds outside the
		// filter are skipped.
		for ( final XmAuthUserGroupOrCirclePO au : map.values()) {
			final ElementKind kind = AuthorizationObjectAssembler.getAUObjectKindForPO( au);
			if ( filter.contains( kind)) {
				allElements.add( AuthorizationObjectAssembler.assembleAUUserGroupOrCircleTO( au, member, canMaintain));
			}
		}
		return allElements;
	}

}
