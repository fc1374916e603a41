/*
 * Serves the multi-edit operations that change many model elements at once: assigning stereotypes,
 * assigning parameter sets to test-flow calls inside test compositions, and editing tag values.
 * Each build or query method checks a functional right and hands the work to an assembler or the
 * model API. Each save method checks the same right on the caller's thread, registers an ExamJob,
 * and calls the @Asynchronous overload through the container's business object, so the job id
 * comes back at once while the work runs in the background. The background work loads the
 * elements, edits their sub objects, checks them with InvisibleRefChecker and persists every
 * changed one in a single modifySOs call, reporting progress and honouring cancellation through
 * the shared IJobProgressMonitor.
 */
package de.vw.exam.server.bcf.modelling.modul.me;

import de.vw.exam.server.api.view.MultiEditLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.authorization.InvisibleRefChecker;
import de.vw.exam.server.bcf.modelling.base.BaseChangeModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bcf.modelling.util.ExpandedReferencingStringConverter;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModifySOData;
import de.vw.exam.server.bo.modelling.modelapi.api.job.ExamJob;
import de.vw.exam.server.bo.modelling.modelapi.api.job.JobProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.modelling.jobhandling.ExamJobHandler;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.so.cp.CPCallSO;
import de.vw.exam.server.data.design.so.cp.CPCompositionSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.annotation.ExamExcludeClassInterceptors;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.exception.ElementKindMismatchException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.NonExistentVersionException;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.shared.ws1.anyeditor.LockedTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.multiedit.APAssignParameterSetsModelCTO;
import de.vw.exam.shared.ws1.multiedit.APParameterSetAssignmentTO;
import de.vw.exam.shared.ws1.multiedit.APRegularParameterSetTO;
import de.vw.exam.shared.ws1.multiedit.ASAssignStereotypesModelCTO;
import de.vw.exam.shared.ws1.multiedit.ASSaveActionTO;
import de.vw.exam.shared.ws1.multiedit.ETEditTagValuesModelCTO;
import de.vw.exam.shared.ws1.multiedit.ETTagDefValueTO;
import de.vw.exam.shared.ws1.multiedit.MultiEditMeta;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * This class implements the {@link MultiEditLocal} interface.
 * It is an API for the multiedit perspective
 * and thus matches the business goals of this perspective.
 */
@Stateless
@Local(MultiEditLocal.class)
@LocalBean
@DeclareRoles("AxisWS")
@RolesAllowed("AxisWS")
@ExamInterceptors({CreateCurrentEntityManagerInterceptor.class,
		SessionInterceptor.class, LogActivityInterceptor.class })
public class MultiEditSessionFacade extends BaseChangeModelBCF implements MultiEditLocal {

	// Injected by the container; it supplies the business object that the synchronous save methods
	// call to reach their asynchronous overloads.
	@Resource
	private SessionContext sessionContext;
	// Fails fast through Checks.requireNonNull if injection did not happen, rather than failing
	// later at getBusinessObject.
	private SessionContext getSessionContext() { return Checks.requireNonNull(sessionContext); }

	@EJB
	private ExamJobHandler jobHandler;
	// Every save method registers its job here and builds its JobProgressMonitor on the same
	// handler, so progress and failures are reported against the returned job id.
	private ExamJobHandler getJobHandler() { return Checks.requireNonNull(jobHandler); }

	@Override
	public ASAssignStereotypesModelCTO buildASModel(String sessionId, List<String> elements) {
		// The right is checked before the assembler runs, so a caller without it gets no model
		// data.
		FunctionalRightsChecker.checkRights(FunctionalRight.MULTI_EDIT_ASSIGN_STEREOTYPES);
		AssignedStereotypesCTOAssembler assembler = new AssignedStereotypesCTOAssembler(sessionId,
				getHasModelAPI());
		return assembler.assemble(elements);
	}

