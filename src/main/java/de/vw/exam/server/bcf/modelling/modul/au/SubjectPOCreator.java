/*
 * Creates authorization users, groups and circles through one shared AuthChange session and
 * returns browser TOs for them. Before each creation it checks the name against a cache that is
 * loaded from the stored data on first use and grows with every accepted name, so duplicates
 * within one creator's lifetime are rejected too. Group and circle members and managers are
 * written by a MembershipPOCreator that shares the same AuthChange. For users, requested roles
 * beyond the defaults are checked for writability, and system circle or group relations are added
 * where a role needs them.
 */
package de.vw.exam.server.bcf.modelling.modul.au;

import de.vw.exam.server.bo.authorization.IAuthChange;
import de.vw.exam.server.bo.authorization.api.AdditionalUserProps;
import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.data.design.po.IdUtilAuthPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthGroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.shared.common.ExamServerSharedConstants;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.SyslogCode;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.authorization.AUMemberRefTO;
import de.vw.exam.shared.ws1.authorization.CreateAUUserCircleTO;
import de.vw.exam.shared.ws1.authorization.CreateAUUserGroupTO;
import de.vw.exam.shared.ws1.authorization.CreateAUUserTO;
import de.vw.exam.shared.ws1.basetypes.AuthRole;
import de.vw.exam.shared.ws1.basetypes.devel.AuthRoleUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilAuth;
import de.vw.exam.shared.ws1.basetypes.devel.UserBaseUtil;
import de.vw.exam.shared.ws1.browser.UserBrowserTO;
import de.vw.exam.shared.ws1.browser.UserCircleBrowserTO;
import de.vw.exam.shared.ws1.browser.UserGroupBrowserTO;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class creates PO objects of AUSubjectTOs and helps to keep referential consistency
 * during creation of the users, groups and circles.
 */
public class SubjectPOCreator {

    /* Attributes */

    private AuthChange authChange;
    /**
     * Built on the same AuthChange as the subjects, so memberships go into the same change
     * session.
     */
    private MembershipPOCreator msCreator;

    /**
     * Name caches stay empty until the first check of their kind, then hold stored names plus
     * every name accepted since.
     */
    private final Set<String> allCircleNames = new HashSet<>();
    private final Map<Integer,Set<String>> allGroupNamesByCircle = new HashMap<>();
    /**
     * Holds full names from UserBaseUtil.getFullName; stored names are cached as found, while new
     * ones are normalized in checkUniqueUser.
     */
    private final Set<String> allUsers = new HashSet<>();

    /* Constructors */

    public SubjectPOCreator(String sessionId) {
        this.authChange = new AuthChange(sessionId);
        this.msCreator = new MembershipPOCreator(this.authChange);
    }

    /* Public : Create Subjects */

    public UserBrowserTO createUser(CreateAUUserTO newUser) {
        // Runs first so that a duplicate name throws before any PO is created.
        checkUniqueUser(newUser);

        AdditionalUserProps userProps = new AdditionalUserProps();
        userProps.setCompany(newUser.getCompany());
        userProps.setDepartment(newUser.getDepartment());
        userProps.setFirstname(newUser.getFirstname());
        userProps.setLastname(newUser.getLastname());
        userProps.setMail(newUser.getMail());

        // The user starts with the default roles only; the requested roles are merged in below.
        XmAuthUserPO po = this.authChange.createUser(newUser.getUserId(),
            newUser.getDomain(), userProps, newUser.getDescription(),
            IAuthChange.DEFAULT_ROLES);

        AuthorizationUserRoleAssembler ura = new AuthorizationUserRoleAssembler(
            this.authChange.getCurrentUser());

        // Default roles are skipped because the new user already has them; every other requested
        // role must pass the writability check for the new PO.
        for (AuthRole role : newUser.getRoles()) {
            if (!IAuthChange.DEFAULT_ROLES.contains(role)) {
                ura.checkIsRoleWritable(role, po, true);
            }
        }

        Set<String> systemCircleNames = ExamServerSharedConstants.SYSTEM_CIRCLE_NAMES;
        Set<String> systemGroupNames = ExamServerSharedConstants.SYSTEM_GROUP_NAMES;
        // A clone is used so the PO's role set stays unchanged until setRoles below.
        EnumSet<AuthRole> newRoles = po.getRoles().clone();
        Map<String,XmAuthCirclePO> circlesByName = this.authChange.getCircleByName(
            systemCircleNames);
        Map<String,XmAuthGroupPO> groupsByName = this.authChange.getGroupByName(
            systemGroupNames);
        // Passed as an empty relation map to createMissingRelationsForRole for the new user.
        Map<Integer,XmAuthRelUser2GroupPO> dummyEmptyMap = new HashMap<>();

        for (AuthRole role : newUser.getRoles()) {
            // add returns false for roles already present, such as defaults or repeats in the
            // request, so relations are created once per newly added role and only for roles in
            // WITH_AFFECTED_SYSTEM_CIRCLE_OR_GROUP.
            if (newRoles.add(role) && AuthRoleUtil.WITH_AFFECTED_SYSTEM_CIRCLE_OR_GROUP.contains(
                role)) {
                this.authChange.createMissingRelationsForRole(po.getId(), role,
                    circlesByName, groupsByName, dummyEmptyMap);
            }
        }

        po.setRoles(newRoles);

        ExamLogger.syslogInfo(SyslogCode.MODIFY_USER, "CREATED %s with roles %s by %s",
            UserUtil.getSyslog(po),
            StringUtil.concat(newRoles.stream().map(AuthRole::getName).collect(Collectors.toList())),
            UserUtil.getSyslog(this.authChange.getCurrentUser()));

        return AuthorizationObjectAssembler.assembleAUUserTO(po);
    }

