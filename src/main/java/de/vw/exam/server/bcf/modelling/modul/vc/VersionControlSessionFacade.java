package de.vw.exam.server.bcf.modelling.modul.vc;

import de.vw.exam.server.api.view.VersionControlLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.base.BaseChangeModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.modul.modeler.BrowserElementTOChildrenAssembler;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.authorization.api.DataAccessAuthorizationException;
import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.bo.modelling.modelapi.api.job.ExamJob;
import de.vw.exam.server.bo.modelling.modelapi.api.job.JobProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.modelling.jobhandling.ExamJobHandler;
import de.vw.exam.server.common.modelling.versioning.PublishHandler;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.data.design.po.dao.structure.XmElementPODao;
import de.vw.exam.server.data.design.po.dao.structure.XmElementVersionPODao;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.BooleanConverter;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;
import de.vw.exam.shared.ws1.vcontrol.HVElementVersionTO;
import de.vw.exam.shared.ws1.vcontrol.ModifiedElementsMapTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;

import org.eclipse.jdt.annotation.Checks;

/**
 * Stateless session bean facade to access version control data.
 */
@Stateless
@Local(value = { VersionControlLocal.class })
@LocalBean
@DeclareRoles("AxisWS")
@RolesAllowed({ "AxisWS" })
@ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class })
public class VersionControlSessionFacade extends BaseChangeModelBCF implements VersionControlLocal {

    // Job names given to ExamJob and task labels shown through the progress monitor; several
    // labels get a suffix at run time, e.g. PUBLISHING_ELEMENTS for domain 42 is shown as
    // "Publishing Elements in Domain 42".
    private static final String PUBLISH = "Publish";
    private static final String PUBLISHING_ELEMENTS = "Publishing Elements";
    private static final String DISCARD = "Discard";
    private static final String DISCARDING_CHANGES = "Discarding Changes";
    private static final String RESTORE = "Restore";
    private static final String RESTORE_DELETED_ELEMENTS = "Restore Deleted Elements";
    private static final String RESTORE_VERSION = "Restore Version";
    private static final String RESTORE_WITH_CHILDREN = "Restore with Children";
    private static final String SYNCHRONOUS_CHECKS = "Executing synchronous checks";
    private static final String DELETING_PROBLEMS = "Deleting Problems";
    private static final String GROUPING_ELEMENTS = "Grouping Elements by Domain";

    // Version-configuration API found by a global JNDI name; it is read only through vcAPI() and
    // passed to every handler.
    @EJB(lookup = "java:global/exam/VersionConfigAPILocal")
    private VersionConfigAPILocal versionConfigAPI;

    // Used to obtain the container proxy of this bean, so that self-calls keep their @Asynchronous
    // and @TransactionAttribute behaviour.
    @Resource
    private SessionContext sessionContext;

    // Registers jobs; every JobProgressMonitor created here reports to it under the job id it
    // returned.
    @EJB
    private ExamJobHandler jobHandler;

    // Returns the injected bean through Checks.requireNonNull with the message "EJB not
    // initialized", so a missing injection is reported where the bean is first used rather than as
    // a bare null dereference later.
    private VersionConfigAPILocal vcAPI() {
        return Checks.requireNonNull(this.versionConfigAPI, "EJB not initialized");
    }

    // Same guard as vcAPI(), for the session context used in every asynchronous hand-off.
    private SessionContext sessionContext() {
        return Checks.requireNonNull(this.sessionContext, "EJB not initialized");
    }

    // Same guard as vcAPI(), for the job handler used by the job-starting methods.
    private ExamJobHandler jobHandler() {
        return Checks.requireNonNull(this.jobHandler, "EJB not initialized");
    }

