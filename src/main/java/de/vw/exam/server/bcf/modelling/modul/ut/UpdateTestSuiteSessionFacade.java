/*
 * Stateless EJB facade for updating test suites: it reads suite structures and system
 * configurations into transfer objects, and runs the restructuring itself as a background job,
 * each entry point first checking the UPDATE_TEST_SUITE functional right. The two public job
 * methods register an ExamJob, wrap its id in a JobProgressMonitor and hand the work to an
 * asynchronous overload through the bean's own container proxy, so the caller gets the job id at
 * once. The asynchronous refactor turns each request into per-suite representations, gathers all
 * creations, modifications and relation changes into one SaveContext plus a set of element ids to
 * delete, and persists both in a single call at the end. refactorDefaults first builds a default
 * structure with getStructure, applies the caller's options to it and then runs refactor within
 * the same job. Failures in the background methods end up on the monitor, not with the caller.
 */
package de.vw.exam.server.bcf.modelling.modul.ut;

import de.vw.exam.server.api.view.UpdateTestSuiteLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.base.BaseRefactorModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.job.ExamJob;
import de.vw.exam.server.bo.modelling.modelapi.api.job.JobProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.modelling.jobhandling.ExamJobHandler;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.BooleanConverter;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.FunctionalRight;
import de.vw.exam.shared.ws1.updatetestsuite.UTSystemConfigTO;
import de.vw.exam.shared.ws1.updatetestsuite.UTUpdateTestSuiteCTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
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

/**
 * The SessionFacade to provide functionalities for operations on
 * test suites
 */
@Stateless
@Local({ UpdateTestSuiteLocal.class })
@LocalBean
@DeclareRoles({ "AxisWS" })
@RolesAllowed({ "AxisWS" })
@ExamInterceptors( {CreateCurrentEntityManagerInterceptor.class,
	SessionInterceptor.class })
