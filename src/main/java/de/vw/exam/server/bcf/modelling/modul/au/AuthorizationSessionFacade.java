/*
 * Serves the administration of users, groups and circles as a stateless local session bean:
 * browsing, directory lookup, creation, deletion, renaming, the emergency role, and loading or
 * saving properties, roles, members and admins. Most public methods first check functional rights
 * through FunctionalRightsChecker and then read through the AuthAccess that AuthModelHolder
 * supplies. They leave conversion to transfer objects to assembler classes. The candidate lookups
 * share one pattern: collect ids into a set, subtract the ids already present, load the rest with
 * one getAuthorized call and turn them into TOs with fillResult. Deletion runs in two stages: a
 * synchronous call validates the input and registers a job, then an asynchronous overload does the
 * work.
 */
package de.vw.exam.server.bcf.modelling.modul.au;

import de.vw.exam.server.api.view.AuthorizationLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.base.BaseChangeModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.authorization.api.local.AuthorizationAPILocal;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.job.ExamJob;
import de.vw.exam.server.bo.modelling.modelapi.api.job.JobProgressMonitor;
import de.vw.exam.server.common.modelling.jobhandling.ExamJobHandler;
import de.vw.exam.server.data.design.po.IdUtilAuthPO;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.authorization.XmAuthCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthGroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelAdmin2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelDomain2CirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.shared.common.ExamServerSharedConstants;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.annotation.ExamExcludeClassInterceptors;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.InvalidUserException;
import de.vw.exam.server.shared.common.exception.LdapException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.authorization.AUCrowdCTO;
import de.vw.exam.shared.ws1.authorization.AUDetailPropertiesTO;
import de.vw.exam.shared.ws1.authorization.AUGeneralPropertiesTO;
import de.vw.exam.shared.ws1.authorization.AUMemberPropertiesTO;
import de.vw.exam.shared.ws1.authorization.AURoleTO;
import de.vw.exam.shared.ws1.authorization.AUSearchQueryTO;
import de.vw.exam.shared.ws1.authorization.AUUserDetailPropertiesTO;
import de.vw.exam.shared.ws1.authorization.AUUserRolesPropertiesTO;
import de.vw.exam.shared.ws1.authorization.CreateAUSubjectTO;
import de.vw.exam.shared.ws1.authorization.CreateAUUserCircleTO;
import de.vw.exam.shared.ws1.authorization.CreateAUUserGroupTO;
import de.vw.exam.shared.ws1.authorization.CreateAUUserTO;
import de.vw.exam.shared.ws1.base.AdminObjectTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilAuth;
import de.vw.exam.shared.ws1.browser.AdminBrowserTO;
import de.vw.exam.shared.ws1.browser.UserBrowserTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;
import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.naming.NamingException;

import org.eclipse.jdt.annotation.Checks;

/**
 * This class is the implementation class of the interface {@link AuthorizationLocal} 
 * 
 */
@SuppressWarnings("checkstyle:classdataabstractioncoupling")
@Stateless
@Local(AuthorizationLocal.class)
@LocalBean
@DeclareRoles("AxisWS")
@RolesAllowed("AxisWS")
@ExamInterceptors( {CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class, LogActivityInterceptor.class})
public class AuthorizationSessionFacade extends BaseChangeModelBCF implements AuthorizationLocal {
    // Used only to log a delete job that ends by cancellation.
    private static final ExamLogger LOGGER = ExamLogger.getLogger(AuthorizationSessionFacade.class);

    // Bound by its global JNDI name; the code reads it only through getAuthorizationAPI. It saves
    // changed users, groups and circles.
    @EJB(lookup = "java:global/exam/AuthorizationAPILocal")
    private AuthorizationAPILocal authorizationAPI;
    
    // Supplies the newest element versions and is passed on to AuthChange, the delete adapters and
    // MemberPropertiesPersister.
    @EJB(lookup = "java:global/exam/VersionConfigAPILocal")
    private IVersionConfigAPI versionConfigAPI;

    // Gives the container's business-object reference for the asynchronous delete call and marks
    // the transaction rollback-only when a delete job fails.
    @Resource
    private SessionContext sessionContext;
    
    // Registers delete jobs; JobProgressMonitor reports their progress back to it by job id.
    @EJB
    private ExamJobHandler jobHandler;

    // Each of the four getters passes the injected reference through Checks.requireNonNull, so a
    // missing injection fails at the point of use instead of letting null flow on.
    private AuthorizationAPILocal getAuthorizationAPI() {
        return Checks.requireNonNull(authorizationAPI);
    }
    
    private IVersionConfigAPI getVersionConfigAPI() {
        return Checks.requireNonNull(versionConfigAPI);
    }
    
    private ExamJobHandler getJobHandler() {
        return Checks.requireNonNull(jobHandler);
    }
    
    private SessionContext getSessionContext() {
        return Checks.requireNonNull(sessionContext);
    }
    
    // Needs ADMIN_PERSPECTIVE; sessionId is not read in the body, and a new
    // AuthorizationElementAssembler builds the child list for each call.
    @Override
    public List<AdminObjectTO> getAUChildren(final String sessionId, final String objectId, final List<ElementKind> includedTypes) {
        FunctionalRightsChecker.checkRights(FunctionalRight.ADMIN_PERSPECTIVE);

        final AuthorizationElementAssembler assembler = new AuthorizationElementAssembler();

        return assembler.getAUChildren(objectId, includedTypes);
    }

    // Any one of the three rights is enough, so a caller who may create domain libraries or models
    // can list these objects without the admin perspective.
    @Override
    public List<AdminObjectTO> getAUObjects(final String sessionId, final List<ElementKind> includedTypes) {
        FunctionalRightsChecker.checkRightsOr(FunctionalRight.ADMIN_PERSPECTIVE, 
                FunctionalRight.CREATE_DOMAIN_LIB, FunctionalRight.CREATE_DOMAIN_MODEL);

        final AuthorizationElementAssembler assembler = new AuthorizationElementAssembler();

        return assembler.getAllAUObjects(includedTypes);
    }
    
