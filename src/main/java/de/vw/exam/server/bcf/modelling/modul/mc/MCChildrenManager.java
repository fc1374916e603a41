package de.vw.exam.server.bcf.modelling.modul.mc;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.ElementImpl;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthGroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.devel.ElementPOByNameComparator;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.exception.ElementKindMismatchException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilAuth;
import de.vw.exam.shared.ws1.browser.BrowserObjectTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

/**
 * Gets the children of a MC browser node. Children are either subjects contained in the current
 * version config (on leaf, upper leaf, or root level) or domains that are subscribed to by the parent config.
 *
 */
public class MCChildrenManager {
    /**
     * Users whose domain equals this value are left out of the full user list at root level.
     */
    private static final String SYSTEM_DOMAIN = "SYSTEM";

    // set in constructor
    protected IModelAPI modelApi;
    protected IVersionConfigAPI vcAPI;
    protected String sessionId;

    public MCChildrenManager(String sessionId, IModelAPI modelApi, IVersionConfigAPI vcAPI) {
        this.sessionId = sessionId;
        this.modelApi = modelApi;
        this.vcAPI = vcAPI;
    }

    /**
     * Gets the children of a browser node, a config.
     * Children are either domains or subjects.
     * Parent is a version config, a library, or package.
     *
     * @param objectId  may be an empty string. Then, the root domain must not be included in the includedTypes collection:
     *                  returns sub-configs or child domains of version configs.
     * @param memberOnly indicates whether only nodes of which the user is currently a member should be returned.
     * @param includedTypes the list of element kinds describing the type of children that are required
     *
     * @return unsorted list
     */
    public List<BrowserObjectTO> getMCChildren(String objectId, boolean memberOnly, List<ElementKind> includedTypes) {
        // Each list stays an empty immutable list when its kinds are not requested; both are only
        // read, never added to.
        List<BrowserObjectTO> childrenSubjects = Collections.emptyList();
        if (objectKindsCoverSubjects(includedTypes)) {
            childrenSubjects = getSubjectChildren(objectId, memberOnly, includedTypes);  //never null
        }

        List<BrowserObjectTO> childrenElements = Collections.emptyList();

        // Lists holding only BRANCH, the baseline kinds or RELEASE_CONFIGURATION pass this check,
        // but getElementChildren acts only on MODEL_CONFIGURATION, LIBRARY and TEST_LOGIC, so such
        // a request yields no element children.
        if (objectKindsCoverElements(includedTypes)) {
            childrenElements = getElementChildren(objectId, memberOnly, includedTypes); //is never null
        }

        // Sized for both parts so the two addAll calls need no regrowth. Subjects always come
        // before elements in the result.
        List<BrowserObjectTO> result = new ArrayList<>(childrenSubjects.size() + childrenElements.size());

        result.addAll(childrenSubjects);
        result.addAll(childrenElements);

        return result;
    }
    protected AuthAccess getAuthAccess() {
        return AuthModelHolder.getAuthAccess();
    }

    /**
     * Gets the children of circle, "parent" may be a circle or a config/user.
     * @return list never <code>null</code>,
     */
    private List<BrowserObjectTO> getSubjectChildren(String parentXmlId, boolean memberOnly, List<ElementKind> includedTypes) {
        List<XmAuthUserGroupOrCirclePO> children = new ArrayList<>();
        // An empty id means root level. Here memberOnly limits users to the current user alone and
        // circles to those the current user belongs to.
        if (StringUtil.isEmpty(parentXmlId)) {
            if (objectKindsCovers(includedTypes, ElementKind.USER)) {
                addTopLevelUser(memberOnly, children);
            }
            if (objectKindsCovers(includedTypes, ElementKind.USER_CIRCLE)) {
                addCircles(memberOnly, children);
            }
        } else {
            //parent may be a circle or a config
            addCirclesAndGroups(parentXmlId, memberOnly, includedTypes, children);
        }
        List<BrowserObjectTO> result = new ArrayList<>();
        for (XmAuthUserGroupOrCirclePO subject : children) {
            result.add(VersionControlTOAssembler.assembleSubjectTOFrom(subject));
        }
        return result;
    }

    private void addCirclesAndGroups(String parentXmlId, boolean memberOnly, List<ElementKind> includedTypes
                                              , List<XmAuthUserGroupOrCirclePO> resultList) {

        // When IdUtilAuth.isNull holds for the id, it is read through IdUtil as a version config
        // id (Long). Otherwise it is read as an auth subject id (Integer), a user or a circle.
        if (IdUtilAuth.isNull(parentXmlId)) {
            Long parentId = IdUtil.asPO(parentXmlId);
            if (objectKindsCovers(includedTypes, ElementKind.USER_GROUP)) {
                addConfigGroups(parentId, memberOnly, resultList);
            }
            if (objectKindsCovers(includedTypes, ElementKind.USER_CIRCLE)) {
                addConfigCircles(parentId, memberOnly, resultList);
            }
        } else {
            Integer parentId = IdUtilAuth.asPO(parentXmlId);
            if (objectKindsCovers(includedTypes, ElementKind.USER_CIRCLE)) {
                addOwningCircle(parentId, resultList);
            }
            if (objectKindsCovers(includedTypes, ElementKind.USER_GROUP)) {
                addMemberGroups(parentId, memberOnly, resultList);
            }
        }
    }

