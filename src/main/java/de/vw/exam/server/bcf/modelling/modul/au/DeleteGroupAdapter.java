/*
 * Deletes a user group from the authorization data. canDelete refuses system groups and callers
 * who are not group or circle admin for it. delete first records the non-system circles the group
 * belongs to, its model domains and its managed version configurations. It then removes the
 * group's relations, element rights and the group itself. After the flush it checks domain rights,
 * admin rights on those circles and version configuration rights against the new state.
 */
package de.vw.exam.server.bcf.modelling.modul.au;

import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.data.design.po.IdUtilAuthPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthGroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelDomain2CirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;

import java.util.Map;
import java.util.Set;

/**
 * The delete Group logic adapter.
 */
public class DeleteGroupAdapter extends AbstractDeleteSubjectAdapter<XmAuthGroupPO> {

    /**
     * Constructor.
     * @param sessionId the session id
     * @param modelAPI the model api
     * @param versionConfigAPI the version configuration api
     * @param auth The authoriyChange
     */
    public DeleteGroupAdapter(String sessionId, IModelAPI modelAPI, IVersionConfigAPI versionConfigAPI,
        AuthChange auth) {
        super(sessionId, modelAPI, versionConfigAPI, auth);
    }

    @Override
    public void canDelete(XmAuthGroupPO groupPO) {
        if (authChange.isSystemUserOrGroupOrCircle(groupPO)) {
            throw new OperationNotPossibleException(RejectedOperation.DELETE, UserUtil.getFullName(groupPO),
                "System Groups cannot be deleted");
        }
        Integer id = IdUtilAuthPO.asPO(groupPO);
        if (!authChange.isGroupOrCircleAdmin(id)) {
            throw new OperationNotPossibleException(RejectedOperation.DELETE, UserUtil.getFullName(groupPO),
                "You are not allowed to delete the " + EnumPresentationUtil.getEnglishText(ElementKind.USER_GROUP));
        }
    }
    
    @Override
    public void delete(XmAuthGroupPO groupPO) {
        Integer groupId = IdUtilAuthPO.asPO(groupPO);
        Set<Integer> circleIds = authChange.findMembership(groupId);
        // The membership set can contain the group's own id, which must not be treated as a circle
        // it belongs to. The set is changed in place and later passed to checkGroupOrCircleAdmin.
        circleIds.remove(groupId);
        Map<Integer, XmAuthUserGroupOrCirclePO> circles = authChange.getAuthorized(circleIds);
        for (Map.Entry<Integer, XmAuthUserGroupOrCirclePO> entry : circles.entrySet()) {
            // The loop runs over the circles map, not over circleIds, so removing system circles
            // from circleIds here does not disturb the iteration and leaves only non-system
            // circles for the admin check.
            if (authChange.isSystemUserOrGroupOrCircle(entry.getValue())) {
                circleIds.remove(entry.getKey());
            }
        }
        Set<XmAuthRelDomain2CirclePO> domainsOfGroup = authChange.findModelDomainsOfUserOrGroup(groupId);
        Set<Long> domainIds = IdUtilAuthPO.domRelFromIdAsPOSet1(domainsOfGroup);
        Set<XmVersionConfigPO> versionConfigPOs = getManagedVersionConfigIds(groupId);
        authChange.deleteAllAuthorizedRelations(groupId);
        authChange.deleteAllAdministrationRelations(groupId);
        authChange.deleteAllElementRights(groupId);
        authChange.deleteAuthorized(groupId);
        // Everything the checks need was read before this point. After the flush the group and its
        // relations are gone, so the checks below judge the remaining state.
        authChange.flush();

        Map<Long, IFullNameFetcher> domainsWithNames = createFetcherMap(domainIds);
        authChange.checkDomainRights(domainsWithNames, RejectedOperation.DELETE,
            UserUtil.getFullName(groupPO));
        // Example: memberships {5, 7, 9}, where 5 is the group itself and 9 is a system circle,
        // leave {7} to be checked.
        authChange.checkGroupOrCircleAdmin(circleIds);
        
        checkModelConfigRights(versionConfigPOs, groupPO);
    }    
}
