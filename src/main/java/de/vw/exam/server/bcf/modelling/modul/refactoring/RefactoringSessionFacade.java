package de.vw.exam.server.bcf.modelling.modul.refactoring;

import de.vw.exam.server.api.view.RefactoringLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.authorization.InvisibleRefChecker;
import de.vw.exam.server.bcf.modelling.base.BaseRefactorModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bcf.modelling.util.ExpandedReferencingStringConverter;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bcf.modelling.util.NameAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModifySOData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.job.ExamJob;
import de.vw.exam.server.bo.modelling.modelapi.api.job.JobProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.modelling.jobhandling.ExamJobHandler;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractFlowPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractMainFlowPO;
import de.vw.exam.server.data.design.po.testdesign.XmTestActivityPO;
import de.vw.exam.server.data.design.po.testdesign.XmTestSequencePO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationDeclarationPO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.so.ad.ADActivityDiagramSO;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.exception.IllegalOperationException;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationDiagramType;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.ConvertClassImpactTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;
import de.vw.exam.shared.ws1.types.NameTO;
import de.vw.exam.shared.ws1.types.impl.TypesFactoryImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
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

import org.eclipse.jdt.annotation.Checks;

/**
 * This is the RefactoringSessionFacade EJB and belongs to the BCF module of the eXaM server-application.
 * <p>It provides the business functions to find and modify the eXaM model.</p>
 */
@Stateless
@Local(RefactoringLocal.class)
@LocalBean
@DeclareRoles(value = "AxisWS")
@RolesAllowed(value = "AxisWS")
@ExamInterceptors({
        CreateCurrentEntityManagerInterceptor.class,
        SessionInterceptor.class,
        NotifyGeneratorInterceptor.class})
public class RefactoringSessionFacade extends BaseRefactorModelBCF implements RefactoringLocal {
    /**
     * Provides the session context.
     */
    @Resource
    private SessionContext sessionContext;

    /**
     * Returns the SessionContext.
     *
     * @return SessionContext
     */
    public SessionContext sessionContext() {
        // requireNonNull fails fast if the container did not inject a context. Without it, the
        // asynchronous dispatch would fail later with a less clear error.
        return Checks.requireNonNull(sessionContext);
    }

    /**
     * ExamJobHandler to be used.
     */
    @EJB
    private ExamJobHandler jobHandler;


    /**
     * Returns the Job handler.
     *
     * @return ExamJob handler
     */
    public ExamJobHandler jobHandler() {
        // The job handler is checked the same way, because every job-starting method registers its
        // job through it before dispatching.
        return Checks.requireNonNull(jobHandler);
    }

    /**
     * Removes the unused lifelines of the given elements.
     *
     * @param sessionId  the sessionId
     * @param elementIds list of Elements
     */
    @ExamInterceptors(LogActivityInterceptor.class)
    @Override
    public void removeUnusedLifelines(String sessionId, List<String> elementIds) {
        // The rights check runs before any assembler or save context is created, so an
        // unauthorised call changes nothing.
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_SEQUENCE_DIAGRAM);
        RefactoringRemoveLifelinesAssembler removeLifelinesAssembler = new RefactoringRemoveLifelinesAssembler(sessionId, getHasModelAPI());
        SaveContext saveContext = new SaveContext();
        removeLifelinesAssembler.removeUnusedLifelines(elementIds, saveContext);