    private void addCircles(boolean memberOnly, List<XmAuthUserGroupOrCirclePO> subjects) {
        List<XmAuthCirclePO> allCircles = getAuthAccess().findAllCircles();
        if (memberOnly) {
            // Circles are kept only if their id is among the current user's groups and circles.
            Set<Integer> currGroupsAndCircles = getAuthAccess().getGroupAndCirclesCurrent();
            for (XmAuthCirclePO c : allCircles) {
                if (currGroupsAndCircles.contains(c.getId())) {
                    subjects.add(c);
                }
            }
        } else {
            subjects.addAll(allCircles);
        }
    }

    private void addTopLevelUser(boolean memberOnly, List<XmAuthUserGroupOrCirclePO> subjects) {
        if (memberOnly) {
            // With memberOnly the root shows just the current user; the system domain filter below
            // is not applied on this path.
            subjects.add(getAuthAccess().getCurrentUser());
        } else {
            List<XmAuthUserPO> allUsers = getAuthAccess().findAllUsers();
            for (XmAuthUserPO u : allUsers) {
                // The constant is compared first, so a user with a null domain is kept.
                if (!SYSTEM_DOMAIN.equals(u.getDomain())) {
                    //system user is dispensable in the list
                    subjects.add(u);
                }
            }
        }
    }

    /**
     * @param parentId sometimes a user id, sometimes the id of a group
     */
    private void addOwningCircle(Integer parentId, List<XmAuthUserGroupOrCirclePO> subjects) {
        //!number of circles is supposed to never exceed 1!
        Set<Integer> parents = getAuthAccess().findMembership(parentId);
        // The membership set may hold parentId itself, which is skipped. Only the first other id
        // is added before returning. With several candidates, the Set's iteration order decides
        // which one is added.
        for (Integer p : parents) {
            if (!parentId.equals(p)) {
                //parent id 'p' may be for circle or for group
                subjects.add(getAuthAccess().getAuthorized(p));
                return;
            }
        }
    }

    private void addMemberGroups(Integer parentId, boolean memberOnly, List<XmAuthUserGroupOrCirclePO> subjects) {
        List<XmAuthGroupPO> circleGroups = getAuthAccess().findMemberGroups(parentId);
        // Groups are kept only if the current user is directly a member of them, according to
        // findMembership on the user id.
        if (memberOnly) {
            Integer currentUserId = getAuthAccess().getCurrentUser().getId();
            Set<Integer> userGroups = getAuthAccess().findMembership(currentUserId);
            for (XmAuthGroupPO group : circleGroups) {
                if (userGroups.contains(group.getId())) {
                    subjects.add(group);
                }
            }
        } else {
            subjects.addAll(circleGroups);
        }
    }

    /**
     * @param parentId id of version config
     */
    private void addConfigGroups(Long parentId, boolean memberOnly, List<XmAuthUserGroupOrCirclePO> subjects) {
        //only groups
        Map<Integer, Boolean> groupIds = vcAPI.findVersionConfigSubjectIds(sessionId, parentId,
            ElementKind.USER_GROUP, memberOnly);
        // memberOnly is passed to the API and also applied here against the current user's
        // memberships. The Boolean map values are not used.
        if (memberOnly) {
            //filter to only those groups that are currently principals
            Integer currentUserId = getAuthAccess().getCurrentUser().getId();
            Set<Integer> currentSubjectIds = getAuthAccess().findMembership(currentUserId);
            for (Integer g : groupIds.keySet()) {
                if (currentSubjectIds.contains(g)) {
                    // Each matching group is looked up alone, so there is one findGroups call per
                    // match.
                    subjects.addAll(getAuthAccess().findGroups(Collections.singleton(g)));
                }
            }
        } else {
            subjects.addAll(getAuthAccess().findGroups(groupIds.keySet()));
        }
    }