	// Only the entity manager and session interceptors run here. This method only creates the job
	// and dispatches it; the generator notification is attached to the asynchronous overload
	// instead.
	@ExamExcludeClassInterceptors
	@ExamInterceptors({CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class})
	@Override
	public int saveASModel(final String sessionId, final List<ASSaveActionTO> actions) {
		// Checked on the caller's thread before any job exists, so an unauthorised call never
		// yields a job id.
		FunctionalRightsChecker.checkRights(FunctionalRight.MULTI_EDIT_ASSIGN_STEREOTYPES);
		// asynchronous with BusinessObject to bypass the limitation of @Asynchronous method of the same object
		ExamJob job = new ExamJob("Assign Stereotypes");
		int jobId = getJobHandler().addJob(job);
		// The monitor is bound to jobId and is passed into the background call, which takes over
		// its lifecycle.
		final IJobProgressMonitor mon = new JobProgressMonitor(jobId, getJobHandler());

		// A plain this-call would bypass the container and run synchronously on this thread. Going
		// through the business object lets @Asynchronous take effect.
		MultiEditSessionFacade facade = (MultiEditSessionFacade) getSessionContext().getBusinessObject(MultiEditSessionFacade.class);
		facade.saveASModel(sessionId, actions, mon);
		// Returned before the background work finishes. Failures after this point reach the client
		// only through the job's monitor.
		return jobId;
	}

	// Runs the stereotype save in the background. The try-with-resources closes the monitor on
	// success and on failure. A RuntimeException is handed to processException, and whatever that
	// throws is sorted by type: a ServerFaultException or any other RuntimeException is reported
	// through close(Exception), while a cancellation is only logged. The checked-looking
	// exceptions of saveASModelImpl must be unchecked, since this method declares none.
	@SuppressWarnings("synthetic-access")
	@Asynchronous
	@ExamInterceptors(NotifyGeneratorInterceptor.class)
	public void saveASModel(final String sessionId, final List<ASSaveActionTO> actions, final IJobProgressMonitor monitor) {

		try ( monitor ) {
			saveASModelImpl(sessionId, actions, monitor);
		} catch (RuntimeException e) {
			try {
				// This catch block runs after the resource has already been closed by the
				// try-with-resources statement.
				processException(e);
			} catch (ServerFaultException se) {
				monitor.close(se);
			} catch (@SuppressWarnings("unused") JobCanceledException ce) {
				ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
			} catch (RuntimeException re) {
				// Wraps unexpected failures so the job always ends with a
				// ServerFaultException-style error rather than a raw exception.
				monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
			}
		}
	}

	private void saveASModelImpl(final String sessionId, final List<ASSaveActionTO> actions,
			final IJobProgressMonitor monitor) throws NonExistentElementException, NonExistentVersionException {
		// One unit for loading, one per action, and spare units for the persisting step. For
		// example, 5 actions start 8 units, of which 6 are reported through worked before the job
		// closes.
		monitor.start(actions.size() + 3);

		monitor.beginTask("Loading elements");
		List<Long> elementIds = new ArrayList<>();
		for (ASSaveActionTO to : actions) {
			// Converts each transfer id to the Long key the model API uses. All elements are
			// fetched in one call below instead of once per action.
			elementIds.add(IdUtil.asPO(to.getId()));
		}
		Map<Long, IElement> pos = modelAPI().getElementsById(elementIds);
		monitor.worked(1);

		TagAssignmentSOAssembler assembler = new TagAssignmentSOAssembler(getHasModelAPI());
		List<ModifySOData<?>> saveDatas = new ArrayList<>();
		for (ASSaveActionTO to : actions) {
			final Long elementId = IdUtil.asPO(to.getId());
			// Fails if an action names an element that getElementsById did not return. Duplicate
			// ids in actions are processed once per action and yield one save entry each.
			IElement po = Checks.requireNonNull(pos.get(elementId));
			// Cancellation is checked once per action, so a cancel takes effect between elements
			// rather than inside one.
			monitor.checkCancel();
			monitor.beginTask("Processing " + po.getName());
			final Long poId = po.getPOId();
			IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI(), elementId);
			// The assembler returns null when the action yields nothing to store; such elements
			// are skipped and are not locked or saved.
			TagAssignmentsSO so = assembler.assemble(to, fullName, po.getVersion());
			if (so != null) {
				// Each changed sub object is checked before it is queued, so a failing element
				// aborts the whole job before anything is persisted.
				InvisibleRefChecker.checkSO(sessionId, elementId, so, modelAPI());
				// The lock version sent by the client travels with the change into modifySOs.
				saveDatas.add(new ModifySOData<TagAssignmentsSO>(elementId, so, to.getLockVersion()));
			}
			monitor.worked(1);
		}