        List<ModifySOData<?>> modifySOs = saveContext.getUnmodifiableModifySOData();
        // The set is sized by the number of modify entries. Several entries for the same PO
        // collapse into one id, so each PO is looked up for soft locks only once.
        Set<Long> poIds = new HashSet<>(modifySOs.size());
        for (ModifySOData<?> modifySO : modifySOs) {
            poIds.add(modifySO.getPOId());
        }
        // Soft locks are searched over the object branch of the changed POs. Full-name fetchers
        // are then built only for ids that actually hold a soft lock.
        Map<Long, XmSoftLockPO> softLocks = AuthModelHolder.getAuthAccess().findSoftLock(AuthModelHolder.getAuthModel().getIdObjBranch(poIds));
        Map<Long, IFullNameFetcher> fnFetchres = FullNameModelAPIFetcher.createFullNameFetchers(modelAPI(), softLocks.keySet());
        AuthModelHolder.getAuthAccess().filterSoftLocks(softLocks, "no softlock allowed", 0, fnFetchres);
        // The save must stay after filterSoftLocks, so that no change is written while an element
        // is soft-locked.
        changeModelAPI().save(sessionId, saveContext);
    }

    /**
     * Starts a delete operation by delegating to the asynchronous
     * {@link #deleteElements(String, List, IJobProgressMonitor)} operation.
     *
     * @param sessionId  the Session id.
     * @param elementIds a {@link List} of String with the elements ids to delete.
     * @return a {@link int} with the created job id. The caller may create a {@link ExamJobHandler} to get the
     * job object and to check its status.
     */
    @Override
    public int deleteElements(String sessionId, List<String> elementIds) {
        FunctionalRightsChecker.checkRights(FunctionalRight.DELETE);
        ExamJob examJob = new ExamJob("Delete Elements");
        // The job is registered before dispatch so that the token exists, and can be polled,
        // before the asynchronous part starts. The token is returned at once, while the work may
        // still be running.
        int token = jobHandler().addJob(examJob);
        IJobProgressMonitor monitor = new JobProgressMonitor(token, jobHandler());
        // Calls go through the container's business-object proxy rather than through this, because
        // only a proxied call honours @Asynchronous. A direct self-call would run the whole delete
        // synchronously and return the token only after the work is done.
        RefactoringSessionFacade processor = sessionContext().getBusinessObject(RefactoringSessionFacade.class);
        processor.deleteElements(sessionId, elementIds, monitor);
        return token;
    }

    /**
     * Asynchronous delete of Elements.
     *
     * @param sessionId  the Session id.
     * @param elementIds a List of Strings with the element's ids to delete.
     * @param monitor    the current IJobProgressMonitor.
     */
    @Asynchronous
    @ExamInterceptors(LogActivityInterceptor.class)
    public void deleteElements(String sessionId, List<String> elementIds, IJobProgressMonitor monitor) {
        // The monitor is closed by try-with-resources when the job ends, whether it succeeds,
        // fails or is cancelled. A failure is reported first through close(sfe) inside the
        // handler, before this automatic close runs.
        try (IJobProgressMonitor closingMonitor = monitor) {
            try {
                SaveContext saveContext = refactorModelAPI().deleteElements(sessionId, elementIds, monitor);

                // For a delete, the soft-lock check covers the versions scheduled for deletion,
                // not the modify entries that the other operations use.
                Collection<Long> poIds = saveContext.getVersionsToDelete();
                // Soft locks are resolved and filtered before the save, so a locked element aborts
                // the job before anything is written.
                Map<Long, XmSoftLockPO> softLocks = AuthModelHolder.getAuthAccess().findSoftLock(AuthModelHolder.getAuthModel().getIdObjBranch(poIds));
                Map<Long, IFullNameFetcher> fnFetchres = FullNameModelAPIFetcher.createFullNameFetchers(modelAPI(), softLocks.keySet());
                AuthModelHolder.getAuthAccess().filterSoftLocks(softLocks, "no softlock allowed", 0, fnFetchres);
                changeModelAPI().save(sessionId, saveContext);
            } catch (RuntimeException t) {
                try {
                    // An asynchronous caller cannot receive an exception, so every
                    // RuntimeException is converted here and handed to the monitor. Cancellation
                    // is only logged, not reported as a failure. Exceptions are caught only after
                    // the save attempt, so a failed job leaves nothing saved by this call.
                    processException(t); // This call should throw a ServerFaultException if possible, see below
                } catch (ServerFaultException sfe) {
                    monitor.close(sfe);
                } catch (JobCanceledException jce) {
                    ExamLogger.getLogger(this.getClass()).info(LogCode.JOB_CANCELED, jce.getMessage(), jce);
                } catch (RuntimeException e) {
                    // This is the fallback for any RuntimeException that processException lets
                    // through other than ServerFaultException or JobCanceledException. It is
                    // wrapped so that the job still ends with a server fault.
                    monitor.close(new ServerInternalErrorException(e.getMessage(), null, e));  // Normally not reached
                }
            }
        }
    }

    /**
     * Starts a Move operation by delegating to the asynchronous
     * {@link #moveElementsTo(String, String, List, IJobProgressMonitor)} operation.
     *
     * @param sessionId    the Session id.
     * @param newParentID  a String for the element id of the new parent element.
     * @param elementsToMove a {@link List} of String with the element's ids to move.
     * @return a {@link int} with the created job id. The caller may create a {@link ExamJobHandler} to get the
     * job object and to check its status.
     */
    @Override
    public int moveElementsTo(String sessionId, String newParentID, List<String> elementsToMove) {
        FunctionalRightsChecker.checkRights(FunctionalRight.MOVE);
        ExamJob examJob = new ExamJob("Move Elements");
        int token = jobHandler().addJob(examJob);
        IJobProgressMonitor monitor = new JobProgressMonitor(token, jobHandler());

        RefactoringSessionFacade processor = sessionContext().getBusinessObject(RefactoringSessionFacade.class);
        processor.moveElementsTo(sessionId, newParentID, elementsToMove, monitor);
        return token;
    }

    /**
     * Asynchronous move of Elements.
     * <p>
     * This function call an move function from the RefactoringModelApi und gets the stored SaveContext.
     * After that this operation saves the element to the DB.
     *
     * @param monitor      the current IJobProgressMonitor.
     * @param newParentID  a String for the element id of the new parent element.
     * @param elementsToMove a list of strings containing the elements ids to move.
     * @param sessionId    the Session id.
     */
    @Asynchronous
    @ExamInterceptors(LogActivityInterceptor.class)
    public void moveElementsTo(String sessionId, String newParentID, List<String> elementsToMove,
            IJobProgressMonitor monitor) {
        try (IJobProgressMonitor closingMonitor = monitor) {
            try {
                SaveContext saveContext = refactorModelAPI().moveElementsTo(sessionId, newParentID, elementsToMove, false, monitor);
                changeModelAPI().save(sessionId, saveContext);
            } catch (RuntimeException t) {
                try {
                    processException(t); // This call should throw a ServerFaultException if possible, see below
                } catch (ServerFaultException sfe) {
                    monitor.close(sfe);
                } catch (JobCanceledException jce) {
                    ExamLogger.getLogger(this.getClass()).info(LogCode.JOB_CANCELED, jce.getMessage(), jce);
                } catch (RuntimeException e) {
                    monitor.close(new ServerInternalErrorException(e.getMessage(), null, e));  // Normally not reached
                }
            }
        }
    }

    /**
     * Starts a Move operation that preserves the element UUIDs by delegating to the asynchronous
     * {@link #moveElementsWithUUIDTo(String, String, List, IJobProgressMonitor)} operation.
     *
     * @param sessionId    the Session id.
     * @param newParentID  a String for the element id of the new parent element.
     * @param elementsToMove a {@link List} of String with the element's ids to move.
     * @return a {@link int} with the created job id. The caller may create a {@link ExamJobHandler} to get the
     * job object and to check its status.
     */
    @Override
    @ExamInterceptors(LogActivityInterceptor.class)
    public int moveElementsWithUUIDTo(String sessionId, String newParentID, List<String> elementsToMove) {
        FunctionalRightsChecker.checkRights(FunctionalRight.MOVE_WITH_ID_PRESERVATION);
        ExamJob examJob = new ExamJob("Move Elements");
        int token = jobHandler().addJob(examJob);
        IJobProgressMonitor monitor = new JobProgressMonitor(token, jobHandler());

        RefactoringSessionFacade processor = sessionContext().getBusinessObject(RefactoringSessionFacade.class);
        processor.moveElementsWithUUIDTo(sessionId, newParentID, elementsToMove, monitor);
        return token;
    }

    /**
     * Asynchronous move of Elements with UUID preservation.
     *
     * @param sessionId    the Session id.
     * @param newParentID  a String for the element id of the new parent element.
     * @param elementsToMove a {@link List} of String with the element's ids to move.
     * @param monitor      the current IJobProgressMonitor.
     */
    @Asynchronous
    @ExamInterceptors(LogActivityInterceptor.class)
    public void moveElementsWithUUIDTo(String sessionId, String newParentID, List<String> elementsToMove,
            IJobProgressMonitor monitor) {
        try (IJobProgressMonitor closingMonitor = monitor) {
            try {
                SaveContext saveContext = refactorModelAPI().moveElementsWithUuidsTo(sessionId, newParentID, elementsToMove, monitor);
                changeModelAPI().save(sessionId, saveContext);
            } catch (RuntimeException t) {
                try {
                    processException(t); // This call should throw a ServerFaultException if possible, see below
                } catch (ServerFaultException sfe) {
                    monitor.close(sfe);
                } catch (JobCanceledException jce) {
                    ExamLogger.getLogger(this.getClass()).info(LogCode.JOB_CANCELED, jce.getMessage(), jce);
                } catch (RuntimeException e) {
                    monitor.close(new ServerInternalErrorException(e.getMessage(), null, e));  // Normally not reached
                }
            }
        }
    }

    /**
     * Starts a Copy operation.
     *
     * @param sessionId    the Session id.
     * @param newParentID  a String for the element id of the new parent element.
     * @param elementsToCopy a {@link List} of String with the element's ids to copy.
     * @return a {@link int} with the created job id. The caller may create a {@link ExamJobHandler} to get the
     * job object and to check its status.
     */
    @Override
    public int copyElementsTo(String sessionId, String newParentID, List<String> elementsToCopy) {
        FunctionalRightsChecker.checkRights(FunctionalRight.COPY);

        ExamJob examJob = new ExamJob("Copy Elements");
        int token = jobHandler().addJob(examJob);
        IJobProgressMonitor jobProgressMonitor = new JobProgressMonitor(token, jobHandler());

        RefactoringSessionFacade processor = sessionContext().getBusinessObject(RefactoringSessionFacade.class);
        processor.copyElementsTo(sessionId, newParentID, elementsToCopy, jobProgressMonitor);
        return token;
    }

    /**
     * Asynchronous copy of Elements.
     *
     * @param sessionId    the Session id.
     * @param newParentID  a String for the element id of the new parent element.
     * @param elementsToCopy a {@link List} of String with the element's ids to copy.
     * @param jobProgressMonitor the current IJobProgressMonitor.
     */
    @Asynchronous
    @ExamInterceptors(LogActivityInterceptor.class)
    public void copyElementsTo(String sessionId, String newParentID, List<String> elementsToCopy,
            IJobProgressMonitor jobProgressMonitor) {
        try (IJobProgressMonitor closingMonitor = jobProgressMonitor) {
            try {
                SaveContext saveContext = refactorModelAPI().copyElementsTo(sessionId, newParentID, elementsToCopy, jobProgressMonitor);
                changeModelAPI().save(sessionId, saveContext);
            } catch (RuntimeException t) {
                try {
                    processException(t); // This call should throw a ServerFaultException if possible, see below
                } catch (ServerFaultException sfe) {
                    jobProgressMonitor.close(sfe);
                } catch (JobCanceledException jce) {
                    ExamLogger.getLogger(this.getClass()).info(LogCode.JOB_CANCELED, jce.getMessage(), jce);
                } catch (RuntimeException e) {
                    jobProgressMonitor.close(new ServerInternalErrorException(e.getMessage(), null, e)); // Normally not reached
                }
            }
        }
    }

    /**
     * Renames a model element specified by the elementId with the new given {@link NameTO}.
     * <br>
     * After checking that the new given element name (newNameTO) is not invisible, this operation saves the element
     * to the DB and returns a {@link NameTO} of the renamed element.
     *
     * @param sessionId     the Session id.
     * @param elementToName a {@link NameTO} for the element name to be changed.
     * @param id            a {@link String} for the element id of the model element to be renamed.
     * @return a {@link NameTO} of the renamed model element,
     * never <code>null</code>.
     */
    @Override
    @ExamInterceptors(LogActivityInterceptor.class)
    public NameTO renameElement(String sessionId, NameTO elementToName, String id) {
        FunctionalRightsChecker.checkRights(FunctionalRight.RENAME);

        // The new name is expanded to its string form first. The invisible-reference check then
        // inspects exactly the text that will be stored.
        String newName = ExpandedReferencingStringConverter.getString(elementToName);
        InvisibleRefChecker.checkSO(sessionId, IdUtil.asPO(id), newName, modelAPI());
        Map<String, String> id2Name = Collections.singletonMap(id, newName);
        // The rename is keyed by the caller's id. A singleton map means exactly one element is
        // renamed per call.
        SaveContext saveContext = refactorModelAPI().rename(sessionId, id2Name);  // May throw a ServerFaultException
        changeModelAPI().save(sessionId, saveContext); // handle reference, check it and write into database

        NameAssembler assembler = new NameAssembler(sessionId, modelAPI());
        // The result comes from the first modified element, as stored. If the rename produced no
        // modified element, the given id is returned both as the name and as the id.
        Iterator<IElementVersionPO> iter = saveContext.getUnmodifiableModifyElements().iterator();
        if (iter.hasNext()) {
            IElementVersionPO po = iter.next();
            String poId = IdUtilPO.asXML(po);
            return assembler.createNameTO(Checks.requireNonNull(po.getName()), poId);
        } else {
            return assembler.createNameTO(id, id);
        }
    }

    /**
     * Converts the implementation type of the given operation-implementations.
     *
     * @param sessionId    the Session id.
     * @param ids          a {@link List} of String representing operation-implementation Ids.
     * @param implTypeKind a {@link ImplementationType} any of <code>ImplementationType.PYTHON</code> or <code>ImplementationType.JAVA</code>.
     *                     If <code>null</code> is given, the conversion will always switch to <code>ImplementationType.PYTHON</code>.
     * @return a {@link List} of {@link ModelElementTO}s for the converted.
     */
    @Override
    @ExamInterceptors(LogActivityInterceptor.class)
    public List<ModelElementTO> convertOperationImplType(String sessionId, List<String> ids, ImplementationType implTypeKind) {
        FunctionalRightsChecker.checkRights(FunctionalRight.CONVERT_OPERATION_IMPLEMENTATION);
        // Any id for which IdUtil reports an element kind is rejected before ids are converted,
        // locks are searched or anything is saved. Only ids without a kind reach the conversion.
        for (String id : ids) {
            ElementKind kind = IdUtil.getElementKind(id);
            if (kind != null) {
                throw new IllegalOperationException(RejectedOperation.CONVERT, kind);
            }
        }
        List<Long> poIds = IdUtil.xmlAsPOList0(ids);
        Map<Long,XmSoftLockPO> softLocks = AuthModelHolder.getAuthAccess().findSoftLock(AuthModelHolder.getAuthModel().getIdObjBranch(poIds));
        Map<Long, IFullNameFetcher> fnFetchres = FullNameModelAPIFetcher.createFullNameFetchers(modelAPI(), softLocks.keySet());
        AuthModelHolder.getAuthAccess().filterSoftLocks(softLocks, "no softlock allowed", 0, fnFetchres);
        SaveContext saveContext = refactorModelAPI().convertOperationImplType(sessionId, poIds,
                (implTypeKind == null) ? ImplementationType.PYTHON : implTypeKind);
        changeModelAPI().save(sessionId, saveContext);
        // The entity manager is cleared after the save so that the elements read back below
        // reflect the saved state, not entities cached before the conversion.
        ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager().clear();
        BrowserElementTOAssembler toAssembler = new BrowserElementTOAssembler(sessionId, getHasModelAPI());
        // The result follows the iteration order of the returned map, not the order of the given
        // ids. Ids with no element of kind OPERATION_IMPLEMENTATION are simply absent from the
        // result.
        Map<Long, IElement> pos = modelAPI().getElementsById(poIds, ElementKind.OPERATION_IMPLEMENTATION, true);
        List<ModelElementTO> result = new ArrayList<>();
        for (IElement elem : pos.values()) {
            result.add(toAssembler.assembleBrowserElementTOFromElement(elem));
        }
        return result;
    }

    /**
     * Converts the implementation type of the given main flows, test activities and sequences to the given type or last impl type.
     *
     * @param sessionId  the Session id.
     * @param type         a {@link ElementKind} for the target type of the conversion, any of
     *                     <code>ElementKind.TEST_ACTIVITY</code>,
     *                     <code>ElementKind.TEST_SEQUENCE</code>,
     *                     <code>ElementKind.MAIN_FLOW_WITHOUT_IMPL</code>
     *                     or <code>null</code>.
     *                     If <code>null</code> is given, the conversion will always switch to the implementation
     *                     given in the last argument.
     *                     Alternatively, the last implementation type for these tests, that use the test flows,
     *                     (the last time when the test was generated), will be restored.
     * @param diagram      a <code>ImplementationDiagramType</code> for the target type of the conversion, any of
     *                     <code>ImplementationDiagramType.SEQUENCE_DIAGRAM</code>,
     *                     <code>ImplementationDiagramType.ACTIVITY_DIAGRAM</code>,
     *                     <code>ImplementationDiagramType.NONE</code>.
     *                     If <code>null</code> is given, the conversion will always switch to the implementation
     *                     given in the last parameter kind.
     *                     If type <code>ImplementationDiagramType.NONE</code> is given, the conversion will always switch to the implementation
     *                     given in the parameters type and diagram.
     *                     Alternatively, the last implementation type for these tests, that use the test flows,
     *                     (the last time when the test was generated), will be restored.
     * @param ids          a {@link List} of String representing test activity, test sequence or main flow without implementation Ids.
     * @return a {@link List} of {@link ModelElementTO}s for the converted elements.
     */
    @Override
    @ExamInterceptors(LogActivityInterceptor.class)
    public List<ModelElementTO> convertTestFlowType(String sessionId, ElementKind type, ImplementationDiagramType diagram, List<String> ids) {
        // Either right is enough here, unlike the other operations, which each require one
        // specific right.
        FunctionalRightsChecker.checkRightsOr(
                FunctionalRight.CONVERT_TEST_FLOW_TYPE,
                FunctionalRight.CONVERT_MAIN_FLOW_IMPLEMENTATION);
        for (String id : ids) {
            ElementKind kind = IdUtil.getElementKind(id);
            if (kind != null) {
                throw new IllegalOperationException(RejectedOperation.CONVERT, kind);
            }
        }
        List<Long> poIds = IdUtil.xmlAsPOList0(ids);
        // The main-flow/sub-flow check runs before soft locks are inspected and before any change
        // is made, so an invalid kind change fails without touching the model.
        checkConvertTestFlow(type, poIds);
        Map<Long,XmSoftLockPO> softLocks = AuthModelHolder.getAuthAccess().findSoftLock(AuthModelHolder.getAuthModel().getIdObjBranch(poIds));
        Map<Long, IFullNameFetcher> fnFetchres = FullNameModelAPIFetcher.createFullNameFetchers(modelAPI(), softLocks.keySet());
        AuthModelHolder.getAuthAccess().filterSoftLocks(softLocks, "no softlock allowed", 0, fnFetchres);
        SaveContext saveContext = refactorModelAPI().convertTestFlows(sessionId, type, diagram, poIds);
        // Every converted element is cast to XmAbstractFlowPO. Each one has its new diagram
        // checked for invisible references before the save.
        for (IElementVersionPO elem : saveContext.getUnmodifiableConvertElements()) {
            XmAbstractFlowPO flow = (XmAbstractFlowPO)elem;
            FullNameModelAPIFetcher fullName = new FullNameModelAPIFetcher(modelAPI(),flow);
            // A main flow is checked according to the diagram kind it is now implemented as.
            // Elements that fit neither the activity branch nor the sequence branch are saved
            // without this check.
            if ((flow instanceof XmTestActivityPO) || ((flow instanceof XmAbstractMainFlowPO) && (XmImplementedAsKind.ACTIVITY_DIAGRAM.equals(flow.getImplementedAs())))) {
                ADActivityDiagramSO activityDiagram=SOGetterSetter.getActivityDiagramSO(fullName, flow);
                InvisibleRefChecker.checkSO(sessionId, IdUtilPO.asPO(flow), activityDiagram, modelAPI());
            } else if ((flow instanceof XmTestSequencePO) || ((flow instanceof XmAbstractMainFlowPO) && (XmImplementedAsKind.SEQUENCE_DIAGRAM.equals(flow.getImplementedAs())))) {
                SDSequenceDiagramSO sequenceDiagram = SOGetterSetter.getSequenceDiagramSO(fullName, flow);
                InvisibleRefChecker.checkSO(sessionId, IdUtilPO.asPO(flow), sequenceDiagram, modelAPI());
            }
        }
        // The save comes after all invisible-reference checks, so a single failing flow prevents
        // the whole conversion from being written.
        changeModelAPI().save(sessionId, saveContext);
        // The cache is cleared for the same reason as in convertOperationImplType: the TOs must be
        // built from freshly loaded, saved data.
        ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager().clear();
        BrowserElementTOAssembler toAssembler = new BrowserElementTOAssembler(sessionId, getHasModelAPI());
        // Unlike convertOperationImplType, this lookup is not restricted to one element kind.
        Map<Long,IElement> pos = modelAPI().getElementsById(poIds);
        List<ModelElementTO> result = new ArrayList<>();
        for (IElement elem : pos.values()) {
            result.add(toAssembler.assembleBrowserElementTOFromElement(elem));
        }
        return result;
    }

    /**
     * Rejects conversions between main flow kinds and sub flow kinds.
     */
    private void checkConvertTestFlow(ElementKind type, List<Long> poIds) {
        // A null target kind means no explicit kind change, so there is nothing to check between
        // main flows and sub flows.
        if (type == null) {
            return;
        }
        // Only ids whose element has one of the test-flow kinds are checked. Other ids are skipped
        // here.
        Map<Long, IElement> testFlowPOs = modelAPI().getElementsById(poIds, ElementKindUtil.TEST_FLOW_KINDS, true);
        for (IElement detail : testFlowPOs.values()) {
            XmAbstractFlowPO abstractFlow = (XmAbstractFlowPO)detail.getDetail();
            ElementKind actualKind = abstractFlow.getElementKind();
            Set<ElementKind> mainFlows = ElementKindUtil.ABSTRACT_MAIN_FLOW_KINDS;
            Set<ElementKind> subFlows = ElementKindUtil.SUB_FLOW_KINDS;
            // && binds tighter than ||, so this rejects main-to-sub and sub-to-main conversions
            // only. A conversion within the same group, or one involving a kind in neither set,
            // passes.
            if (mainFlows.contains(actualKind) && subFlows.contains(type) ||
                mainFlows.contains(type) && subFlows.contains(actualKind)) {
                throw new IllegalParameterException(
                    RejectedOperation.CONVERT,
                    "Can't convert ElementKind from " + actualKind.getName() + " to " + type.getName(),
                    detail.getName());
            }
        }
    }


    /**
     * Returns the impact of a convert class operation as number of usages in system configuration
     * or in relations.
     *
     * @param sessionId  the session id.
     * @param type         {@link ElementKind}, TEST_SUBJECT or LIBRARY
     * @param id           String with Id of reference class
     * @return a {@link ConvertClassImpactTO} containing number of usages in system configuration or relations.
     */
    @Override
    @ExamInterceptors(LogActivityInterceptor.class)
    public ConvertClassImpactTO calculateConvertClassImpact(String sessionId, ElementKind type, String id) {
        FunctionalRightsChecker.checkRights(FunctionalRight.CONVERT_CLASS);
        // The returned array is read by position: index 0 is the number of uses in system
        // configurations, and index 1 is the number of relations. It must have at least two
        // entries.
        int[] result = refactorModelAPI().calculateConvertClassImpact(sessionId, type, IdUtil.asPO(id));
        ConvertClassImpactTO to = TypesFactoryImpl.eINSTANCE.createConvertClassImpactTO();
        to.setNumUsedInSysConfig(result[0]);
        to.setNumRelations(result[1]);
        return to;
    }


    /**
     * Convert a Class into a test subject or a domain library.
     *
     * @param sessionId  the Session id.
     * @param type         {@link ElementKind}, TEST_SUBJECT or LIBRARY
     * @param id           String with Id of the class to convert
     * @return a {@link ModelElementTO} containing the converted model element
     */
    @Override
    @ExamInterceptors(LogActivityInterceptor.class)
    public ModelElementTO convertClass(String sessionId, ElementKind type, String id) {
        FunctionalRightsChecker.checkRights(FunctionalRight.CONVERT_CLASS);
        // An id that carries an element kind is rejected before any lookup, in the same way as in
        // the convert operations above.
        ElementKind kind = IdUtil.getElementKind(id);
        if (kind != null) {
            throw new IllegalOperationException(RejectedOperation.CONVERT, kind);
        }
        Long poId = IdUtil.asPO(id);
        // Soft locks are searched over the branch of the single class id, wrapped as a one-element
        // list.
        Map<Long,XmSoftLockPO> softLocks= AuthModelHolder.getAuthAccess().findSoftLock(AuthModelHolder.getAuthModel().getIdObjBranch(IdUtil.asPOList0(poId)));
        // Only the converted class itself gets a full-name fetcher, keyed by its poId. Soft-locked
        // ids from the rest of the branch have no fetcher in this map.
        Map<Long, IFullNameFetcher> fnFetchres = new HashMap<>(softLocks.size());
        fnFetchres.put(poId, new FullNameModelAPIFetcher(modelAPI(), poId));
        AuthModelHolder.getAuthAccess().filterSoftLocks(softLocks, "no softlock allowed", 0, fnFetchres);

        SaveContext saveContext = refactorModelAPI().convertClass(sessionId, type, poId);
        for (IElementVersionPO elem : saveContext.getUnmodifiableConvertElements()) {
            // Only operation declarations and operations among the converted elements are checked
            // for invisible references.
            if ((elem instanceof XmOperationDeclarationPO)||(elem instanceof XmOperationPO)){
                FullNameModelAPIFetcher fullName = new FullNameModelAPIFetcher(modelAPI(),elem);
                OpOperationSO op=SOGetterSetter.getOperationSO(fullName, (XmElementDetailPO)elem);
                // The check is reported against the class's poId, not against the id of the
                // operation that was inspected.
                InvisibleRefChecker.checkSO(sessionId,poId, op, modelAPI());
            }
        }

        // The save happens only after every operation has passed the invisible-reference check.
        changeModelAPI().save(sessionId, saveContext);
        // The entity manager is cleared so that the converted class is reloaded from the saved
        // state.
        ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager().clear();
        BrowserElementTOAssembler toAssembler = new BrowserElementTOAssembler(sessionId, getHasModelAPI());
        IElement pos = modelAPI().getElementById(poId);
        return toAssembler.assembleBrowserElementTOFromElement(pos);
    }


    /**
     * Convert a Element into Library-Domain or Model-Domain.
     *
     * @param sessionId  the Session id.
     * @param elementType  {@link ElementKind} target type, LIBRARY or TEST_LOGIC
     * @param id           the element id, never {@code null}
     * @return a {@link ModelElementTO} containing the converted element
     */
    @Override
    @ExamInterceptors(LogActivityInterceptor.class)
    public ModelElementTO convertDomain(String sessionId, ElementKind elementType, String id) {
        // The required right depends on the target: LIBRARY needs CREATE_DOMAIN_LIB and TEST_LOGIC
        // needs CREATE_DOMAIN_MODEL. Any other target is rejected before the id is examined.
        switch (elementType) {
        case LIBRARY: FunctionalRightsChecker.checkRights(FunctionalRight.CREATE_DOMAIN_LIB); break;
        case TEST_LOGIC: FunctionalRightsChecker.checkRights(FunctionalRight.CREATE_DOMAIN_MODEL); break;
        default:
            throw new IllegalParameterException(RejectedOperation.CONVERT, "Can't convert to " + elementType.getName());
        }
        // After the target is validated, an id that carries an element kind is rejected, as in the
        // other convert operations.
        ElementKind sourceKind = IdUtil.getElementKind(id);
        if (sourceKind != null) {
            throw new IllegalOperationException(RejectedOperation.CONVERT, sourceKind);
        }
        Long poId = IdUtil.asPO(id);
        SaveContext saveContext = refactorModelAPI().convertDomain(sessionId, elementType, poId);
        changeModelAPI().save(sessionId, saveContext);
        // The cache is cleared so that the returned TO reflects the converted element as saved.
        ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager().clear();
        BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(sessionId, getHasModelAPI());
        IElement po = modelAPI().getElementById(poId);
        return assembler.assembleBrowserElementTOFromElement(po);
    }
}
