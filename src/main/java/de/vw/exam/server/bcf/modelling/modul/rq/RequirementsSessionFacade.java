package de.vw.exam.server.bcf.modelling.modul.rq;

import de.vw.exam.server.api.view.RequirementsLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.base.BaseRefactorModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.create.PackagePOCreator;
import de.vw.exam.server.bcf.modelling.create.factories.CreateElementManager;
import de.vw.exam.server.bcf.modelling.modul.rq.sync.AbstractSynchronizer;
import de.vw.exam.server.bcf.modelling.modul.rq.sync.BiDiAttributesSynchronizer;
import de.vw.exam.server.bcf.modelling.modul.rq.sync.SynchronizerFactory;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bcf.modelling.util.NameValueUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModifySOData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.job.ExamJob;
import de.vw.exam.server.bo.modelling.modelapi.api.job.JobProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.common.modelling.jobhandling.ExamJobHandler;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.modeldoc.XmTestSpecToolPO;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.data.design.so.rq.RQSynchronizationContextSO;
import de.vw.exam.server.data.design.so.rq.RqMeta;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.annotation.ExamExcludeClassInterceptors;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.server.shared.modelapi.util.callercontext.CallerContextExtended;
import de.vw.exam.shared.common.constants.EnquiryIds;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.base.SynchronizationConfigurationTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.Severity;
import de.vw.exam.shared.ws1.basetypes.TestCaseState;
import de.vw.exam.shared.ws1.basetypes.devel.BooleanConverter;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.SynchronizationConfigurationBrowserTO;
import de.vw.exam.shared.ws1.browser.TestSpecToolBrowserTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreatePackageTO;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.requirements.RQAttributeMappingCTO;
import de.vw.exam.shared.ws1.requirements.RQAttributePairTO;
import de.vw.exam.shared.ws1.requirements.RQContextTO;
import de.vw.exam.shared.ws1.requirements.RQCreateSyncContextTO;
import de.vw.exam.shared.ws1.requirements.RQExamTestCaseBiSyncAttributesTO;
import de.vw.exam.shared.ws1.requirements.RQExamTestCaseTO;
import de.vw.exam.shared.ws1.requirements.RQTestSpecToolTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;
import de.vw.exam.shared.ws1.types.SimpleNameTO;
import de.vw.exam.shared.ws1.types.StatusTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.ArrayList;
import java.util.Calendar;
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
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * Session facade for Requirements Management
 * 
 */
@Stateless
@Local (RequirementsLocal.class)
@LocalBean
@DeclareRoles ({"AxisWS"})
@RolesAllowed ({"AxisWS"})
@ExamInterceptors ({CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class})
@SuppressWarnings("PMD.GodClass")
public class RequirementsSessionFacade extends BaseRefactorModelBCF implements RequirementsLocal {

	private static final ExamLogger LOG = ExamLogger.getLogger(RequirementsSessionFacade.class);

	// This is used to get this bean's own business object, so calls to the asynchronous and
	// REQUIRES_NEW methods go through the container.
	@Resource
	private SessionContext sessionContext;
	
	@EJB
	private ExamJobHandler jobHandler;

	@EJB(lookup="java:global/exam/VersionConfigAPILocal")
	private IVersionConfigAPI versionConfigAPI;


