/*
 * Exposes bus-mapping operations as a local stateless session bean: stereotype lookup, shortname
 * tag setting and checking, default shortname references, shortname usage reports, and several
 * bus, AUTOSAR and routed-message imports. Each long-running operation has two parts. A
 * synchronous entry checks a functional right, registers an ExamJob with the job handler and
 * returns its id at once. It then calls an @Asynchronous overload through the container's
 * business-object reference, so that overload runs in the background and reports through a
 * JobProgressMonitor bound to that job id. The short operations check rights and visibility
 * through the auth model, then read or write through modelAPI and changeModelAPI.
 */
package de.vw.exam.server.bcf.modelling.modul.bm;

import de.vw.exam.server.api.view.BusMappingLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.base.BaseRefactorModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.modul.bm.someip.ServiceImportAssembler;
import de.vw.exam.server.bcf.modelling.modul.bm.someip.ServiceImportSettings;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.job.ExamJob;
import de.vw.exam.server.bo.modelling.modelapi.api.job.JobProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.common.modelling.jobhandling.ExamJobHandler;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.classification.XmStereotypePO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.ShortnameTO;
import de.vw.exam.shared.ws1.basetypes.BusType;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.BrowserMeta;
import de.vw.exam.shared.ws1.browser.MappingVariableBrowserTO;
import de.vw.exam.shared.ws1.busmapping.BMPreferencesTO;
import de.vw.exam.shared.ws1.busmapping.BMSetRoutedResultTO;
import de.vw.exam.shared.ws1.busmapping.BMSetShortnameTagsResultTO;
import de.vw.exam.shared.ws1.busmapping.BMStereotypeTO;
import de.vw.exam.shared.ws1.busmapping.BusmappingMeta;
import de.vw.exam.shared.ws1.types.FileTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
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

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.eclipse.jdt.annotation.Checks;

/**
 * Implementation of the EXAM Bus Mapping extension point API.
 */
@Stateless
@Local(BusMappingLocal.class)
@LocalBean
@DeclareRoles({"AxisWS"})
@RolesAllowed({"AxisWS"})
@ExamInterceptors({CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class})
public class BusMappingSessionFacade extends BaseRefactorModelBCF implements BusMappingLocal {

	// Injected by the container; used to get the business-object proxy for the asynchronous calls
	// and to mark the service import transaction rollback-only.
	@Resource
	private SessionContext sessionContext;

	// Registers jobs; the ids it hands out are both returned to callers and used by each
	// JobProgressMonitor to report progress and results.
	@EJB
	private ExamJobHandler jobHandler;

	// Looked up by global JNDI name; only the AUTOSAR service import uses it, through the getter
	// below.
	@EJB(lookup = "java:global/exam/VersionConfigAPILocal")
	private IVersionConfigAPI versionConfigAPI;

	// Fails fast through Checks.requireNonNull if injection has not supplied the API, instead of
	// passing a null on to ServiceImportAssembler.
	protected IVersionConfigAPI getVersionConfigAPI() {
		return Checks.requireNonNull(this.versionConfigAPI);
	}

	// Used only in the rollback paths of the service import, so a missing context fails there with
	// a clear null check.
	private SessionContext getSessionContext() {
		return Checks.requireNonNull(this.sessionContext);
	}