    // Needs READ_USER_FROM_LDAP; a new LDAPAccess is built for each lookup.
    @Override
    public List<UserBrowserTO> lookupUser(final String sessionId, final AUSearchQueryTO query) {
        FunctionalRightsChecker.checkRights(FunctionalRight.READ_USER_FROM_LDAP);

        final LDAPAccess access = new LDAPAccess();
        
        // A NamingException is rethrown as LdapException after its resolved object is cleared, so
        // that object does not travel inside the exception that is thrown.
        try {
            return access.lookupUser(query, true);
        } catch (final NamingException e) {
            e.setResolvedObj(null);
            throw new LdapException(e);
        }
    }
    
    // Returns the users who are members of the given groups or circles. The ids are validated
    // first, then the members are loaded with one query.
    @Override
    public List<UserBrowserTO> getCircleUsers(final String sessionId, final List<String> circles) {
        final List<UserBrowserTO> result = CollectionUtil.newList(0);

        final AuthAccess authAccess = AuthModelHolder.getAuthAccess();

        // All requested ids are turned into integer keys once and loaded in a single call. The map
        // is then looked up by each id's own key.
        final Set<Integer> authIds = IdUtilAuth.xmlAsPOSet0(circles);
        final Map<Integer, XmAuthUserGroupOrCirclePO> groupOrCirclePOs = authAccess.getAuthorized(authIds);
        
        final List<String> nonExistent = new ArrayList<>();
        if (circles != null) {
            // An id counts as non-existent when nothing was loaded for it, or when what was loaded
            // is neither a circle nor a group, for example a plain user id.
            for (final String circleOrGroupId : circles) {
                final Integer circleOrGroupPOId = IdUtilAuth.asPO(circleOrGroupId);
                final XmAuthUserGroupOrCirclePO groupOrCirclePO = groupOrCirclePOs.get(circleOrGroupPOId);
                if (groupOrCirclePO == null || !(groupOrCirclePO.isUserCircle() || groupOrCirclePO.isUserGroup())) {
                    nonExistent.add(circleOrGroupId);
                }
            }
        }
        // The rights check runs after the scan but before unknown ids are reported, so the rights
        // are checked whether or not any ids are unknown.
        FunctionalRightsChecker.checkRightsOr(FunctionalRight.EDIT_USER_CIRCLE, FunctionalRight.EDIT_USER_GROUP);
        if (!nonExistent.isEmpty()) {
            throw new InvalidUserException(nonExistent, '?');
        }

        // Members are looked up for the whole id set; each user PO becomes a UserBrowserTO.
        final List<XmAuthUserPO> userPOs = authAccess.findMemberUsers(authIds);

        for (final XmAuthUserPO po : userPOs) {
            result.add(AuthorizationObjectAssembler.assembleAUUserTO(po));
        }
        
        return result;
    }

    // Returns the groups and circles that could be given rights. Without an element id this is
    // every id from getGroupAndCirclesCurrent. With an element id it is the members of the
    // element's circles, minus those already holding rights there.
    @Override
    public List<AdminBrowserTO> getAuthorizableSubjects(final String sessionId, final String elementId) {
        FunctionalRightsChecker.checkRightsOr(FunctionalRight.EDIT_DATA_RIGHTS, FunctionalRight.EDIT_DATA_RIGHTS_FOR_GROUP);
        
        final AuthAccess authAccess = AuthModelHolder.getAuthAccess();
        
        Set<Integer> toLoad = null;
        if (elementId == null || elementId.isEmpty()) {
            toLoad = authAccess.getGroupAndCirclesCurrent();
        } else {
            final Set<Long> idSet = IdUtil.asPOSet1(elementId);
            // The element's parent hierarchy is added to the shared ParentHierarchy first, so that
            // getModelDomain inside collectAuthorizableSubjectsForElement can resolve the
            // element's model domain.
            modelAPI().addParentHierarchy(idSet, authAccess.getParentHierarchy());
            // The size of 100 is only an initial capacity; the set grows as needed.
            toLoad = CollectionUtil.newSet(100);
            collectAuthorizableSubjectsForElement(elementId, authAccess, toLoad);
        }
        
        final List<AdminBrowserTO> result = CollectionUtil.newList(toLoad.size());
        final Collection<? extends XmAuthUserGroupOrCirclePO> subjects = authAccess.getAuthorized(toLoad).values();
        fillResult(result, authAccess, subjects, true);

        return result;
    }
    
    // Lists every non-system user. fillResult is called with allowGroups false, and the final loop
    // keeps only the UserBrowserTO entries.
    @Override
    public List<UserBrowserTO> getAllUsers(final String sessionId) {
        FunctionalRightsChecker.checkRights(FunctionalRight.ADMIN_PERSPECTIVE);
        
        final AuthAccess authAccess = AuthModelHolder.getAuthAccess();
    
        final List<XmAuthUserPO> userPOs = authAccess.findAllUsers();
        
        final List<AdminBrowserTO> result = CollectionUtil.newList(userPOs.size());
        // System users are removed through the iterator before conversion, so they never reach
        // fillResult.
        for (final Iterator<XmAuthUserPO> it = userPOs.iterator(); it.hasNext();) {
            final XmAuthUserPO userPO = it.next();
            if (authAccess.isSystemUserOrGroupOrCircle(userPO)) {
                it.remove();
            }
        }
        fillResult(result, authAccess, userPOs, false);
        
        // fillResult fills a list of the base type; the instanceof filter narrows it to the
        // UserBrowserTO entries that the signature promises.
        final List<UserBrowserTO> ret = new ArrayList<>(result.size());
        for (final AdminBrowserTO to : result) {
            if (to instanceof UserBrowserTO) {
                ret.add((UserBrowserTO) to);
            }
        }
        return ret;
    }

