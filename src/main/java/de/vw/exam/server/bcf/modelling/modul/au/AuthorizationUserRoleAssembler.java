package de.vw.exam.server.bcf.modelling.modul.au;

import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.bo.authorization.IAuthChange;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.data.design.po.IdUtilAuthPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelAdmin2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.OptimisticLockingException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.SyslogCode;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.authorization.AURoleTO;
import de.vw.exam.shared.ws1.authorization.AUUserRolesPropertiesTO;
import de.vw.exam.shared.ws1.authorization.AuthorizationMeta;
import de.vw.exam.shared.ws1.basetypes.AuthRole;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.AuthRoleUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilAuth;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Assembles a AUUserRolesPropertiesTO for a PO<br>
 */
public class AuthorizationUserRoleAssembler {

    private XmAuthUserPO currentUser;

    /**
     * @param currentUser To log who assigns or revokes the role.
     */
    public AuthorizationUserRoleAssembler(XmAuthUserPO currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * Assemble the role properties for a user.<br>
     * 
     * @param userPO given UserPO
     * @return the generated AUUserRolesPropertiesTO object
     */
    public AUUserRolesPropertiesTO assembleAUUserRolesPropertiesTO(XmAuthUserPO userPO) {

        AUUserRolesPropertiesTO userRolesPropertiesTO = AuthorizationMeta.FACTORY.createAUUserRolesPropertiesTO();
        userRolesPropertiesTO.setId(IdUtilAuthPO.asXML(userPO));
        userRolesPropertiesTO.setType(ElementKind.USER);
        userRolesPropertiesTO.setLockVersion(userPO.getLockv());
        // The TO as a whole is always writable; per-role writability is set on each AURoleTO.
        userRolesPropertiesTO.setWritable(true);

        // set roles
        List<AURoleTO> roles = userRolesPropertiesTO.getRoles();
        assembleRoles(roles, userPO);
        return userRolesPropertiesTO;

    }

    public void assembleRoles(List<AURoleTO> roles, XmAuthUserPO userPO) {

        // A null user means a new user. The default roles are shown, and the writability checks
        // then get null, so no self-assignment or emergency role is possible.
        EnumSet<AuthRole> userRoles = userPO != null ? userPO.getRoles() : IAuthChange.DEFAULT_ROLES;

        for (AuthRole role : AuthRoleUtil.REGULAR_ROLES) {
            AURoleTO roleTO = AuthorizationMeta.FACTORY.createAURoleTO();
            roleTO.setRole(role);
            boolean isAssigned = userRoles.contains(role);
            roleTO.setAssigned(isAssigned);
            roleTO.setWritable(isRoleWritable(role, userPO, !isAssigned));
            roles.add(roleTO);
        }
    }

    /**
     * @param userPO to get the emergency user role
     * @param reason Any text to describe the reason of the action
     */
    public void assignEmergencyUser(XmAuthUserPO userPO, String reason) {
        // The check runs before the roles are touched, so a rejected assignment leaves the user
        // unchanged.
        checkIsRoleWritable(AuthRole.EMERGENCY_USER, userPO, true);

        EnumSet<AuthRole> roles = userPO.getRoles();
        roles.add(AuthRole.EMERGENCY_USER);
        userPO.setRoles(roles);

        ExamLogger.syslogInfo(SyslogCode.ASSIGN_EMERGENCY_USER,
            "The user %s assigned the role %s to the user %s. Reason: %s", new Object[] { UserUtil.getSyslog(currentUser),
                AuthRole.EMERGENCY_USER.getName(), UserUtil.getSyslog(userPO), reason });
    }

    /**
     * @param userPO to remove the emergency user role from
     */
    public void removeEmergencyUser(XmAuthUserPO userPO) {
        EnumSet<AuthRole> roles = userPO.getRoles();
        // Nothing is logged or written when the user does not hold the role.
        if (!roles.contains(AuthRole.EMERGENCY_USER)) {
            return;
        }

        roles.remove(AuthRole.EMERGENCY_USER);
        userPO.setRoles(roles);

        ExamLogger.syslogInfo(SyslogCode.REVOKE_EMERGENCY_USER, "The user %s removed the role %s from the user %s",
            new Object[] { UserUtil.getSyslog(currentUser), AuthRole.EMERGENCY_USER.getName(), UserUtil.getSyslog(userPO) });
    }

    /**
     * Store the information in the given TO in the PO.<br>
     * 
     * @param user The XmAuthUserPO.
     * @param properties The AUUserRolesPropertiesTO.
     * @param authAccess
     * @param authChange
     * @throws OperationAuthorizationException If a security constraint has been violated.
     */
    public void saveAUUserRolePropertiesTO(XmAuthUserPO user, AUUserRolesPropertiesTO properties, AuthAccess authAccess,
        AuthChange authChange) {

        user.setEnableRecordChanges(true);

        // The changes are worked on a copy, so the stored roles change only at setRoles below.
        // Manager relations removed in removeRoles are flushed before the checks below run,
        // though.
        EnumSet<AuthRole> currentRoles = AuthRole.getEnumeratorClass().copyOf(user.getRoles());

        // We remove EMERGENCY_USER from the current roles and re-add it later,
        // so that it is not touched by the regular role changes.

        boolean hasEURole = currentRoles.remove(AuthRole.EMERGENCY_USER);
        EnumSet<AuthRole> rolesToSet = getRoles(properties);
        List<String> removedRoles = new ArrayList<String>();
        List<String> addedRoles = new ArrayList<String>();

        // Order matters: removeRoles takes every kept role out of rolesToSet, so afterwards
        // rolesToSet holds only real additions. Running assignRoles first would re-add and log
        // roles the user already has.
        removeRoles(user, currentRoles, rolesToSet, removedRoles, authAccess, authChange);
        assignRoles(user, currentRoles, rolesToSet, addedRoles);

        // Now we re-add EMERGENCY_USER when it was set
        if (hasEURole) {
            currentRoles.add(AuthRole.EMERGENCY_USER);
        }

        // Apply changes.
        if (!addedRoles.isEmpty() || !removedRoles.isEmpty()) {
            // The last-administrator check runs only when ADMIN is among the removed roles.
            if (removedRoles.contains(AuthRole.ADMIN.getName())) {
                authAccess.checkLastAdministrator(user);
            }
            if (authAccess.isSystemUserOrGroupOrCircle(user)) {
                throw new OperationNotPossibleException(RejectedOperation.SAVE, UserUtil.getFullName(user),
                    "It is not allowed to modify a system user.");
            }
            // The lock version is compared only when roles actually change. An unchanged save
            // never fails on a stale version.
            if (user.getLockv() != properties.getLockVersion()) {
                throw new OptimisticLockingException(UserUtil.getFullName(user));
            }
            user.setRoles(currentRoles);
            if (!addedRoles.isEmpty()) {
                ExamLogger.syslogInfo(SyslogCode.ASSIGN_ROLES, "The user %s assigned the role(s) %s to the user %s",
                    new Object[] { UserUtil.getSyslog(currentUser), StringUtil.concat(addedRoles), UserUtil.getSyslog(user) });
            }
            if (!removedRoles.isEmpty()) {
                ExamLogger.syslogInfo(SyslogCode.REVOKE_ROLES, "The user %s removed the role(s) %s from the user %s",
                    new Object[] { UserUtil.getSyslog(currentUser), StringUtil.concat(removedRoles), UserUtil.getSyslog(user) });
            }

        }

    }

    /**
     * rolesToSet holds only roles the user lacks, so each one needs the assign check.
     */
    private void assignRoles(XmAuthUserPO user, EnumSet<AuthRole> currentRoles, EnumSet<AuthRole> rolesToSet,
        List<String> addedRoles) {
        for (AuthRole role : rolesToSet) {
            checkIsRoleWritable(role, user, true);
            // Set the role on our temporary role set.
            currentRoles.add(role);
            // Inform about the change.
            addedRoles.add(role.getName());
        }
    }

    private void removeRoles(XmAuthUserPO user, Set<AuthRole> currentRoles, Set<AuthRole> rolesToSet,
        List<String> removedRoles, AuthAccess authAccess, AuthChange authChange) {
        Set<AuthRole> remainingRoles = new HashSet<AuthRole>(rolesToSet);
        // EMERGENCY_USER is not among the roles to set but is kept by the save.
        if (user.getRoles().contains(AuthRole.EMERGENCY_USER)) {
            remainingRoles.add(AuthRole.EMERGENCY_USER);
        }
        for (Iterator<AuthRole> it = currentRoles.iterator(); it.hasNext();) {
            AuthRole role = it.next();
            // remove() both tests whether the role is kept and consumes it, for the order
            // described in saveAUUserRolePropertiesTO.
            if (rolesToSet.remove(role)) {
                // Role is still set.
                continue;
            }
            checkIsRoleWritable(role, user, false);
            removeManageState(user, role, remainingRoles, authAccess, authChange);
            it.remove();
            removedRoles.add(role.getName());
        }
    }

    private static void removeManageState(XmAuthUserPO user, AuthRole role, Set<AuthRole> remainingRoles,
        AuthAccess authAccess, AuthChange authChange)
        throws OperationNotPossibleException {

        // These are the roles the user holds after the save.
        Set<AuthRole> roles = remainingRoles;

        boolean isLoosingEditUserCircleFuncRight = false;
        // MODEL is the only role whose loss drops the user-circle edit right here.
        if (AuthRole.MODEL == role) {
            isLoosingEditUserCircleFuncRight = true;
        }

        boolean isLoosingEditUserGroupFuncRight = false;
        // A copy is needed because remove() would otherwise alter the shared EDIT_GROUP constant.
        Set<AuthRole> editGroupRoles = EnumSet.copyOf(AuthRoleUtil.EDIT_GROUP);
        boolean isEditGroupRole = editGroupRoles.remove(role);
        // The group edit right is lost only when no other edit-group role remains.
        if (isEditGroupRole && !CollectionUtil.containsAny(roles, editGroupRoles)) {
            isLoosingEditUserGroupFuncRight = true;
        }

        // if doesn't loose "edit group" and "edit circle" -> do nothing
        if (!isLoosingEditUserCircleFuncRight && !isLoosingEditUserGroupFuncRight) {
            return;
        }

        // else remove "manage (admin)" state:
        // find the groups and circles the user can manage
        // and then search for the administration relation "user to circle" or "user to group".

        Set<Integer> manageableIds = authAccess.getGroupAndCirclesManageable(IdUtilAuthPO.asPO(user));

        Map<Integer, XmAuthUserGroupOrCirclePO> managablePOs = authAccess.getAuthorized(manageableIds);

        for (Map.Entry<Integer, XmAuthUserGroupOrCirclePO> entry : managablePOs.entrySet()) {

            // The manager list is read before removeManager, so it still counts this user.
            // Example: the managers are [7] and the user is 7, so size 1 < 2 and the save is
            // rejected.
            List<Integer> managerIds = authAccess.findMemberManagers(entry.getKey());

            if ((isLoosingEditUserCircleFuncRight && entry.getValue().isUserCircle())
                || (isLoosingEditUserGroupFuncRight && entry.getValue().isUserGroup())) {

                // group or circle to be found that the user manages -> find the administration relation.
                XmAuthRelAdmin2GroupPO adminRelation = authAccess.findAdministrationRelation(IdUtilAuth.asPO(user.getId()),
                    entry.getKey());

                if (adminRelation == null) {
                    // ok, he does NOT manage this group/circle
                    continue;
                }

                authChange.removeManager(adminRelation, entry.getValue().isUserGroup() ? SyslogCode.MODIFY_GROUP
                    : SyslogCode.MODIFY_CIRCLE);

                // The relation removal is flushed before the last-manager check below.
                authChange.flush();

                // The last manager of a group or circle must not be removed.
                if (managerIds.size() < 2) {
                    throw new OperationNotPossibleException(RejectedOperation.SAVE, UserUtil.getFullName(user),
                        "The user is the last admin of a Group or Circle");
                }

            }

        }

    }

    private static EnumSet<AuthRole> getRoles(AUUserRolesPropertiesTO properties) {
        // Starts empty; roles not marked assigned in the TO are left out and so count as to be
        // removed.
        EnumSet<AuthRole> roles = AuthRole.getEnumeratorClass().noneOf();
        for (AURoleTO roleTO : properties.getRoles()) {
            if (roleTO.isAssigned()) {
                AuthRole role = roleTO.getRole();
                roles.add(role);
            }
        }
        return roles;
    }

    /**
     * Checks if a role can be assigned or revoked to a user.<br>
     * It is tested if a FunctionalRight to assign or revoke the given role exists<br>
     * and if the target user can become an EMERGENCY_USER when role EMERGENCY_USER will be assigned.
     * 
     * @param role Role to check.
     * @param userPO The PO to check (modification).
     */
    private boolean isRoleWritable(AuthRole role, XmAuthUserPO userPO, boolean assignRole) {
        FunctionalRight rightToWriteRole = getRightToWriteRole(role, userPO, assignRole);
        if (rightToWriteRole == null) {
            return false;
        }
        // The target check applies only to assigning the emergency role. Revoking it needs only
        // the editor's right.
        if (assignRole && rightToWriteRole.equals(FunctionalRight.EDIT_ROLE_EMERGENCY)) {
            if (userPO == null) {
                // A new user can never become an emergency user.
                return false;
            }
            if (!FunctionalRightsChecker.hasRights(userPO, FunctionalRight.BECOME_EMERGENCY_USER)) {
                // Has the given user the permission to be an EmergencyUser?
                return false;
            }
        }
        return FunctionalRightsChecker.hasRights(rightToWriteRole);
    }

    /**
     * Checks if a role can be assigned or revoked to a user.<br>
     * It is tested if a FunctionalRight to assign or revoke the given role exists<br>
     * and if the target user can become an EMERGENCY_USER when role EMERGENCY_USER will be assigned.
     * 
     * @param role Role to check.
     * @param userPO The PO to check (modification).
     * @throws OperationAuthorizationException If your rights are not sufficient.
     */
    public void checkIsRoleWritable(AuthRole role, XmAuthUserPO userPO, boolean assignRole) {
        FunctionalRight rightToWriteRole = getRightToWriteRole(role, userPO, assignRole);
        if (rightToWriteRole == null) {
            // The right is null for USE, always, and for EMERGENCY_USER when self-assigning.
            if (role == AuthRole.EMERGENCY_USER) {
                throw new OperationAuthorizationException(FunctionalRight.BECOME_EMERGENCY_USER);
            } else {
                throw new OperationAuthorizationException(FunctionalRight.EDIT_ROLES);
            }
        }
        // check if our administrator has the rights to set the users role!
        FunctionalRightsChecker.checkRights(rightToWriteRole);

        // When assigning the emergency role, both the editor's right and the target's
        // BECOME_EMERGENCY_USER are required.
        if (assignRole && rightToWriteRole.equals(FunctionalRight.EDIT_ROLE_EMERGENCY)) {
            FunctionalRightsChecker.checkRights(userPO, FunctionalRight.BECOME_EMERGENCY_USER);
        }
    }

    /**
     * Returns the functional right to assign the given {@link AuthRole}.
     * 
     * @param role For the {@link AuthRole} to get the right to change.
     * @param userPO Concerned user.
     * @param addingRole If the user should be assigned to the role or if he should be removed from the role.
     * @return The function right to be needed to change the given role, or null if there is no individual functional right
     *         for that role.
     */
    private FunctionalRight getRightToWriteRole(AuthRole role, XmAuthUserPO userPO, boolean addingRole) {
        // Self-assignment applies only when adding. Removing one's own role uses the regular
        // EDIT_ROLE_* right, and a null user is never a self-assignment.
        boolean isSelfAssign = addingRole && userPO != null && userPO.getId() == currentUser.getId();
        switch (role) {
        case USE: // Hidden role.
            return null;
        case ADMIN:
            return isSelfAssign ? FunctionalRight.SELF_ASSIGN_ROLE_ADMIN : FunctionalRight.EDIT_ROLE_ADMIN;
        case OPERATE:
            return isSelfAssign ? FunctionalRight.SELF_ASSIGN_ROLE_OPERATE : FunctionalRight.EDIT_ROLE_OPERATE;
        case SUPPORT:
            return isSelfAssign ? FunctionalRight.SELF_ASSIGN_ROLE_SUPPORT : FunctionalRight.EDIT_ROLE_SUPPORT;
        case MODEL:
            return isSelfAssign ? FunctionalRight.SELF_ASSIGN_ROLE_MODEL : FunctionalRight.EDIT_ROLE_MODEL;
        case EMERGENCY_USER:
            // This role can't be assigned by oneself!
            return isSelfAssign ? null : FunctionalRight.EDIT_ROLE_EMERGENCY;
        default:
            return FunctionalRight.EDIT_ROLES;
        }

    }

}