	// Returns the non-deleted stereotypes applicable to the given element kind and visible to the
	// caller, each carrying its UUID; the list is empty when none match.
	@Override
	@ExamInterceptors(LogActivityInterceptor.class)
	public List<BMStereotypeTO> getStereotypesApplicableTo(String sessionId, ElementKind elementKind) {
		FunctionalRightsChecker.checkRights(FunctionalRight.BUS_IMPORT);

		List<BMStereotypeTO> result = new ArrayList<>();

		ElementTOAssembler assembler = new ElementTOAssembler(sessionId, getHasModelAPI());

		// All stereotypes are loaded first; kind, deletion and visibility filters are applied in
		// the loop below.
		List<IElement> stereotypes = this.modelAPI.findElementsByKind(ElementKind.STEREOTYPE, true);

		// ensure correct visibilities
		AuthModelHolder.getAuthModel().collectVisibilities(IdUtilElement.asPOList0(stereotypes), null);

		// Order of the filters: elements without a version count as deleted and are skipped before
		// their detail is read.
		for (IElement detail : stereotypes) {
			if (!detail.hasVersion()) {
				continue; // deleted
			}

			// The cast relies on every STEREOTYPE element's detail being an XmStereotypePO; any
			// other detail type would throw ClassCastException here.
			XmStereotypePO stereotype = (XmStereotypePO) detail.getDetail();

			// check applicability
			if (!stereotype.getApplicableTo().contains(elementKind)) {
				continue;
			}

			// Depends on the visibilities collected above for the whole list, so the check needs
			// no extra lookup per element.
			if (!assembler.isVisible(detail)) {
				continue;
			}

			BMStereotypeTO stereotypeTO = BusmappingMeta.FACTORY.createBMStereotypeTO();

			assembler.fillElementTO(stereotypeTO, ElementKind.STEREOTYPE, detail);

			// The UUID is copied from the stereotype detail onto the transfer object after the
			// common element fields are filled.
			stereotypeTO.setUuid(stereotype.getUuid());

			result.add(stereotypeTO);
		}

		return result;
	}

	// Synchronous entry: checks the right, registers the job and starts the asynchronous overload;
	// the returned id lets the caller poll the job while the work continues.
	@Override
	public int setShortnameTags(String sessionId, String element) {
		FunctionalRightsChecker.checkRights(FunctionalRight.SET_SHORTNAME_TAGS);

		ExamJob job = new ExamJob("Set Shortname Tags");
		int jobId = this.jobHandler.addJob(job);

		// The monitor is created here but handed to the asynchronous call, whose
		// try-with-resources closes it; this method never touches it again.
		IJobProgressMonitor mon = new JobProgressMonitor(jobId, this.jobHandler);

		// use business object reference to execute asynchronously
		((BusMappingSessionFacade) this.sessionContext.getBusinessObject(BusMappingSessionFacade.class)).setShortnameTags(sessionId, element, mon);

		return jobId; // return immediately
	}