    private void checkUniqueUser(CreateAUUserTO newUser) {
        // Loads all stored users only while the cache is empty.
        if(allUsers.isEmpty()) {
            List<XmAuthUserPO> allUsersPOs = this.authChange.findAllUsers();
            for(XmAuthUserPO po: allUsersPOs) {
                allUsers.add(UserBaseUtil.getFullName(po.getName(),po.getDomain()));
            }
         }
        // Normalizes before the lookup: userId "Max" with domain "de" becomes the full name of
        // "max" and "DE".
        String userId = newUser.getUserId().toLowerCase();
        String domainId = newUser.getDomain().toUpperCase();
        String fullName = UserBaseUtil.getFullName(userId, domainId);
        
        // add both tests and records the name, so a second request for the same name from this
        // creator is also rejected.
        if(!allUsers.add(fullName)) {
            String msg = String.format("The user name '%s' must be unique!",fullName);
            throw new IllegalParameterException(RejectedOperation.CREATE,msg);
        }
    }

    public UserGroupBrowserTO createUserGroup(CreateAUUserGroupTO newGroup) {
        // The circle reference is turned into a value id for createGroup and into a PO id that
        // keys the group-name cache.
        int circleId = IdUtilAuth.asVAL(newGroup.getUserCircle());
        Integer circlePOId = IdUtilAuth.asPO(circleId);
        
        // Group names only need to be unique within their circle.
        this.checkUniqueGroup(newGroup,circlePOId);
        
        XmAuthGroupPO po = authChange.createGroup(newGroup.getName(), newGroup.getDescription(), circleId);

        int poId = po.getId();
        int currentUserId = this.authChange.getCurrentUser().getId();
        List<AUMemberRefTO> members = newGroup.getMembers();
        Set<Integer> memberIds = new HashSet<>(members.size());

        // The current user always becomes a manager of the new group, and the change is flushed
        // before any members are added.
        this.msCreator.createManager(currentUserId, poId, true);
        this.authChange.flush();

        for (AUMemberRefTO member : members) {
            int id = IdUtilAuth.asVAL(member.getId());

            // memberIds is keyed by PO id, so a member listed twice is added once.
            if (memberIds.add(IdUtilAuth.asPO(id))) {
                this.msCreator.createMembership(id, poId, true);

                // The current user is skipped because that user was already made a manager above.
                if (member.isCanManage() && currentUserId != id) {
                    this.msCreator.createManager(id, poId, true);
                }
            }
        }

        return AuthorizationObjectAssembler.assembleAUUserGroupTO(po, true, true);
    }

    private void checkUniqueGroup(CreateAUUserGroupTO newGroup, Integer circlePOId) {
        if(allGroupNamesByCircle.isEmpty()) {
           fillAllGroupNamesByCircle();
        }
        
        // A circle with no known groups gets an empty set, so the name is checked and recorded.
        Set<String> groupNames = CollectionUtil.getSet(allGroupNamesByCircle, circlePOId, 0);
        if(!groupNames.add(newGroup.getName())) {
            throw new IllegalParameterException(RejectedOperation.CREATE, String.format(
                    "The group name '%s' must be unique within a circle!",newGroup.getName()));
        }
    }

    /**
     * Builds circle id to group names from each group's memberships. The group's own id is
     * skipped: a group 7 with memberships {7, 3} is recorded only under circle 3.
     */
    private void fillAllGroupNamesByCircle() {
        List<XmAuthGroupPO> allGroupsPOs = this.authChange.findAllGroups();
        for(XmAuthGroupPO po: allGroupsPOs) {
            Integer poId = IdUtilAuthPO.asPO(po);
            Set<Integer> circleIds = this.authChange.findMembership(poId);
            for(Integer circleId:circleIds) {
                if(!poId.equals(circleId)) {
                    CollectionUtil.getSet(allGroupNamesByCircle, circleId, 0).add(po.getName());
                }
            }
        }
    }

    public UserCircleBrowserTO createUserCircle(CreateAUUserCircleTO newCircle) {
        checkUniqueCircle(newCircle);
        
        XmAuthCirclePO po = this.authChange.createCircle(newCircle.getName(),
            newCircle.getDescription());

        int poId = po.getId();
        int currentUserId = this.authChange.getCurrentUser().getId();
        List<AUMemberRefTO> members = newCircle.getMembers();
        Set<Integer> memberIds = new HashSet<>(members.size() + 1);

        // The current user is made a manager of the new circle before any members are added.
        this.msCreator.createManager(currentUserId, poId, false);

        for (AUMemberRefTO member : members) {
            int id = IdUtilAuth.asVAL(member.getId());

            // Unlike groups, circle members with a null id are skipped, and repeated ids are added
            // only once.
            if (!IdUtilAuth.isNull(id) && memberIds.add(IdUtilAuth.asPO(id))) {
                this.msCreator.createMembership(id, poId, false);

                if (member.isCanManage() && currentUserId != id) {
                    this.msCreator.createManager(id, poId, false);
                }
            }
        }

        return AuthorizationObjectAssembler.assembleAUUserCircleTO(po, true, true);
    }

    private void checkUniqueCircle(CreateAUUserCircleTO newCircle) {
        // Circle names are unique across all circles, compared exactly as stored, without changing
        // case.
        if(allCircleNames.isEmpty()) {
            List<XmAuthCirclePO> allCirclePOs = this.authChange.findAllCircles();
            for(XmAuthCirclePO po: allCirclePOs) {
                allCircleNames.add(po.getName());
            }
         }
        
        if(!allCircleNames.add(newCircle.getName())) {
            String msg = String.format("The circle name '%s' must be unique!",newCircle.getName());
            throw new IllegalParameterException(RejectedOperation.CREATE,msg);
        }
    }

}
