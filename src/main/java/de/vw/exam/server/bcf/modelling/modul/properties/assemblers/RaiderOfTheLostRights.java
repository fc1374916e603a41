package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.authorization.AUAssignedRightTO;
import de.vw.exam.shared.ws1.authorization.devel.UsernameUtil;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.AuthRole;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilAuth;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.properties.AssignedRightsTO;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Die Klasse überprüft, ob bestimmte Nutzer ihre 'View'- und/oder 'Manage'-Rechte auf einem Model oder dessen Elementen
 * verlieren. In so einem Fall darf die Änderung nicht durchgeführt werden.
 */
public class RaiderOfTheLostRights {

	/**
	 * Default-Konstruktor.
	 */
	private RaiderOfTheLostRights() {
	}

	/**
	 * Methode prüft, ob beim Ausführen des gegebenen Änderungsauftrags kein Nutzer, bei dem gewisse Rechte gesetzt sind,
	 * diese verliert.
	 * 
	 * @param toSave
	 *            Änderungsauftrag
	 */
	public static void checkForLostRights(AssignedRightsTO toSave) {
		Long elementId = IdUtilTO.asPO(toSave);

		AuthRole role = getEffectiveUserRole(elementId);
		// The check runs only for the DOMAIN and RIGHTS roles. MODEL is returned only when a MODEL
		// user also holds the domain manage right.
		switch (role) {
		case MODEL:
		case EMERGENCY_USER:
			// diese Nutzer-Klassen können nie Rechte verlieren
			break;
		default: // DOMAIN, RIGHTS
			// Wenn es keine Domänen gibt, wird die Liste leer. Dann geht die Änderung auf jeden Fall durch.
			Map<XmAuthUserPO, Set<AuthRight>> rightsAtBegin = getDomainManagers(elementId);
			if (!rightsAtBegin.isEmpty()) {
				checkForLostRights(toSave, role, rightsAtBegin);
			}

		}
	}

	/**
	 * Methode prüft, ob beim Ausführen des gegebenen Änderungsauftrags kein Nutzer, bei dem gewisse Rechte gesetzt sind,
	 * diese verliert.
	 * 
	 * @param toSave
	 *            Änderungsauftrag
	 * @param currentRole
	 *            Rolle des aktuellen Users
	 * @param rightsAtBegin
	 *            Nutzer, bei denen View- und/oder Manage-Rechte gesetzt sind
	 */
	private static void checkForLostRights(AssignedRightsTO toSave, AuthRole currentRole,
			Map<XmAuthUserPO, Set<AuthRight>> rightsAtBegin) {

		AuthAccess access = AuthModelHolder.getAuthAccess();
		// für jeden Nutzer, bei dem wir Sichtbarkeit/Manage-Recht sehen, wird geschaut, ob das Recht
		// nach dem Speichern überhaupt noch bei ihm vorhanden wäre.
		for (Map.Entry<XmAuthUserPO, Set<AuthRight>> vip : rightsAtBegin.entrySet()) {

			Set<Integer> groupsOrCircleIds = access.findMembership(vip.getKey().getId());

			Set<AuthRight> newRights = EnumSet.noneOf(AuthRight.class);
			for (AUAssignedRightTO ass : toSave.getUserRights()) {
				// The subject id is converted to PO form so that it can be compared with the
				// membership ids.
				Integer subjectId = IdUtilAuth.asPO(ass.getSubject().getId());
				if (groupsOrCircleIds.contains(subjectId)) {
					if (hasRight(ass, AuthRight.VISIBLE, toSave)) {
						newRights.add(AuthRight.VISIBLE);
					}
					if (hasRight(ass, AuthRight.ADMIN, toSave)) {
						newRights.add(AuthRight.ADMIN);
					}
				}
			}

			// Only rights held at the start are compared, so gaining rights never blocks. For
			// example, start {VISIBLE, ADMIN} and new {VISIBLE} is a loss, while start {VISIBLE}
			// and new {VISIBLE, ADMIN} passes.
			if (!newRights.containsAll(vip.getValue())) {
				XmAuthUserPO userPO = vip.getKey();

				// A lost right blocks the save only for users with the MODEL role, or for DOMAIN
				// users when the current user's effective role is RIGHTS. Losses for all other
				// collected users are allowed and skipped.
				if (!userPO.getRoles().contains(AuthRole.MODEL)
						&& !(currentRole == AuthRole.RIGHTS && userPO.getRoles().contains(AuthRole.DOMAIN))) {
					continue;
				}
				String username = UsernameUtil.getFullName(userPO.getLastName(), userPO.getForeName(),
						userPO.getDepartment(), userPO.getName(), userPO.getDomain());

				String message = "The operation would remove the view and/or manage right from " + username
						+ " which is not permitted.";
				// The save is rejected at the first affected user found, so later users are not
				// examined.
				throw new OperationNotPossibleException(RejectedOperation.EDIT_ASSIGNED_RIGHTS, toSave.getName()
						.getDisplayText(), message);
			}
		}
	}

