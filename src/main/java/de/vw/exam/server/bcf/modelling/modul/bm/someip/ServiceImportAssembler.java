/*
 * Imports service descriptions from arxml files into the model, either from an uploaded ZIP with a
 * caller's progress monitor or from a folder tree. Both entry points store the settings and pass a
 * ServiceIterable to runImport, which resolves the reader group and the existing service domains,
 * sends each parsed service structure through processServiceStructure, and then builds one
 * ModelConfiguration from all the pickers it collected. For each service, an existing model domain
 * is reused or a new one is created. A baseline named from the service version is published unless
 * one with that name already exists. The settings field must be set before runImport, because
 * every later step reads it.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.job.NullProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.job.SubProgressMonitor;
import de.vw.exam.server.data.design.po.authorization.XmAuthGroupPO;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.someip.ServiceStructureBuilder;
import de.vw.exam.shared.common.someip.SomeIPParser;
import de.vw.exam.shared.common.someip.exammodel.ClientClassProto;
import de.vw.exam.shared.common.someip.exammodel.ServiceStructure;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilAuth;
import de.vw.exam.shared.ws1.types.FileTO;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Importer for arxml service files. The files are always imported together with all arxml files of the
 * same folder (see {@link ServiceIterable}). However, the imported service elements are stored in separate
 * Baselines for each of the included services.
 * Storage for imported service model elements:
 * <ul>
 *  <li>One model domain per service, identified by the service ID.</li>
 *  <li>For every service a baseline is published and used as picker.</li>
 *  <li>For all baselines of one import one common ModelConfiguration is created.</li>
 * </ul>
 *
 */
public class ServiceImportAssembler extends ElementTOAssembler {
	/**
	 * Session context shared with every helper this class creates: session id, the model, change,
	 * refactor and version APIs, and the logger.
	 */
	private final ApiSessionLogger asl = new ApiSessionLogger();
	/**
	 * Created once per assembler from asl and this instance, and handed to the domain helper and
	 * the element updater, so all of them share one element creator.
	 */
	private final ServiceXmPOManager pocreator;
	/**
	 * Replaced by each importServices call and read by runImport, findExistingServices and
	 * processServiceStructure; it is null until the first import starts.
	 */
	private ServiceImportSettings settings;
	private static final String BL_PREFIX = "SIV";
	private static final String BL_SEP    = "_";
	
	/**
	 * Builds the session context, gets its logger for this class, and creates pocreator only after
	 * asl is fully filled, because pocreator receives asl.
	 */
	public ServiceImportAssembler(final String sessionId, final HasRefactorModelAPI modelApi,
			final IVersionConfigAPI versionApi) {
		super(sessionId, modelApi);
		asl.setSessionId(sessionId);
		asl.setModelApi(modelApi.modelAPI());
		asl.setChangeModelApi(modelApi.changeModelAPI());
		asl.setRefactorModelApi(modelApi.refactorModelAPI());
		asl.setVersionConfApi(versionApi);
		ExamLogger logger = ExamLogger.getLogger(ServiceImportAssembler.class);
		asl.setLogger(logger);
		pocreator = new ServiceXmPOManager(asl, this);
	}
	
	/**
	 * Same as the other constructor, but logs to the given logger instead of creating one.
	 */
	public ServiceImportAssembler(final String sessionId, final HasRefactorModelAPI modelApi,
			final IVersionConfigAPI versionApi, ExamLogger logger) {
		super(sessionId, modelApi);
		asl.setSessionId(sessionId);
		asl.setModelApi(modelApi.modelAPI());
		asl.setChangeModelApi(modelApi.changeModelAPI());
		asl.setRefactorModelApi(modelApi.refactorModelAPI());
		asl.setVersionConfApi(versionApi);
		asl.setLogger(logger);
		pocreator = new ServiceXmPOManager(asl, this);
	}

