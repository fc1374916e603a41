/*
 * Builds the transfer objects a client shows for a user, user group or user circle: the member
 * list, the admin list, the name and description, and the type-specific details. Each builder
 * first fills the shared fields through assembleCommonProperties (id, name, kind, lock version and
 * a writable flag) and then adds its own content. Lookups and admin checks go through the
 * AuthAccess fetched when the assembler is built, and the current user's functional rights are
 * checked through FunctionalRightsChecker. Member and admin entries get a canMaintain flag that
 * needs both the current user's admin status on the group or circle and the entry's own edit
 * right.
 */
package de.vw.exam.server.bcf.modelling.modul.au;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.data.design.po.IdUtilAuthPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.shared.ws1.authorization.AUCrowdCTO;
import de.vw.exam.shared.ws1.authorization.AUDetailPropertiesTO;
import de.vw.exam.shared.ws1.authorization.AUGeneralPropertiesTO;
import de.vw.exam.shared.ws1.authorization.AUGroupDetailPropertiesTO;
import de.vw.exam.shared.ws1.authorization.AUMemberPropertiesTO;
import de.vw.exam.shared.ws1.authorization.AUUserDetailPropertiesTO;
import de.vw.exam.shared.ws1.authorization.AuthorizationMeta;
import de.vw.exam.shared.ws1.authorization.devel.UsernameUtil;
import de.vw.exam.shared.ws1.base.OPObjectPropertiesTO;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilAuth;
import de.vw.exam.shared.ws1.browser.AdminBrowserTO;
import de.vw.exam.shared.ws1.browser.UserCircleBrowserTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * User Authorization and Properties Assembler<br>
 */
public class AuthorizationPropertiesAssembler {

    /**
     * Taken once from AuthModelHolder in the constructor and used by every builder method for
     * queries and admin checks.
     */
    private AuthAccess authAccess;

    public AuthorizationPropertiesAssembler() {
        authAccess = AuthModelHolder.getAuthAccess();
    }

    // ////////////////////////////////////////////////////////////////////////
    // ...Members
    // ////////////////////////////////////////////////////////////////////////

    public AUCrowdCTO getMemberPropertiesTO(XmAuthUserGroupOrCirclePO groupOrCircle) {
        // The current user's id, compared below against the group's or circle's administrators.
        Integer currentUserId = IdUtilAuthPO.asPO(authAccess.getCurrentUser());

        Integer id = IdUtilAuthPO.asPO(groupOrCircle);
        List<XmAuthUserPO> userPOs = authAccess.findMemberUsers(id);

        AUCrowdCTO memberPropertiesTO = AuthorizationMeta.FACTORY.createAUCrowdCTO();
        assembleCommonProperties(memberPropertiesTO, groupOrCircle);
        List<AdminBrowserTO> members = memberPropertiesTO.getMembers();

        // Circles and groups need different edit rights: a member of a circle counts only with
        // EDIT_USER_CIRCLE, a member of a group only with EDIT_USER_GROUP.
        FunctionalRight neededAdminFuncRight = groupOrCircle.isUserCircle() ? FunctionalRight.EDIT_USER_CIRCLE
            : FunctionalRight.EDIT_USER_GROUP;
        // Computed once before the loop because it depends only on the current user and this group
        // or circle, not on the member.
        boolean currentUserIsAdmin = authAccess.isGroupOrCircleAdmin(currentUserId, id);

        for (XmAuthUserPO userPO : userPOs) {
            Integer userId = IdUtilAuthPO.asPO(userPO);

            authAccess.isGroupOrCircleAdmin(userId, id);

            boolean isCurrentUserMember = false;
            if (userId.equals(currentUserId)) {
                isCurrentUserMember = true;
            }

            AdminBrowserTO member = AuthorizationObjectAssembler.assembleAUSubjectTO(userPO);

            boolean memberHasAdminFuncRight = FunctionalRightsChecker.hasRights(userPO, neededAdminFuncRight);
            // Both conditions must hold: if the current user administers the group but the member
            // lacks EDIT_USER_GROUP, canMaintain is false, and the same holds the other way round.
            member.setCanMaintain(currentUserIsAdmin && memberHasAdminFuncRight);
            members.add(member);

        }

        return memberPropertiesTO;

    }