    /**
     * @param parentId id of version config
     */
    private void addConfigCircles(Long parentId, boolean memberOnly, List<XmAuthUserGroupOrCirclePO> subjects) {
        //only circle ids
        Map<Integer, Boolean> circleIds = vcAPI.findVersionConfigSubjectIds(sessionId, parentId,
            ElementKind.USER_CIRCLE, memberOnly);
        if (memberOnly) {
            //filter to only those circles that are currently principals
            Integer currentUserId = getAuthAccess().getCurrentUser().getId();
            Set<Integer> currentSubjectIds = getAuthAccess().findMembership(currentUserId);
            for (Integer g : circleIds.keySet()) {
                if (currentSubjectIds.contains(g)) {
                    subjects.add(getAuthAccess().getAuthorized(g));
                }
            }
        } else {
            // Without memberOnly, all circle ids are resolved in one call and the map values are
            // taken.
            subjects.addAll(getAuthAccess().getAuthorized(circleIds.keySet()).values());
        }
    }


    /**
     * if 'memberOnly' is set then only domains belonging to configs of which the user is currently a member
     * are returned.
     * @param parentXmlId empty string means root level
     * @return list never <code>null</code>,
     */
    private List<BrowserObjectTO> getElementChildren(String parentXmlId, boolean memberOnly, List<ElementKind> includedTypes) {
        List<BrowserObjectTO> result = new ArrayList<>();
        if (objectKindsCovers(includedTypes, ElementKind.MODEL_CONFIGURATION)) {
            addConfigurations(parentXmlId, memberOnly, result);
        }
        // LIBRARY plus TEST_LOGIC, or a null or empty includedTypes where both count as covered,
        // selects all MODEL_DOMAINS. Otherwise the single requested kind is used.
        if (objectKindsCovers(includedTypes, ElementKind.LIBRARY)) {
            if (objectKindsCovers(includedTypes, ElementKind.TEST_LOGIC)) {
                addModelDomains(parentXmlId, ElementKindUtil.MODEL_DOMAINS, result);
            } else {
                addModelDomains(parentXmlId, ElementKind.LIBRARY.getSingleton(), result);
            }
        } else {
            if (objectKindsCovers(includedTypes, ElementKind.TEST_LOGIC)) {
                addModelDomains(parentXmlId, ElementKind.TEST_LOGIC.getSingleton(), result);
            }
        }
        return result;
    }


    private void addConfigurations(String parentXmlId, boolean memberOnly, List<BrowserObjectTO> resultList) {
        // Stays null when no parent id is given, and is passed on to findVersionConfigs as is.
        Set<Integer> parentIds = null;
        Integer parentId = IdUtilAuth.isNull(parentXmlId) ? null : IdUtilAuth.asPO(parentXmlId);
        //1. determine which parents an config may have to filter for
        if (parentId != null) {
            XmAuthUserGroupOrCirclePO parent = getAuthAccess().getAuthorized(parentId);
            // Only a user parent with memberOnly false is widened to all of its memberships. Every
            // other parent filters on its own id alone.
            if (parent.isUser() && !memberOnly) {
                //for domain and baseline pickers a user is expected as parent and may qualify for a match
                //otherwise only circles are allowed as parents!
                parentIds = getAuthAccess().findMembership(parentId);
            } else {
                parentIds = Collections.singleton(parentId);
            }
        }
        //2. determine which current principals possesses
        Set<Integer> subjIds = getAuthAccess().findMembershipOfCurrentUser(true);

        //3. get them all
        Map<XmVersionConfigPO, Boolean> configs = vcAPI.findVersionConfigs(sessionId, parentIds, subjIds);
        resultList.addAll(VersionControlTOAssembler.assembleModelConfigs(configs));
    }

    /**
     * @param parentXmlId empty string means root package id of model
     * @param domainKinds the domain kinds to include, {@link ElementKind#LIBRARY} and/or {@link ElementKind#TEST_LOGIC}
     */
    private void addModelDomains(String parentXmlId, Set<ElementKind> domainKinds, List<BrowserObjectTO> resultList) {
        boolean parentIsConfig = false;
        Long validParentId;
        // An empty id resolves to the model's root package. parentIsConfig stays false, so root
        // level always takes the package path.
        if (IdUtil.isNull(parentXmlId)) {
            validParentId = SpecialElementIdGetter.getRootPackageId(modelApi);
        } else {
            validParentId = IdUtil.asPO(parentXmlId);
            IElement parent = modelApi.getElementById(validParentId);
            parentIsConfig = ElementKind.VERSION_CONFIG.equals(parent.getElementKind());
        }
        if (parentIsConfig) {
            addConfigDomains(validParentId, domainKinds, resultList);
        } else {
            addChildDomains(validParentId, domainKinds, resultList);
        }
    }