	/**
	 * Import the services contained in a zipped file.
	 * @param adaptiveAutosar ZIP file with the arxml files
	 * @param settings import settings
	 * @param monitor progress monitor
	 */
	public void importServices(FileTO adaptiveAutosar, ServiceImportSettings settings, final IJobProgressMonitor monitor) {
		// 110 units: 5 for collecting existing services, 100 for the sub-monitor that covers all
		// parsing, and 5 for the ModelConfiguration.
		monitor.start(110);
		this.settings = settings;
		asl.getLogger().info(LogCode.DBG, "Start ServiceImport via BusmappingSessionFacade:" + this.settings);
		try {
			Thread.sleep(5000L);
		}
		catch (InterruptedException e) {
			// An interruption is only logged; the import continues normally.
			asl.getLogger().error(LogCode.DBG, e, "Error during call of sleep()");
		}
		ServiceIterable siter = ServiceIterable.getServiceIterable(adaptiveAutosar);
		runImport(siter, monitor);
		monitor.close();
	}
	
	/**
	 * Import the services contained in the arxml files of a folder.
	 * @param repoFolder folder that is searched recursively for arxml files
	 * @param settings import settings
	 */
	public void importServices(File repoFolder, ServiceImportSettings settings) {
		this.settings = settings;
		asl.getLogger().info(LogCode.DBG, "Start ServiceImport via ServiceImportAPI:" + this.settings);
		ServiceIterable siter = ServiceIterable.getServiceIterable(repoFolder);
		// Without a caller monitor, a NullProgressMonitor lets runImport report progress and check
		// for cancellation unchanged.
		runImport(siter, new NullProgressMonitor());
	}

	private void runImport(ServiceIterable siter, IJobProgressMonitor monitor) {
		monitor.checkCancel();
		monitor.beginTask("Collecting existing services");
		// Resolved once and reused for every new domain and for the ModelConfiguration, so all
		// imported services get the same reader group.
		XmAuthGroupPO reader = getUsersWithReadRight(settings.getReaderGroupId());
		ServiceDomainCollection services = findExistingServices(settings.getPackageId(), settings.isPackageUuid());
		monitor.worked(5);

		monitor.checkCancel();
		monitor.beginTask("Importing services");
		SubProgressMonitor subMonitor = SubProgressMonitor.create(monitor, 100);
		// Each folder group gets 100 units, so with 3 groups the sub-monitor runs to 300 and maps
		// them onto the 100 parent units.
		subMonitor.start(siter.getIterationCount()*100);
		parseServices(siter, services, reader, subMonitor);

		monitor.checkCancel();
		monitor.beginTask("Create ModelConfiguration");
		ServiceModelConfigHelper mcHelper = new ServiceModelConfigHelper(asl);
		// Uses the pickers gathered in services, both new baselines and ones that already existed,
		// so skipped services still end up in the configuration.
		mcHelper.createModelConfigForServiceImport(settings.getConfigName(), settings.getConfigGroupName(), services.getPickersForModelConfig(), reader);
		monitor.worked(5);
	}

	/**
	 * For major 1, minor 2 and suffix "R1" the result is "SIV_1_2_R1"; a null or empty suffix
	 * gives "SIV_1_2". This name is also the key used to detect an existing baseline.
	 */
	private static String getBaselineName(ClientClassProto cls, String suffix) {
		StringBuilder sb = new StringBuilder();
		sb.append(BL_PREFIX).append(BL_SEP).append(cls.getMajorVersion()).append(BL_SEP).append(cls.getMinorVersion());
		if (suffix != null && suffix.length() > 0)
			sb.append(BL_SEP).append(suffix);
		return sb.toString();
	}

	/**
	 * Falls back to the group named "library_developers" when no id is given or when the lookup by
	 * id returns no group.
	 */
	private XmAuthGroupPO getUsersWithReadRight(String readerGroupId) {
		XmAuthGroupPO reader = null;
		if (readerGroupId != null) {
			List<Integer> groupIds = new LinkedList<Integer>();
			groupIds.add(IdUtilAuth.asPO(readerGroupId));
			List<XmAuthGroupPO> groups = AuthModelHolder.getAuthModel().getAuthAccess()
					.findGroups(groupIds);
			if (groups.size() > 0) {
				reader = groups.get(0);
			}
			else {
				asl.getLogger().info(LogCode.DBG, "Unable to find user gorup with id" + readerGroupId + 
						". Service Import will assign read rights for UserGroup LibDevelopers instead.");
			}
		}
		if (reader == null)
			reader = AuthModelHolder.getAuthModel().getAuthAccess().getGroupByName("library_developers");
		return reader;
	}

