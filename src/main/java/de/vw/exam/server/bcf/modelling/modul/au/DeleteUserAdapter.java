/*
 * Deletes a user from the authorization data. canDelete first runs checkLastAdministrator, then
 * refuses the current user and system users, and otherwise ends all of the user's sessions. delete
 * records the user's model domains, managed version configurations and the non-system groups and
 * circles the user belongs to. It then removes the user's relations, soft locks, element rights
 * and the user itself, and flushes. Groups, then circles, left with no member users are deleted
 * through the adapter DeleteSubjectFactory picks. Finally the remaining groups and circles, the
 * domains and the version configurations are checked against the new state.
 */
package de.vw.exam.server.bcf.modelling.modul.au;

import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.data.design.po.IdUtilAuthPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelDomain2CirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The delete user logic adapter.
 */
public class DeleteUserAdapter extends AbstractDeleteSubjectAdapter<XmAuthUserPO> {
    
    /**
     * Constructor.
     * @param sessionId id of the caller
     * @param modelAPI the model api
     * @param versionConfigAPI the version configuration api
     * @param auth The authoriyChange
     */
    public DeleteUserAdapter(String sessionId, IModelAPI modelAPI, IVersionConfigAPI versionConfigAPI, AuthChange auth) {
        super(sessionId, modelAPI, versionConfigAPI, auth);
    }
    
    @Override
    public void canDelete(XmAuthUserPO userPO) {
        authChange.checkLastAdministrator(userPO);
        // This is an identity comparison, so it rejects only when the given object is the same
        // instance that authChange returns as current user.
        if (userPO == authChange.getCurrentUser()) {
            throw new OperationNotPossibleException(RejectedOperation.DELETE, UserUtil.getFullName(userPO),
                "You are not allowed to delete yourself");
        } else if (authChange.isSystemUserOrGroupOrCircle(userPO)) {
            throw new OperationNotPossibleException(RejectedOperation.DELETE, UserUtil.getFullName(userPO),
                "System Users cannot be deleted");
        } else {
            // no validation necessary but kill all sessions of the user
            Integer id = IdUtilAuthPO.asPO(userPO);
             // A user that passes every check loses all sessions here, before delete is even
             // called.
             authChange.deleteAllSessions(id);
        }
    }
    
    @Override
    public void delete(XmAuthUserPO userPO) {
        Integer userId = IdUtilAuthPO.asPO(userPO);
        Set<XmAuthRelDomain2CirclePO> domainsOfUser = authChange.findModelDomainsOfUserOrGroup(userId);
        Set<Long> domainIds = IdUtilAuthPO.domRelFromIdAsPOSet1(domainsOfUser);
        Set<XmVersionConfigPO> versionConfigPOs = getManagedVersionConfigIds(userId);
        
        // get all groups and circles the deleted user is part of
        Set<Integer> groupOrCircleIds = authChange.findMembership(userId);
        Map<Integer, XmAuthUserGroupOrCirclePO> poMap = authChange.getAuthorized(groupOrCircleIds);
        // The same set object is refilled below with only the non-system group and circle ids, and
        // that is the set handed to checkGroupOrCircleAdmin at the end.
        groupOrCircleIds.clear();
        
        // split the non-system groups / circles where the user is contained in
        Map<Integer, XmAuthUserGroupOrCirclePO> groupPOMap = new HashMap<Integer, XmAuthUserGroupOrCirclePO>();
        Map<Integer, XmAuthUserGroupOrCirclePO> circlePOMap = new HashMap<Integer, XmAuthUserGroupOrCirclePO>();
        for (Map.Entry<Integer, XmAuthUserGroupOrCirclePO> entry : poMap.entrySet()) {
            XmAuthUserGroupOrCirclePO po = entry.getValue();
            // Users and system subjects are skipped. Every other entry that is not a circle goes
            // into the group map.
            if (!authChange.isSystemUserOrGroupOrCircle(po) && !po.isUser()) {
                Integer id = entry.getKey();
                groupOrCircleIds.add(id);
                if (po.isUserCircle()) {
                    circlePOMap.put(id, po);
                } else {
                    groupPOMap.put(id, po);
                }
            }
        }

        // first delete relations
        authChange.deleteAllAuthorizedRelations(IdUtilAuthPO.asPO(userPO));
        authChange.deleteAllAdministrationRelations(IdUtilAuthPO.asPO(userPO));
        authChange.deleteAllSoftLocks(userId);
        authChange.deleteAllElementRights(userId);
        authChange.deleteAuthorized(userId);
        // Flushing before the empty-member checks means findMemberUsers no longer counts the
        // deleted user.
        authChange.flush();
        
        // Groups are processed before circles, and the ids deleted in both passes are merged into
        // one set.
        Set<Integer> deleted = deleteSubjectWithoutUser(groupPOMap);
        deleted.addAll(deleteSubjectWithoutUser(circlePOMap));
        // Example: memberships {10, 20}, where group 10 had only this user. Group 10 is deleted
        // and its id removed, so only circle 20 goes to the admin check and no check runs on a
        // subject that no longer exists.
        groupOrCircleIds.removeAll(deleted);
        
        
        authChange.checkGroupOrCircleAdmin(groupOrCircleIds);
        Map<Long, IFullNameFetcher> domainsWithNames = createFetcherMap(domainIds);
        authChange.checkDomainRights(domainsWithNames, RejectedOperation.DELETE,
            UserUtil.getFullName(userPO));
        
        checkModelConfigRights(versionConfigPOs, userPO);
    }
    
    /**
     * Delete the Groups / Circles without members.
     * @param poMap List of Groups or Circles to be checked and deleted when empty
     * @return Set of deleted Ids
     */
    private Set<Integer> deleteSubjectWithoutUser(Map<Integer, XmAuthUserGroupOrCirclePO> poMap) {
        Set<Integer> deleted = new HashSet<Integer>();
        for (Map.Entry<Integer, XmAuthUserGroupOrCirclePO> entry : poMap.entrySet()) {
            Integer id = entry.getKey();
            // A subject is deleted only when findMemberUsers returns an empty collection.
            // canDelete is not called, so the cascaded delete skips the system and admin checks
            // that canDelete performs.
            if (authChange.findMemberUsers(id).size() == 0) {
                XmAuthUserGroupOrCirclePO po = entry.getValue();
                // The factory returns a wildcard type. The cast lets delete accept po, and because
                // the factory chooses the adapter by the kind of po, the adapter's type matches it
                // at run time.
                @SuppressWarnings("unchecked")
                AbstractDeleteSubjectAdapter<XmAuthUserGroupOrCirclePO> deleteAdapter =
                    (AbstractDeleteSubjectAdapter<XmAuthUserGroupOrCirclePO>)
                    DeleteSubjectFactory.getAdapter(sessionId, modelAPI, versionConfigAPI, po, authChange);
                deleteAdapter.delete(po);
                deleted.add(id);
            }
        }
        return deleted;
    }
     
}