    // objectId may be a model element id or an authorization id. It is tried as a model element id
    // first. If it is neither, toLoad stays empty and the result is an empty list.
    @Override
    public List<AdminBrowserTO> getPotentialMembers(final String sessionId, final String objectId) {
        FunctionalRightsChecker.checkRightsOr(FunctionalRight.EDIT_USER_GROUP, FunctionalRight.EDIT_USER_CIRCLE);
        
        final AuthAccess authAccess = AuthModelHolder.getAuthAccess();
        
        final Set<Integer> toLoad = CollectionUtil.newSet(100);
        
        boolean allowGroups = true;
        if (!IdUtil.isNull(objectId)) {
            final Long modelDomainId = IdUtil.asPO(objectId);
            // The model domain's hierarchy is registered before the collection step, because that
            // step checks that getModelDomain maps the id to itself.
            modelAPI().addParentHierarchy(Collections.singleton(modelDomainId), authAccess.getParentHierarchy());
            collectPotentialMembers(modelDomainId, authAccess, toLoad);
        } else if (!IdUtilAuth.isNull(objectId)) {
            final Integer authId = IdUtilAuth.asPO(objectId);
            final XmAuthUserGroupOrCirclePO groupOrCircle = authAccess.getAuthorized(authId);
            // When the target is a group, allowGroups becomes false, so fillResult never offers
            // groups as members of a group. Circles and users are still offered.
            allowGroups = !groupOrCircle.isUserGroup();
            collectPotentialMembers(groupOrCircle, authId, authAccess, toLoad);
        }

        final List<AdminBrowserTO> result = CollectionUtil.newList(toLoad.size());
        final Collection<? extends XmAuthUserGroupOrCirclePO> subjects = authAccess.getAuthorized(toLoad).values();
        fillResult(result, authAccess, subjects, allowGroups);

        return result;
    }
    
    // Lists the members of the given circles without the circles themselves.
    @Override
    public List<AdminBrowserTO> getCircleSubjects(final String sessionId, final List<String> circles) {
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_USER_CIRCLE);

        final Set<Integer> circleIds = IdUtilAuth.xmlAsPOSet0(circles);
        
        final AuthAccess authAccess = AuthModelHolder.getAuthAccess();

        final Set<Integer> memberIds = authAccess.findMembers(circleIds);
        // The requested circles are removed from their own member set. Example: if findMembers
        // returns {5, 12, 17} for circles {5}, the result is built from {12, 17}.
        memberIds.removeAll(circleIds);
        
        final List<AdminBrowserTO> result = CollectionUtil.newList(memberIds.size());
        final Collection<? extends XmAuthUserGroupOrCirclePO> subjects = authAccess.getAuthorized(memberIds).values();
        fillResult(result, authAccess, subjects, true);