	/**
	 * Read all entry point testcases from model and compare to doors package.<br/>
	 * Initially the entry point test cases will be searched.<br/>
	 * For each entry point test case, the test case will be ordered corresponding to its order in design as well as the steps.<br/>
	 * All test design attributes (area of testing, prerequisite, postcondition, etc.) are filled into transfer bean.<br/>
	 * All exceptional flows and their respective test cases are appended after each mainflow directly.<br/>
	 * All synchronization package associations are added as direct and indirect children after each testcase (= test case with target status tested).<br/>
	 * <br/>
	 * Additionally the maximum version of each test case is returned.<br/>
	 * Furthermore, the syncId, parent syncId and title of the RMPackages in path of each Testcase are filled within the transfer bean.
	 * 
	 * The syncId of the attributes differ between IDE and API.<br/>
	 * While IDE can use normal designToolIds, API has to look up the real ids first by the given {@link RQAttributePairTO#getId()}.
	 * 
	 * @param sessionId current sessionId
	 * @param startPkg the top level package
	 * @param attributes a list of ids of requested attributes e.g. 
	 * @return the job id
	 */
	@Override
	public int readTestCases(String sessionId, String startPkg, List<RQAttributePairTO> attributes) {
		FunctionalRightsChecker.checkRights(FunctionalRight.DOORS_COMPARE);
		ExamJob job = new ExamJob("Read TestCases");
		int jobId = jobHandler.addJob(job);
		IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler);
		// Calling through the business object lets the container run the @Asynchronous overload on
		// its own thread. A direct call on this would run synchronously and block until the job
		// ends. The job id is returned right away, and the result is delivered through the job
		// monitor.
		RequirementsSessionFacade self = sessionContext.getBusinessObject(getClass());
		self.readTestCases(sessionId, startPkg, attributes, mon);
		return jobId;
	}

	/**
	 * @param sessionId current sessionId
	 * @param startPkg the top level package
	 * @param attributes a list of ids of requested attributes e.g.
	 * @param monitor monitor
	 */
	@Asynchronous
	@ExamInterceptors(LogActivityInterceptor.class)
	public void readTestCases(String sessionId, String startPkg, List<RQAttributePairTO> attributes, IJobProgressMonitor monitor) {
		// The monitor is closed when the block exits, after it has received either the result or
		// the error.
		try (IJobProgressMonitor m = monitor) {
			try {
				monitor.start(-1);
				AbstractRequirementsTOAssembler<RQAttributePairTO> assembler = new DoorsRequirementsTOAssembler(sessionId, startPkg, getHasModelAPI());
				List<RQExamTestCaseTO> result = assembler.assembleFromStartPkg(attributes, monitor);
				monitor.close(result);
			} catch (RuntimeException e) {
				try {
					processException(e); 
				} catch (ServerFaultException se) {
					monitor.close(se);
				} catch (JobCanceledException ce) {
					ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
				} catch (RuntimeException re){
					monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
				}
			}
		}
	}

	/**
	 * Synchronize test cases from doors package to model.<br/>
	 * Test cases selected for deletion are moved to a trash package, all other test cases are created or modified.<br/>
	 * <br/>
	 * <strong>Note: The deletion of test cases happens in a separate transaction!</strong>
	 * <strong>If some exception occurs during this transaction, the whole synchronization will be rejected!</strong>
	 * 
	 * 
	 * @param sessionId current session id
	 * @param startPkg the start package in two way mode
	 * @param testCases all test cases to be synchronized
	 * @param deleted ids of all test cases which have been deleted on doors / selected for deletion
	 * @param correctPath <code>true</code> if the hierarchy compared to multi-level Doors package configuration should be saved
	 * @return the procress id of the job
	 */
	@Override
	public int synchronize(String sessionId, String startPkg, List<RQExamTestCaseTO> testCases, List<String> deleted, BooleanOrNull correctPath) {
		FunctionalRightsChecker.checkRights(FunctionalRight.DOORS_SYNCHRONIZE_TO_EXAM);
		ExamJob job = new ExamJob("Synchronize TestCases");
		int jobId = jobHandler.addJob(job);
		IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler);
		
		// Null inputs become empty collections, so the asynchronous part needs no null checks for
		// them.
		List<RQExamTestCaseTO> notNullTestCases = Collections.emptyList();
		notNullTestCases = (testCases != null ? testCases : notNullTestCases);
		Set<String> deletedSet;
		// The ids are copied into a set for the per test case contains checks, and duplicate ids
		// collapse.
		if (deleted != null) {
			deletedSet = new HashSet<>(deleted);
		} else {
			deletedSet = Collections.emptySet();
		}

		boolean isCorrectPath = BooleanConverter.asBool(correctPath);
		RequirementsSessionFacade self = sessionContext.getBusinessObject(getClass());
		self.synchronize(sessionId, startPkg, notNullTestCases, deletedSet, isCorrectPath, mon);
		return jobId;
	}

	@Asynchronous
	@ExamInterceptors({LogActivityInterceptor.class, NotifyGeneratorInterceptor.class})
	public void synchronize(String sessionId, String startPkg, List<RQExamTestCaseTO> testCases, Set<String> deleted, boolean correctPath, IJobProgressMonitor monitor) {
		// The asynchronous overload is itself a public business method, so a null set is
		// normalised here as well.
		Set<String> deletedElements = deleted == null ? Collections.<String>emptySet() : deleted;
		try (IJobProgressMonitor m = monitor) {
			try {
				RequirementsSessionFacade self = sessionContext.getBusinessObject(RequirementsSessionFacade.class);
				self.synchronizeInternal(sessionId, startPkg, testCases, deletedElements, correctPath, monitor);
			} catch (RuntimeException e) {
				try {
					processException(e); 
				} catch (ServerFaultException se) {
					monitor.close(se);
				} catch (JobCanceledException ce) {
					ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
				} catch (RuntimeException re){
					monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
				}
			}
		}
	}

	// This method runs in its own transaction, separate from the caller's and from deleteItems'.
	// It must be entered through the business object for this attribute to apply.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void synchronizeInternal(String sessionId, String startPkg, List<RQExamTestCaseTO> testCases, Set<String> deletedElements, boolean correctPath, IJobProgressMonitor monitor) {
		// Work units are one per test case plus five fixed units, so 10 test cases give start(15).
		monitor.start(testCases.size() + /*beginTask*/2 + /*saving*/3);
		
		RequirementsSyncAssembler assembler = new RequirementsSyncAssembler(sessionId, getHasModelAPI(), startPkg);

		// Deleting elements
		monitor.checkCancel();
		monitor.beginTask("Deleting TestCases");
		// This is called through the container's business object rather than this, so the
		// REQUIRES_NEW on deleteItems takes effect. The move to trash then commits in its own
		// transaction before the rest of the synchronization runs. A plain call on this would stay
		// in the current transaction.
		RequirementsSessionFacade self = sessionContext.getBusinessObject(getClass());
		self.deleteItems(sessionId, deletedElements, monitor);

		// find the existing test cases for the imported ones
		Map<String, XmAbstractTestCasePO> existingTestCases = assembler.assembleAllExistingTestCases(testCases);
		monitor.worked(1);
		
		// compare
		Collection<Long> modified = versionConfigAPI.compareLatest(sessionId, existingTestCases.values());
		// This check happens before any test case is provided, so the user is asked while nothing
		// has been changed in this transaction yet.
		if (!modified.isEmpty()) {
			monitor.askUser(EnquiryIds.LATEST_NOT_EMPTY);
		}

		// synchronize model (i.e. TestCases + packages)
		SaveContext ctx = new SaveContext();
		for (RQExamTestCaseTO testCaseTO : testCases) {
			monitor.checkCancel();
			// Test cases selected for deletion were moved to trash above. They are not created
			// again, even if they also appear in the transferred list.
			if (deletedElements.contains(testCaseTO.getSyncId())) {
				continue;
			}

			RQExamTestCaseTO newOrChangedTestCaseTO = testCaseTO;
			XmAbstractTestCasePO existingTestCasePO = existingTestCases.get(newOrChangedTestCaseTO.getSyncId());

			monitor.beginTask((existingTestCasePO == null ? "Creating " : "Modifying ") + "TestCase " + newOrChangedTestCaseTO.getName());
			assembler.provideTestCase(testCaseTO, existingTestCasePO, correctPath, deletedElements, ctx);
			monitor.worked(1);
		}
		
		monitor.checkCancel();
		
		// check the soft locks of the versions to be deleted
		Collection<Long> poIds = ctx.getVersionsToDelete();
		Map<Long, XmSoftLockPO> softLocks = AuthModelHolder.getAuthAccess().findSoftLock(AuthModelHolder.getAuthModel().getIdObjBranch(poIds));
		Map<Long, IFullNameFetcher> fnFetchres = FullNameModelAPIFetcher.createFullNameFetchers(modelAPI(), softLocks.keySet());
		AuthModelHolder.getAuthAccess().filterSoftLocks(softLocks, "no softlock allowed", 0, fnFetchres);
		
		// finally persist all changes
		monitor.beginTask("Persisting changes");
		changeModelAPI().saveOnImport(sessionId, ctx);
		monitor.worked(1);
	}

	/** Synchronizes the bidirectionally synced attributes of test cases into the model. */
	@Override
	public int synchronizeBiDiAttributes(String sessionId, String startPkg, List<RQExamTestCaseBiSyncAttributesTO> testCases) {
		FunctionalRightsChecker.checkRights(FunctionalRight.DOORS_SYNCHRONIZE_TO_EXAM);
		ExamJob job = new ExamJob("Synchronize TestCases");
		int jobId = jobHandler.addJob(job);
		IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler);
		RequirementsSessionFacade self = sessionContext.getBusinessObject(getClass());
		self.synchronizeBiDiAttributes(sessionId, startPkg, testCases, mon);
		return jobId;
	}

	@Asynchronous
	@ExamInterceptors({LogActivityInterceptor.class, NotifyGeneratorInterceptor.class})
	public void synchronizeBiDiAttributes(String sessionId, String startPkg, List<RQExamTestCaseBiSyncAttributesTO> testCases, IJobProgressMonitor monitor) {
		try (IJobProgressMonitor m = monitor) {
			try {
				// A null list still starts the job with 3 units and closes it without doing any
				// work. With 4 test cases the job starts with 7 units.
				int numTc = testCases == null ? 0 : testCases.size();
				monitor.start(numTc + /*beginTask*/1 + /*persisting*/2);
				if (testCases != null) {
					// Update TestCases
					monitor.beginTask("Loading TestCases");
					RequirementsSyncAssembler assembler = new RequirementsSyncAssembler(sessionId, getHasModelAPI(), startPkg);
					Map<Long, XmAbstractTestCasePO> existingTestCases = assembler.assembleTestCasesById(testCases);
					List<IElementVersionPO> modifiedElements = new ArrayList<>();
					monitor.worked(1);
					for (RQExamTestCaseBiSyncAttributesTO testCaseTO : testCases) {
						monitor.checkCancel();
						monitor.beginTask("Processing TestCase with ID " + testCaseTO.getTestCaseId());
						XmAbstractTestCasePO testCasePO = existingTestCases.get(IdUtil.asPO(testCaseTO.getExamTestCase()));
						// Test cases not found by id are skipped, but they still count one unit of
						// work.
						if (testCasePO != null) {
							PreparePOModification.prepare(sessionId, testCasePO);
							LOG.debug(LogCode.DBG, "Bidirectional Synchronization: Updating bidirectionally synced attributes of TestCase %1$s.", testCasePO.getName());
							// Update test case state, state comment and test case id
							TestCaseState testCaseState = testCaseTO.getTestCaseState();
							// Shadow state and state both receive the same English text of the
							// enum.
							testCasePO.setShadowTestCaseState(EnumPresentationUtil.getEnglishText(testCaseState));
							testCasePO.setTestCaseState(EnumPresentationUtil.getEnglishText(testCaseState));
							testCasePO.setTestCaseStateComment(testCaseTO.getTestCaseStateComment());
							testCasePO.setTestCaseId(testCaseTO.getTestCaseId());
							modifiedElements.add(testCasePO);
						}
						monitor.worked(1);
					}
					// Changes are persisted only when something was modified. Otherwise the two
					// persisting units are never reported.
					if (!modifiedElements.isEmpty()) {
						monitor.checkCancel();
						
						// finally persist all changes
						monitor.beginTask("Persisting changes");
						changeModelAPI().modifyPOs(sessionId, modifiedElements);
						monitor.worked(2);
					}
				}
			} catch (RuntimeException e) {
				try {
					processException(e); 
				} catch (ServerFaultException se) {
					monitor.close(se);
				} catch (JobCanceledException ce) {
					ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
				} catch (RuntimeException re){
					monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
				}
			}
		}
	}

	/**
	 * @param sessionId current sessionId
	 * @param pkg the top level package
	 * @param uuids a list of UUIDs
	 * @param attributes a list of ids of requested attributes e.g.
	 * @return the job id
	 */
	@Override
	public int readTestCasesByUuid(String sessionId, String pkg, List<String> uuids, List<RQAttributePairTO> attributes) {
		FunctionalRightsChecker.checkRightsOr(FunctionalRight.DOORS_COMPARE);
		ExamJob job = new ExamJob("Read TestCases");
		int jobId = jobHandler.addJob(job);
		IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler);
		RequirementsSessionFacade self = sessionContext.getBusinessObject(getClass());
		self.readTestCasesByUuid(sessionId, pkg, uuids, attributes, mon);
		return jobId;
	}

	/**
	 * @param sessionId current sessionId
	 * @param pkg the top level package
	 * @param syncIds a list of IDs
	 * @param attributes a list of ids of requested attributes e.g.
	 * @param monitor monitor
	 */
	@Asynchronous
	@ExamInterceptors(LogActivityInterceptor.class)
	public void readTestCasesByUuid(String sessionId, String pkg, List<String> syncIds, List<RQAttributePairTO> attributes, IJobProgressMonitor monitor) {
		try (IJobProgressMonitor m = monitor){
			try {
				monitor.start(-1);
				
				AbstractRequirementsTOAssembler<RQAttributePairTO> assembler = new DoorsRequirementsTOAssembler(sessionId, pkg, getHasModelAPI());
				List<RQExamTestCaseTO> result = assembler.assembleBySyncId(syncIds, attributes, monitor);
				monitor.close(result);
			} catch (RuntimeException e) {
				try {
					processException(e); 
				} catch (ServerFaultException se) {
					monitor.close(se);
				} catch (JobCanceledException ce) {
					ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
				} catch (RuntimeException re){
					monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
				}
			}
		}
	}

	/**
	 * Returns the fullname of a Synchronizationpackage by syncid
	 * @param sessionId current session id
	 * @param syncPackageId synchronization package id
	 * @return sync package full name
	 */
	@ExamInterceptors(LogActivityInterceptor.class)
	@Override
	public String getSyncPackageUUIDFullName(String sessionId, String syncPackageId) {
		FunctionalRightsChecker.checkRightsOr(FunctionalRight.DOORS_COMPARE, FunctionalRight.TSS_COMPARE);

		RequirementsSyncAssembler assembler = new RequirementsSyncAssembler(sessionId, getHasModelAPI(), syncPackageId);
		// The package must be visible to the caller before its path is built.
		AuthModelHolder.getAuthModel().checkVisible(IdUtil.asPOList0(syncPackageId));
		return assembler.buildSyncPackageIdPath();
	}

	/**
	 * Deletes the given {@link XmTestCasePO}s by moving them to a trash - pacakge.<br/>
	 * The deleted test cases may be restored from trash package.
	 * 
	 * @param sessionId current session id 
	 * @param deleteSyncIds the items which have been selected for deletion: Element sync id 
	 * @param monitor the job monitor
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@ExamExcludeClassInterceptors
	@ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
	public void deleteItems(String sessionId, Collection<String> deleteSyncIds, IJobProgressMonitor monitor) {
		// With nothing to move, the method returns before any lookup and reports no progress.
		if(deleteSyncIds == null || deleteSyncIds.isEmpty()) {
			return;
		}
		monitor.beginTask("Moving " + deleteSyncIds.size() + " TestCases to Trash Package.");
		Collection<IElementVersionPO> elementsToMove = new ArrayList<>();
		Collection<String> missingSyncIds = new ArrayList<>();
		// A sync id can match several test case elements, and all of them are moved.
		Map<String, List<IElement>> foundBySyncId = modelAPI().findElementsBySyncId(deleteSyncIds, ElementKindUtil.TEST_CASE_KINDS, false);
		for (String syncId : deleteSyncIds) {
			List<IElement> elements = foundBySyncId.get(syncId);
			if (elements != null) {
				for (IElement elem : elements) {
					elementsToMove.add(elem.getIElementVersionPO());
				}
			} else {
				missingSyncIds.add(syncId);
			}						
		}
		
		// Ids without a sync id match are tried again as UUIDs. Ids found neither way are skipped
		// without an error.
		if (!missingSyncIds.isEmpty()) {
			Map<Long, IElement> foundByUUID = modelAPI().findElementsByUUID(missingSyncIds, ElementKindUtil.TEST_CASE_KINDS, false);
			for (IElement elem : foundByUUID.values()) {
				elementsToMove.add(elem.getIElementVersionPO());
			}
		}
		monitor.worked(1);
		monitor.checkCancel();
		SaveContext ctx = new SaveContext();
				
		// A null status collection makes any trash package problem throw. That rejects this
		// transaction, and, through the caller, the whole synchronization.
		moveToTrash(sessionId, elementsToMove, null, ctx);
		changeModelAPI().save(sessionId, ctx);
		monitor.worked(1);
	}

	private void moveToTrash(String sessionId, Collection<IElementVersionPO> elementsToMove, Collection<StatusTO> status, SaveContext ctx) {
		Map<Long, IElementVersionPO> trashMap = getTrashPackages(sessionId, elementsToMove, status, ctx);
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero based, hence the +1. The fields are not zero padded, and every
		// element moved in this call shares this timestamp.
		String deletionDate = new StringBuilder().append(c.get(Calendar.YEAR)).append('_').append(c.get(Calendar.MONTH) + 1).append('_')
				.append(c.get(Calendar.DAY_OF_MONTH)).append('_').append(c.get(Calendar.HOUR_OF_DAY)).append('_')
				.append(c.get(Calendar.MINUTE)).append('_').append(c.get(Calendar.SECOND)).toString();
		int deletionID = 0;
		for (IElementVersionPO element : elementsToMove) {
			Long domainId = element.getDomainId();
			IElementVersionPO trashPackage = trashMap.get(domainId);
			PreparePOModification.prepare(sessionId, element);
			element.setParentId(IdUtilPO.asPO(trashPackage));
			String oldName = element.getName();
			// The counter is appended directly before the old name with no separator. For example,
			// the second element of a call, named "TC", becomes
			// "DELETED__<year>_<month>_<day>_<hour>_<minute>_<second>_1TC". The counter keeps
			// names distinct when several elements are moved within the same second.
			String newName = "DELETED__" + deletionDate + "_"
					+ deletionID + oldName;
			element.setName(newName);
			ctx.addModifyElement(element);
			deletionID++;
		}
	}
	
	// TSS methods
	
	/**
	 * Read all entry point testcases from toolspec and compare to tss package.<br/>
	 * <br/>
	 * Additionally the maximum version of each test case is returned.<br/>
	 * Furthermore, the syncId, parent syncId and title of the RMPackages in path of each Testcase are filled within the transfer bean.
	 * 
	 * @param sessionId current sessionId
	 * @param startPkg the top level package
	 * @return the job id
	 */
	@Override
	public int tssReadTestCases(String sessionId, String startPkg) {
		FunctionalRightsChecker.checkRights(FunctionalRight.TSS_COMPARE);
		ExamJob job = new ExamJob("Read TestCases");
		int jobId = jobHandler.addJob(job);
		IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler);
		RequirementsSessionFacade self = sessionContext.getBusinessObject(getClass());
		self.tssReadTestCases(sessionId, startPkg, mon);
		return jobId;
	}

	/**
	 * @param sessionId current sessionId
	 * @param startPkg the top level package
	 * @param monitor monitor
	 */
	@Asynchronous
	@ExamInterceptors(LogActivityInterceptor.class)
	public void tssReadTestCases(String sessionId, String startPkg, IJobProgressMonitor monitor) {
		try (IJobProgressMonitor m = monitor){
			try {
				monitor.start(-1);

				TssRequirementsTOAssembler assembler = new TssRequirementsTOAssembler(sessionId, startPkg, getHasModelAPI());
				List<RQExamTestCaseTO> result = assembler.assembleFromStartPkg(monitor);
				monitor.close(result);
			} catch (RuntimeException e) {
				try {
					processException(e); 
				} catch (ServerFaultException se) {
					monitor.close(se);
				} catch (JobCanceledException ce) {
					ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
				} catch (RuntimeException re){
					monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
				}
			}
		}
	}
	
	/**
	 * @param sessionId current sessionId
	 * @param pkg the top level package
	 * @param syncIds a list of IDs
	 * @return the job id
	 */
	@Override
	public int tssReadTestCasesBySyncId(String sessionId, String pkg, List<String> syncIds) {
		FunctionalRightsChecker.checkRights(FunctionalRight.TSS_COMPARE);
		ExamJob job = new ExamJob("Read TestCases");
		int jobId = jobHandler.addJob(job);
		IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler);
		RequirementsSessionFacade self = sessionContext.getBusinessObject(getClass());
		self.tssReadTestCasesBySyncId(sessionId, pkg, syncIds, mon);
		return jobId;
	}

	/**
	 * @param sessionId current sessionId
	 * @param pkg the top level package
	 * @param syncIds a list of IDs
	 * @param monitor monitor
	 */
	@Asynchronous
	@ExamInterceptors(LogActivityInterceptor.class)
	public void tssReadTestCasesBySyncId(String sessionId, String pkg, List<String> syncIds, IJobProgressMonitor monitor) {
		try (IJobProgressMonitor m = monitor){
			try {
				monitor.start(-1);
				TssRequirementsTOAssembler assembler = new TssRequirementsTOAssembler(sessionId, pkg, getHasModelAPI());
				List<RQExamTestCaseTO> result = assembler.assembleBySyncIds(syncIds, monitor);
				monitor.close(result);
			} catch (RuntimeException e) {
				try {
					processException(e); 
				} catch (ServerFaultException se) {
					monitor.close(se);
				} catch (JobCanceledException ce) {
					ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
				} catch (RuntimeException re){
					monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
				}
			}
		}
	}

	/**
	 * Synchronize test cases from a TSS package to the model.<br/>
	 * Test cases selected for deletion are moved to a trash package before the synchronization.<br/>
	 * The job is closed with the status of the synchronization and of the deletion.
	 * 
	 * @param sessionId current session id
	 * @param startPkgId the start package
	 * @param testCases all test cases to be synchronized
	 * @param deleted ids of all test cases which have been selected for deletion
	 * @param correctPath <code>true</code> if the hierarchy compared to multi-level package configuration should be corrected
	 * @return the procress id of the job
	 */
	@Override
	public int tssSynchronize(String sessionId, String startPkgId, List<RQExamTestCaseTO> testCases, List<String> deleted, BooleanOrNull correctPath) {
		FunctionalRightsChecker.checkRights(FunctionalRight.TSS_SYNCHRONIZE);
		ExamJob job = new ExamJob("Synchronize TestCases");
		int jobId = jobHandler.addJob(job);
		IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler);

		List<RQExamTestCaseTO> notNullTestCases = Collections.emptyList();
		notNullTestCases = (testCases != null ? testCases : notNullTestCases);
		Set<String> deletedSet;
		if (deleted != null) {
			deletedSet = new HashSet<>(deleted);
		} else {
			deletedSet = Collections.emptySet();
		}
		boolean isCorrectPath = BooleanConverter.asBool(correctPath);
		RequirementsSessionFacade self = sessionContext.getBusinessObject(getClass());
		self.tssSynchronize(sessionId, startPkgId, notNullTestCases, deletedSet, isCorrectPath, mon);
		return jobId;
	}

	@Asynchronous
	@ExamInterceptors({LogActivityInterceptor.class, NotifyGeneratorInterceptor.class})
	public void tssSynchronize(String sessionId, String startPkgId, List<RQExamTestCaseTO> testCases, Set<String> deleted, boolean correctPath, IJobProgressMonitor monitor) {
		try (IJobProgressMonitor m = monitor){
			try {
				RequirementsSessionFacade self = sessionContext.getBusinessObject(RequirementsSessionFacade.class);
				self.tssSynchronizeInternal(sessionId, startPkgId, testCases, deleted, correctPath, monitor);
			} catch (RuntimeException e) {
				try {
					processException(e);
				} catch (ServerFaultException se) {
					monitor.close(se);
				} catch (JobCanceledException ce) {
					ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
				} catch (RuntimeException re){
					monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
				}
			}
		}
	}

	// The deletion, the synchronization and both saves all share this one transaction.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void tssSynchronizeInternal(String sessionId, String startPkgId, List<RQExamTestCaseTO> testCases, Set<String> deleted, boolean correctPath, IJobProgressMonitor monitor) {
		int workSync = testCases.size();
		// Saving counts as a tenth of the synchronization work, rounded down. For example, 25 test
		// cases give 2 save units and start(27), and fewer than 10 test cases give no save units
		// at all.
		int workSave = workSync / 10;
		monitor.start(workSync + workSave);

		Long startPkgPOId = IdUtil.asPO(startPkgId);
		AbstractSynchronizer synchronizer = SynchronizerFactory.getSychronizer(sessionId, getHasModelAPI(), versionConfigAPI, startPkgPOId, monitor);

		Collection<StatusTO> deleteStatus = new ArrayList<>();
		// move elements to delete to trash
		if (deleted != null && !deleted.isEmpty()) {
			monitor.beginTask("Moving old TestCases to Thrash");
			SaveContext ctx = new SaveContext();
			Map<Long, IElement> elements = modelAPI().getElementsById(IdUtil.xmlAsPOList0(deleted));
			Collection<IElementVersionPO> elementsToMove = new ArrayList<>();
			for (IElement elem : elements.values()) {
				elementsToMove.add(elem.getIElementVersionPO());
			}						
			moveToTrash(sessionId, elementsToMove, deleteStatus, ctx);
			changeModelAPI().saveOnImport(sessionId, ctx);
		}

		monitor.beginTask("Synchronizing TestCases");
		synchronizer.synchronize(testCases, correctPath);

		monitor.beginTask("Persisting changes");
		SaveContext ctx = synchronizer.getSaveContext();
		changeModelAPI().saveOnImport(sessionId, ctx);
		monitor.worked(workSave);
		
		Collection<StatusTO> status = synchronizer.getStatus();
		// Deletion statuses are appended after the synchronizer's own statuses, so the job result
		// lists both.
		status.addAll(deleteStatus);
		monitor.close(status);
	}
	
	/** Bidirectional synchronize test cases from model to toolspec project. */
	@Override
	public int tssSynchronizeBiDiAttributes(String sessionId, String startPkg, List<RQExamTestCaseBiSyncAttributesTO> testCases) {
		FunctionalRightsChecker.checkRights(FunctionalRight.TSS_SYNCHRONIZE);
		ExamJob job = new ExamJob("Synchronize BiDirectional Attributes");
		int jobId = jobHandler.addJob(job);
		IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler);
		List<RQExamTestCaseBiSyncAttributesTO> notNullTestCases = Collections.emptyList();
		notNullTestCases = (testCases != null ? testCases : notNullTestCases);
		RequirementsSessionFacade self = sessionContext.getBusinessObject(getClass());
		self.tssSynchronizeBiDiAttributes(sessionId, startPkg, notNullTestCases, mon);
		return jobId;
	}

	@Asynchronous
	@ExamInterceptors({LogActivityInterceptor.class, NotifyGeneratorInterceptor.class})
	public void tssSynchronizeBiDiAttributes(String sessionId, String startPkg, List<RQExamTestCaseBiSyncAttributesTO> testCases, IJobProgressMonitor monitor) {
		try (IJobProgressMonitor m = monitor){
			try {
				BiDiAttributesSynchronizer sync = new BiDiAttributesSynchronizer(sessionId, modelAPI(), changeModelAPI());
				List<StatusTO> status = sync.synchronizeAttributes(startPkg, testCases, m);
				monitor.close(status);
			} catch (RuntimeException e) {
				try {
					processException(e);
				} catch (ServerFaultException se) {
					monitor.close(se);
				} catch (JobCanceledException ce) {
					ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
				} catch (RuntimeException re){
					monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
				}
			}
		}
	}

	/**
	 * Creates a sync context at the given synch package.<br/><br/>
	 * Fails if a parent or a sub package already has a sync context.
	 * 
	 * @param sessionId current session id
	 * @param pkg synch package
	 * @param ctx sync context to be created
	 */
	@Override
	@ExamInterceptors(LogActivityInterceptor.class)
	public void tssCreateSyncContext(String sessionId, String pkg, RQCreateSyncContextTO ctx) {
		FunctionalRightsChecker.checkRights(FunctionalRight.CREATE_SYNC_CONFIG);

		RQSynchronizationContextSO contextSO = RqMeta.FACTORY.createRQSynchronizationContextSO();
		contextSO.setSyncConfigRef(ctx.getSyncConfigId());
		contextSO.setDirection(ctx.getDirection());
		contextSO.setConsiderPath(ctx.isConsiderPath());
		contextSO.setCreateLegacyMainFlows(ctx.isCreateLegacyMainFlows());
		contextSO.getFilter().addAll(NameValueUtil.convert2SO(ctx.getFilter()));
		contextSO.getConstraints().addAll(NameValueUtil.convert2SO(ctx.getConstraints()));

		Long pkgId = IdUtil.asPO(pkg);
		XmElementDetailPO pkgPO = modelAPI().getElementById(pkgId, ElementKindUtil.PACKAGE_VARIANTS, true).getDetail();
		PreparePOModification.prepare(sessionId, pkgPO);
		IFullNameFetcher fullname = new FullNameModelAPIFetcher(modelAPI(), pkgPO);
		checkForSyncContextInHierarchy(sessionId, fullname, pkgPO.getElementVersion());
		SOGetterSetter.setSyncContextSO(fullname, pkgPO, contextSO);

		SaveContext saveContext = new SaveContext();
		saveContext.addModifyElement(pkgPO);
		changeModelAPI().save(sessionId, saveContext);
	}

	private void checkForSyncContextInHierarchy(String sessionId, IFullNameFetcher fullName, IElementVersionPO po) {
		// Rule: a package may hold a sync context only if no contained package has one and neither
		// the package nor any ancestor has one already.
		Set<Long> childSynConfigIds = getContainedSyncContextsIds(po);
		if (!childSynConfigIds.isEmpty()) {
			throw new OperationNotPossibleException(RejectedOperation.SAVE, fullName, "Package contains sub packages with a SynchronizationContext");
		}
		XmElementVersionPO containingSyncContext = getContainingSyncContext(po, false);
		if (containingSyncContext != null) {
			throw new OperationNotPossibleException(RejectedOperation.SAVE, fullName,
					String.format("The parent package %s has a SynchronizationContext",
							new FullNameModelAPIFetcher(modelAPI(), containingSyncContext).fullName()));
		}
	}

	private Set<Long> getContainedSyncContextsIds(IElementVersionPO po) {
		List<IdObjBranchVersion> containedPOs = modelAPI().getContainedPOs(IdUtilPO.asPOSet0(po), ElementKindUtil.PACKAGE_VARIANTS, false);
		List<XmElementRelationPO> childSynConfigs = modelAPI().findRelation(IdUtilPO.versionAsPOSet0(containedPOs), null, RelationKind.PKG_SYNCCONTEXT_REFERS);
		return IdUtilPO.fromIdAsPOSet1(childSynConfigs);
	}

	// This returns po itself when it has a sync context, otherwise the nearest ancestor that has
	// one, or null if no package up to the top has one.
	private XmElementVersionPO getContainingSyncContext(IElementVersionPO po, boolean includeSelf) {
		List<XmElementRelationPO> poSyncContexts = modelAPI().findRelation(IdUtilPO.asPOList0(po), null, RelationKind.PKG_SYNCCONTEXT_REFERS);
		if (!poSyncContexts.isEmpty()) {
			return po.getElementVersion();
		}
		// walk up the package hierarchy
		Long parentId = po.getParentId();
		// Each iteration moves up one parent and costs one element read and one relation lookup.
		while (!IdUtil.isNull(parentId)) {
			XmElementVersionPO parentPO = modelAPI().getElementById(parentId, ElementKindUtil.PACKAGE_VARIANTS, false).getVersion();
			List<XmElementRelationPO> parentSyncContexts = modelAPI().findRelation(IdUtil.asPOList0(parentId), null, RelationKind.PKG_SYNCCONTEXT_REFERS);
			if (!parentSyncContexts.isEmpty()) {
				return parentPO;
			}
			parentId = parentPO.getParentId();
		}
		return null;
	}

	/**
	 * Removes the sync context from the given package.
	 * 
	 * @param sessionId current session id
	 * @param pkg synch package
	 */
	@ExamInterceptors(LogActivityInterceptor.class)
	public void tssDeleteSyncContext(String sessionId, String pkg) {
		FunctionalRightsChecker.checkRights(FunctionalRight.CREATE_SYNC_CONFIG);
		Long pkgId = IdUtil.asPO(pkg);
		XmElementDetailPO pkgPO = modelAPI().getElementById(pkgId, ElementKindUtil.PACKAGE_VARIANTS, true).getDetail();
		PreparePOModification.prepare(sessionId, pkgPO);
		IFullNameFetcher fullname = new FullNameModelAPIFetcher(modelAPI(), pkgPO);
		// Passing null removes the sync context, and removal needs no hierarchy check.
		SOGetterSetter.setSyncContextSO(fullname, pkgPO, null);

		SaveContext saveContext = new SaveContext();
		saveContext.addModifyElement(pkgPO);
		changeModelAPI().save(sessionId, saveContext);
	}

	/**
	 * Loads the Attributemapping for a given sync configuration.
	 * @param sessionId current session
	 * @param syncConfigId id of the sync configuration to load the attribute mapping for
	 * @return the attribute mapping
	 */
	@Override
	@ExamInterceptors(LogActivityInterceptor.class)
	public RQAttributeMappingCTO tssLoadAttributeMapping(String sessionId, String syncConfigId) {
		FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_SYNC_CONFIG);
		IElement syncConfig = modelAPI().getElementById(IdUtil.asPO(syncConfigId), ElementKind.SYNCHRONIZATION_CONFIGURATION, true);
		AttributeMappingTOAssembler amAssembler = new AttributeMappingTOAssembler(sessionId, getHasModelAPI());
		return amAssembler.assembleCTO(syncConfig);
	}

	/**
	 * Saves the attribute mapping
	 * @param sessionId current session
	 * @param mapping Attributemapping to be stored
	 */
	@Override
	@ExamInterceptors(LogActivityInterceptor.class)
	public LockedObjectTO tssSaveAttributeMapping(String sessionId, RQAttributeMappingCTO mapping) {
		FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_SYNC_CONFIG);
		SaveAttributeMappingSO assembler = new SaveAttributeMappingSO(sessionId, getHasModelAPI());
		// A single mapping is saved, so the first result belongs to it.
		return (LockedObjectTO) assembler.saveSOs(Collections.singletonList(mapping)).get(0);
	}

	/**
	 * Marks items to be ignored in the next synchronization import
	 * @param sessionId current session id
	 * @param pkg pkg id of the package to be synced
	 * @param comment comment to ignore the items
	 * @param syncIds sync ids of the items to be ignored
	 * @return the unresolved items which where not found in the model
	 */
	@Override
	@ExamInterceptors(LogActivityInterceptor.class)
	public List<String> tssIgnore(String sessionId, String pkg, String comment, List<String> syncIds) {
		FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_SYNC_CONFIG);
		TestCaseNeglecter tcn = new TestCaseNeglecter(sessionId, modelAPI(), changeModelAPI());
		return tcn.ignore(pkg, comment, syncIds);
	}

	/**
	 * Load ToolBrowserTOs of all TestSpecTools
	 * 
	 * @param sessionId current session Id
	 * @return list of TestSpecToolBrowserTOs
	 */
	@Override
	@ExamInterceptors(LogActivityInterceptor.class)
	public List<TestSpecToolBrowserTO> tssGetAllTools(String sessionId) {
		FunctionalRightsChecker.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);
		List<TestSpecToolBrowserTO> result = new ArrayList<>();
		List<IElement> elements = modelAPI().findElementsByKind(ElementKind.TEST_SPEC_TOOL, false);
		Map<Long, IElement> poMap = new HashMap<>();
		for (IElement element : elements) {
			poMap.put(IdUtilElement.asPO(element), element);
		}
		// Visibilities are collected for all tools in one call. Tools the caller may not see are
		// left out without an error.
		AuthModelHolder.getAuthModel().collectVisibilities(poMap.keySet(), poMap);
		BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(sessionId, getHasModelAPI());
		for (Map.Entry<Long, IElement> entry : poMap.entrySet()) {
			if(AuthModelHolder.getAuthModel().isVisible(entry.getKey())) {
				result.add((TestSpecToolBrowserTO) assembler.assembleBrowserElementTOFromElement(entry.getValue()));
			}
		}
		return result;
	}

	/**
	 * Load all syncConfigs for a TestspecTool
	 * @param sessionId current session
	 * @param tool the TestSpecTool
	 * @return all SyncconfigBTOs for that tool
	 */
	@Override
	@ExamInterceptors(LogActivityInterceptor.class)
	public List<SynchronizationConfigurationTO> tssGetSyncConfigsForTool(String sessionId, String tool) {
		FunctionalRightsChecker.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);
		List<Long> toolIds = IdUtil.asPOList0(tool);
		AuthModelHolder.getAuthModel().checkVisible(toolIds);

		Map<Long, IElement> syncConfigMap = modelAPI().findElementsRelatedTo(toolIds,
				RelationKind.TEST_SPEC_TOOL_OF_SYNC_CONFIG.getSingleton(),
				ElementKind.SYNCHRONIZATION_CONFIGURATION.getSingleton(), false);

		AuthModelHolder.getAuthModel().collectVisibilities(syncConfigMap.keySet(), syncConfigMap);
		List<SynchronizationConfigurationTO> result = new ArrayList<>();
		BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(sessionId, getHasModelAPI());
		for (Map.Entry<Long, IElement> entry : syncConfigMap.entrySet()) {
			// Only configurations that have a version are listed.
			if(entry.getValue().hasVersion()) {
				if(AuthModelHolder.getAuthModel().isVisible(entry.getKey())) {
					((List) result).add((SynchronizationConfigurationBrowserTO) 
							assembler.assembleBrowserElementTOFromElement(entry.getValue()));
				}
			}
		}
		return result;
	}

	/**
	 * Export sync config to xml
	 * @param sessionId Current sessionId
	 * @param syncConfigId Id of sync config to exprot
	 * @return The xml
	 */
	@Override
	@ExamInterceptors(LogActivityInterceptor.class)
	public String tssExportSyncConfig(String sessionId, String syncConfigId) {
		FunctionalRightsChecker.checkRights(FunctionalRight.EXPORT_SYNC_CONFIG);
		SyncConfigExporter exporter = new SyncConfigExporter(sessionId, modelAPI());
		return exporter.export(IdUtil.asPO(syncConfigId));
	}

	/**
	 * Import synchconfig from xml
	 * @param sessionId Current session id
	 * @param pkg package to store it in
	 * @param content XML to import
	 */
	@Override
	@ExamInterceptors(LogActivityInterceptor.class)
	public void tssImportSyncConfig(String sessionId, String pkg, String content) {
		FunctionalRightsChecker.checkRights(FunctionalRight.IMPORT_SYNC_CONFIG);
		SyncConfigImporter importer = new SyncConfigImporter(sessionId, modelAPI());
		SaveContext saveContext = importer.importFromXML(content, pkg);
		Collection<Long> posToDestroy = saveContext.getElementsToDestroy();
		// Destroys and relation deletions are carried out first, on their own. The context built
		// below copies only new elements, new relations, modifications and SO data, so those two
		// are not carried into the save.
		if (!posToDestroy.isEmpty()) {
			changeModelAPI().destroyElements(sessionId, posToDestroy);
		}
		Collection<IdRelation> relationsToDelete = saveContext.getUnmodifiableRelationsToDelete();
		if (!relationsToDelete.isEmpty()) {
			ArrayList<IdRelation> delRels = new ArrayList<>(relationsToDelete);
			changeModelAPI().deleteRelations(sessionId, delRels);
		}
		SaveContext patchedContext = new SaveContext();
		patchedContext.addNewElements(saveContext.getUnmodifiableNewElements());
		patchedContext.addNewRelations(saveContext.getUnmodifiableNewRelations());
		patchedContext.addModifyElements(saveContext.getUnmodifiableModifyElements());
		for (ModifySOData<?> soData : saveContext.getUnmodifiableModifySOData()) {
			patchedContext.addModifySOData(soData);
		}
		changeModelAPI().save(sessionId, patchedContext);
	}
	

	/**
	 * Load the sync context for the package
	 * @param sessionId Current session
	 * @param pkgId Id of the package
	 * @return The RQContextTO
	 */
	@Override
	@ExamInterceptors(LogActivityInterceptor.class)
	public RQContextTO tssLoadContext(String sessionId, String pkgId) {
		FunctionalRightsChecker.checkRights(FunctionalRight.TSS_COMPARE);
		SyncContextTOAssembler assembler = new SyncContextTOAssembler(sessionId, getHasModelAPI());
		return assembler.assemble(IdUtil.asPO(pkgId), null);
	}

	/**
	 * Load the sync context for the element or release configuration. 
	 * In case of a release configuration the the sync context is loaded based on the test suite id
	 * @param sessionId Current session
	 * @param elementOrReleaseCfgId Id of element or release configuration
	 * @return {@code RQContextTO} with attached sync context or {@code null} of no sync context could be found
	 */
	@Override
	public RQContextTO tssFindContext(String sessionId, String elementOrReleaseCfgId) {
		FunctionalRightsChecker.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);
		boolean isReleaseConfig = false;
		Long elementId = IdUtil.asPO(elementOrReleaseCfgId);
		// The current configuration is remembered so it can be set back after reading in the
		// release configuration.
		Long originalVersionConfigId = CallerContext.getCurrentModelConfigurationId();
		XmVersionConfigPO versionConfig = versionConfigAPI.findVersionConfig(sessionId, elementId);
		// Here the id names a version configuration. The context is then looked up in that
		// configuration, starting from its test suite.
		if(versionConfig != null) {
			isReleaseConfig = true;
			CallerContextExtended.setCurrentModelConfigurationByID(
					IdUtilPO.asPO(versionConfig), 
					versionConfigAPI, 
					modelAPI());
			elementId = versionConfig.getTestSuiteId();
		}

		IElement element = modelAPI().getElementById(elementId);
		XmElementVersionPO syncContextPkg = getContainingSyncContext(element.getIElementVersionPO(), true);
		if (syncContextPkg == null) {
			return null;
		}
		SyncContextTOAssembler assembler = new SyncContextTOAssembler(sessionId, getHasModelAPI());
		RQContextTO contextTO = assembler.assemble(IdUtilPO.asPO(syncContextPkg), null);

		// After assembling, the original configuration is set again. The tool is read anew in it
		// and replaces the assembled one only if it exists there.
		if(isReleaseConfig) {
			CallerContextExtended.setCurrentModelConfigurationByID(
					originalVersionConfigId, 
					versionConfigAPI, 
					modelAPI());
			// reload the tool in the original model configuration
			IElement tool = modelAPI().findElementById(
					IdUtilTO.asPO(contextTO.getTool()), 
					ElementKind.TEST_SPEC_TOOL.getSingleton(), 
					true);
			if(tool != null) {
				RQTestSpecToolTO testSpecToolTO = assembler.assembleTestSpecToolTO((XmTestSpecToolPO) tool.getDetail());
				contextTO.setTool(testSpecToolTO);
			}
		}
		return contextTO;
	}
	
	@Override
	public RQContextTO tssFindContextByUUID(String sessionId, String elementOrVersionCfgUUID) {
		FunctionalRightsChecker.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);
		Long elementOrVersionCfgId = modelAPI().findElementIdByUUID(elementOrVersionCfgUUID);
		// An unknown UUID gives null, the same result as an element without a sync context.
		if (IdUtil.isNull(elementOrVersionCfgId)) {
			return null;
		}
		RQContextTO rqContextTO = tssFindContext(sessionId, IdUtil.asXML(elementOrVersionCfgId));
		return rqContextTO;
	}

	/**
	 * Find the TestSpecTool for the given SyncConfig
	 * @param sessionId Current session
	 * @param config Id of the sync config
	 * @return The RQTestSpecToolTO
	 */
	@Override
	@ExamInterceptors(LogActivityInterceptor.class)
	public RQTestSpecToolTO tssGetToolForConfig(String sessionId, String config) {
		FunctionalRightsChecker.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);
		AuthModelHolder.getAuthModel().checkVisible(IdUtil.asPOList0(config));
		AttributeMappingTOAssembler assembler = new AttributeMappingTOAssembler(sessionId, getHasModelAPI());
		return assembler.getTestSpecToolTO(IdUtil.asPO(config));
	}

	private Map<Long, IElementVersionPO> getTrashPackages(String sessionId, Collection<IElementVersionPO> elements, Collection<StatusTO> status, SaveContext ctx) {
		Map<Long, IElementVersionPO> trashMap = new HashMap<>();
		// Null domain ids are left out of the trash lookup.
		Collection<Long> domainIds = new HashSet<>();
		for (IElementVersionPO element : elements) {
			Long domainId = element.getDomainId();
			if (!IdUtil.isNull(domainId)) {
				domainIds.add(domainId);
			}
		}
		
		// This name must match the one set in createTrashPackage. Otherwise the existing trash
		// package would never be found and each run would create another one.
		Map<Long, IElement> trash = modelAPI().findElementsByParentIdAndName(domainIds, "SynchronizerTrash", null, false);
		
		Iterator<IElementVersionPO> elemIt = elements.iterator();
		while(elemIt.hasNext()) {
			IElementVersionPO ev = elemIt.next();
			Long domainId = ev.getDomainId();
			// Each domain gets one trash package, and later elements of the same domain reuse it.
			// A domain whose trash package was rejected gets no entry here, so each of its
			// elements is checked again and gets its own error status.
			if(trashMap.get(domainId) != null) {
				continue;
			}
			boolean needsCreation = true;
			for (IElement trashPack : trash.values()) {
				if(!domainId.equals(trashPack.getDomainId())) {
					continue;
				}
				// A null status collection means problems must throw: missing rights or a wrong
				// kind rejects the whole move. With a collection, such problems become ERROR
				// statuses and only the affected element is dropped.
				if(status == null) {
					// Check existing trash package without creating softlock, if there are write rights
					AuthModelHolder.getAuthModel().checkWritableWithoutSoftlock(IdUtilPO.asPOList0(trashPack.getIElementVersionPO()));
					if (trashPack.getIElementVersionPO().getElementKind() != ElementKind.PACKAGE) {
						throw new IllegalParameterException(RejectedOperation.SYNCHRONIZE, "Elements cannot be moved to Trash Package because Trash Package is not a Package");
					}
				} else {
					if(!AuthModelHolder.getAuthModel().isWritable(IdUtilPO.asPO(trashPack.getIElementVersionPO()))) {
						StatusTO stat = createStatusTO(ev.getName(), Severity.ERROR, "Element cannot be moved because you don't have sufficient rights to write to Trash Package.");
						status.add(stat);
						// The element is removed from the caller's collection through this
						// iterator, so moveToTrash never renames or moves it. The collection
						// passed in must therefore be modifiable.
						elemIt.remove();
						needsCreation = false;
						break;
					}
					ElementKind type = trashPack.getIElementVersionPO().getElementKind();
					if(type != ElementKind.PACKAGE) {
						StatusTO stat = createStatusTO(ev.getName(), Severity.ERROR, "Element cannot be moved because the Trash Package is not a Package but a " + EnumPresentationUtil.getEnglishText(type) + ".");
						status.add(stat);
						elemIt.remove();
						needsCreation = false;
						break;
					}
				}
				
				trashMap.put(domainId, trashPack.getIElementVersionPO());
				needsCreation = false;
				break;
			}
			
			// There is no usable trash package in this domain yet. A new one is created and added
			// to the same SaveContext as the moved elements, so both are saved together.
			if(needsCreation) {
				XmPackagePO trashPackage = createTrashPackage(sessionId, domainId);
				ctx.addNewElement(trashPackage);
				trashMap.put(domainId, trashPackage);
			}
		}
		return trashMap;
	}

	private static StatusTO createStatusTO(String component, Severity severity, String message) {
		StatusTO statusTO = TypesMeta.FACTORY.createStatusTO();
		// A null component becomes an empty string.
		statusTO.setComponent(component == null ? "" : component);
		statusTO.setSeverity(severity);
		statusTO.setMessage(message);
		return statusTO;
	}

	// The package is named "SynchronizerTrash" and placed directly in the domain, under the same
	// name that getTrashPackages searches for.
	private XmPackagePO createTrashPackage(String sessionId, Long domainId) {
		CreateElementManager createManager = new CreateElementManager(sessionId, modelAPI());
		PackagePOCreator pckPOCreator = (PackagePOCreator) createManager.createPOCreator(ElementKind.PACKAGE);
		CreatePackageTO createdPackageTO = CreateMeta.FACTORY.createCreatePackageTO();
		createdPackageTO.setContainerElementId(IdUtil.asXML(domainId));
		SimpleNameTO nameTO = TypesMeta.FACTORY.createSimpleNameTO();
		nameTO.setDisplayText("SynchronizerTrash");
		createdPackageTO.setName(nameTO);
		// TODO copy common sync context from deleted elements? (do we consider subpackages not being in the same cfg. package?)
		return pckPOCreator.createPO(createdPackageTO);
	}
}