	// Runs in the background. The assembler computes the tag result and fills relationsToCreate,
	// and the relations are persisted only after assembly has finished, so an exception during
	// assembly creates none of them. On success the monitor is closed with the result object.
	@Asynchronous
	@Override
	@ExamInterceptors({LogActivityInterceptor.class, NotifyGeneratorInterceptor.class})
	public void setShortnameTags(String sessionId, String element, IJobProgressMonitor monitor) {
		try (IJobProgressMonitor monitorToClose = monitor) {
			try {
				BusMappingShortnameTagsAssembler assembler = new BusMappingShortnameTagsAssembler(sessionId, getHasModelAPI());

				List<XmElementRelationPO> relationsToCreate = new ArrayList<>();
				// relationsToCreate is an output parameter: the assembler adds the relations it
				// wants created, and the list starts empty.
				BMSetShortnameTagsResultTO result = assembler.assembleSetShortnameTags(element, relationsToCreate, monitor);

				monitor.beginTask("Persisting changes"); // FIXME use BCF related constant

				this.changeModelAPI.createRelations(sessionId, relationsToCreate);

				monitor.close(result);
			} catch (RuntimeException ex) {
				try {
					processException(ex);
				} catch (ServerFaultException se) {
					monitor.close(se);
				} catch (JobCanceledException ce) {
					ExamLogger.getLogger(this.getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
				} catch (RuntimeException re) {
					monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
				}
			}
		}
	}

	// Same job pattern as setShortnameTags, but guarded by the verify right and started without
	// the generator notification interceptor.
	@Override
	public int verifyShortnameTags(String sessionId, String element) {
		FunctionalRightsChecker.checkRights(FunctionalRight.VERIFY_SHORTNAME_TAGS);

		ExamJob job = new ExamJob("Verify Shortname Tags");
		int jobId = this.jobHandler.addJob(job);

		IJobProgressMonitor mon = new JobProgressMonitor(jobId, this.jobHandler);

		// use business object reference to execute asynchronously
		((BusMappingSessionFacade) this.sessionContext.getBusinessObject(BusMappingSessionFacade.class)).verifyShortnameTags(sessionId, element, mon);

		return jobId; // return immediately
	}

	// Read-only counterpart of the tag setter: the assembler only builds a result, nothing is
	// saved, and the monitor is closed with that result or with the mapped failure.
	@Asynchronous
	@Override
	@ExamInterceptors(LogActivityInterceptor.class)
	public void verifyShortnameTags(String sessionId, String element, IJobProgressMonitor monitor) {
		try (IJobProgressMonitor monitorToClose = monitor) {
			try {
				BusMappingShortnameTagsAssembler assembler = new BusMappingShortnameTagsAssembler(sessionId, getHasModelAPI());
				BMSetShortnameTagsResultTO result = assembler.assembleVerifyShortnameTags(element, monitor);
				monitor.close(result);
			} catch (RuntimeException ex) {
				try {
					processException(ex);
				} catch (ServerFaultException se) {
					monitor.close(se);
				} catch (JobCanceledException ce) {
					ExamLogger.getLogger(this.getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
				} catch (RuntimeException re) {
					monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
				}
			}
		}
	}

	// Makes the given shortname the mapping variable's only default shortname reference, or
	// removes all such references when shortname is null or empty. Deletions and the new relation
	// go to the change API in a single save call.
	@ExamInterceptors({LogActivityInterceptor.class, NotifyGeneratorInterceptor.class})
	@Override
	public void setShortnameReference(String sessionId, String attribute, String shortname) {
		FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_SHORTNAME_REFERENCES);

		// Load Mapping Variable or Abstract Mapping Variable
		Long mappingVariableId = IdUtil.asPO(attribute);
		IElement mv = this.modelAPI.getElementById(mappingVariableId, ElementKind.MAPPING_VARIABLE, false);
		// accessed only for its checks on the loaded element
		mv.getVersion();

		// delete any containing default shortname references
		SaveContext saveContext = new SaveContext();

		// Collects the mapping variable's existing default-shortname relations; the loop below
		// decides which of them to keep.
		List<XmElementRelationPO> relations = this.modelAPI.findRelation( //
				mappingVariableId, IdUtil.NULLID_PO, RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME //
		);

		// Relations already pointing at the requested shortname are kept; every other one is
		// queued for deletion.
		for (XmElementRelationPO relation : relations) {
			if (!IdUtilPO.equalToId(relation, shortname)) {
				saveContext.addRelationToDelete(relation);
			}
		}

		// create new reference if there is not yet such a reference contained
		if (shortname != null && !shortname.isEmpty() && saveContext.getUnmodifiableRelationsToDelete().size() == relations.size()) {
			// Reached only when no existing relation matched, i.e. every relation was queued for
			// deletion. Example: one relation to A and shortname B gives 1 deleted of 1, so a
			// relation to B is created. With shortname A it is 0 of 1, so nothing changes. With
			// shortname empty it is 1 of 1, but the empty check skips creation and the reference
			// is simply cleared.
			Long shortnameId = IdUtil.asPO(shortname);

			// Visibility of the target shortname is checked before it is loaded, so a hidden
			// shortname cannot be linked.
			AuthModelHolder.getAuthModel().checkVisible(Collections.singleton(shortnameId));

			IElement sn = this.modelAPI.getElementById(shortnameId, ElementKind.SHORT_NAME, false);
			sn.getVersion();

			XmElementRelationPO newRelation = this.modelAPI.createRelation( //
					mappingVariableId, RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME, shortnameId //
			);

			// The new relation joins the pending deletions, so both take effect in the same save.
			saveContext.addNewRelation(newRelation);
		}

		// everything has been checked before
		this.changeModelAPI.save(sessionId, saveContext);
	}

	// Lists the mapping variables that use the given shortname as their default shortname and are
	// visible to the caller, each as a MappingVariableBrowserTO.
	@ExamInterceptors(LogActivityInterceptor.class)
	@Override
	public List<BrowserElementTO> reportShortnameUsage(String sessionId, String shortname) {
		FunctionalRightsChecker.checkRights(FunctionalRight.REPORT_USAGE);

		List<BrowserElementTO> result = new ArrayList<>();

		BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(sessionId, getHasModelAPI());

		// Turns the external id into a list of persistence ids, the form the visibility check and
		// relation query expect.
		List<Long> shortNameId = IdUtil.asPOList0(shortname);

		AuthModelHolder.getAuthModel().checkVisible(shortNameId);

		Map<Long, IElement> mappingVariables = this.modelAPI.findElementsRelatedTo( //
				shortNameId, RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME.getSingleton(), //
				ElementKind.MAPPING_VARIABLE.getSingleton(), false);

		// Visibilities for all found mapping variables are collected in one call before the loop,
		// so the isVisible checks below can answer each id.
		AuthModelHolder.getAuthModel().collectVisibilities(mappingVariables.keySet(), mappingVariables);

		for (Map.Entry<Long, IElement> entry : mappingVariables.entrySet()) {
			Long mappingVariableId = entry.getKey();

			if (!AuthModelHolder.getAuthModel().isVisible(mappingVariableId)) {
				continue;
			}

			IElement mappingVariable = entry.getValue();

			MappingVariableBrowserTO browserResult = BrowserMeta.FACTORY.createMappingVariableBrowserTO();
			// The persistence id is converted back to its external form for the browser transfer
			// object.
			assembler.assembleBrowserElementTO(IdUtil.asXML(mappingVariableId), mappingVariable, browserResult);

			result.add(browserResult);
		}

		return result;
	}

	// Returns the mapping variable's default shortname, or null when it has none or the caller may
	// not see it. It is guarded by the same right as setShortnameReference.
	@Override
	public ShortnameTO getDefaultShortname(String sessionId, String attribute) {
		FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_SHORTNAME_REFERENCES);

		ElementTOAssembler assembler = new ElementTOAssembler(sessionId, getHasModelAPI());

		List<Long> attributeId = IdUtil.asPOList0(attribute);

		AuthModelHolder.getAuthModel().checkVisible(attributeId);

		Map<Long, IElement> shortnames = this.modelAPI.findElementsRelatedFrom( //
				attributeId, RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME.getSingleton(), //
				ElementKind.SHORT_NAME.getSingleton(), false);

		AuthModelHolder.getAuthModel().collectVisibilities(shortnames.keySet(), shortnames);

		// Only the first entry's visibility is checked; with several related shortnames, the rest
		// are ignored here and below.
		if (shortnames.isEmpty() || !AuthModelHolder.getAuthModel().isVisible(shortnames.keySet().iterator().next())) {
			return null;
		}

		// The values are copied into a list to take the first one, which matches the key checked
		// above because both views iterate the same map.
		IElement defaultShortname = new ArrayList<>(shortnames.values()).get(0);

		ShortnameTO shortnameTO = BaseMeta.FACTORY.createShortnameTO();
		assembler.fillElementTO(shortnameTO, ElementKind.SHORT_NAME, defaultShortname);

		return shortnameTO;
	}