		// finally all changes are stored in a single call
		monitor.beginTask("Persisting changes" );
		// All queued changes go in one call, so either none or all of the elements are modified.
		// An empty list is still passed when no action produced changes.
		changeModelAPI().modifySOs(sessionId, saveDatas);
	}

	@Override
	public APAssignParameterSetsModelCTO buildAPModel(String sessionId, List<String> mainFlows) {
		// Read access to the parameter-set model is gated by the same right as saving it.
		FunctionalRightsChecker.checkRights(FunctionalRight.MULTI_EDIT_ASSIGN_PARAMETER_SETS);
		AssignParameterSetsCTOAssembler assembler = new AssignParameterSetsCTOAssembler(sessionId, getHasModelAPI());
		return assembler.assemble(mainFlows);
	}

	@Override
	public List<APRegularParameterSetTO> getPossibleParameterSets(String sessionId, String testFlow) {
		FunctionalRightsChecker.checkRights(FunctionalRight.MULTI_EDIT_ASSIGN_PARAMETER_SETS);
		// Converts the single test-flow id into the list form that findElementsRelatedFrom takes.
		List<Long> fromId = IdUtil.asPOList0(testFlow);
		// Collects the parameter sets reached from the test flow over the flow-parameterized-by
		// relation, limited to the parameter-set kind.
		Map<Long, IElement> parameterSets = modelAPI().findElementsRelatedFrom(
				fromId,
				RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET.getSingleton(),
				ElementKind.PARAMETER_SET.getSingleton(),
				false);

		ElementTOAssembler assembler = new ElementTOAssembler(sessionId, getHasModelAPI());
		// Visibility is computed for all found ids in one pass. It must come before the isVisible
		// calls in the loop below.
		AuthModelHolder.getAuthModel().collectVisibilities(parameterSets.keySet(), parameterSets);
		List<APRegularParameterSetTO> result = new ArrayList<>();
		for (Map.Entry<Long, IElement> entry : parameterSets.entrySet()) {
			Long id = entry.getKey();
			IElement parameterSet = entry.getValue();
			// Keeps only parameter sets that have a version and are visible to the current user;
			// others are silently dropped.
			if (parameterSet.hasVersion() && AuthModelHolder.getAuthModel().isVisible(id)) {
				APRegularParameterSetTO to = MultiEditMeta.FACTORY.createAPRegularParameterSetTO();
				assembler.fillElementTO(to, ElementKind.PARAMETER_SET, parameterSet);
				to.setFullname(assembler.getFullNameTO(parameterSet));
				result.add(to);
			}
		}

		return result;
	}

	@ExamExcludeClassInterceptors
	@ExamInterceptors({CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class})
	@Override
	public int saveAPModel(final String sessionId, final List<LockedTO> compositions,
			final List<APParameterSetAssignmentTO> assignments) {
		// As in saveASModel, the right is checked and the job registered synchronously. The work
		// itself goes through the business object so the asynchronous overload runs.
		FunctionalRightsChecker.checkRights(FunctionalRight.MULTI_EDIT_ASSIGN_PARAMETER_SETS);
		// asynchronous with BusinessObject to bypass the limitation of @Asynchronous method of the same object
		ExamJob job = new ExamJob("Assign ParameterSets");
		int jobId = getJobHandler().addJob(job);
		IJobProgressMonitor mon = new JobProgressMonitor(jobId, getJobHandler());

		MultiEditSessionFacade facade = (MultiEditSessionFacade) getSessionContext().getBusinessObject(MultiEditSessionFacade.class);
		facade.saveAPModel(sessionId, compositions, assignments, mon);
		return jobId;
	}

	// Same background pattern as the stereotype save: close on exit, classify the exception from
	// processException, report it through the monitor or log a cancellation.
	@SuppressWarnings("synthetic-access")
	@Asynchronous
	@ExamInterceptors(NotifyGeneratorInterceptor.class)
	public void saveAPModel(final String sessionId, final List<LockedTO> compositions,
			final List<APParameterSetAssignmentTO> assignments, final IJobProgressMonitor monitor) {
		try ( final IJobProgressMonitor m = monitor ) {
			saveAPModelImpl(sessionId, compositions, assignments, monitor);
		} catch (RuntimeException e) {
			try {
				processException(e);
			} catch (ServerFaultException se) {
				monitor.close(se);
			} catch (@SuppressWarnings("unused") JobCanceledException ce ) {
				ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
			} catch ( RuntimeException re) {
				monitor.close( new ServerInternalErrorException(re.getMessage(), null, re));
			}
		}
	}

	private void saveAPModelImpl(final String sessionId, final List<LockedTO> compositions,
			final List<APParameterSetAssignmentTO> assignments, final IJobProgressMonitor monitor)
					throws NonExistentElementException, ElementKindMismatchException, NonExistentVersionException,
					ServerInternalErrorException {
    	// One unit for loading compositions, one for building the assignment map, and one per
    	// composition; the remaining units cover the persisting step.
    	monitor.start(compositions.size() + 4);

        // Composition LockVersion
    	monitor.beginTask("Loading compositions");
        // Keyed by composition id. The same map later supplies the lock version for each changed
        // composition, so duplicate ids keep the last lock version sent.
        Map<Long, Integer> composition2LockVersion = new HashMap<>();
        for (LockedTO to : compositions) {
            composition2LockVersion.put(IdUtil.asPO(to.getId()), to.getLockVersion());
        }
        // The lookup is tied to ElementKind.TEST_COMPOSITION, and saveAPModelImpl declares
        // ElementKindMismatchException for ids of another kind.
        Map<Long, IElement> testCompositions = modelAPI().getElementsById(
                composition2LockVersion.keySet(), ElementKind.TEST_COMPOSITION, true);
        monitor.worked(1);
        monitor.checkCancel();

        Map<String, String> testFlow2ParamSet = new HashMap<>();
        for (APParameterSetAssignmentTO assignment : assignments) {
			String parameterSetId = assignment.getParameterSet();
            // Keyed by test-flow id string. A later assignment for the same flow overwrites an
            // earlier one, and an assignment with a null parameter set leaves that flow unchanged.
            testFlow2ParamSet.put(assignment.getId(), parameterSetId);
        }
        monitor.worked(1);

        List<ModifySOData<?>> modifySODataList = new ArrayList<>();
        // Iterates the loaded compositions, not the request list, so ids the model API did not
        // return are not processed here.
        for (Map.Entry<Long, IElement> entry : testCompositions.entrySet()) {
            final Long compositionId = entry.getKey();
			XmElementDetailPO po = entry.getValue().getDetail();
			monitor.checkCancel();
			monitor.beginTask("Processing " + po.getName());
            IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI(), compositionId);
            CPCompositionSO compositionSO = SOGetterSetter.getCompositionSO(fullName, po);

            // Walks the whole call tree from the root and edits the sub object in place. Only a
            // composition with at least one changed call is queued.
            boolean isModified = assignParameterSet(compositionSO.getRoot(), testFlow2ParamSet);
            if (isModified) {
				InvisibleRefChecker.checkSO(sessionId, compositionId, compositionSO, modelAPI());
				// The lock version is unboxed to int. It comes from the map filled from the
				// request, under the same id used for the lookup.
				int lockVersion = composition2LockVersion.get(compositionId);
                modifySODataList.add(new ModifySOData<CPCompositionSO>(compositionId, compositionSO, lockVersion));
            }
            monitor.worked(1);
        }

        monitor.checkCancel();
        monitor.beginTask("Persisting changes");
        // One call persists every changed composition. Compositions without changes are neither
        // sent nor locked.
        changeModelAPI().modifySOs(sessionId, modifySODataList);
	}

	/**
	 * IF the testFlow has assigned a new parameterSet the given parameterSet gets updated, if necessary
	 * @param callSO The call sub object
	 * @param testFlow2ParamSet maps test flow ids to the parameter set ids to assign
	 * @return true, when sub composition is modified, else false
	 */
	private boolean assignParameterSet(CPCallSO callSO, Map<String, String> testFlow2ParamSet) {
		// Becomes true if this call or any call below it gets a new parameter set.
		boolean isModified = false;

		String testFlowId = callSO.getTestFlowId();
		String newParameterSetId = testFlow2ParamSet.get(testFlowId);
		// Flows absent from the map, or already holding the requested id, are left alone. For
		// example, with {F1→P2} a call of F1 holding P1 is set to P2 and reports a change, while a
		// call of F1 already holding P2 does not.
		if(null != newParameterSetId && !callSO.getParameterSetId().equals(newParameterSetId)) {
			callSO.setParameterSetId(newParameterSetId);
			isModified = true;
		}

		// Every child is visited even after a change was found, so all calls of the same flow
		// anywhere in the tree are updated.
		for(CPCallSO childSO : callSO.getCalled()) {
			if(assignParameterSet(childSO, testFlow2ParamSet)) {
				isModified = true;
			}
		}

		return isModified;
    }


	@Override
	public ETEditTagValuesModelCTO buildETModel(String sessionId, List<String> elements, int maxValueWidth, int maxValues) {
		// Checked before the assembler runs. maxValueWidth and maxValues are handed to the
		// assembler unchanged.
		FunctionalRightsChecker.checkRights(FunctionalRight.MULTI_EDIT_EDIT_TAG_VALUES);
		EditTagValuesModelCTOAssembler assembler = new EditTagValuesModelCTOAssembler(sessionId,
				getHasModelAPI(), maxValueWidth, maxValues);
		return assembler.assemble(elements);
	}

	@ExamExcludeClassInterceptors
	@ExamInterceptors({CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class})
	@Override
	public int saveETModel(final String sessionId, final List<LockedTO> elements, final List<ETTagDefValueTO> values) {
		// As with the other save methods, the right is checked and the job id returned before the
		// background edit starts.
		FunctionalRightsChecker.checkRights(FunctionalRight.MULTI_EDIT_EDIT_TAG_VALUES);
		// asynchronous with BusinessObject to bypass the limitation of @Asynchronous method of the same object
		ExamJob job = new ExamJob("Edit TagValues");
		int jobId = getJobHandler().addJob(job);
		IJobProgressMonitor mon = new JobProgressMonitor(jobId, getJobHandler());

		MultiEditSessionFacade facade = (MultiEditSessionFacade) getSessionContext().getBusinessObject(MultiEditSessionFacade.class);
		facade.saveETModel(sessionId, elements, values, mon);
		return jobId;
	}

	// Unlike the other two save paths, this method does its loading inline and delegates only the
	// per-element edit to modifyETSO. The exception handling is the same.
	@SuppressWarnings("synthetic-access")
	@Asynchronous
	@ExamInterceptors(NotifyGeneratorInterceptor.class)
	public void saveETModel(final String sessionId, final List<LockedTO> elements, final List<ETTagDefValueTO> values,
			final IJobProgressMonitor monitor) {

		try ( IJobProgressMonitor m = monitor ) {
			// One unit for loading elements, one for loading tag data, and one per loaded element;
			// the rest is left for persisting.
			m.start(elements.size() + 4);

			// load elements LockVersion
			m.beginTask("Loading elements");
			Map<Long, Integer> elem2LockV = new HashMap<>();
			for (LockedTO to : elements)
				elem2LockV.put(IdUtil.asPO(to.getId()), to.getLockVersion());

			Map<Long, IElement> pos = modelAPI().getElementsById(elem2LockV.keySet());
			m.worked(1);

			m.checkCancel();

			m.beginTask("Loading TagValues");

			List<Long> tagDefIds = new ArrayList<>();
			for (ETTagDefValueTO tagDefValuesTO : values)
				tagDefIds.add( IdUtil.asPO(tagDefValuesTO.getTagDefinition()));
			// Finds, for the requested tag definitions, their tag-definition-of-stereotype
			// relations. This tells which stereotype each value belongs to.
			List<XmElementRelationPO> relations = modelAPI().findRelation(
					tagDefIds, null,
					RelationKind.TAG_DEFINITION_OF_STEREOTYPE);
			// Builds a map from each tag definition's id string to its stereotype's id string,
			// which is used for the lookups in modifyETSO.
			Map<String, String> tagDef2Stereo = IdUtilPO.idAsFromNTo1XMLMap0(relations);
			m.worked(1);

			// change the values of the tag value SOs
	        List<ModifySOData<?>> list = modifyETSO(sessionId, values, m, elem2LockV, pos, tagDef2Stereo);
			// Last cancellation point; once modifySOs starts, the job runs to completion or
			// failure.
			m.checkCancel();
			// persist changes
			m.beginTask("Persisting changes");
			// Persists all changed tag-assignment sub objects in a single call.
			changeModelAPI().modifySOs(sessionId, list);
		} catch (RuntimeException e) {
			try {
				processException(e);
			} catch (ServerFaultException se) {
				monitor.close(se);
			} catch (@SuppressWarnings("unused") JobCanceledException ce ) {
				ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
			} catch ( RuntimeException re) {
				monitor.close( new ServerInternalErrorException(re.getMessage(), null, re));
			}
		}
	}

	// Applies every requested tag value to every loaded element and returns save data only for
	// elements whose values actually changed. The lock version for each entry comes from
	// elem2LockV under the same id.
	private List<ModifySOData<?>> modifyETSO(final String sessionId,
			final List<ETTagDefValueTO> values, final IJobProgressMonitor m,
			final Map<Long, Integer> elem2LockV, final Map<Long, IElement> pos,
			final Map<String, String> tagDef2Stereo) throws NonExistentVersionException {
		List<ModifySOData<?>> modifySODataList = new ArrayList<>();

		// Cancellation is checked once per element, and progress advances one unit per element
		// whether or not it changed.
		for (Map.Entry<Long, IElement> entry : pos.entrySet()) {
            final Long poId = entry.getKey();
			XmElementVersionPO po = entry.getValue().getVersion();
			m.checkCancel();
			m.beginTask("Processing " + po.getName());
			IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI(), poId);

			boolean isModified = false;
			// Each element's tag assignments are read from its version and edited in place.
			TagAssignmentsSO tagAssignmentsSO = SOGetterSetter.getTagAssignmentsSO(fullName, po);
			for (ETTagDefValueTO tagDefValuesTO : values) {
				String tagDefXmlId = tagDefValuesTO.getTagDefinition();
				// Resolves the stereotype that owns this tag definition through the map built in
				// saveETModel.
				String stereotypeXmlId = tagDef2Stereo.get(tagDefXmlId);

				// The client value is converted to its stored form before it is compared, so equal
				// stored strings cause no change.
				final String newTagValue = ExpandedReferencingStringConverter.getDatabaseString(tagDefValuesTO.getValue());

				TagStereotypeAssignmentSO stereotypeAssignmentSO = SOUtil.getAssign(tagAssignmentsSO, stereotypeXmlId);
				// An element without an assignment of the owning stereotype is skipped for this
				// value. This way one request can span elements with different stereotypes.
				if (stereotypeAssignmentSO == null)
					continue;

				TagValueSO tagValueSO = SOUtil.getTagValue(stereotypeAssignmentSO, tagDefXmlId, true);

				// Only a differing value marks the element modified, so re-sending the current
				// value creates no save entry.
				if (!newTagValue.equals(tagValueSO.getValue())) {
					tagValueSO.setValue(newTagValue);
					isModified = true;
				}
			}

			if (isModified) {
				// Checked only for modified elements, just before queuing; a failure here aborts
				// the whole job before persisting.
				InvisibleRefChecker.checkSO(sessionId, poId, tagAssignmentsSO, modelAPI());
				ModifySOData<TagAssignmentsSO> modifySOData = new ModifySOData<>(poId, tagAssignmentsSO,
						elem2LockV.get(poId));
	            modifySODataList.add(modifySOData);
			}
			m.worked(1);
        }
		// May be empty when no element changed; saveETModel still passes it to modifySOs.
		return modifySODataList;
	}
}