    /**
     * Writable is false for system objects or when the current user lacks the object's edit right.
     * Otherwise a group or circle is writable only if the current user administers it, and for a
     * user the flag is left as the transfer object holds it.
     */
    private void assembleCommonProperties(AUCrowdCTO propertiesTO, XmAuthUserGroupOrCirclePO po) {
        propertiesTO.setId(IdUtilAuth.asXML(po.getId()));
        propertiesTO.setName(po.getName());

        propertiesTO.setType(AuthorizationObjectAssembler.getAUObjectKindForPO(po));
        propertiesTO.setLockVersion(po.getLockv());

        FunctionalRight editRight = AuthorizationObjectAssembler.getFunctionalRightEdit(po);

        // The system check runs first, so a system group stays read-only even for a current user
        // who holds every right.
        if (authAccess.isSystemUserOrGroupOrCircle(po) || !FunctionalRightsChecker.hasRights(editRight)) {
            propertiesTO.setWritable(false);
        } else {
            if (!po.isUser()) {
                boolean isAdmin = authAccess.isGroupOrCircleAdmin(IdUtilAuth.asPO(po.getId()));
                propertiesTO.setWritable(isAdmin);
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // ...Admins
    // ////////////////////////////////////////////////////////////////////////

    public AUMemberPropertiesTO getAdminPropertiesTO(XmAuthUserGroupOrCirclePO groupOrCircle) {
        Integer currentUserId = IdUtilAuthPO.asPO(authAccess.getCurrentUser());

        Integer id = IdUtilAuthPO.asPO(groupOrCircle);
        // Managers are returned as ids and may be users, groups or circles, so they are loaded as
        // generic POs below.
        List<Integer> managerIds = authAccess.findMemberManagers(id);

        AUMemberPropertiesTO memberPropertiesTO = AuthorizationMeta.FACTORY.createAUMemberPropertiesTO();
        assembleCommonProperties(memberPropertiesTO, groupOrCircle);
        List<AdminBrowserTO> members = memberPropertiesTO.getMembers();

        FunctionalRight neededAdminFuncRight = groupOrCircle.isUserCircle() ? FunctionalRight.EDIT_USER_CIRCLE
            : FunctionalRight.EDIT_USER_GROUP;
        boolean currentUserIsAdmin = authAccess.isGroupOrCircleAdmin(currentUserId, id);

        // Turns the manager ids into POs, keyed by id; only the map's values are used for the
        // entries.
        Map<Integer, XmAuthUserGroupOrCirclePO> managerPOs = authAccess.getAuthorized(managerIds);
        for (XmAuthUserGroupOrCirclePO managerPO : managerPOs.values()) {

            AdminBrowserTO member = AuthorizationObjectAssembler.assembleAUSubjectTO(managerPO);

            // Only users carry functional rights of their own, so the cast and the right check
            // apply to user managers alone.
            if (managerPO.isUser()) {
                boolean memberHasAdminFuncRight = FunctionalRightsChecker.hasRights((XmAuthUserPO) managerPO,
                    neededAdminFuncRight);
                member.setCanMaintain(currentUserIsAdmin && memberHasAdminFuncRight);
            } else {
                // A group or circle acting as manager is not checked for a functional right, so
                // its entry depends only on the current user's admin status.
                member.setCanMaintain(currentUserIsAdmin);
            }
            members.add(member);
        }

        return memberPropertiesTO;

    }

    /**
     * Same rules as the AUCrowdCTO variant, applied to the general and detail transfer objects.
     */
    private void assembleCommonProperties(OPObjectPropertiesTO propertiesTO, XmAuthUserGroupOrCirclePO po) {
        propertiesTO.setId(IdUtilAuth.asXML(po.getId()));
        propertiesTO.setName(po.getName());

        propertiesTO.setType(AuthorizationObjectAssembler.getAUObjectKindForPO(po));
        propertiesTO.setLockVersion(po.getLockv());

        FunctionalRight editRight = AuthorizationObjectAssembler.getFunctionalRightEdit(po);

        if (authAccess.isSystemUserOrGroupOrCircle(po) || !FunctionalRightsChecker.hasRights(editRight)) {
            propertiesTO.setWritable(false);
        } else {
            if (!po.isUser()) {
                boolean isAdmin = authAccess.isGroupOrCircleAdmin(IdUtilAuth.asPO(po.getId()));
                propertiesTO.setWritable(isAdmin);
            }
        }
    }
    

    // ////////////////////////////////////////////////////////////////////////
    // ...General
    // ////////////////////////////////////////////////////////////////////////

    public AUGeneralPropertiesTO getGeneralPropertiesTO(XmAuthUserGroupOrCirclePO po) {
        AUGeneralPropertiesTO generalPropertiesTO = AuthorizationMeta.FACTORY.createAUGeneralPropertiesTO();
        assembleCommonProperties(generalPropertiesTO, po);
        // Starts from the login name; for a user it is replaced below by the full personal name
        // when one can be built.
        generalPropertiesTO.setName(po.getName());
        if (po.isUser()) {
            XmAuthUserPO userPO = (XmAuthUserPO) po;
            String personalname = UsernameUtil.getFullName(userPO.getLastName(), userPO.getForeName(), userPO
                .getDepartment(), userPO.getName(), userPO.getDomain());
            // An empty full name keeps the login name, so the name field is never left empty by
            // this step.
            if (!personalname.isEmpty()) {
                generalPropertiesTO.setName(personalname);
            }
        }
        generalPropertiesTO.setDescription(po.getDescription());
        return generalPropertiesTO;
    }

    // ////////////////////////////////////////////////////////////////////////
    // ...Details
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Returns the type specific detail properties of the given user or group.<br>
     * 
     * @param po The user or group PO
     * @return the detail properties
     */
    public AUDetailPropertiesTO getDetailPropertiesTO(XmAuthUserGroupOrCirclePO po) {
        // Stays null until one of the type branches below creates the detail object; the common
        // fields are filled after the branch.
        OPObjectPropertiesTO to = null;

        if (po.isUser()) {
            XmAuthUserPO userPO = (XmAuthUserPO) po;
            AUUserDetailPropertiesTO detailTO = AuthorizationMeta.FACTORY.createAUUserDetailPropertiesTO();

            // The login name is exposed as the user id in the detail view.
            detailTO.setUserId(userPO.getName());
            detailTO.setDomain(userPO.getDomain());
            detailTO.setCompany(userPO.getCompany());
            detailTO.setDepartment(userPO.getDepartment());
            detailTO.setFirstname(userPO.getForeName());
            detailTO.setLastname(userPO.getLastName());
            detailTO.setMail(userPO.getEmail());

            to = detailTO;
        }

        else if (po.isUserGroup()) {
            AUGroupDetailPropertiesTO detailTO = AuthorizationMeta.FACTORY.createAUGroupDetailPropertiesTO();

            // Collects the ids of the entries in this group's membership relation; only user
            // circles among them are used below.
            Set<Integer> candidates = authAccess.findMembership(IdUtilAuthPO.asPO(po));
            Map<Integer, XmAuthUserGroupOrCirclePO> candidatePOs = authAccess.getAuthorized(candidates);

            // The circle shown is the first one the map's values yield, so which circle appears
            // depends on that map's iteration order.
            for (XmAuthUserGroupOrCirclePO candidatePO : candidatePOs.values()) {

                // Only the first user circle found is shown.
                if (candidatePO.isUserCircle()) {
                    // Empty sets are passed so that the circle entry is built without any extra
                    // per-circle data.
                    UserCircleBrowserTO userCircleTO = AuthorizationObjectAssembler.assembleAUUserCircleTO(
                        (XmAuthCirclePO) candidatePO, Collections.EMPTY_SET, Collections.EMPTY_SET);
                    detailTO.setUserCircle(userCircleTO);
                    break;
                }
            }

            to = detailTO;
        }

        // . . . . . Common auth properties . . . . .
        assembleCommonProperties(to, po);
        // Both detail types created above are returned as AUDetailPropertiesTO, and the caller
        // gets the common fields already filled in.
        return (AUDetailPropertiesTO) to;

    }

}