	// Synchronous entry for the communication bus import; the bus type and preferences are passed
	// unchanged to the asynchronous overload.
	@Override
	public int importBusMapping(String sessionId, FileTO file, String vehicleProjectID, BusType type, BMPreferencesTO preferences) {
		FunctionalRightsChecker.checkRights(FunctionalRight.BUS_IMPORT);

		ExamJob job = new ExamJob("Import Communication Bus");
		int jobId = this.jobHandler.addJob(job);

		IJobProgressMonitor mon = new JobProgressMonitor(jobId, this.jobHandler);

		// use business object reference to execute asynchronously
		((BusMappingSessionFacade) this.sessionContext.getBusinessObject(BusMappingSessionFacade.class)).importBusMapping(sessionId, file, vehicleProjectID,
				type, preferences, mon);

		return jobId; // return immediately
	}

	// Runs the import in the background: the assembler builds a SaveContext, which is saved after
	// a last cancel check. On success the monitor is closed only by try-with-resources, without a
	// result object.
	@Asynchronous
	@Override
	@ExamInterceptors({LogActivityInterceptor.class, NotifyGeneratorInterceptor.class})
	public void importBusMapping(String sessionId, FileTO file, String vehicleProjectID, BusType type, BMPreferencesTO preferences, IJobProgressMonitor monitor) {
		try (IJobProgressMonitor monitorToClose = monitor) {
			try {
				BusMappingImportAssembler assembler;

				// Written as a constant-first comparison, so a null type picks the general
				// assembler instead of throwing; only FLEXRAY uses the FlexRay subclass.
				if (BusType.FLEXRAY.equals(type)) {
					assembler = new FlexRayBusMappingImportAssembler(sessionId, getHasModelAPI());
				} else {
					assembler = new BusMappingImportAssembler(sessionId, getHasModelAPI());
				}

				SaveContext saveContext = assembler.importBusMapping(file, vehicleProjectID, type, preferences, monitor);

				// The last cancel check before anything is written; a cancel request after this
				// point no longer stops the save.
				monitor.checkCancel();
				monitor.beginTask("Persisting changes");

				this.changeModelAPI.save(sessionId, saveContext);
			} catch (RuntimeException ex) {
				try {
					processException(ex);
				} catch (ServerFaultException se) {
					monitor.close(se);
				} catch (JobCanceledException ce) {
					ExamLogger.getLogger(this.getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
				} catch (RuntimeException re) {
					monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
				}
			}
		}
	}

	// Synchronous entry for the AUTOSAR bus import, with the chosen bus names passed unchanged to
	// the asynchronous overload.
	@Override
	public int importAutosar(String sessionId, FileTO file, String vehicleProjectID, List<String> selectedBusses, BMPreferencesTO preferences) {
		FunctionalRightsChecker.checkRights(FunctionalRight.BUS_IMPORT);

		ExamJob job = new ExamJob("Import AUTOSAR");
		int jobId = this.jobHandler.addJob(job);

		IJobProgressMonitor mon = new JobProgressMonitor(jobId, this.jobHandler);

		// use business object reference in order to execute asynchronously
		((BusMappingSessionFacade) this.sessionContext.getBusinessObject(BusMappingSessionFacade.class)).importAutosar(sessionId, file, vehicleProjectID,
				selectedBusses, preferences, mon);

		return jobId; // return immediately
	}

	// Same flow as the bus import, but always uses the AUTOSAR assembler, which also gets the
	// selected bus names.
	@Asynchronous
	@Override
	@ExamInterceptors({LogActivityInterceptor.class, NotifyGeneratorInterceptor.class})
	public void importAutosar(String sessionId, FileTO file, String vehicleProjectID, List<String> selectedBusses, BMPreferencesTO preferences,
			IJobProgressMonitor monitor) {
		try (IJobProgressMonitor monitorToClose = monitor) {
			try {
				AutosarBusMappingImportAssembler assembler = new AutosarBusMappingImportAssembler(sessionId, getHasModelAPI());
				SaveContext saveContext = assembler.importAutosar(file, vehicleProjectID, selectedBusses, preferences, monitor);

				monitor.checkCancel();
				monitor.beginTask("Persisting changes");

				this.changeModelAPI.save(sessionId, saveContext);
			} catch (RuntimeException ex) {
				try {
					processException(ex);
				} catch (ServerFaultException se) {
					monitor.close(se);
				} catch (JobCanceledException ce) {
					ExamLogger.getLogger(this.getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
				} catch (RuntimeException re) {
					monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
				}
			}
		}
	}

	// Synchronous entry for setting routed messages from a K-matrix file; the job is registered
	// before the file content is opened.
	@Override
	public int importSetRoutedMessages(String sessionId, String element, FileTO kMatrix, String classPrefix) {
		FunctionalRightsChecker.checkRights(FunctionalRight.SET_ROUTED_MESSAGES);

		ExamJob job = new ExamJob("Set Routed Messages");
		int jobId = this.jobHandler.addJob(job);

		IJobProgressMonitor mon = new JobProgressMonitor(jobId, this.jobHandler);

		try (InputStream is = kMatrix.getFileContent().getInputStream()) {
			// only opened and closed again
		} catch (IOException e) {
			// failure does not matter here - handled later by the import job
		}

		// use business object reference to execute asynchronously
		((BusMappingSessionFacade) this.sessionContext.getBusinessObject(BusMappingSessionFacade.class)).importSetRoutedMessages(sessionId, element, //
				kMatrix, classPrefix, mon);

		return jobId; // return immediately
	}

	// Creates an empty SaveContext that the routed assembler fills, saves it after a cancel check,
	// and then closes the monitor with the assembler's result.
	@Asynchronous
	@Override
	@ExamInterceptors({LogActivityInterceptor.class, NotifyGeneratorInterceptor.class})
	public void importSetRoutedMessages(String sessionId, String element, FileTO kMatrix, String classPrefix, IJobProgressMonitor monitor) {
		try (IJobProgressMonitor monitorToClose = monitor) {
			try {
				monitor.start(-1);

				// LATER set DeltaCache
				SaveContext saveContext = new SaveContext();

				BusMappingImportRoutedAssembler assembler = new BusMappingImportRoutedAssembler(sessionId, getHasModelAPI());

				BMSetRoutedResultTO result = assembler.importSetRoutedMessages(// all parameters as given by facade
						element, kMatrix, classPrefix, saveContext, monitor //
				);

				monitor.checkCancel();
				monitor.beginTask("Persisting changes");

				this.changeModelAPI.save(sessionId, saveContext);

				monitor.close(result);
			} catch (InvalidFormatException | IOException ex) {
				monitor.close(new IllegalParameterException(RejectedOperation.BUSIMPORT, ex.getMessage()));
			} catch (RuntimeException ex) {
				try {
					processException(ex);
				} catch (ServerFaultException se) {
					monitor.close(se);
				} catch (JobCanceledException ce) {
					ExamLogger.getLogger(this.getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
				} catch (RuntimeException re) {
					monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
				}
			}
		}
	}

	// Synchronous entry for the adaptive AUTOSAR service import, guarded by its own IMPORT_SERVICE
	// right.
	@Override
	public int importAutosarServices(String sessionId, FileTO adaptiveAutosarFiles, String parentPackageUUID, String modelConfigGroup, String modelConfigName,
			String baselineSuffix) {
		FunctionalRightsChecker.checkRights(FunctionalRight.IMPORT_SERVICE);

		ExamJob job = new ExamJob("Import AUTOSAR Service");
		int jobId = this.jobHandler.addJob(job);
		IJobProgressMonitor mon = new JobProgressMonitor(jobId, this.jobHandler);

		// use business object reference in order to execute asynchronously
		((BusMappingSessionFacade) this.sessionContext.getBusinessObject(BusMappingSessionFacade.class))
				.importAutosarServices(sessionId, adaptiveAutosarFiles, parentPackageUUID, modelConfigGroup, modelConfigName, baselineSuffix, mon);

		return jobId; // return immediately
	}

	// Unlike the other imports, nothing is saved here: the service assembler does the persisting
	// itself. Every failure path marks the container transaction rollback-only, so that work is
	// discarded. On success the monitor is closed only by try-with-resources.
	@Asynchronous
	@Override
	@ExamInterceptors({LogActivityInterceptor.class, NotifyGeneratorInterceptor.class})
	public void importAutosarServices(String sessionId, FileTO adaptiveAutosarFiles, String parentPackageUUID, String modelConfigGroup, String modelConfigName,
			String baselineSuffix, IJobProgressMonitor monitor) {
		try (IJobProgressMonitor monitorToClose = monitor) {
			try {
				ServiceImportAssembler assembler = new ServiceImportAssembler(sessionId, getHasModelAPI(), getVersionConfigAPI());

				// The settings constructor takes the model config name before the group, the
				// reverse of this method's parameter order.
				ServiceImportSettings settings = new ServiceImportSettings(parentPackageUUID, modelConfigName, modelConfigGroup, baselineSuffix);
				settings.setUpdateCurrentMC(true);

				assembler.importServices(adaptiveAutosarFiles, settings, monitor);
			} catch (RuntimeException ex) {
				try {
					processException(ex);
				} catch (ServerFaultException se) {
					monitor.close(se);
					// Rollback is marked after the failure has been reported to the monitor, so
					// the job still gets its error.
					getSessionContext().setRollbackOnly();
				} catch (JobCanceledException ce) {
					ExamLogger.getLogger(this.getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
					getSessionContext().setRollbackOnly();
				} catch (RuntimeException re) {
					monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
					getSessionContext().setRollbackOnly();
				}
			}
		}
	}

}