	/**
	 * Methode prüft, ob der gegebene Änderungsauftrag ggf. das angegebene Recht setzt.
	 * 
	 * @param ass
	 *            Rechteliste
	 * @param right
	 *            Recht, das geprüft wird
	 * @param toSave
	 *            alle Rechte
	 * @return true - zum Ausführen des Änderungsauftrags wird das angefragte Recht benötigt, false - dieses Recht ist
	 *         nicht an- oder es wird abgewählt
	 */
	private static boolean hasRight(AUAssignedRightTO ass, AuthRight right, AssignedRightsTO toSave) {
		if (ass.isRightAssigned(right)) {
			return true;
		}
		// An inherited right counts as kept only while no entry anywhere in the request assigns
		// that same right directly. Once any entry sets it directly, inheritance alone no longer
		// keeps it.
		if (ass.isRightInherited(right) && !isDirectlySet(right, toSave)) {
			return true;
		}
		return false;
	}

	/**
	 * Methode prüft, ob das angegebene Recht direkt gesetzt ist (im Änderungsauftrag).
	 * 
	 * @param right
	 *            gesuchtes Recht
	 * @param toSave
	 *            Änderungsauftrag
	 * @return true - das Recht wird gefunden, false - sonst
	 */
	private static boolean isDirectlySet(AuthRight right, AssignedRightsTO toSave) {
		for (AUAssignedRightTO ass : toSave.getUserRights()) {
			if (ass.isRightAssigned(right)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Methode ermittelt die Nutzer, für die Model-Recht-Manager und Model-Manager gesetzt sind der Domäne
	 * der übergebenen Id.
	 * 
	 * @param elementId
	 *            Id eines Elements innerhalb der Domäne
	 * @return Nutzer mit ihren Rechten auf der gegebenen Id.
	 */
	private static Map<XmAuthUserPO, Set<AuthRight>> getDomainManagers(Long elementId) {

		AuthAccess access = AuthModelHolder.getAuthAccess();

		Long domainId = access.getModelDomain(elementId);
		// A null or NULLID_PO domain means the element sits at root, which has no domain managers
		// to protect.
		if (domainId == null || IdUtil.NULLID_PO.equals(domainId)) {
			return Collections.emptyMap();
		}

		Set<XmAuthUserPO> users = new HashSet<>();

		Set<Integer> subjectIds = access.getUsersGroupsOrCirclesWithAssignedRightsAtElement(domainId);
		Map<Integer, XmAuthUserGroupOrCirclePO> subjects = access.getAuthorized(subjectIds);

		for (Map.Entry<Integer, XmAuthUserGroupOrCirclePO> subject : subjects.entrySet()) {
			if (subject.getValue() instanceof XmAuthUserPO) {
				XmAuthUserPO user = (XmAuthUserPO) subject.getValue();
				if (!user.getRoles().contains(AuthRole.MODEL) && !user.getRoles().contains(AuthRole.DOMAIN)) {
					continue;
				}
				users.add(user);
			} else {
				// For a group or circle, only its direct members that are users are collected.
				Set<Integer> memberIds = access.findMembers(subject.getKey());
				Map<Integer, XmAuthUserGroupOrCirclePO> members = access.getAuthorized(memberIds);
				for (Map.Entry<Integer, XmAuthUserGroupOrCirclePO> member : members.entrySet()) {
					if (!(member.getValue() instanceof XmAuthUserPO)) {
						// verschachtelte Nutzergruppen/-kreise werden nicht berücksichtigt.
						// Dort müssen wir nicht schauen, ob das Recht gesetzt werden könnte.
						continue;
					}

					XmAuthUserPO user = (XmAuthUserPO) member.getValue();
					if (user.getRoles().contains(AuthRole.MODEL) || user.getRoles().contains(AuthRole.DOMAIN)) {
						users.add(user);
					}
					users.add(user);
				}
			}
		}

		Map<XmAuthUserPO, Set<AuthRight>> result = new HashMap<>();

		// Users
		for (XmAuthUserPO user : users) {
			Set<Integer> userGroupsOrCircleIds = access.findMembership(user.getId());

			// Only users with ADMIN on the domain itself are tracked. Of those, a user is kept
			// only while holding VISIBLE or ADMIN on the element, and the map records exactly the
			// rights held.
			if (access.hasRight(AuthRight.ADMIN, domainId, userGroupsOrCircleIds)) {
				boolean hasView = access.hasRight(AuthRight.VISIBLE, elementId, userGroupsOrCircleIds);
				boolean hasManage = access.hasRight(AuthRight.ADMIN, elementId, userGroupsOrCircleIds);
				if (!hasView && !hasManage) {
					continue;
				}
				Set<AuthRight> rights = EnumSet.noneOf(AuthRight.class);
				if (hasView) {
					rights.add(AuthRight.VISIBLE);
				}
				if (hasManage) {
					rights.add(AuthRight.ADMIN);
				}
				result.put(user, rights);
			}
		}
		return result;
	}

	/**
	 * Methode ermittelt die effektive Rolle des aktuellen Benutzers.
	 * 
	 * @param elementId
	 *            Id des Elements, für welches dies ermittelt wird
	 * @return effektive Rolle
	 */
	private static AuthRole getEffectiveUserRole(Long elementId) {

		AuthAccess access = AuthModelHolder.getAuthAccess();

		XmAuthUserPO currentUser = access.getCurrentUser();
		// The emergency role takes precedence over the MODEL and DOMAIN roles.
		if (currentUser.getRoles().contains(AuthRole.EMERGENCY_USER)) {
			return AuthRole.EMERGENCY_USER;
		}

		if (currentUser.getRoles().contains(AuthRole.MODEL)) {
			if (hasDomainManage(elementId)) {
				return AuthRole.MODEL;
			}
		} else if (currentUser.getRoles().contains(AuthRole.DOMAIN) && hasDomainManage(elementId)) {
			return AuthRole.DOMAIN;
		}
		// Any user without the domain manage right falls back to RIGHTS, including users with the
		// MODEL role.
		return AuthRole.RIGHTS;
	}

	/**
	 * Methode prüft, ob der aktuelle Nutzer das Domänen-Manage-Recht besitzt.
	 * 
	 * @param elementId
	 *            Id eines Elements.
	 * @return das Domänen-Manage-Recht hat der aktuelle Nutzer bzw. die Ressource ist Root (und hier priviligierte User
	 *         dürfen auch ohne spezielles Domänen-Manage-Recht machen)
	 */
	private static boolean hasDomainManage(Long elementId) {
		AuthAccess access = AuthModelHolder.getAuthAccess();

		Long domainId = access.getModelDomain(elementId);
		// Root has no domain, so every MODEL or DOMAIN user counts as holding the domain manage
		// right there.
		if (domainId == null || IdUtil.NULLID_PO.equals(domainId)) {
			// Root
			return true;
		}

		return access.hasManageRight(domainId);
	}
}
