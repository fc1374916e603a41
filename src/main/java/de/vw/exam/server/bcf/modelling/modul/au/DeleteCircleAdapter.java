/*
 * Deletes a user circle from the authorization data. canDelete rejects system circles and callers
 * who do not administer the circle. delete first gathers the circle's model domains, managed
 * version configurations and members. It then removes the circle's relations, deletes its
 * non-system member groups through DeleteGroupAdapter, and strips member users of element rights
 * in domains they no longer reach. Domain and version configuration rights are checked only after
 * the circle itself is deleted and flushed, so those checks see the state without the circle.
 */
package de.vw.exam.server.bcf.modelling.modul.au;

import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.data.design.po.IdUtilAuthPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthGroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelDomain2CirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The delete Usercircle logic adapter.
 */
public class DeleteCircleAdapter extends AbstractDeleteSubjectAdapter<XmAuthCirclePO> {

    /**
     * Constructor.
     * @param sessionId id of the session
     * @param modelAPI the model api
     * @param versionConfigAPI the version configuration api
     * @param auth The authoriyChange
     */
    public DeleteCircleAdapter(String sessionId, IModelAPI modelAPI, IVersionConfigAPI versionConfigAPI, AuthChange auth) {
        super(sessionId, modelAPI, versionConfigAPI, auth);
    }

    @Override
    public void canDelete(XmAuthCirclePO circlePO) {
        // System circles are refused before the admin check, so even an administrator of the
        // circle cannot delete one.
        if (authChange.isSystemUserOrGroupOrCircle(circlePO)) {
            throw new OperationNotPossibleException(RejectedOperation.DELETE, UserUtil.getFullName(circlePO),
                "System Circles cannot be deleted");
        }
        Integer id = IdUtilAuthPO.asPO(circlePO);
        if (!authChange.isGroupOrCircleAdmin(id)) {
            throw new OperationNotPossibleException(RejectedOperation.DELETE, UserUtil.getFullName(circlePO),
                "You are not allowed to delete the "
                    + EnumPresentationUtil.getEnglishText(ElementKind.USER_CIRCLE));
        }
    }
    
    @Override
    public void delete(XmAuthCirclePO circlePO) {
        Integer circleId = IdUtilAuthPO.asPO(circlePO);
        // first, get all information necessary to check Rights after deleting
        List<XmAuthRelDomain2CirclePO> domainsOfCirclePOs = authChange.findModelDomainsOfCircle(circleId);
        // Like the domain list, this is read before any relation is removed, so
        // checkModelConfigRights at the end can still be given the configurations the circle
        // managed.
        Set<XmVersionConfigPO> versionConfigPOs = getManagedVersionConfigIds(circleId);
        Set<Integer> usersOfCircle = new HashSet<Integer>();
        List<XmAuthGroupPO> groupsOfCircle = new ArrayList<XmAuthGroupPO>();
        Set<XmAuthRelUser2GroupPO> relationsFrom = authChange.findAuthorizedRelationsFrom(circleId);
        Set<Integer> fromIds = IdUtilAuthPO.fromIdAsPOSet1(relationsFrom);
        Map<Integer, XmAuthUserGroupOrCirclePO> authorized = authChange.getAuthorized(fromIds);
        for (XmAuthUserGroupOrCirclePO po : authorized.values()) {
            // System groups are neither collected nor deleted. Users go to the else branch, and a
            // member that is neither a non-system group nor a user is ignored.
            if (po.isUserGroup() && !authChange.isSystemUserOrGroupOrCircle(po)) {
                groupsOfCircle.add((XmAuthGroupPO) po);
            } else if (po.isUser()) {
                usersOfCircle.add(IdUtilAuthPO.asPO(po));
            }
        }
            
        // first delete relations
        authChange.deleteAllAuthorizedRelations(circleId);
        authChange.deleteAllAdministrationRelations(circleId);
        authChange.deleteCircleDomainRel(circleId);
        // Flushing here makes the removed relations visible to the lookups below, so the group
        // deletes and the per-user domain lookups no longer see this circle's membership.
        authChange.flush();
        // call delete Group adapter for all dependent Groups
        AbstractDeleteSubjectAdapter<XmAuthGroupPO> deleteGroupAdapter =
            new DeleteGroupAdapter(sessionId, modelAPI, versionConfigAPI, authChange);
        for (XmAuthGroupPO po : groupsOfCircle) {
            // Each dependent group goes through the full group delete, including that adapter's
            // own rights checks, but its canDelete is not called.
            deleteGroupAdapter.delete(po);
        }
        Set<Long> domainsOfCircle = IdUtilAuthPO.domRelFromIdAsPOSet1(domainsOfCirclePOs);
        for (Integer userId : usersOfCircle) {
            Set<Long> userExcludedOfModelDomains = new HashSet<>(domainsOfCircle);
            Set<XmAuthRelDomain2CirclePO> modelDomainsOfUser = authChange.findModelDomainsOfUserOrGroup(userId);
            Set<Long> domainIds = IdUtilAuthPO.domRelFromIdAsPOSet1(modelDomainsOfUser);
            // Example: the circle has domains {1, 2, 3} and the user still reaches domain 2
            // through another relation, so the user's element rights in domains 1 and 3 are
            // deleted. The circle's relations are already gone, so this lookup no longer counts
            // the circle itself.
            userExcludedOfModelDomains.removeAll(domainIds);
            for (Long domainId : userExcludedOfModelDomains) {
                authChange.deleteElementRightsOfUserInDomain(userId, domainId);
            }
        }
        authChange.deleteAllElementRights(circleId);
        authChange.deleteAuthorized(circleId);
        // The second flush makes the rights checks below run against the state with the circle and
        // its element rights removed.
        authChange.flush();

        Map<Long, IFullNameFetcher> domainsOfCircleWithNames = createFetcherMap(domainsOfCircle);
        authChange.checkDomainRights(domainsOfCircleWithNames, RejectedOperation.DELETE,
            UserUtil.getFullName(circlePO));
        
        checkModelConfigRights(versionConfigPOs, circlePO);
    }
}