	/**
	 * The package id is a UUID resolved through the model API, or a database id parsed directly. A
	 * null result is only logged, and the collection is still built with it.
	 */
	private ServiceDomainCollection findExistingServices(String packageId, boolean isUuid) {
		Long parentPackageId = null;
		if (isUuid)
			parentPackageId = modelAPI.findElementIdByUUID(packageId);
		else
			parentPackageId = IdUtil.asPO(packageId);
		if(IdUtil.isNull(parentPackageId))
			asl.getLogger().info(LogCode.DBG, "Unable to find database ID for "+packageId);
		// Looks up the database id for a fixed UUID constant through pocreator and passes it to
		// the collection together with the parent package.
		Long serviceTagId = pocreator.getIdForUUIDConst("d93db03e-846f-4e56-8b18-31761e2d8911");
		ServiceDomainCollection services = new ServiceDomainCollection(asl, parentPackageId, serviceTagId);
		services.collectAllModelDomains();
		return services;
	}

	/**
	 * Each parser covers one folder group. A null parser means its ZIP content could not be read;
	 * it still counts its full 100 units so that progress stays aligned.
	 */
	private void parseServices(ServiceIterable siter, ServiceDomainCollection services, XmAuthGroupPO reader,
			final IJobProgressMonitor subMonitor) {
		for (SomeIPParser parser : siter) {
			subMonitor.checkCancel();
			if (parser == null) {
				subMonitor.worked(100);
				continue;
			}
			List<ServiceStructureBuilder> serviceBuilders = parser.createServiceStructures();
			SubProgressMonitor subsubMonitor = SubProgressMonitor.create(subMonitor, 100);
			// One unit per service built from this group, so every service takes an equal share of
			// the group's 100 units.
			subsubMonitor.start(serviceBuilders.size());
			for (ServiceStructureBuilder builder : serviceBuilders) {
				subsubMonitor.checkCancel();
				processServiceStructure(builder, services, reader, subsubMonitor);
				subsubMonitor.worked(1);
			}
		}
	}

	/**
	 * Finds or creates the service's domain and registers it in services, so a later service with
	 * the same id in this run reuses it. If the versioned baseline already exists, its picker is
	 * recorded and elements are not touched. Otherwise the elements are updated and a new baseline
	 * is published.
	 */
	private void processServiceStructure(ServiceStructureBuilder builder, ServiceDomainCollection services,
			XmAuthGroupPO reader, final IJobProgressMonitor monitor) {
		ServiceStructure serviceProtoElems = builder.buildStructure();
		ClientClassProto serviceCls = serviceProtoElems.getClientClass();
		monitor.beginTask("Import Service " + serviceCls.getName());

		Long domainId = services.getDomainForService(serviceCls.getServiceId());
		if (domainId == null){
			ServiceModelDomainHelper domainHelper = new ServiceModelDomainHelper(asl, pocreator);
			domainId = domainHelper.createModelDomainForService(serviceCls, services.getRootPackageId(), reader, settings.isUpdateCurrentMC());
			services.addDomainForService(serviceCls.getServiceId(), domainId);
		}
		else {
			asl.getLogger().info(LogCode.DBG, "Found existing ModelDomain with Id " + domainId + " for service " + serviceCls.getName());
		}
		String baselineName = getBaselineName(serviceCls, settings.getBaselineSuffix());
		Long pickerId = services.getPickerForService(domainId, baselineName);
		if (pickerId != null){
			asl.getLogger().info(LogCode.DBG, "Baseline " + baselineName + " for Domain " + domainId +
					" already exists, skip import of service " + serviceCls.getName());
			services.addPickerForService(domainId, pickerId);
			return;
		}

		ServiceElementUpdater seu = new ServiceElementUpdater(asl, pocreator);
		seu.updateServiceElements(serviceProtoElems, domainId);

		ServiceBaselineHelper baselineHelper = new ServiceBaselineHelper(asl);
		long newBaselineId = baselineHelper.publishAndBaselineService(domainId, baselineName);
		services.addPickerForService(domainId, newBaselineId);
	}

}