    // Entry point for publishing: turns the web-service arguments into plain values (a null
    // comment becomes non-null, BooleanOrNull becomes boolean, null lists become non-null lists),
    // starts the asynchronous overload through the container proxy and returns the job id at once,
    // before any element has been published.
    @Override
    public int publish(final String sessionId, final String comment, final BooleanOrNull overwrite,
            final BooleanOrNull onlyElementsWrittenByMe, final List<String> singleElements,
            final List<String> subTrees) {
        // The right is checked before a job is registered, so a call that fails here leaves no job
        // behind.
        FunctionalRightsChecker.checkRights(FunctionalRight.PUBLISH);
        // Add job.
        final int jobId = jobHandler().addJob(new ExamJob(PUBLISH));
        // Progress monitor
        IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler());
        // Delegate.
        this.sessionContext() //
                .getBusinessObject(VersionControlSessionFacade.class) //
                .publish( //
                        sessionId, //
                        StringUtil.nonNull(comment), //
                        BooleanConverter.asBool(overwrite), //
                        BooleanConverter.asBool(onlyElementsWrittenByMe), //
                        CollectionUtil.nonNull(singleElements), //
                        CollectionUtil.nonNull(subTrees), //
                        mon //
                );
        // Return job id.
        return jobId;
    }

    // Runs on a container thread; the caller already holds the job id, so any outcome is reported
    // only through the monitor.
    @Override
    @Asynchronous
    @ExamInterceptors({ LogActivityInterceptor.class, NotifyGeneratorInterceptor.class })
    public void publish(final String sessionId, final String comment, final boolean overwrite,
            final boolean onlyElementsWrittenByMe, final List<String> singleElements, final List<String> subTrees,
            final IJobProgressMonitor monitor) {
        // The try-with-resources closes the monitor when the job ends, after a normal run as well
        // as after an error has been handled below.
        try (IJobProgressMonitor m = monitor) {
            try {
                // Calling publishInternal through the proxy makes its REQUIRES_NEW attribute
                // apply, so the publish work runs in its own transaction rather than in this
                // asynchronous invocation's.
                this.sessionContext() //
                        .getBusinessObject(VersionControlSessionFacade.class) //
                        .publishInternal( //
                                sessionId, //
                                comment, //
                                overwrite, //
                                onlyElementsWrittenByMe, //
                                singleElements, //
                                subTrees, //
                                monitor);
            } catch (final RuntimeException internalError) { // CHECKSTYLE IGNORE THIS LINE
                // Whatever processException throws decides how the job ends: a
                // ServerFaultException is handed to the monitor as is, a JobCanceledException is
                // only logged at info level, and any other runtime exception is wrapped in a
                // ServerInternalErrorException with the same message.
                try {
                    this.processException(internalError);
                } catch (ServerFaultException e) {
                    // Closing with the fault records it for the job before the outer
                    // try-with-resources closes the monitor again.
                    monitor.close(e);
                } catch (JobCanceledException e) {
                    // A cancelled job is not reported as an error; the monitor is then closed
                    // normally by the try-with-resources.
                    ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, e.getMessage(), e);
                } catch (RuntimeException e) {
                    // The null argument is passed as given; the original exception is kept as the
                    // cause.
                    monitor.close(new ServerInternalErrorException(e.getMessage(), null, e));
                }
            }
        }
    }

    // Publishes the grouped elements domain by domain with one PublishHandler, then runs checks,
    // deletes problems and persists change-log entries; the steps must run in this order because
    // the later ones read id sets the handler collected while publishing.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void publishInternal(final String sessionId, final String comment, final boolean overwrite,
            final boolean onlyWrittenByMe, final List<String> singleElements, final List<String> subTrees,
            final IJobProgressMonitor monitor) {
        // Starts the monitor with -1, unlike restoreVersionInternal, which starts with 1 and
        // reports exactly one unit of work at its end.
        monitor.start(-1);
        monitor.beginTask(PUBLISHING_ELEMENTS);

        // Takes the entity manager bound to the session; requireNonNull stops the job before
        // grouping if none is bound.
        EntityManager em = ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
        em = Checks.requireNonNull(em);

        // check arguments and groups elements by domain id
        monitor.beginTask(GROUPING_ELEMENTS);
        // Grouping also throws if any resulting domain is not writable, so nothing is published
        // when one domain of the selection is read-only.
        final Map<Long, Set<Long>> grouped = this.groupElementsByDomain(em, singleElements, subTrees,
                onlyWrittenByMe);

        // A single handler serves all domains, so the ids to check, the ids to delete problems for
        // and the change-log entries accumulate across every domain of this call.
        PublishHandler publishHandler = new PublishHandler(sessionId, vcAPI(), modelAPI(), monitor);

        // Each domain is published in its own handler call with only the ids grouped under it.
        for (Map.Entry<Long, Set<Long>> entry : grouped.entrySet()) {
            monitor.beginTask(PUBLISHING_ELEMENTS + " in Domain " + entry.getKey());
            publishHandler.publishModelDomain( //
                    entry.getKey(), //
                    entry.getValue(), //
                    comment, //
                    overwrite //
            );
        }

        // Checks run only when publishing collected at least one id; publish passes false to
        // checkElements, whereas discard and the restore operations pass true.
        int size = publishHandler.getElementIdsToCheck().size();
        if (size > 0) {
            monitor.beginTask(SYNCHRONOUS_CHECKS + " for " + size + " Elements");
            publishHandler.checkElements(false);
        }

        // Problems are removed for the latest published pickers and for every version
        // configuration containing them; e.g. pickers {7, 8} contained in configuration 20 give
        // the id set {7, 8, 20}.
        List<Long> elementIdsToDeleteProblemsFor = publishHandler.getElementIdsToDeleteProblemsFor();
        if (!elementIdsToDeleteProblemsFor.isEmpty()) {
            monitor.beginTask(DELETING_PROBLEMS + " for " + elementIdsToDeleteProblemsFor.size() + " Elements.");
            Collection<XmVersionPickerPO> latestPublishedPickers = publishHandler.getLatestPublishedPicker();
            // Configuration ids are merged into the same set as the picker ids, so deleteProblems
            // receives both kinds in one collection.
            Set<Long> configOrPickerIds = IdUtilPO.idAsPOSet0(latestPublishedPickers);
            Collection<Long> configIds = vcAPI().getVersionConfigContainingPickerIds(sessionId, configOrPickerIds);
            configOrPickerIds.addAll(configIds);
            changeModelAPI() //
                    .deleteProblems(sessionId, elementIdsToDeleteProblemsFor, configOrPickerIds);
        }

        // Entries for elements published for this domain are FINALLY persisted.
        publishHandler.persistChangeLogEntries();
    }

    // Entry point for discarding changes; it is guarded by the RESTORE right and normalizes null
    // lists to non-null lists before the asynchronous hand-off.
    @Override
    public int discardChanges(final String sessionId, final List<String> singleElements, final List<String> subTrees) {
        FunctionalRightsChecker.checkRights(FunctionalRight.RESTORE);
        // The job is named "Discard" while its monitor tasks use the "Discarding Changes" labels.
        final int jobId = jobHandler().addJob(new ExamJob(DISCARD));
        // The monitor carries the job id into the asynchronous call, which has no other link to
        // the job.
        IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler());
        // Going through the container proxy makes the call asynchronous, so this method returns
        // before discarding starts.
        this.sessionContext() //
                .getBusinessObject(VersionControlSessionFacade.class) //
                .discardChanges( //
                        sessionId, //
                        CollectionUtil.nonNull(singleElements), //
                        CollectionUtil.nonNull(subTrees), //
                        mon //
                );
        // The id lets the caller follow the job through the job handler.
        return jobId;
    }

    // Same error handling as the asynchronous publish: faults close the monitor, cancellation is
    // logged, other runtime errors are wrapped.
    @Override
    @Asynchronous
    @ExamInterceptors({ LogActivityInterceptor.class, NotifyGeneratorInterceptor.class })
    public void discardChanges(final String sessionId, final List<String> singleElements, final List<String> subTrees,
            final IJobProgressMonitor monitor) {
        // The monitor is closed when the block ends, whether discarding succeeded or failed.
        try (IJobProgressMonitor m = monitor) {
            try {
                // Through the proxy the REQUIRES_NEW attribute of discardChangesInternal applies.
                this.sessionContext() //
                        .getBusinessObject(VersionControlSessionFacade.class) //
                        .discardChangesInternal( //
                                sessionId, singleElements, subTrees, monitor //
                        );
            } catch (final RuntimeException internalError) { // CHECKSTYLE IGNORE THIS LINE
                // processException decides which of the three handlers below ends the job.
                try {
                    this.processException(internalError);
                } catch (ServerFaultException e) {
                    // The fault is attached to the job through its monitor.
                    monitor.close(e);
                } catch (JobCanceledException e) {
                    // Cancellation only produces an info log entry.
                    ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, e.getMessage(), e);
                } catch (RuntimeException e) {
                    // Errors that are not server faults reach the job as
                    // ServerInternalErrorException.
                    monitor.close(new ServerInternalErrorException(e.getMessage(), null, e));
                }
            }
        }
    }

    // Discards changes domain by domain with one DiscardHandler, then runs checks and problem
    // deletion over the ids it collected and persists change-log entries last.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void discardChangesInternal(final String sessionId, final List<String> singleElements,
            final List<String> subTrees, final IJobProgressMonitor monitor) {
        // The monitor is started before grouping so the grouping step already shows as a task.
        monitor.start(-1);
        monitor.beginTask(DISCARDING_CHANGES);

        // The session's entity manager is required by groupElementsByDomain; requireNonNull stops
        // the job if none is bound.
        EntityManager em = ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
        em = Checks.requireNonNull(em);

        // Group element ids by domain id
        monitor.beginTask(GROUPING_ELEMENTS);
        // Grouping throws on any non-writable domain, so no domain is discarded if one is
        // read-only.
        final Map<Long, Set<Long>> elementsGroupedByDomains = this.groupElementsByDomain( //
                em, //
                singleElements, //
                subTrees, //
                // always <code>false</code> with a check of non-writability of elements but domain only.
                false //
        );

        // One handler for all domains collects the ids that the later steps use.
        DiscardHandler discardHandler = new DiscardHandler(sessionId, vcAPI(), modelAPI(), monitor);

        // Each domain gets its own discardModelDomain call and monitor task.
        for (Map.Entry<Long, Set<Long>> entry : elementsGroupedByDomains.entrySet()) {
            monitor.beginTask(DISCARDING_CHANGES + " in Domain " + entry.getKey());
            discardHandler.discardModelDomain(entry.getKey(), entry.getValue());
        }

        // Checks run only when the handler collected ids, here with true.
        int size = discardHandler.getElementIdsToCheck().size();
        if (size > 0) {
            monitor.beginTask(SYNCHRONOUS_CHECKS + " for " + size + " Elements");
            discardHandler.checkElements(true);
        }

        // Unlike publishing, problems are deleted only in the current configuration, using the ids
        // the handler collected.
        int numberOfElementsToDeleteProblemsFor = discardHandler.getElementIdsToDeleteProblemsFor().size();
        if (numberOfElementsToDeleteProblemsFor > 0) {
            monitor.beginTask(DELETING_PROBLEMS + " for " + numberOfElementsToDeleteProblemsFor + " Elements.");
            changeModelAPI().deleteProblemsInCurrentConfig( //
                    sessionId, //
                    discardHandler.getElementIdsToDeleteProblemsFor() //
            );
        }

        // Change-log entries are persisted after checks and problem deletion have completed
        // without throwing.
        discardHandler.persistChangeLogEntries();
    }

    // Entry point for restoring deleted elements; it uses the RESTORE right and the "Restore" job
    // name shared with restoreVersion and restoreWithChildren.
    @Override
    public int restoreDeletedElements(final String sessionId, final List<String> singleElements,
            final List<String> subTrees) {
        FunctionalRightsChecker.checkRights(FunctionalRight.RESTORE);
        // The job is registered before the asynchronous call so its id exists when the work
        // starts.
        final int jobId = jobHandler().addJob(new ExamJob(RESTORE));
        // The monitor links the asynchronous work to this job id.
        IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler());
        // Null lists are normalized before the hand-off; the asynchronous and internal layers
        // expect non-null lists.
        this.sessionContext() //
                .getBusinessObject(VersionControlSessionFacade.class) //
                .restoreDeletedElements( //
                        sessionId, //
                        CollectionUtil.nonNull(singleElements), //
                        CollectionUtil.nonNull(subTrees), //
                        mon //
                );
        // Returned while the restore still runs in the background.
        return jobId;
    }

    // Same error handling as the other asynchronous overloads.
    @Override
    @Asynchronous
    @ExamInterceptors({ LogActivityInterceptor.class, NotifyGeneratorInterceptor.class })
    public void restoreDeletedElements(final String sessionId, final List<String> singleElements,
            final List<String> subTrees, final IJobProgressMonitor monitor) {
        // The monitor is closed when the block ends.
        try (IJobProgressMonitor m = monitor) {
            try {
                // Through the proxy restoreDeletedElementsInternal runs in a new transaction.
                this.sessionContext() //
                        .getBusinessObject(VersionControlSessionFacade.class) //
                        .restoreDeletedElementsInternal( //
                                sessionId, singleElements, subTrees, monitor //
                        );
            } catch (final RuntimeException internalError) { // CHECKSTYLE IGNORE THIS LINE
                // The outcome of processException chooses one of the three handlers below.
                try {
                    this.processException(internalError);
                } catch (ServerFaultException e) {
                    // The fault is recorded on the job.
                    monitor.close(e);
                } catch (JobCanceledException e) {
                    // Cancellation is logged only.
                    ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, e.getMessage(), e);
                } catch (RuntimeException e) {
                    // Other runtime errors are wrapped before being recorded.
                    monitor.close(new ServerInternalErrorException(e.getMessage(), null, e));
                }
            }
        }
    }

    // Restores deleted elements per domain with a RestoreDeletedHandler, runs checks, verifies
    // writability of the affected elements and persists change-log entries last; it deletes no
    // problems.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void restoreDeletedElementsInternal(final String sessionId, final List<String> singleElements,
            final List<String> subTrees, final IJobProgressMonitor monitor) {
        // The monitor is started before grouping begins.
        monitor.start(-1);
        monitor.beginTask(RESTORE_DELETED_ELEMENTS);

        // Needed by groupElementsByDomain; requireNonNull stops the job if the session has no
        // entity manager.
        EntityManager em = ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
        em = Checks.requireNonNull(em);

        // Group element id's by domain id.
        monitor.beginTask(GROUPING_ELEMENTS);
        // Grouping fails if any resulting domain is not writable, before anything is restored.
        final Map<Long, Set<Long>> elementsGroupedByDomains = this.groupElementsByDomain(em, singleElements, subTrees,
                // always <code>false</code> with a check of non-writability of elements but domain only.
                false);

        // Put IDs of the given elements in sets.
        Set<Long> singleElementsList = IdUtil.xmlAsPOSet0(singleElements);
        // Besides each domain's grouped ids, the handler also receives the ids the caller named as
        // single elements and as subtree roots.
        Set<Long> subTreeList = IdUtil.xmlAsPOSet0(subTrees);

        // This handler is built without the monitor, unlike the handlers of the other jobs.
        RestoreDeletedHandler rdHandler = new RestoreDeletedHandler(sessionId, vcAPI(), modelAPI());

        // Each domain is restored in its own handler call.
        for (Map.Entry<Long, Set<Long>> entry : elementsGroupedByDomains.entrySet()) {
            monitor.beginTask(RESTORE_DELETED_ELEMENTS + " in Domain " + entry.getKey());
            rdHandler.restoreDeletedInDomain( //
                    entry.getKey(), //
                    entry.getValue(), //
                    singleElementsList, //
                    subTreeList //
            );
        }

        // Checks run only when the handler collected ids.
        int size = rdHandler.getElementIdsToCheck().size();
        if (size > 0) {
            monitor.beginTask(SYNCHRONOUS_CHECKS + " for " + size + " Elements");
            rdHandler.checkElements(true);
        }

        // Runs after restoring and checking, before persisting, so if this check throws
        // persistChangeLogEntries is not reached.
        AuthModelHolder.getAuthModel().checkWritable( //
                rdHandler.getElementIdsToCheck(), //
                false //
        );

        // Change-log entries are persisted as the final step.
        rdHandler.persistChangeLogEntries();
    }

    // Returns the version history of one element: the caller needs SELECT_MODEL_CONFIGURATION, and
    // the element must be visible.
    @Override
    @ExamInterceptors(LogActivityInterceptor.class)
    public List<HVElementVersionTO> getVersions(final String sessionId, final String elementId) {
        FunctionalRightsChecker.checkRights(FunctionalRight.SELECT_MODEL_CONFIGURATION);
        // The element id arrives in its string form and is converted to the numeric id.
        Long elmId = IdUtil.asPO(elementId);
        // An invisible element is reported as non-existent, so the caller cannot tell a hidden
        // element from a missing one.
        if (!AuthModelHolder.getAuthModel().isVisible(elmId)) {
            throw new NonExistentElementException(elmId);
        }
        // A new handler is built per call; no state is kept between calls.
        GetVersionsHandler handler = new GetVersionsHandler(sessionId, vcAPI(), modelAPI());
        return handler.getVersions(elmId);
    }

    // Returns which of the given elements are modified, as assembled by GetModifiedHandler; a null
    // id list is treated as empty.
    @ExamInterceptors(LogActivityInterceptor.class)
    @Override
    public ModifiedElementsMapTO getModifiedElements(final String sessionId, final List<String> elementTOIds) {
        GetModifiedHandler handler = new GetModifiedHandler(sessionId, vcAPI(), modelAPI());
        // The result is built before the entity manager is touched below.
        ModifiedElementsMapTO modifiedElementsMap = handler.getModifiedElements(CollectionUtil.nonNull(elementTOIds));

        // The session's entity manager is cleared after the result has been assembled; clearing
        // detaches every entity it manages, so later work in the same session loads fresh
        // instances instead of those read here.
        EntityManager em = ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();

        // Detach entities.
        em.clear();

        return modifiedElementsMap;
    }

    // Entry point for restoring one version; element and version ids are passed on unparsed, so a
    // malformed version id fails inside the job and is reported through the monitor rather than to
    // this caller.
    @Override
    public int restoreVersion(final String sessionId, final String elementId, final String versionId) {
        FunctionalRightsChecker.checkRights(FunctionalRight.RESTORE);
        // Uses the same "Restore" job name as the other restore operations.
        final int jobId = jobHandler().addJob(new ExamJob(RESTORE));
        // The monitor ties the asynchronous work to the job id.
        IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler());
        // Delegate.
        this.sessionContext() //
                .getBusinessObject(VersionControlSessionFacade.class) //
                .restoreVersion( //
                        sessionId, //
                        elementId, //
                        versionId, //
                        mon //
                );
        // Returned immediately; the restore itself runs asynchronously.
        return jobId;
    }

    // Same error handling as the other asynchronous overloads; a NumberFormatException from
    // parsing the version id lands in the runtime-exception path.
    @Override
    @Asynchronous
    @ExamInterceptors({ LogActivityInterceptor.class, NotifyGeneratorInterceptor.class })
    public void restoreVersion(final String sessionId, final String elementId, final String versionId,
            final IJobProgressMonitor monitor) {
        // The monitor is closed when the block ends.
        try (IJobProgressMonitor m = monitor) {
            try {
                // Through the proxy restoreVersionInternal runs in a new transaction.
                this.sessionContext() //
                        .getBusinessObject(VersionControlSessionFacade.class) //
                        .restoreVersionInternal( //
                                sessionId, elementId, versionId, monitor //
                        );
            } catch (final RuntimeException internalError) { // CHECKSTYLE IGNORE THIS LINE
                // The outcome of processException chooses the handler below.
                try {
                    this.processException(internalError);
                } catch (ServerFaultException e) {
                    // The fault is recorded on the job.
                    monitor.close(e);
                } catch (JobCanceledException e) {
                    // Cancellation is logged only.
                    ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, e.getMessage(), e);
                } catch (RuntimeException e) {
                    // Other runtime errors are wrapped before being recorded.
                    monitor.close(new ServerInternalErrorException(e.getMessage(), null, e));
                }
            }
        }
    }

    // Restores one element to a numbered version, then checks, verifies writability and persists
    // change-log entries, and finally reports the single unit of work announced by start(1).
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void restoreVersionInternal(final String sessionId, final String elementId, final String versionId,
            final IJobProgressMonitor monitor) {

        // The total of 1 matches the single worked(1) call at the end of this method.
        monitor.start(1);

        monitor.beginTask(RESTORE_VERSION);

        Long elmId = IdUtil.asPO(elementId);
        // The version is a plain integer; e.g. "3" gives 3, while a non-numeric string throws
        // NumberFormatException and ends the job.
        int versId = Integer.parseInt(versionId);

        // The handler receives the monitor so it can report its own progress.
        RestoreVersionHandler handler = new RestoreVersionHandler(sessionId, vcAPI(), modelAPI(), monitor);
        handler.restoreVersion(elmId, versId);

        // Unlike the other jobs, checks run here unconditionally, without looking at how many ids
        // were collected.
        monitor.beginTask(SYNCHRONOUS_CHECKS);
        handler.checkElements(true);
        // Throws before persisting if any element touched by the restore is not writable for the
        // caller.
        AuthModelHolder.getAuthModel().checkWritable( //
                handler.getElementIdsToCheck(), //
                false //
        );
        // Persisting happens only after the writability check passed.
        handler.persistChangeLogEntries();

        // Completes the one unit of work; it is not reached if an earlier step throws.
        monitor.worked(1);
    }

    // Entry point for restoring an element with its children against a baseline;
    // deleteNonBaselined is converted to a boolean before the asynchronous hand-off.
    @Override
    public int restoreWithChildren(final String sessionId, final String elementId, final String baselineId,
            final BooleanOrNull deleteNonBaselined) {
        FunctionalRightsChecker.checkRights(FunctionalRight.RESTORE);
        // Uses the same "Restore" job name as the other restore operations.
        final int jobId = jobHandler().addJob(new ExamJob(RESTORE));
        // The monitor carries the job id into the asynchronous call.
        IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler());
        // Delegate.
        this.sessionContext() //
                .getBusinessObject(VersionControlSessionFacade.class) //
                .restoreWithChildren( //
                        sessionId, //
                        elementId, //
                        baselineId, //
                        BooleanConverter.asBool(deleteNonBaselined), //
                        mon //
                );
        // Returned while the restore runs in the background.
        return jobId;
    }

    // Same error handling as the other asynchronous overloads.
    @Override
    @Asynchronous
    @ExamInterceptors({ LogActivityInterceptor.class, NotifyGeneratorInterceptor.class })
    public void restoreWithChildren(final String sessionId, final String elementId, final String baselineId,
            final boolean deleteNonBaselined, final IJobProgressMonitor monitor) {
        // The monitor is closed when the block ends.
        try (IJobProgressMonitor m = monitor) {
            try {
                // Through the proxy restoreWithChildrenInternal runs in a new transaction.
                this.sessionContext() //
                        .getBusinessObject(VersionControlSessionFacade.class) //
                        .restoreWithChildrenInternal( //
                                sessionId, //
                                elementId, //
                                baselineId, //
                                deleteNonBaselined, //
                                monitor);
            } catch (final RuntimeException internalError) { // CHECKSTYLE IGNORE THIS LINE
                // The outcome of processException chooses the handler below.
                try {
                    this.processException(internalError);
                } catch (ServerFaultException e) {
                    // The fault is recorded on the job.
                    monitor.close(e);
                } catch (JobCanceledException e) {
                    // Cancellation is logged only.
                    ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, e.getMessage(), e);
                } catch (RuntimeException e) {
                    // Other runtime errors are wrapped before being recorded.
                    monitor.close(new ServerInternalErrorException(e.getMessage(), null, e));
                }
            }
        }
    }

    // Restores an element and its children from a baseline; only the element's own domain is
    // checked up front, because no grouping by domain takes place here.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void restoreWithChildrenInternal(final String sessionId, final String elementId, final String baselineId,
            final boolean deleteNonBaselined, final IJobProgressMonitor monitor) {
        // The monitor is started before the domain check, so a failure there still belongs to a
        // started job.
        monitor.start(-1);
        monitor.beginTask(RESTORE_WITH_CHILDREN);

        // Check writability of the element's domain.
        IElement element = modelAPI().getElementById(IdUtil.asPO(elementId));
        // The caller's version picker for the element's domain must be writable; otherwise nothing
        // is restored.
        if (!CallerContext.isVersionPickerForDomainWritable(element.getDomainId())) {
            throw new DataAccessAuthorizationException(AuthRight.WRITABLE, "DomainId: " + element.getDomainId());
        }

        // The handler receives the loaded element instead of its id string.
        RestoreHandler restoreHandler = new RestoreHandler(sessionId, vcAPI(), modelAPI(), monitor);
        restoreHandler.restoreWithChildren(element, IdUtil.asPO(baselineId), deleteNonBaselined);

        // Checks run only when the handler collected ids.
        int size = restoreHandler.getElementIdsToCheck().size();
        if (size > 0) {
            monitor.beginTask(SYNCHRONOUS_CHECKS + " for " + size + " Elements");
            restoreHandler.checkElements(true);
        }

        // Problems are deleted in the current configuration only, as for discard.
        int numberOfElementsToDeleteProblemsFor = restoreHandler.getElementIdsToDeleteProblemsFor().size();
        if (numberOfElementsToDeleteProblemsFor > 0) {
            monitor.beginTask(DELETING_PROBLEMS + " for " + numberOfElementsToDeleteProblemsFor + " Elements.");
            changeModelAPI().deleteProblemsInCurrentConfig( //
                    sessionId, //
                    restoreHandler.getElementIdsToDeleteProblemsFor() //
            );
        }
        // Throws before persisting if any element collected for checks is not writable.
        AuthModelHolder.getAuthModel().checkWritable( //
                restoreHandler.getElementIdsToCheck(),
                false);
        // Change-log entries are persisted last.
        restoreHandler.persistChangeLogEntries();
    }


    /**
     * Group the ids of the elements by the ids of their current domain (actual version picker for domain).
     * <p>
     * If only elements written by the current user are requested, single elements and sub tree elements are
     * filtered by 'last write by'.<br>
     * Fails if any of the resulting domains is not writable.
     * </p>
     *
     * @param em        entity manager to use (not nullable)
     * @param singleElements ids of single elements given
     * @param subTrees  ids of roots of sub trees to use
     * @param onlyElementsWrittenByMe single elements are filtered by 'last write by' if set to <code>true</code>
     * @return map containing the mapping of domain id to the element ids in it.
     */
    private Map<Long, Set<Long>> groupElementsByDomain( //
            final EntityManager em, //
            final List<String> singleElements, //
            final List<String> subTrees, //
            final boolean onlyElementsWrittenByMe) {

        // The result map starts empty; sets are created per domain on first use through
        // CollectionUtil.getSet.
        final Map<Long, Set<Long>> elementsGroupedByDomains = CollectionUtil.newMap(0);

        List<Long> subTrees2;

        // The full name of the current user is compared with the last-write-by value of element
        // versions when filtering by author.
        AuthChange authChange = new AuthChange(CallerContext.getSessionIdWithModel());
        String currentUserName = UserUtil.getFullName(authChange.getCurrentUser());

        // This list of subtree roots grows below: main-flow elements found among the single
        // elements are appended as extra roots.
        subTrees2 = IdUtil.xmlAsPOList0(subTrees);

        // Group single elements by domain; main flow elements are handled as roots of sub trees.
        for (List<Long> part : QueryUtil.partition(IdUtil.xmlAsPOList0(singleElements), 1000)) {
            // With author filtering, elements come from the model API so their version and its
            // last writer can be read.
            if (onlyElementsWrittenByMe) {
                Collection<IElement> pos = //
                    modelAPI().
                        getElementsById( //
                            part, //
                            ElementKindUtil.ELEMENT_ALL_PERSISTENT_SEARCHABLE, //
                            false, //
                            true) //
                        .values(); //
                for (IElement po : pos) {
                    Long domainId = po.getDomainId();
                    // Without a version there is no last writer to compare, so such elements are
                    // skipped along with those without a domain.
                    if (domainId == null || !po.hasVersion()) {
                        // Skip elements without domain or without version.
                        continue;
                    }
                    // Test as subtree and add as root of the subtree to test.
                    if (ElementKindUtil.LEGACY_MAIN_FLOW_KINDS.contains(po.getElementKind())) {
                        // Main-flow elements become subtree roots whoever wrote them; their
                        // contents are filtered by author later in getContainedElementIds.
                        subTrees2.add(po.getPOId());
                    }
                    // Add element id if element was written by current user.
                    else if (currentUserName.equals(po.getIElementVersionPO().getLastWriteBy())) {
                        // Add element.
                        CollectionUtil.getSet(elementsGroupedByDomains, domainId, 0)
                                .add(IdUtilElement.asPO(po));
                    }
                }
                continue;
            }
            // Not only elements written by me.
            else {
                // Without author filtering, elements come straight from the DAO and every element
                // with a domain is kept.
                Collection<XmElementPO> pos = XmElementPODao.INSTANCE.find(em, part).values();
                for (XmElementPO po : pos) {
                    Long domainId = po.getDomainId();
                    // Elements without a domain cannot be grouped and are dropped.
                    if (domainId == null) {
                        // Skip elements without domain.
                        continue;
                    }
                    // Test as subtree and add as root of the subtree to test.
                    add(po.getElementKind(), IdUtilPO.asPO(po), subTrees2, elementsGroupedByDomains, domainId);
                }
            }
        }

        // Add the elements contained in the sub trees.
        groupChildrenByDomain( //
                em, //
                subTrees2, //
                elementsGroupedByDomains, //
                onlyElementsWrittenByMe, //
                currentUserName //
        );

        // For all domains check writability.
        domainIdsWritable(elementsGroupedByDomains.keySet());

        // The domain writability check above covers the domains of single elements and of subtree
        // contents, so one read-only domain aborts the whole operation before any handler runs.
        return elementsGroupedByDomains;
    }

    /**
     * Test, if the element is a root of a subtree to test or an element to test.
     *
     * @param elementKind
     *            kind of element
     * @param id
     *            id of element
     * @param subTrees
     *            subtree ids List
     * @param elementsGroupedByDomains
     *            map with id's grouped by domain id
     * @param domainId
     *            current domain id
     */
    private static void add( //
            final ElementKind elementKind, //
            final Long id, //
            final List<Long> subTrees, //
            final Map<Long, Set<Long>> elementsGroupedByDomains, //
            final Long domainId //
    ) {
        // A null domain adds nothing, neither as element nor as subtree root.
        if (domainId == null) {
            return;
        }
        // Main-flow kinds are treated as subtree roots instead of being grouped as single
        // elements.
        if (ElementKindUtil.LEGACY_MAIN_FLOW_KINDS.contains(elementKind)) {
            subTrees.add(id);
        } else {
            CollectionUtil.getSet(elementsGroupedByDomains, domainId, 0).add(id);
        }
    }

    // Adds the contents of each subtree root to the result map, grouped under the root's domain.
    private void groupChildrenByDomain( //
            final EntityManager em, //
            final List<Long> subTrees, //
            final Map<Long, Set<Long>> elementsGroupedByDomains, //
            final boolean onlyElementsWrittenByMe, //
            final String currentUserName //
    ) {
        for (Long subTree : subTrees) {
            XmElementPO subTreePO = XmElementPODao.INSTANCE.find(em, subTree);
            // Roots without a domain are skipped; all contained ids are filed under the root's
            // domain, not under their own.
            Long domainId = subTreePO.getDomainId();
            if (domainId == null) {
                continue;
            }
            // Add each child as element to domain.
            Set<Long> containedElementIds = getContainedElementIds( //
                    em, //
                    subTree, //
                    onlyElementsWrittenByMe, //
                    currentUserName);
            // getSet creates the domain's set if absent, so domains reached only through subtrees
            // appear in the map too.
            for (Long containedElementId : containedElementIds) {
                CollectionUtil.getSet(elementsGroupedByDomains, domainId, 0).add(containedElementId);
            }
        }
    }

    /**
     * Get all child ids from the given root of a subtree id.
     *
     * @param em
     *            entity manager
     * @param subTree
     *            root id
     * @param onlyElementsWrittenByMe
     *            true, if only elements written by current user shall be included
     * @param currentUserName
     *            full name of the current user (used to filter the elements)
     * @return ids of the contained elements
     */
    private Set<Long> getContainedElementIds( //
            final EntityManager em, //
            final Long subTree, //
            final boolean onlyElementsWrittenByMe, //
            final String currentUserName //
    ) {
        // Collects the ids of the elements contained under one subtree root, optionally only those
        // last written by the current user.
        Set<Long> containedElementIds = new HashSet<>();
        // Contained elements come back as id/branch/version triples, so their version objects can
        // be loaded below.
        List<IdObjBranchVersion> allContainedElements = modelAPI().getContainedPOs(
                Collections.singletonList(subTree), //
                null, //
                true //
        );
        // The author filter reads each contained element's version to compare its last writer.
        if (onlyElementsWrittenByMe) {
            List<XmElementVersionPO> testCompositions = new ArrayList<>();
            Map<IdObjBranchVersion, XmElementVersionPO> map = XmElementVersionPODao.INSTANCE.find(em,
                    allContainedElements);
            for (XmElementVersionPO po : map.values()) {
                // An element last written by the current user is kept by its id.
                if (po.getLastWriteBy().equals(currentUserName)) {
                    containedElementIds.add(IdUtilPO.asPO(po));
                    // A test composition written by the current user also pulls in its parent.
                    if (po.getElementKind() == ElementKind.TEST_COMPOSITION) {
                        // Add parent of the composition.
                        containedElementIds.add(po.getParentId());
                    }
                } else {
                    // A composition written by someone else is kept only if its parent gets added;
                    // that is decided after the loop because the parent may come later in the map.
                    if (po.getElementKind() == ElementKind.TEST_COMPOSITION) {
                        // checked after all elements are collected, as the parent may follow later
                        testCompositions.add(po);
                    }
                }
            }
            // E.g. composition C written by another user under parent P written by the current
            // user: P is added in the first loop, so C is added here.
            for (XmElementVersionPO testComposition : testCompositions) {
                if (containedElementIds.contains(testComposition.getParentId())) {
                    // Parent added --> add composition element, too
                    containedElementIds.add(IdUtilPO.asPO(testComposition));
                }
            }
        } else {
            // Without filtering, every contained element's id is taken and the root is added
            // explicitly; the filtered branch adds the root only through the same last-writer
            // test.
            containedElementIds =  IdUtilPO.versionAsPOSet0(allContainedElements);
            // Add root of subtree.
            containedElementIds.add(subTree);
        }
        return containedElementIds;
    }

    // Gathers every non-writable domain before throwing, so one DataAccessAuthorizationException
    // lists all of them instead of stopping at the first.
    private static void domainIdsWritable(final Collection<Long> domainIds) {
        List<String> problems = CollectionUtil.newList(0);
        for (Long domainId : domainIds) {
            if (!CallerContext.isVersionPickerForDomainWritable(domainId)) {
                // Domain ids are reported in their XML string form.
                problems.add(IdUtil.asXML(domainId));
            }
        }
        // Nothing is thrown when all domains are writable or the collection is empty.
        if (!problems.isEmpty()) {
            throw new DataAccessAuthorizationException(AuthRight.WRITABLE, problems, ElementKindUtil.MODEL_DOMAINS);
        }
    }


    // Lists an element's browser children: normal children filtered by kind, or
    // published-but-deleted children when includePublishedDeleted is true.
    @Override
    @ExamInterceptors(LogActivityInterceptor.class)
    public List<BrowserElementTO> getBrowserChildren( //
            final String sessionId, //
            final List<ElementKind> includedTypes, //
            final BooleanOrNull includePublishedDeleted, //
            final String elementId) {
        // The caller needs the NAVIGATE_IN_BROWSER right.
        FunctionalRightsChecker.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);

        Long elmId = IdUtil.asPO(elementId);
        IElement element = modelAPI().getElementById(elmId);

        // The caller's picker for the element's domain decides the branch that is browsed.
        VersionPicker latestPicker = CallerContext.getVersionPickerForDomain(element.getDomainId());

        // A missing picker is refused like a read-only one, so browsing here requires a writable
        // picker.
        if ((latestPicker == null) || (!latestPicker.isWritable())) {
            throw new DataAccessAuthorizationException(AuthRight.WRITABLE, "DomainId: " + element.getDomainId());
        }

        // The latest published picker on the same target branch is passed to the handler together
        // with the caller's picker.
        XmVersionPickerPO latestPublishedPicker = vcAPI().getVersionPicker(
                sessionId, //
                latestPicker.getTargetBranchId(), //
                VersionPickerKind.LATEST_PUBLISHED //
        );

        GetBrowserChildrenHandler handler = new GetBrowserChildrenHandler(sessionId, vcAPI(), modelAPI());

        Long latestPickerId = latestPicker.getId();
        Long latestPublishedPickerId = latestPublishedPicker.getId();

        // A null includePublishedDeleted is converted by BooleanConverter.asBool and then selects
        // one of the two lists.
        if (!BooleanConverter.asBool(includePublishedDeleted)) {
            return handler.getBrowserChildren( //
                    latestPickerId, //
                    latestPublishedPickerId, //
                    includedTypes, //
                    elementId //
            );
        }
        // includedTypes is not passed for the deleted-children listing.
        return handler.getDeletedBrowserChildren( //
                latestPickerId, //
                latestPublishedPickerId, //
                elementId //
        );
    }

    // Finds elements that are not part of the selection but are reached through relations from its
    // modified elements and are changed themselves.
    @Override
    @ExamInterceptors(LogActivityInterceptor.class)
    public List<BrowserElementTO> getReferencedElements(
            final String sessionId, //
            final BooleanOrNull onlyElementsWrittenByMe, //
            final List<String> singleElements, //
            final List<String> subTrees
    ) {
        // Needed by groupElementsByDomain; requireNonNull rejects a session without an entity
        // manager.
        EntityManager em = ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
        em = Checks.requireNonNull(em);

        // Grouping also enforces writability of every domain involved.
        final Map<Long, Set<Long>> elementsGroupedByDomains = this.groupElementsByDomain(em, //
                CollectionUtil.nonNull(singleElements), //
                CollectionUtil.nonNull(subTrees), //
                BooleanConverter.asBool(onlyElementsWrittenByMe));

        GetModifiedHandler handler = new GetModifiedHandler(sessionId, vcAPI(), modelAPI());
        Set<Long> fromElements = CollectionUtil.newSet(0);

        // Only elements the handler reports as modified within their domain become starting
        // points.
        for (Map.Entry<Long, Set<Long>> entry : elementsGroupedByDomains.entrySet()) {
            Set<Long> values = entry.getValue();
            fromElements.addAll( //
                    handler.filterModifiedElements(entry.getKey(), values));
        }

        // Follows relations from the starting points transitively, collecting changed elements.
        Set<Long> toElements = getChangedRelatedElements(sessionId, fromElements);

        // Starting points are removed so only elements outside the modified selection are
        // returned.
        toElements.removeAll(fromElements);

        BrowserElementTOChildrenAssembler ass = new BrowserElementTOChildrenAssembler(sessionId, getHasModelAPI());
        // Ids are converted back to their XML form before assembling browser transfer objects.
        List<BrowserElementTO> referencedElements = ass.assembleFromIds(IdUtil.poAsXMLList0(toElements));

        return referencedElements;
    }

    // Breadth-first walk over relations: each round loads elements related from the current ids,
    // adds same-domain parents of the current ids, asks compareLatest which of those versions
    // changed, and uses the changed ids as the next round until no new id appears.
    private Set<Long> getChangedRelatedElements(String sessionId, Set<Long> elementIds) {
        int size = elementIds.size();

        Set<Long> processedIds = CollectionUtil.newSet(size * 3);

        Set<Long> currentIds = CollectionUtil.newSet(size * 2);
        Set<Long> previousIds = CollectionUtil.newSet(size * 2);

        Set<IElementVersionPO> relatedElementVersions;
        Set<Long> parentIds;

        // The given ids seed the first round; they are not put into processedIds at this point.
        currentIds.addAll(elementIds);

        Set<Long> changedElements = CollectionUtil.newSet(0);

        // Ends when a round yields no changed id that was not already processed.
        while (!currentIds.isEmpty()) {
            // Add all related elements.
            Map<Long, IElement> relatedElements = modelAPI().findElementsRelatedFrom( //
                    currentIds, //
                    null, //
                    ElementKindUtil.ELEMENT_ALL_PERSISTENT_SEARCHABLE, //
                    false //
            );

            // Remove processed ids.
            for (Long processedId : processedIds) {
                // Related elements handled in earlier rounds are not compared again.
                relatedElements.remove(processedId);
            }

            relatedElementVersions = CollectionUtil.newSet(0);

            // Collect versions.
            for (IElement element : relatedElements.values()) {
                // Only elements with a version can be compared.
                if (element.hasVersion()) {
                    relatedElementVersions.add(element.getIElementVersionPO());
                }
            }

            // Swap current and previous ids and clear the new current set.
            Set<Long> temp = previousIds;
            // The two sets are swapped and the new current set cleared, so previousIds now holds
            // this round's ids without allocating a new set.
            previousIds = currentIds;
            currentIds = temp;
            currentIds.clear();

            // Get element parents
            List<IdObjBranchVersion> ids = modelAPI().getIdObjBranchVersion( //
                    previousIds, //
                    true //
            );

            // Loads the elements of this round at the versions found for them, in order to read
            // their parent ids.
            Map<Long, IElement> elements = vcAPI().getElementsByIdVersions( //
                    sessionId, //
                    ids, //
                    null, //
                    false //
            );

            parentIds = CollectionUtil.newSet(0);
            for (IElement element : elements.values()) {
                // Each of these elements must have a parent id; requireNonNull throws otherwise.
                parentIds.add(Checks.requireNonNull(element.getParentId()));
            }

            // Only search for not already processed.
            parentIds.removeAll(processedIds);

            // Parents already processed were removed above, so they are not loaded again.
            Map<Long, IElement> parents = modelAPI().getElementsById( //
                    parentIds, //
                    ElementKindUtil.ELEMENT_ALL_PERSISTENT, //
                    false, //
                    true //
            );

            // Add parent versions to versions, if the parent lies in the same domain as the element.
            for (IElement element : elements.values()) {
                IElement parent = parents.get(element.getParentId());
                // A parent not loaded, for instance because it was already processed, is skipped.
                if (parent == null) {
                    continue;
                }
                final Long elementDomainId = element.getDomainId();
                final Long parentDomainId = parent.getDomainId();
                // A parent's version joins the comparison only if both domains are known and
                // equal.
                if (elementDomainId != null && parentDomainId != null
                    && elementDomainId.equals(parentDomainId)) {
                    relatedElementVersions.add(parent.getIElementVersionPO());
                }
            }

            // Compare them
            Collection<Long> changedElementIds = vcAPI().compareLatest( //
                    sessionId, //
                    relatedElementVersions //
            );

            // Set next related elements ids.
            currentIds.addAll(changedElementIds);

            // Add changed element ids to all changed elements.
            changedElements.addAll(changedElementIds);

            // Remove all element ids already processed (or scheduled for processing).
            for (Iterator<Long> it = currentIds.iterator(); it.hasNext();) {
                Long elementId = it.next();
                // processedIds.add returns false for an id seen before, which is then dropped from
                // the next round; e.g. if round 1 yields {B, C} and round 2 yields C again, only
                // ids not yet seen go on.
                if (!processedIds.add(elementId)) {
                    it.remove();
                }
            }
        }

        // Contains every id compareLatest reported in any round, including ids from the given set
        // if they were reported.
        return changedElements;
    }

    @Override
    protected boolean isModelElementSessionFacade() {
        // Returns false to the base class.
        return false;
    }


    // Reads the publish comment stored on one numbered version of an element, on the target branch
    // of the caller's picker for that element's domain.
    @Override
    @ExamInterceptors(LogActivityInterceptor.class)
    public String getPublishComment(
            final String sessionId,
            final String elementId,
            final String versionId) {
        Long elmtId = IdUtil.asPO(elementId);
        // A non-numeric version id throws NumberFormatException straight to the caller, since this
        // method runs synchronously.
        int versId = Integer.parseInt(versionId);

        XmElementPO po = modelAPI().getElementPOById(elmtId);
        // A missing picker for the element's domain fails here instead of during the lookup.
        VersionPicker picker =
                Checks.requireNonNull(CallerContext.getVersionPickerForDomain(po.getDomainId()));

        // The version key combines element id, the picker's target branch and the parsed version
        // number; e.g. element 5, branch 2 and "3" give (5, 2, 3).
        IdObjBranchVersion id =
                new IdObjBranchVersion(
                        elmtId, picker.getTargetBranchId(), versId);

        XmElementVersionPO versionPO =
                vcAPI().findElementVersionPOByIdVersion(sessionId, id, null);

        // A version not found makes requireNonNull throw instead of returning a null comment.
        return Checks.requireNonNull(versionPO).getPublishComment();
    }

}