        return result;
    }

    // Turns subjects into browser TOs. The two id sets, from getGroupAndCirclesCurrent and
    // getGroupAndCirclesManageable, are fetched once per call and handed to the assembler for
    // every subject. Users and circles always pass; groups pass only when allowGroups is true.
    private static void fillResult(
            final List<AdminBrowserTO> result, final AuthAccess authAccess,
            final Collection<? extends XmAuthUserGroupOrCirclePO> subjects,
            final boolean allowGroups) {

        final Set<Integer> member = authAccess.getGroupAndCirclesCurrent();
        final Set<Integer> canMaintain = authAccess.getGroupAndCirclesManageable();
        for (final XmAuthUserGroupOrCirclePO subject : subjects) {
            if (allowGroups || !subject.isUserGroup()) {
                result.add(AuthorizationObjectAssembler.assembleAUUserGroupOrCircleTO(subject, member, canMaintain));
            }
        }
    }

    // Adds to toLoad the members of the circles linked to the element's model domain, minus the
    // subjects that already hold rights at the element.
    private void collectAuthorizableSubjectsForElement(final String id, final AuthAccess authAccess, 
            final Set<Integer> toLoad) {
        final Long elementId = IdUtil.asPO(id);

        // The manage check on the element runs before any lookup of domains or circles.
        authAccess.checkManagable(elementId);
        
        // When the parent hierarchy gives no model domain, addModelDomain tries the element's
        // newest version. If that is not a model domain either, the id stays null.
        Long modelDomainId = authAccess.getModelDomain(elementId);
        if (modelDomainId == null) {
            modelDomainId = addModelDomain(elementId, authAccess);
        }

        final Set<Integer> circleIds;
        if (modelDomainId == null) {
            // An element with no model domain falls back to the circles named in
            // SYSTEM_CIRCLE_NAMES.
            final Map<String, XmAuthCirclePO> systemCircles = authAccess.getCircleByName(ExamServerSharedConstants.SYSTEM_CIRCLE_NAMES);
            circleIds = IdUtilAuthPO.idAsPOSet1(systemCircles.values());
        } else {
            final List<XmAuthRelDomain2CirclePO> relDomain2Circle = authAccess.findCirclesOfModelDomain(modelDomainId);
            circleIds = IdUtilAuthPO.domRelToIdAsPOSet1(relDomain2Circle);
        }
        
        // Example: if the circles' members are {3, 8, 9} and 8 already has rights at the element,
        // 3 and 9 are added to toLoad.
        final Set<Integer> candidateIds = authAccess.findMembers(circleIds);

        final Set<Integer> alreadyPresentIds = authAccess.getUsersGroupsOrCirclesWithAssignedRightsAtElement(elementId);
        candidateIds.removeAll(alreadyPresentIds);
        
        toLoad.addAll(candidateIds);
    }

    // Returns null unless the newest version of the element is of a model-domain kind. Otherwise
    // it adds that version to the shared parent hierarchy, so later lookups in the same request
    // know it, and returns its domain id.
    private Long addModelDomain(final Long elementId, final AuthAccess authAccess) {
        final IElementVersionPO elementVersion = getVersionConfigAPI().getNewestElementVersion(CallerContext.getSessionIdWithModel(), elementId);
        
        if (!ElementKindUtil.MODEL_DOMAINS.contains(elementVersion.getElementKind())) {
            return null;
        }

        authAccess.getParentHierarchy().addElement(elementVersion);
        
        return elementVersion.getDomainId();
    }

    // Collects the candidate members of a group or circle. For a group, the candidates are the
    // members of its single parent circle, minus the group's current members. For a circle, the
    // candidates are the members of the everyone circle plus all groups, minus the circle's
    // current members.
    private static void collectPotentialMembers(
            final XmAuthUserGroupOrCirclePO groupOrCircle,
            final Integer authId, final AuthAccess authAccess, final Set<Integer> toLoad) {

        final Set<Integer> circleIds;
        final Set<Integer> candidateIds;
        final Set<Integer> alreadyPresentIds;
        if  (groupOrCircle instanceof XmAuthGroupPO) {
            final Set<XmAuthRelUser2GroupPO> relationsTo = authAccess.findAuthorizedRelationsTo(authId);
            // A group must have exactly one relation to a circle; zero or several relations abort
            // with an InvalidUserException marked 'G'.
            if (relationsTo.size() != 1) {
                throw new InvalidUserException("Bad circle for group " + groupOrCircle.getName(), 'G');
            }
            circleIds = Collections.singleton(IdUtilAuthPO.toAsPO(relationsTo.iterator().next()));
            candidateIds = authAccess.findMembers(circleIds);
            alreadyPresentIds = authAccess.findMembers(Collections.singleton(authId));
        } else if (groupOrCircle instanceof XmAuthCirclePO) {
            circleIds = Collections.singleton(authId);
            
            // Example: with everyone members {1, 2, 4, 7}, one group 20, target circle 4 and
            // current members {2}, the candidates become {1, 2, 4, 7, 20}, then {1, 2, 7, 20} once
            // 4 is removed as the target, then {1, 7, 20}.
            final XmAuthCirclePO everyoneCircle = authAccess.getCircleByName("everyone");
            final Integer everyoneId = IdUtilAuthPO.asPO(everyoneCircle);
            candidateIds = authAccess.findMembers(everyoneId);
            // The everyone circle itself is taken out so it is never offered as a member.
            candidateIds.remove(everyoneId);
            final List<XmAuthGroupPO> allGroups = authAccess.findAllGroups();
            for (final XmAuthGroupPO group : allGroups) {
                candidateIds.add(IdUtilAuthPO.asPO(group));
            }
            
            alreadyPresentIds = authAccess.findMembers(circleIds);
        } else {
            throw new InvalidUserException("with id=" + IdUtilAuth.asXML(authId), '?');
        }
        // The target circle ids are removed as well, so a group is never offered its own parent
        // circle and a circle is never offered itself.
        candidateIds.removeAll(circleIds);
        candidateIds.removeAll(alreadyPresentIds);
        
        toLoad.addAll(candidateIds);
    }
    
    // Collects the circles not yet linked to a model domain. The id must name a domain that the
    // caller can manage, and that domain must be its own model domain.
    private static void collectPotentialMembers(final Long modelDomainId, final AuthAccess authAccess, 
            final Set<Integer> toLoad) {

        authAccess.checkManagable(modelDomainId);
        
        // Objects.equals also covers a null model domain, which fails the check instead of
        // throwing a NullPointerException here.
        if (!Objects.equals(authAccess.getModelDomain(modelDomainId), modelDomainId)) {
            throw new IllegalParameterException(RejectedOperation.FIND, "The given element must be a Model Domain!");
        }

        final List<XmAuthCirclePO> allCircles = authAccess.findAllCircles();
        final Set<Integer> candidateIds = IdUtilAuthPO.idAsPOSet1(allCircles);
        
        final List<XmAuthRelDomain2CirclePO> relDomain2Circle = authAccess.findCirclesOfModelDomain(modelDomainId);
        final Set<Integer> alreadyPresentIds = IdUtilAuthPO.domRelToIdAsPOSet1(relDomain2Circle);

        candidateIds.removeAll(alreadyPresentIds);
        
        toLoad.addAll(candidateIds);
    }

    // Creates users, groups and circles in one batch and returns their TOs in input order. A
    // subject of any other subtype adds no right and creates nothing, so the result can be shorter
    // than the input.
    @Override
    public List<AdminObjectTO> createAUSubjects(final String sessionId, final List<CreateAUSubjectTO> newSubjects) {
        // The first pass only gathers the rights for the kinds in the batch; they are checked
        // together before anything is created.
        final EnumSet<FunctionalRight> rightsToCheck = FunctionalRight.getEnumeratorClass().noneOf();
        for (final CreateAUSubjectTO newSubject : newSubjects) {
            if (newSubject instanceof CreateAUUserCircleTO) {
                rightsToCheck.add(FunctionalRight.CREATE_USER_CIRCLE);
            } else if (newSubject instanceof CreateAUUserGroupTO) {
                rightsToCheck.add(FunctionalRight.CREATE_USER_GROUP);
            } else if (newSubject instanceof CreateAUUserTO) {
                rightsToCheck.add(FunctionalRight.CREATE_USER);
            }
        }
        
        FunctionalRightsChecker.checkRights(rightsToCheck);

        final List<AdminObjectTO> result = new ArrayList<>(newSubjects.size());
        
        // One SubjectPOCreator, built with the session id, serves the whole batch.
        final SubjectPOCreator poCreator = new SubjectPOCreator(sessionId);
        for (final CreateAUSubjectTO newSubject : newSubjects) {
            if (newSubject instanceof CreateAUUserCircleTO) {
                result.add(poCreator.createUserCircle((CreateAUUserCircleTO) newSubject));
            } else if (newSubject instanceof CreateAUUserGroupTO) {
                result.add(poCreator.createUserGroup((CreateAUUserGroupTO) newSubject));
            } else if (newSubject instanceof CreateAUUserTO) {
                result.add(poCreator.createUser((CreateAUUserTO) newSubject));
            }
        }
        
        return result;
    }

    // Validates the ids, checks the delete rights for the kinds found, registers a job and starts
    // the asynchronous delete. The returned int is the job id, not a count. This method runs
    // without LogActivityInterceptor.
    @Override
    @ExamExcludeClassInterceptors
    @ExamInterceptors( {CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class})
    public int deleteAUSubjects(final String sessionId, final java.util.List<String> subjectIds) {
        final AuthAccess authAccess = AuthModelHolder.getAuthAccess();

        // Duplicate ids collapse in this set, so each subject is deleted once even if it is listed
        // twice.
        final Set<Integer> userGroupOrCircleIds = IdUtilAuth.xmlAsPOSet0(subjectIds);
        final Map<Integer, XmAuthUserGroupOrCirclePO> map = authAccess.getAuthorized(userGroupOrCircleIds);
        
        // first step: check rights for the job
        final EnumSet<FunctionalRight> rightsToCheck = FunctionalRight.getEnumeratorClass().noneOf();
        final List<String> nonExistent = new ArrayList<>();
        // Each requested id is classified. A missing id, or an id of an unknown kind, is reported
        // only after the combined rights check has run.
        for (final String id : subjectIds) {
            final XmAuthUserGroupOrCirclePO po = map.get(IdUtilAuth.asPO(id));
            if (po == null) {
                nonExistent.add(id);
            } else if (po.isUserCircle()) {
                rightsToCheck.add(FunctionalRight.DELETE_USER_CIRCLE);
            } else if (po.isUserGroup()) {
                rightsToCheck.add(FunctionalRight.DELETE_USER_GROUP);
            } else if (po.isUser()) {
                rightsToCheck.add(FunctionalRight.DELETE_USER);
            } else {
                nonExistent.add(id);
            }
        }
        FunctionalRightsChecker.checkRights(rightsToCheck);
        if (!nonExistent.isEmpty()) {
            throw new InvalidUserException(nonExistent, '?');
        }
        
        final ExamJob job = new ExamJob("Delete Subject");
        final int jobId = getJobHandler().addJob(job);
        final IJobProgressMonitor mon = new JobProgressMonitor(jobId, getJobHandler());
        // The job's total work is the number of subjects actually found; the asynchronous method
        // reports one unit per deleted subject.
        mon.start(map.size());
        // second step: the job of deleting the users, groups or circles
        getSessionContext().getBusinessObject(AuthorizationSessionFacade.class).deleteAUSubjects(sessionId, userGroupOrCircleIds, mon);
        
        return jobId;
    }
    
    // Deletes the subjects one by one under the given monitor, which is closed when the method
    // ends. A failure stops the loop and marks the whole transaction rollback-only, so no deletion
    // from this job is kept.
    @Override
    @Asynchronous
    public void deleteAUSubjects(final String sessionId, final Set<Integer> subjectIds, final IJobProgressMonitor monitor) {
        try (final IJobProgressMonitor m = monitor) {
            try {
                // The job uses its own AuthChange with a fresh ParentHierarchy rather than the
                // request's shared AuthAccess.
                final AuthChange authChange = new AuthChange(sessionId, new ParentHierarchy(), getVersionConfigAPI());
                
                final Map<Integer, XmAuthUserGroupOrCirclePO> map = authChange.getAuthorized(subjectIds);
                for (final XmAuthUserGroupOrCirclePO subject : map.values()) {
                    m.beginTask("Delete " + UserUtil.getFullName(subject));
                    // Cancellation is checked once per subject, before any work on it, so a cancel
                    // takes effect between subjects.
                    m.checkCancel();
                    
                    if (authChange.isSystemUserOrGroupOrCircle(subject)) {
                        throw new IllegalParameterException(RejectedOperation.DELETE, 
                                "It is not allowed to delete a system user, group or circle", 
                                UserUtil.getFullName(subject));
                    }
                    
                    // Takes the groups and circles that this subject administers. If any of them
                    // has only one manager relation, that manager is this subject, and the delete
                    // is refused. Example: a circle managed only by user 7 blocks the deletion of
                    // user 7.
                    final Set<XmAuthRelAdmin2GroupPO> managedGroupsOrCircles = authChange.findAdministrationRelationsTo(
                            subject.getId());
                    for (final XmAuthRelAdmin2GroupPO managedGroupOrCircle : managedGroupsOrCircles) {
                        final Set<XmAuthRelAdmin2GroupPO> managers = authChange.findAdministrationRelationsFrom(
                                managedGroupOrCircle.getId().getToId());
                        if (managers.size() == 1) {
                            throw new OperationNotPossibleException(RejectedOperation.DELETE, 
                                    "It is not allowed to delete a user or group which is the last manager of a group or circle", 
                                    UserUtil.getFullName(subject));
                        }
                    }

                    // The factory picks an adapter by subject kind. The unchecked cast lets
                    // canDelete and delete take the base PO type. canDelete runs before delete for
                    // each subject.
                    final AbstractDeleteSubjectAdapter<? extends XmAuthUserGroupOrCirclePO> adap = DeleteSubjectFactory.getAdapter(
                            sessionId, modelAPI(), getVersionConfigAPI(), subject, authChange);
                    @SuppressWarnings("unchecked")
                    final AbstractDeleteSubjectAdapter<XmAuthUserGroupOrCirclePO> adapter = 
                        (AbstractDeleteSubjectAdapter<XmAuthUserGroupOrCirclePO>) adap;
                    adapter.canDelete(subject);
                    adapter.delete(subject);
                    m.worked(1);
                }
            } catch (final RuntimeException e) {
                try {
                    processException(e);
                } catch (final ServerFaultException se) {
                    getSessionContext().setRollbackOnly();
                    monitor.close(se);
                } catch(final JobCanceledException ce) {
                    getSessionContext().setRollbackOnly();
                    LOGGER.info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
                } catch(final RuntimeException re) {
                    getSessionContext().setRollbackOnly();
                    monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
                }
            }
        }
    }
    

    
    // Needs EDIT_ROLE_EMERGENCY and a non-empty reason. The reason is checked before any user is
    // loaded. The assembler is built for the acting user and assigns the role to the user named by
    // userId.
    @Override
    public void assignEmergencyUser(final String sessionId, final String userId, final String reason) {
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_ROLE_EMERGENCY);
        if (StringUtil.isEmpty(reason)) {
            throw new IllegalParameterException(RejectedOperation.SAVE, "A reason must be given, when assigning the Emergency role");
        }

        final AuthAccess authAccess = AuthModelHolder.getAuthAccess();

        final XmAuthUserPO currentUserPO = authAccess.getCurrentUser();
        final XmAuthUserPO userPO = authAccess.getUser(IdUtilAuth.asVAL(userId));

        final AuthorizationUserRoleAssembler assembler = new AuthorizationUserRoleAssembler(currentUserPO);
        assembler.assignEmergencyUser(userPO, reason);
    }
    
    // Lists the non-system users whose rights include BECOME_EMERGENCY_USER, checked user by user
    // with FunctionalRightsChecker.hasRights.
    @Override
    public List<UserBrowserTO> getEmergencyUsers(final String sessionId) {
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_ROLE_EMERGENCY);
        
        final AuthAccess authAccess = AuthModelHolder.getAuthAccess();
        
        final List<UserBrowserTO> userTOs = new ArrayList<>();
        
        final List<XmAuthUserPO> userPOs = authAccess.findAllUsers();
        for (final XmAuthUserPO userPO : userPOs) {
            if (!authAccess.isSystemUserOrGroupOrCircle(userPO) && FunctionalRightsChecker.hasRights(userPO, 
                    FunctionalRight.BECOME_EMERGENCY_USER)) {
                userTOs.add(AuthorizationObjectAssembler.assembleAUUserTO(userPO));
            } 
        }
        
        return userTOs;
    }

    // A null list does nothing. Otherwise each user is removed in turn through one assembler built
    // for the acting user.
    @Override
    public void revokeEmergencyUser(final String sessionId, final List<String> userId) {
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_ROLE_EMERGENCY);

        final AuthAccess authAccess = AuthModelHolder.getAuthAccess();
        
        final XmAuthUserPO currentUserPO = authAccess.getCurrentUser();
        final AuthorizationUserRoleAssembler assembler = new AuthorizationUserRoleAssembler(currentUserPO);
        
        if (userId != null) {
            for (final String user : userId) {
                final XmAuthUserPO userPO = authAccess.getUser(IdUtilAuth.asVAL(user));
                assembler.removeEmergencyUser(userPO);
            }
        }
    }

    // Either perspective right is enough to read the general properties of any user, group or
    // circle.
    @Override
    public AUGeneralPropertiesTO loadGeneralProperties(final String sessionId, final String objectId) {
        FunctionalRightsChecker.checkRightsOr(FunctionalRight.ADMIN_PERSPECTIVE, FunctionalRight.CONFIG_PERSPECTIVE);

        final AuthAccess authAccess = AuthModelHolder.getAuthAccess();
        final XmAuthUserGroupOrCirclePO po = authAccess.getAuthorized(IdUtilAuth.asPO(objectId));

        final AuthorizationPropertiesAssembler assembler = new AuthorizationPropertiesAssembler();

        return assembler.getGeneralPropertiesTO(po);
    }

    // The right required depends on the kind of object, via getFunctionalRightEdit, and system
    // objects are refused. Only the description is copied from the TO, with record changes enabled
    // first. The answer is built from the PO returned by saveAuthorized.
    @Override
    public AUGeneralPropertiesTO saveGeneralProperties(final String sessionId, final AUGeneralPropertiesTO properties) {
        final AuthAccess authAccess = AuthModelHolder.getAuthAccess();
        
        final Integer groupOrCircleId = IdUtilAuth.asPO(properties.getId());
        final XmAuthUserGroupOrCirclePO po = authAccess.getAuthorized(groupOrCircleId);

        FunctionalRightsChecker.checkRights(AuthorizationObjectAssembler.getFunctionalRightEdit(po));

        if (authAccess.isSystemUserOrGroupOrCircle(po)) {
            throw new OperationNotPossibleException(RejectedOperation.SAVE, UserUtil.getFullName(po), 
                    "It is not allowed to modify a system group or circle.");
        }
        po.setEnableRecordChanges(true);
        po.setDescription(properties.getDescription());
        final XmAuthUserGroupOrCirclePO savedPO = this.getAuthorizationAPI().saveAuthorized(sessionId, po);
        
        final AuthorizationPropertiesAssembler assembler = new AuthorizationPropertiesAssembler();

        return assembler.getGeneralPropertiesTO(savedPO);
    }

    @Override
    public AUDetailPropertiesTO loadDetailProperties(final String sessionId, final String objectId) {
        FunctionalRightsChecker.checkRightsOr(FunctionalRight.ADMIN_PERSPECTIVE, FunctionalRight.CONFIG_PERSPECTIVE);

        final AuthAccess authAccess = AuthModelHolder.getAuthAccess();
        final XmAuthUserGroupOrCirclePO po = authAccess.getAuthorized(IdUtilAuth.asPO(objectId));

        final AuthorizationPropertiesAssembler assembler = new AuthorizationPropertiesAssembler();

        return assembler.getDetailPropertiesTO(po);
    }

    // Only users are updated; the TO must then be an AUUserDetailPropertiesTO, or the cast fails.
    // For a group or circle the input TO is returned unchanged, with no rights check and no save.
    // System objects are refused before either case.
    @Override
    public AUDetailPropertiesTO saveDetailProperties(final String sessionId, final AUDetailPropertiesTO properties) {
        final AuthAccess authAccess = AuthModelHolder.getAuthAccess();
        
        final Integer groupOrCircleId = IdUtilAuth.asPO(properties.getId());
        final XmAuthUserGroupOrCirclePO po = authAccess.getAuthorized(groupOrCircleId);

        if (authAccess.isSystemUserOrGroupOrCircle(po)) {
            throw new OperationNotPossibleException(RejectedOperation.SAVE, UserUtil.getFullName(po), 
                    "It is not allowed to modify a system group or circle.");
        }

        if (po.isUser()) {
            FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_USER);

            final XmAuthUserPO userPO = (XmAuthUserPO) po;
            userPO.setEnableRecordChanges(true);
            final AUUserDetailPropertiesTO userTO = (AUUserDetailPropertiesTO) properties;
            userPO.setCompany(userTO.getCompany());
            userPO.setDepartment(userTO.getDepartment());
            userPO.setForeName(userTO.getFirstname());
            userPO.setLastName(userTO.getLastname());
            userPO.setEmail(userTO.getMail());
    
            final XmAuthUserGroupOrCirclePO savedPO = this.getAuthorizationAPI().saveAuthorized(sessionId, po);
            
            final AuthorizationPropertiesAssembler assembler = new AuthorizationPropertiesAssembler();
            return assembler.getDetailPropertiesTO(savedPO);
        }
        
        return properties;
    }

    // Any one of the four role-editing rights is enough. The roles are assembled for the acting
    // user into a list with an initial capacity of 30.
    @Override
    public List<AURoleTO> getUserRoles(final String sessionId) {
        FunctionalRightsChecker.checkRightsOr(FunctionalRight.EDIT_ROLES, FunctionalRight.EDIT_ROLE_MODEL, 
                FunctionalRight.EDIT_ROLE_SUPPORT, FunctionalRight.EDIT_ROLE_OPERATE);        

        final AuthAccess authAccess = AuthModelHolder.getAuthAccess();
        final XmAuthUserPO currentUser = authAccess.getCurrentUser();
        
        final List<AURoleTO> roles = CollectionUtil.newList(30);
        
        new AuthorizationUserRoleAssembler(currentUser).assembleRoles(roles, null);
        
        return roles;
    }
    
    // The rights check applies only when the target differs from the acting user; a user may read
    // their own role properties without any of these rights.
    @Override
    public AUUserRolesPropertiesTO loadRoleProperties(final String sessionId, final String objectId) {
        final AuthAccess authAccess = AuthModelHolder.getAuthAccess();
        final XmAuthUserPO currentUser = authAccess.getCurrentUser();
        final XmAuthUserPO userPO = authAccess.getUser(IdUtilAuth.asVAL(objectId));

        if (userPO.getId() != currentUser.getId()) {
            FunctionalRightsChecker.checkRightsOr(FunctionalRight.EDIT_ROLES, FunctionalRight.EDIT_ROLE_MODEL, 
                    FunctionalRight.EDIT_ROLE_SUPPORT, FunctionalRight.EDIT_ROLE_OPERATE,
                    FunctionalRight.SELF_ASSIGN_ROLE_SUPPORT);
        }

        return new AuthorizationUserRoleAssembler(currentUser).assembleAUUserRolesPropertiesTO(userPO);
    }

    // The assembler applies the TO to the user through authAccess and a new AuthChange. The user
    // is then saved, and the TO is rebuilt from the saved PO so the answer shows what was stored.
    @Override
    public AUUserRolesPropertiesTO saveRoleProperties(final String sessionId, final AUUserRolesPropertiesTO properties) {
        final AuthAccess authAccess = AuthModelHolder.getAuthAccess();
        
        final XmAuthUserPO userPO = authAccess.getUser(IdUtilAuth.asVAL(properties.getId()));

        final XmAuthUserPO currentUser = authAccess.getCurrentUser();
        
        final AuthChange authChange = new AuthChange(sessionId);
        
        final AuthorizationUserRoleAssembler assembler = new AuthorizationUserRoleAssembler(currentUser);
        assembler.saveAUUserRolePropertiesTO(userPO, properties, authAccess, authChange);
        
        final XmAuthUserPO savedUser = (XmAuthUserPO) this.getAuthorizationAPI().saveAuthorized(sessionId, userPO);
        
        return assembler.assembleAUUserRolesPropertiesTO(savedUser);
    }

    // Either perspective right is enough; the group or circle is loaded by its integer id and
    // converted by the properties assembler.
    @Override
    public AUCrowdCTO loadMembers(final String sessionId, final String objectId) {
        FunctionalRightsChecker.checkRightsOr(FunctionalRight.ADMIN_PERSPECTIVE, FunctionalRight.CONFIG_PERSPECTIVE);

        final AuthAccess authAccess = AuthModelHolder.getAuthAccess();
        final Integer groupOrCircleId = IdUtilAuth.asPO(objectId);
        final XmAuthUserGroupOrCirclePO groupOrCircle = authAccess.getAuthorized(groupOrCircleId);

        final AuthorizationPropertiesAssembler assembler = new AuthorizationPropertiesAssembler();

        return assembler.getMemberPropertiesTO(groupOrCircle);
    }

    // Changes are written by MemberPropertiesPersister, and the answer is reloaded through
    // loadMembers, whose rights check runs on this path too.
    @Override
    public AUCrowdCTO saveMembers(final String sessionId, final AUCrowdCTO properties) {
        final MemberPropertiesPersister persister = 
            new MemberPropertiesPersister(sessionId, modelAPI(), getVersionConfigAPI());
        persister.saveMembers(properties);
        return loadMembers(sessionId, properties.getId());
    }

    @Override
    public AdminObjectTO getAUParent(final String sessionId, final String subject, final ElementKind expectedType) {
        return null;
    }
    
    // Renames a group or circle. The checks run in this order: not a system object, the
    // kind-specific edit right, the manage right on this object, then name uniqueness. The new
    // name is set only after all checks pass.
    @Override
    public String renameAUSubject(final String sessionId, final String newName, final String toRename) {
        final AuthAccess authAccess = AuthModelHolder.getAuthAccess();
        
        final Integer groupOrCircleId = IdUtilAuth.asPO(toRename);
        final XmAuthUserGroupOrCirclePO po = authAccess.getAuthorized(groupOrCircleId);

        if (authAccess.isSystemUserOrGroupOrCircle(po)) {
            throw new OperationNotPossibleException(RejectedOperation.SAVE, UserUtil.getFullName(po), 
                    "It is not allowed to modify a system group or circle.");
        }

        if (po.isUserCircle()) {
            FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_USER_CIRCLE);
        } else if (po.isUserGroup()) {
            FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_USER_GROUP);
        } else {
            throw new OperationNotPossibleException(RejectedOperation.SAVE, UserUtil.getFullName(po), 
                    "Object is no group or circle.");
        }

        if (!authAccess.isGroupOrCircleAdmin(groupOrCircleId)) {
            throw new OperationNotPossibleException(RejectedOperation.SAVE, UserUtil.getFullName(po), 
                    "You have no manage right to modify the group or circle.");
        }

        // Circle names are compared with case-sensitive equals against all circles, including the
        // circle being renamed.
        if (po.isUserCircle()) {
            for (final XmAuthCirclePO circle : authAccess.findAllCircles()) {
                if (circle.getName().equals(newName)) {
                    final String msg = String.format("The circle name '%s' must be unique!", newName);
                    throw new IllegalParameterException(RejectedOperation.SAVE, msg);
                }
            }
        } else if (po.isUserGroup()) {
            // Group names only need to be unique among groups of the same circle. Example: groups
            // "A" in circles 1 and 2 may coexist, but a second "A" in circle 1 is rejected.
            final XmAuthGroupPO authGrpPo = (XmAuthGroupPO) po;
            for (final XmAuthGroupPO grp : authAccess.findAllGroups()) {
                if (Objects.equals(authGrpPo.getCircleId(), grp.getCircleId())) {
                    if (grp.getName().equals(newName)) {
                        final String msg = String.format("The group name '%s' must be unique!", newName);
                        throw new IllegalParameterException(RejectedOperation.SAVE, msg);
                    }
                }
            }
        }
        po.setName(newName);

        return newName;
    }

    // This bean reports itself as not a model-element session facade to the base class.
    @Override
    protected boolean isModelElementSessionFacade() {
        return false;
    }

    // checkRightsOr is given a single right here, so ADMIN_PERSPECTIVE alone is required to read
    // the admins of a group or circle.
    @Override
    public AUMemberPropertiesTO loadAdmins(final String sessionId, final String element) {
        FunctionalRightsChecker.checkRightsOr(FunctionalRight.ADMIN_PERSPECTIVE);

        final AuthAccess authAccess = AuthModelHolder.getAuthAccess();
        final Integer groupOrCircleId = IdUtilAuth.asPO(element);
        final XmAuthUserGroupOrCirclePO groupOrCircle = authAccess.getAuthorized(groupOrCircleId);

        final AuthorizationPropertiesAssembler assembler = new AuthorizationPropertiesAssembler();

        return assembler.getAdminPropertiesTO(groupOrCircle);
    }

    // The persister writes the admin changes, and the answer is reloaded through loadAdmins, so it
    // also passes that rights check.
    @Override
    public AUMemberPropertiesTO saveAdmins(final String sessionId, final AUMemberPropertiesTO properties) {
        final MemberPropertiesPersister persister = 
            new MemberPropertiesPersister(sessionId, modelAPI(), getVersionConfigAPI());
        persister.saveAdmins(properties);
        return loadAdmins(sessionId, properties.getId());
    }

    // A null authorization id leaves toLoad empty and returns an empty list; otherwise it lists
    // users, circles and groups that could still become admins.
    @Override
    public List<AdminBrowserTO> getPotentialAdmins(final String sessionId, final String objectId) {
        FunctionalRightsChecker.checkRightsOr(FunctionalRight.EDIT_USER_GROUP, FunctionalRight.EDIT_USER_CIRCLE);
        
        final AuthAccess authAccess = AuthModelHolder.getAuthAccess();
        
        final Set<Integer> toLoad = CollectionUtil.newSet(100);
        
        if (!IdUtilAuth.isNull(objectId)) {
            final Integer authId = IdUtilAuth.asPO(objectId);
            collectPotentialAdmins(authId, authAccess, toLoad);
        }

        final List<AdminBrowserTO> result = CollectionUtil.newList(toLoad.size());
        final Collection<? extends XmAuthUserGroupOrCirclePO> subjects = authAccess.getAuthorized(toLoad).values();
        fillResult(result, authAccess, subjects, true);

        return result;
    }

    // Candidates are the members of the everyone circle, without the circle itself, plus all
    // groups. Existing admins and the target itself are then removed. Example: everyone members
    // {1, 3, 6}, groups {20, 21}, admins {3}, target 21 leaves {1, 6, 20}.
    private static void collectPotentialAdmins(final Integer authId,
            final AuthAccess authAccess, final Set<Integer> toLoad) {
        final Set<Integer> alreadyPresentIds = new HashSet<>();
        
        final XmAuthCirclePO everyoneCircle = authAccess.getCircleByName("everyone");
        final Integer everyoneId = IdUtilAuthPO.asPO(everyoneCircle);
        final Set<Integer> candidateIds = authAccess.findMembers(everyoneId);
        candidateIds.remove(everyoneId);
        final List<XmAuthGroupPO> allGroups = authAccess.findAllGroups();
        for (final XmAuthGroupPO group : allGroups) {
            candidateIds.add(IdUtilAuthPO.asPO(group));
        }
        // The admin ids are the from side of the relations returned for authId. The delete job
        // reads the same lookup, keyed by the managed object, as that object's managers.
        final Set<XmAuthRelAdmin2GroupPO> adminRelations = authAccess.findAdministrationRelationsFrom(authId);
        for (final XmAuthRelAdmin2GroupPO adminRelation : adminRelations) {
            alreadyPresentIds.add(IdUtilAuthPO.fromAsPO(adminRelation));
        }
        candidateIds.removeAll(alreadyPresentIds);
        candidateIds.remove(authId);
        
        toLoad.addAll(candidateIds);
    }
}