    private void addConfigDomains(Long parentId, Set<ElementKind> domainKinds, List<BrowserObjectTO> resultList) {
        Set<XmVersionPickerPO> pickers = vcAPI.getEffectiveVersionPickersForConfig(sessionId, parentId);
        for (XmVersionPickerPO picker : pickers) {
            Long domainId = picker.getDomainId();
            // Pickers without a domain id cannot resolve a domain version and are skipped.
            if (domainId == null) {
                continue; //pickers without a domain are skipped
            }
            try {
                XmElementVersionPO domainPO = vcAPI.findElementVersionPOByVersionPicker(sessionId, domainId,
                    IdUtilPO.asPO(picker), domainKinds, false);
                // This runs after the domain lookup. Domains the requesting user may not read are
                // skipped.
                if (!getAuthAccess().isVisible(IdUtilPO.asPO(domainPO))) {
                    continue; //only domains possessed by the requesting user may be added
                }
                XmVersionBranchPO branch = vcAPI.findBranch(sessionId, picker.getTargetBranchId());
                String name = picker.getName();
                // For example, picker "Dom1" on branch "main" gives "Dom1 [main]". Without a
                // branch, the picker name alone is used.
                String baselineName = branch != null ? String.format("%s [%s]", name, branch.getName()) : name;
                ElementImpl element = new ElementImpl(domainPO);
                resultList.add(VersionControlTOAssembler.assembleDomainTOFrom(element, baselineName, vcAPI));
            } catch (NonExistentElementException | ElementKindMismatchException e) {
                //if the exception happens we only suppress adding the node
            }
        }
    }

    /**
     * If parent is a package ID then its children are returned; in case of <code>null</code> only model root elements
     * are retrieved.
     */
    private void addChildDomains(Long validParentPackageId, Set<ElementKind> domainKinds, List<BrowserObjectTO> result) {
        List<IdObjBranchVersion> domainIds = modelApi.getAllChildModelDomainIds(validParentPackageId);
        Map<IdObjBranchVersion,XmElementVersionPO> dom = vcAPI.findElementVersionPOByIdVersions(sessionId,domainIds,
                ElementKindUtil.MODEL_DOMAINS);
        // Returning early skips the entity manager lookup when there is nothing to show.
        if (dom.isEmpty()) {
            return;
        }

        List<IElementVersionPO> domainList = new ArrayList<>(dom.size());
        for (XmElementVersionPO domainPO : dom.values()) {
            // The lookup covers all model domain kinds, so the requested kinds are filtered here.
            if (!domainKinds.contains(domainPO.getElementKind())) {
                continue;
            }
            if (!getAuthAccess().isVisible(IdUtilPO.asPO(domainPO))) {
                //only domains possessed by the requesting user may be added
                continue;
            }
            domainList.add(domainPO);
        }
        // Domains from a package are sorted by name. Config domains keep picker order.
        sortElementVersionList(domainList);

        // The baseline strings are read through the entity manager of the session that includes
        // the model.
        String sessionIdWith = CallerContext.getCurrentSessionIdWithModel();
        EntityManager em = ExamEntityManagerProvider.getInstance(sessionIdWith).getCurrentEntityManager();

        for (IElementVersionPO domainPO : domainList) {
            String blName = BrowserElementTOAssembler.getBaselineString(domainPO.getDomainId(), em);
            result.add(VersionControlTOAssembler.assembleDomainTOFrom(new ElementImpl(domainPO), blName, vcAPI));
        }
    }

    /**
     * A null or empty kind list counts as "everything", so getMCChildren with no kinds returns
     * subjects and elements of all kinds.
     */
    private static boolean objectKindsCoverSubjects(List<ElementKind> elementKinds) {
        if (elementKinds != null && !elementKinds.isEmpty()) {
            return elementKinds.contains(ElementKind.USER) || elementKinds.contains(ElementKind.USER_GROUP)
                || elementKinds.contains(ElementKind.USER_CIRCLE);
        } else {
            return true; //nothing explicitely mentioned = everything is covered
        }
    }

    private static boolean objectKindsCoverElements(List<ElementKind> elementKinds) {
        if (elementKinds != null && !elementKinds.isEmpty()) {
            return elementKinds.contains(ElementKind.BACKUP_BASELINE)
                || elementKinds.contains(ElementKind.BRANCH)
                || elementKinds.contains(ElementKind.RELEASE_BASELINE)
                || elementKinds.contains(ElementKind.DOMAIN_BASELINE)
                || elementKinds.contains(ElementKind.LIBRARY)
                || elementKinds.contains(ElementKind.MODEL_CONFIGURATION)
                || elementKinds.contains(ElementKind.RELEASE_CONFIGURATION)
                || elementKinds.contains(ElementKind.TEST_LOGIC);
        } else {
            return true; //nothing explicitely mentioned = everything is covered
        }
    }

    private static boolean objectKindsCovers(List<ElementKind> elementKinds, ElementKind kind) {
        if (elementKinds != null && !elementKinds.isEmpty()) {
            return elementKinds.contains(kind);
        } else {
            return true; //nothing explicitely mentioned = everything is covered
        }
    }

    private static void sortElementVersionList(List<IElementVersionPO> objects) {
        Collections.sort(objects, ElementPOByNameComparator.INSTANCE);
    }
}