public class UpdateTestSuiteSessionFacade extends BaseRefactorModelBCF implements
		UpdateTestSuiteLocal {

	// Name suffix handed to the unused-suite assembler when references are removed without a
	// selection statement.
	public static final String TEST_SUITE_SUFFIX = "_SUITE";

	// Used only to obtain this bean's business proxy, so that calls to the asynchronous overloads
	// pass through the container.
	@Resource
	private SessionContext sessionContext;

	// Registers jobs and yields their ids; each JobProgressMonitor reports to it under that id.
	@EJB
	private ExamJobHandler jobHandler;

	@Override
	public int refactor(final String sessionId,
						final List<UTUpdateTestSuiteCTO> updatetestsuite, final String selStmtId) {
		// Checked before any job exists, so a caller without the right gets the exception directly
		// and no job is created.
		FunctionalRightsChecker.checkRights(FunctionalRight.UPDATE_TEST_SUITE);
		final ExamJob job = new ExamJob("Update TestSuite");
		final int jobId = jobHandler.addJob(job);

		final IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler);

		// Calling through the proxy rather than on this is what makes @Asynchronous and the
		// method's interceptors apply; a direct call would run the whole update before returning.
		UpdateTestSuiteSessionFacade bean = sessionContext.getBusinessObject(UpdateTestSuiteSessionFacade.class);
		bean.refactor(sessionId, updatetestsuite, selStmtId, mon);

		// Returned while the work may still be running; the job handler tracks progress under this
		// id.
		return jobId;
	}

	@Asynchronous
	@ExamInterceptors( { LogActivityInterceptor.class,
			NotifyGeneratorInterceptor.class })
	public void refactor(final String sessionId,
						 final List<UTUpdateTestSuiteCTO> updatetestsuite, final String selStmtId,
						 final IJobProgressMonitor monitor) {
		// try-with-resources closes the monitor on every exit path, including after a failure has
		// been handled below.
		try (final IJobProgressMonitor monitorToClose = monitor) {
			try {
				monitor.start(-1);

				final SaveContext saveContext = new SaveContext();
				final UpdateTestSuiteRefactorAssembler assembler = new UpdateTestSuiteRefactorAssembler(
						sessionId, super.getHasModelAPI());
				XmAttachmentPO selectionStatementPO = null;
				// The selection statement is optional; null or empty leaves selectionStatementPO
				// null, which affects both old-call deletion and unused-suite handling below.
				if (selStmtId != null && !selStmtId.isEmpty()) {
					Long selStmtPoId = IdUtil.asPO(selStmtId);
					// Visibility is checked before the element is loaded.
					AuthModelHolder.getAuthModel().checkVisible(
							Collections.singleton(selStmtPoId));
					selectionStatementPO = (XmAttachmentPO) super.modelAPI
							.getElementById(selStmtPoId,
									ElementKind.SELECTION_STATEMENT, true).getDetail();
				}

				// Both sets accumulate across all requests in the list, so every later
				// unused-suite pass sees the ids gathered by earlier ones.
				Set<Long> elementIdsToDelete = new HashSet<>();
				Set<Long> usedTestSuiteIds = new HashSet<>();

				for (UTUpdateTestSuiteCTO cto : updatetestsuite) {
					// Cancellation is checked per request and per suite, so a cancel takes effect
					// before the next unit of work.
					monitor.checkCancel();
					monitor.beginTask("Initialize TestSuite hierarchy");

					List<TestSuiteRepresentation> testSuiteRepresentations = assembler
							.assemble(cto, selectionStatementPO, cto.isRemoveReferences());

					for (TestSuiteRepresentation testSuite : testSuiteRepresentations) {
						monitor.checkCancel();
						monitor
								.beginTask("Processing TestSuite "
										+ testSuite.getTestSuitePO().getName());
						// Old calls are removed only when a selection statement is given or
						// references are to be removed; otherwise a suite only receives additions
						// and modifications.
						if (selectionStatementPO != null
								|| cto.isRemoveReferences()) {
							testSuite.deleteOldCalls();
							elementIdsToDelete.addAll(testSuite
									.getElementIdsToDelete());
							usedTestSuiteIds.add(testSuite.getTestSuiteId());
						}

						// Changes only go into the shared SaveContext here and are persisted at
						// the end, so nothing is saved if the job is cancelled or fails before
						// that point.
						saveContext.addNewElements(testSuite
								.getElementsToCreate());
						saveContext.addNewRelations(testSuite
								.getRelationsToCreate());
						saveContext.addModifyElements(testSuite
								.getElementsToModify());
						saveContext.addRelationsToDelete(testSuite
								.getRelationsToDelete());
					}

					// A selection statement takes precedence over removeReferences and decides the
					// name suffix: a statement named Smoke gives "_Smoke", while removeReferences
					// alone gives "_SUITE".
					if (selectionStatementPO != null) {
						monitor.beginTask("Deleting unused Suites");
						UpdateTestSuiteUnusedSuiteAssembler unusedAssembler = new UpdateTestSuiteUnusedSuiteAssembler(
								sessionId, super.getHasModelAPI());

						// The root package id arrives in its transfer form and is converted to a
						// persistent id.
						unusedAssembler.addUnusedTestSuiteIds(IdUtil.asPO(cto
										.getRoot().getPkgId()), elementIdsToDelete,
								usedTestSuiteIds, "_" + selectionStatementPO.getName());
					} else if (cto.isRemoveReferences()) {
						monitor.beginTask("Deleting unused Suites");
						UpdateTestSuiteUnusedSuiteAssembler unusedAssembler = new UpdateTestSuiteUnusedSuiteAssembler(
								sessionId, super.getHasModelAPI());

						unusedAssembler.addUnusedTestSuiteIds(IdUtil.asPO(cto
										.getRoot().getPkgId()), elementIdsToDelete,
								usedTestSuiteIds, UpdateTestSuiteSessionFacade.TEST_SUITE_SUFFIX);
					}
				}

				monitor.checkCancel();
				monitor.beginTask("Persisting changes");
				// One call persists everything: the collected saves first, then the deletion of
				// the gathered element ids.
				super.changeModelAPI.saveThenDelete(sessionId, saveContext,
						elementIdsToDelete);
			} catch (RuntimeException re) {
				try {
					// Whatever processException raises is handled by type: a server fault closes
					// the monitor with that fault, a cancellation is only logged, and any other
					// runtime exception is wrapped as an internal error.
					processException(re);
				} catch (ServerFaultException e) {
					monitor.close(e);
				} catch (JobCanceledException e) {
					ExamLogger
							.getLogger(this.getClass())
							.info(LogCode.JOB_CANCELED, e.getMessage(), e);
				} catch (RuntimeException e) {
					monitor.close(new ServerInternalErrorException(e
							.getMessage(), null, e));
				}
			}
		}
	}

	@Override
	@ExamInterceptors(LogActivityInterceptor.class)
	public List<RefContextTO> getTestSuite(String sessionId,
									 List<String> testSuiteId) {
		FunctionalRightsChecker.checkRights(FunctionalRight.UPDATE_TEST_SUITE);

		// A single context collects all requested suites, so the returned list always holds
		// exactly one element, even when no suite is found.
		RefContextTO result = AnyEditorMeta.FACTORY.createRefContextTO();
		UpdateTestSuiteStructureAssembler assembler = new UpdateTestSuiteStructureAssembler(
				sessionId, super.getHasModelAPI());
		List<Long> poIds = IdUtil.xmlAsPOList0(testSuiteId);
		AuthModelHolder.getAuthModel().checkVisible(poIds);
		// Ids are checked for visibility before they are loaded.
		Map<Long, IElement> testSuites = super.modelAPI.getElementsById(
				poIds, ElementKind.TEST_SUITE, false);

		// The suites are added in the iteration order of the returned map.
		for (IElement testSuitePO : testSuites.values()) {
			assembler.createUTTestSuiteTO(result, testSuitePO);
		}
		List<RefContextTO> list = new ArrayList<>(1);
		list.add(result);

		return list;
	}

	@Override
	@ExamInterceptors(LogActivityInterceptor.class)
	public List<RefContextTO> getStructure(final String sessionId,
								  final String selStmtId, final List<String> packageId) {
		FunctionalRightsChecker.checkRights(FunctionalRight.UPDATE_TEST_SUITE);
		// The package ids are converted only for the visibility check; the assembler receives the
		// original strings.
		AuthModelHolder.getAuthModel().checkVisible(IdUtil.xmlAsPOList0(packageId));
		XmAttachmentPO selectionStatementPO = null;
		if (selStmtId != null && !selStmtId.isEmpty()) {
			Long selStmtPoId = IdUtil.asPO(selStmtId);
			AuthModelHolder.getAuthModel().checkVisible(
					Collections.singleton(selStmtPoId));
			selectionStatementPO = (XmAttachmentPO) super.modelAPI
					.getElementById(selStmtPoId,
							ElementKind.SELECTION_STATEMENT, true).getDetail();
		}
		final UpdateTestSuiteStructureAssembler assembler = new UpdateTestSuiteStructureAssembler(
				sessionId, super.getHasModelAPI());
		// A null selectionStatementPO means the structure is built without a selection statement.
		return assembler.getStructure(packageId, selectionStatementPO);
	}

	@Override
	public int refactorDefaults(String sessionId,
								BooleanOrNull sortAlphabetically, String packageId,
								String description, String beschreibung, String selStmtId,
								BooleanOrNull removeReferences) {
		// Same job setup as refactor: rights check, job registration, then an asynchronous call
		// through the proxy.
		FunctionalRightsChecker.checkRights(FunctionalRight.UPDATE_TEST_SUITE);
		final ExamJob job = new ExamJob("Update TestSuite");
		final int jobId = jobHandler.addJob(job);

		final IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler);
		UpdateTestSuiteSessionFacade bean = sessionContext.getBusinessObject(UpdateTestSuiteSessionFacade.class);
		// The nullable flags are converted to primitives here, before the asynchronous call.
		bean.refactorDefaults(sessionId, BooleanConverter.asBool(sortAlphabetically),
				packageId, description, beschreibung, selStmtId, BooleanConverter.asBool(removeReferences), mon);

		return jobId;
	}

	@Asynchronous
	@ExamInterceptors( { LogActivityInterceptor.class,
			NotifyGeneratorInterceptor.class })
	public void refactorDefaults(String sessionId, boolean sortAlphabetically,
								 String packageId, String description, String beschreibung,
								 String selStmtId, boolean removeReferences, IJobProgressMonitor monitor) {
		try (final IJobProgressMonitor monitorToClose = monitor) {
			try {
				monitor.start(-1);
				monitor.checkCancel();
				monitor.beginTask("Create default structure");

				// A plain call on this, so it runs in this thread; its rights and visibility
				// checks still run because they are ordinary static calls, and only the first
				// returned context is used.
				RefContextTO ctx = getStructure(sessionId, selStmtId,
						Arrays.asList(packageId)).get(0);

				// The default structure's resident object is the request CTO that refactor
				// expects.
				UTUpdateTestSuiteCTO cto = (UTUpdateTestSuiteCTO) ctx
						.getContextResident();

				monitor.checkCancel();
				monitor.beginTask("Initialize settings");

				// The caller's settings overwrite the defaults on the generated CTO before it is
				// processed.
				cto.setRootTestSuiteBeschreibung(beschreibung);
				cto.setRootTestSuiteDescription(description);
				cto.setSortAlphabetically(sortAlphabetically);
				cto.setRemoveReferences(removeReferences);

				// A direct call, so it runs synchronously inside this job with the same monitor
				// and handles its own failures and cancellation.
				refactor(sessionId, Arrays.asList(cto), selStmtId, monitor);
			} catch (RuntimeException re) {
				try {
					// Handled by exception type in the same way as in refactor.
					processException(re);
				} catch (ServerFaultException e) {
					monitor.close(e);
				} catch (JobCanceledException e) {
					ExamLogger.getLogger(this.getClass()).info(
							LogCode.JOB_CANCELED, e.getMessage(), e);
				} catch (RuntimeException e) {
					monitor.close(new ServerInternalErrorException(e
							.getMessage(), null, e));
				}
			}
		}
	}

	@Deprecated
	@Override
	@ExamInterceptors(LogActivityInterceptor.class)
	public List<UTSystemConfigTO> getSystemConfiguration(
			String sessionId, List<String> sysconfigId) {
		// Builds one transfer object for each system configuration that the lookup returns.
		FunctionalRightsChecker.checkRights(FunctionalRight.UPDATE_TEST_SUITE);
		List<UTSystemConfigTO> result = new ArrayList<>();
		UpdateTestSuiteStructureAssembler assembler = new UpdateTestSuiteStructureAssembler(
				sessionId, super.getHasModelAPI());
		List<Long> poIds = IdUtil.xmlAsPOList0(sysconfigId);
		// Visibility is checked for all requested ids before any configuration is loaded.
		AuthModelHolder.getAuthModel().checkVisible(poIds);
		Map<Long, IElement> sysConfigs = super.modelAPI
				.getElementsById(poIds,
						ElementKind.SYSTEM_CONFIGURATION, false);

		for (IElement sysConfig : sysConfigs.values()) {
			result.add(assembler.getSystemConfigTO(sysConfig));
		}

		return result;
	}

}
