/*
 * Serves model browsing and transfer requests as a stateless EJB. Most public operations first
 * check functional rights, then read elements through the model API and turn them into transfer
 * objects. Stereotype, script, group and test-suite lookups answer synchronously and check or
 * filter elements against the authorization model. Import and export register an ExamJob, fetch
 * this bean's business-object proxy from the SessionContext and call an @Asynchronous overload
 * through it, so the caller gets the job id at once. The async side hands results and errors to
 * the IJobProgressMonitor and queues its temp file for deletion.
 */
package de.vw.exam.server.bcf.modelling.modul.model;

import de.vw.exam.server.api.view.ModelConfigurationLocal;
import de.vw.exam.server.api.view.ModelLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.base.BaseBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bcf.modelling.util.StereotypeUtil;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.IImportModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.ImportOptions;
import de.vw.exam.server.bo.modelling.modelapi.api.job.ExamJob;
import de.vw.exam.server.bo.modelling.modelapi.api.job.JobProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ImportModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.bo.modelling.modelexporter.ModelExporter;
import de.vw.exam.server.common.modelling.jobhandling.ExamJobHandler;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.classification.XmStereotypePO;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.so.icon.IconDataSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.annotation.ExamExcludeClassInterceptors;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.server.shared.common.log.SyslogCode;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.common.util.TempFileUtil;
import de.vw.exam.shared.common.util.datatypes.InputStreamDataSource;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.ScriptTO;
import de.vw.exam.shared.ws1.base.TestSuiteTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.StereotypeBrowserTO;
import de.vw.exam.shared.ws1.groovy.GSScriptGroupTO;
import de.vw.exam.shared.ws1.groovy.GroovyMeta;
import de.vw.exam.shared.ws1.model.ExportOptionsTO;
import de.vw.exam.shared.ws1.model.ImportOptionsTO;
import de.vw.exam.shared.ws1.model.ModelMeta;
import de.vw.exam.shared.ws1.model.RTPackageBrowserTO;
import de.vw.exam.shared.ws1.properties.UserTagDefinitionsCTO;
import de.vw.exam.shared.ws1.types.FileTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;
import de.vw.exam.shared.ws1.types.StereotypeViewDataTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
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
 * Facade for Modelservices
 */
@Stateless
@Local(ModelLocal.class)
@LocalBean
@DeclareRoles({"AxisWS"})
@RolesAllowed({"AxisWS"})
@ExamInterceptors({CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class, LogActivityInterceptor.class})
public class ModelSessionFacade extends BaseBCF implements ModelLocal {
    // Injected import service, reached only through importModelAPI(), which fails fast with
    // requireNonNull when injection did not happen.
    @EJB
    private ImportModelAPILocal                 importModelAPILocal;
    // Exposes the injected import bean as IImportModelAPI; the async import calls it through this
    // accessor.
    protected IImportModelAPI importModelAPI() {
        return  Checks.requireNonNull(importModelAPILocal);
    }

    // Model configuration service, passed on to RTManager in getDomainsAndPickers together with
    // vcAPI.
    @EJB
    private ModelConfigurationLocal             mConfigAPI;

	// Version configuration service; in this class it is used only by getDomainsAndPickers.
	@EJB
	private VersionConfigAPILocal               vcAPI;

	// Container context used to get this bean's business-object proxy, so calls to the
	// @Asynchronous overloads pass through the container instead of running in the caller's
	// thread.
	@Resource
	private SessionContext                      sessionContext;

	// Job registry: addJob yields the id returned to clients, and each JobProgressMonitor is bound
	// to that id and this handler.
	@EJB
	private ExamJobHandler                      jobHandler;

	// Both accessors fail fast via requireNonNull instead of letting a missing injection surface
	// later as a NullPointerException at the point of use.
	protected SessionContext sessionContext() {
        return Checks.requireNonNull(sessionContext);
	}

    protected ExamJobHandler jobHandler() {
        return Checks.requireNonNull(jobHandler);
    }

    // Builds display data (colors, font, icon) for stereotypes. With a non-empty id list it loads
    // exactly those ids and runs checkVisible on them; with null or an empty list it loads every
    // stereotype but keeps only versioned ones.
    @Override
    public List<StereotypeViewDataTO> getStereotypeViewData(final String sessionId, final List<String> stereotypeId) {
        FunctionalRightsChecker.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);
        Set<Long> invisible = new HashSet<>();
        List<XmStereotypePO> stereoTypes = new ArrayList<>();
        // Explicit ids: `invisible` stays empty in this branch, so the loop below filters nothing
        // and access to the requested ids is decided by checkVisible alone.
        if (stereotypeId != null && !stereotypeId.isEmpty()) {
            Map<Long, IElement> sts = modelAPI().getElementsById(IdUtil.xmlAsPOList0(stereotypeId), ElementKind.STEREOTYPE, true);
            for (IElement element : sts.values()) {
                // The hasVersion filter of the other branch is not applied here.
                stereoTypes.add((XmStereotypePO) element.getDetail());
            }
            AuthModelHolder.getAuthModel().checkVisible(sts.keySet());
        }
        else {
            List<IElement> sts = modelAPI().findElementsByKind(ElementKind.STEREOTYPE , true);
            for (IElement element : sts) {
                if(element.hasVersion()) {
                    stereoTypes.add((XmStereotypePO) element.getDetail());
                }
            }
            Set<Long> stIds = IdUtilElement.asPOSet0(sts);
            // The set returned by isVisible is used as the set of ids to skip in the loop below.
            invisible = AuthModelHolder.getAuthModel().isVisible(stIds);
        }

        List<StereotypeViewDataTO> result = new ArrayList<StereotypeViewDataTO>();
        for (XmStereotypePO stereoType : stereoTypes) {
            // Example: if stereotypes 5 and 7 are loaded and the returned set holds 7, only 5
            // produces a StereotypeViewDataTO.
            Long id = IdUtilPO.asPO(stereoType);
            if (invisible.contains(id)) {
                continue;
            }
            // Each kept stereotype yields one TO with its id in XML form and six display
            // attributes copied from its IconDataSO.
            StereotypeViewDataTO data = TypesMeta.FACTORY.createStereotypeViewDataTO();
            data.setStereotypeId(IdUtil.asXML(id));
            // The icon data getter receives a full-name fetcher built from the model API and the
            // id, plus the stereotype itself.
            IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI(), id);
            IconDataSO iconDataSO = SOGetterSetter.getIconDataSO(fullName, stereoType);

            data.setBgColor(iconDataSO.getBgColor());
            data.setFgColor(iconDataSO.getFgColor());
            data.setFontName(iconDataSO.getFontName());
            data.setFontSize(iconDataSO.getFontSize());
            data.setFontStyle(iconDataSO.getFontStyle());
            data.setIconData(iconDataSO.getIconData());
            result.add(data);
        }
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * de.vw.exam.server.api.view.ModelLocal#getStereotypesApplicableFor(java
     * .lang.String, de.vw.exam.shared.ws1.basetypes.ElementKind)
     */
    @Override
    public List<StereotypeBrowserTO> getStereotypesApplicableFor(final String sessionId, final ElementKind rawElementKind) {
        // Lists the versioned stereotypes that StereotypeUtil deems applicable to the given
        // element kind; a null kind is treated as PACKAGE, so calling with null yields the
        // stereotypes applicable to packages.
        FunctionalRightsChecker.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);
        // null - checks
        ElementKind elementKind = (rawElementKind == null) ? ElementKind.PACKAGE : rawElementKind;

        BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(sessionId, getHasModelAPI());
        List<BrowserElementTO> tos = new ArrayList<BrowserElementTO>();

        List<IElement> stereotypes = modelAPI().findElementsByKind(ElementKind.STEREOTYPE, true);
        for (IElement stereotype : stereotypes) {
            if(stereotype.hasVersion()) {
                XmStereotypePO stereotypeDetail = (XmStereotypePO) stereotype.getDetail();
                if (StereotypeUtil.isApplicable(elementKind, stereotypeDetail)) {
                    // Only stereotypes passing both the version and the applicability check are
                    // assembled, so the result may be empty.
                    tos.add(assembler.assembleBrowserElementTOFromElement(stereotype));
                }
            }
        }

        List<StereotypeBrowserTO> rval = new ArrayList<StereotypeBrowserTO>(tos.size());
        for (BrowserElementTO to : tos) {
            // The cast relies on the assembler producing a StereotypeBrowserTO for stereotype
            // elements; any other BrowserElementTO subtype would fail here with a
            // ClassCastException.
            rval.add((StereotypeBrowserTO) to);
        }
        return rval;
    }

    // Requires CREATE_TEST_CASE and delegates entirely to TagDefAssembler for the test-case tag
    // definitions.
    @Override
    public UserTagDefinitionsCTO getTestCaseTagDefinitions(final String sessionId) {
        FunctionalRightsChecker.checkRights(FunctionalRight.CREATE_TEST_CASE);
        TagDefAssembler assembler = new TagDefAssembler(sessionId, getHasModelAPI());
        return assembler.assembleTestCaseTagDefinitions();
    }

    // Groups the versioned, visible scripts applicable to elementType by their script group name,
    // producing one GSScriptGroupTO per group that has at least one matching script.
    @Override
    public List<GSScriptGroupTO> getApplicableScripts(final String sessionId, final ElementKind elementType) {
        FunctionalRightsChecker.checkRights(FunctionalRight.EXECUTE_GROOVY_SCRIPT);
        Map<String, List<IElement>> groupToAttachments = new HashMap<>();
        ElementTOAssembler assembler = new ElementTOAssembler(sessionId, getHasModelAPI());
        Map<Long, IElement> scripts = modelAPI().findAllScripts(true /*versioned*/);
        // Visibility is collected for all script ids before the loop, ahead of the per-script
        // assembler.isVisible call.
        AuthModelHolder.getAuthModel().collectVisibilities(scripts.keySet(), scripts);
        for (IElement script : scripts.values()) {
            if (assembler.isVisible(script) && script.hasVersionDetail()) {
                XmAttachmentPO attachmentPO = (XmAttachmentPO) script.getDetail();
                // A script is skipped unless its applicableTo list contains the requested kind.
                if (attachmentPO.getApplicableTo().contains(elementType)) {
                    // A null script group is replaced via StringUtil.nonNull so such scripts still
                    // share one map key.
                    String scriptGroup = StringUtil.nonNull(attachmentPO.getScriptGroup());
                    // Fetches the list kept for this group in the map and appends the script to
                    // it.
                    List<IElement> attachmentList = CollectionUtil.getList(groupToAttachments, scriptGroup, 0);
                    attachmentList.add(script);
                }
            }
        }
        List<GSScriptGroupTO> result = new ArrayList<>();
        // Groups come out in HashMap iteration order, which is unspecified; scripts within a group
        // keep the order in which scripts.values() yielded them.
        for (Map.Entry<String, List<IElement>> entry : groupToAttachments.entrySet()) {
            GSScriptGroupTO scriptGroupTO = GroovyMeta.FACTORY.createGSScriptGroupTO();
            scriptGroupTO.setName(entry.getKey());

            for (IElement script : entry.getValue()) {
                ScriptTO scriptTO = BaseMeta.FACTORY.createScriptTO();
                assembler.fillElementTO(scriptTO, ElementKind.SCRIPT, script);
                // The attachment's file type is copied onto each ScriptTO in addition to the
                // common element fields.
                scriptTO.setFileType(((XmAttachmentPO) script.getDetail()).getFileType());
                scriptGroupTO.getScripts().add(scriptTO);
            }

            result.add(scriptGroupTO);
        }
        return result;
    }

    // Returns the model API's interface group names unchanged after the NAVIGATE_IN_BROWSER check.
    @Override
    public List<String> getInterfaceGroups(final String sessionId) {
        FunctionalRightsChecker.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);
        return modelAPI().findInterfaceGroups();
    }

    // Same pattern as getInterfaceGroups, for script group names.
    @Override
    public List<String> getScriptGroups(final String sessionId) {
        FunctionalRightsChecker.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);
        return modelAPI().findScriptGroups();
    }

    // Returns the special basic test suite as a TestSuiteTO, or null when IdUtil.isNull reports no
    // such id in the model.
    @Override
    public TestSuiteTO getBasicTestSuite(final String sessionId) {
        FunctionalRightsChecker.checkRights(FunctionalRight.CREATE_TEST_SUITE);
        ElementTOAssembler assembler = new ElementTOAssembler(sessionId, getHasModelAPI());
        TestSuiteTO resultTO = BaseMeta.FACTORY.createTestSuiteTO();
        Long id = SpecialElementIdGetter.getBasicTestSuiteId(modelAPI());

        if (IdUtil.isNull(id)) {
            return null;
        }
        // Visibility is checked before the element is loaded; the load passes false as its last
        // flag, unlike the stereotype and script lookups, which pass true.
        AuthModelHolder.getAuthModel().checkVisible(Collections.singleton(id));
        IElement basicTestSuite = modelAPI().getElementById(id, ElementKind.TEST_SUITE, false);
        assembler.fillElementTO(resultTO, ElementKind.TEST_SUITE, basicTestSuite);
        return resultTO;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @ExamExcludeClassInterceptors
    @ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class,SessionInterceptor.class  })
    public int importModel(final String sessionId, final ImportOptionsTO options, final FileTO file) {
        // Copies the uploaded file to a temp file, registers an "Import Model" job and starts the
        // import asynchronously, returning the job id. A missing FileTO or one without content is
        // rejected with IllegalParameterException before anything is written. Class interceptors
        // are excluded, so LogActivityInterceptor does not run here.
        FunctionalRightsChecker.checkRights(FunctionalRight.IMPORT_MODEL);
        DataHandler fileContent = (file == null) ? null : file.getFileContent();
        if (fileContent == null) {
            throw new IllegalParameterException(RejectedOperation.IMPORT_MODEL, "FileTO is missing");
        }
        // store xml in file
        File tempFile = null;
        try {
            // The content goes to a file because the async overload takes a File rather than the
            // upload.
            tempFile = TempFileUtil.getTempFile();
            try(OutputStream os = new FileOutputStream(tempFile)) {
                try(InputStream is = fileContent.getInputStream()) {
                    // Copies in 64 KiB chunks (0x10000 bytes); read returns -1 at end of stream,
                    // which ends the loop, and only n bytes are written per read, so a short last
                    // chunk is handled.
                    byte[] buffer = new byte[0x10000];
                    int n = is.read(buffer);
                    while (n > -1) {
                        os.write(buffer, 0, n);
                        n = is.read(buffer);
                    }
                }
            }
        } catch (Exception e) {
            // On a copy failure the partly written temp file is queued for deletion before the
            // error is raised, and no job is created.
            TempFileUtil.setFileToDelete(tempFile); // for later deletion
            throw new ServerInternalErrorException("Error processing import file: " + e.getMessage(), null, e);
        }
        ExamJob job = new ExamJob("Import Model");
        int jobId = this.jobHandler().addJob(job);
        IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler());
        // Calling importModel directly on this would bypass the container and run synchronously;
        // going through the business-object proxy lets @Asynchronous take effect, so this method
        // returns at once.
        ModelSessionFacade bo = sessionContext().getBusinessObject(ModelSessionFacade.class);
        bo.importModel(sessionId, options, tempFile, mon);
        return jobId;
    }

    /**
     * Asynchronously call service for model import.
     *
     * {@inheritDoc}
     */
    @Override
    @Asynchronous
    @ExamExcludeClassInterceptors
    @ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class,SessionInterceptor.class, NotifyGeneratorInterceptor.class })
    public void importModel(final String sessionId, final ImportOptionsTO options, final File file, final IJobProgressMonitor monitor) {
        // Runs the import on a container thread; the try-with-resources closes the monitor when
        // the work ends, whether it succeeded, failed or was canceled.
        try(IJobProgressMonitor m = monitor) {
            try {
                // Null options fall back to a default ImportOptions; otherwise four client flags
                // are copied and the fifth argument is always false.
                ExamLogger.syslogInfo(SyslogCode.IMPORT_MODEL, "Starting Modelimport with file %s", file.getName());
                // Eingaben aufbereiten
                ImportOptions opt = (options == null) ? new ImportOptions() :
                    new ImportOptions(options.isMayDelete(),
                            options.isMayExtendConfig(),
                            options.isDontAskIfModelDomainMissing(),
                            options.isImportInLatest(),
                            false);
                // do the work
                importModelAPI().importModel(sessionId, file, opt, monitor);
            } catch (RuntimeException importFailure) {
                // processException may throw, and the catches sort its outcome: a
                // ServerFaultException becomes the job's error on the monitor, a
                // JobCanceledException is only logged, and any other runtime exception is wrapped
                // in ServerInternalErrorException for the monitor.
                try {
                    processException(importFailure);
                } catch (ServerFaultException se) {
                    monitor.close(se);
                } catch (JobCanceledException ce) {
                    ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
                } catch (RuntimeException re) {
                    monitor.close(new ServerInternalErrorException(re.getMessage(),  null, re));
                }
            } finally {
                // The temp file written by the synchronous entry is queued for deletion whether
                // the import succeeded or not.
                TempFileUtil.setFileToDelete(file);
            }
        }
    }

    @Override
    @ExamExcludeClassInterceptors
    @ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class,SessionInterceptor.class  })
    public int exportModel(final String sessionId, final List<String> startPoints, final ExportOptionsTO options) {
        // Exports the model from the given start points as a job and returns its id; no picker ids
        // or prefix are passed, so the async step uses its defaults for those.
        FunctionalRightsChecker.checkRights(FunctionalRight.EXPORT_MODEL);

        ExamJob job = new ExamJob("Export Model");
        int jobId = this.jobHandler().addJob(job);
        IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler());
        ModelSessionFacade bo = sessionContext().getBusinessObject(ModelSessionFacade.class);
        bo.exportModel(sessionId, startPoints, null, null, options, mon);
        return jobId;
    }

    @Override
    @ExamExcludeClassInterceptors
    @ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class,SessionInterceptor.class  })
    public int exportVersionPickers(final String sessionId, final List<String> pickerIds, final String tmpModelConfigPrefix, final ExportOptionsTO options) {
        // Same job flow as exportModel, but exports the given version pickers with the caller's
        // temp model-config prefix and no start points.
        FunctionalRightsChecker.checkRights(FunctionalRight.EXPORT_MODEL);
        ExamJob job = new ExamJob("Export Model");
        int jobId = this.jobHandler().addJob(job);
        IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler());
        ModelSessionFacade bo = sessionContext().getBusinessObject(ModelSessionFacade.class);
        bo.exportModel(sessionId, null, pickerIds, tmpModelConfigPrefix, options, mon);
        return jobId;
    }

    /** Does the actual work: Create a ModelExport into a temp file and transfer to the client.
     * @param sessionId
     * @param startPoints
     * @param pickerIds
     * @param prefix
     * @param options
     * @param monitor
     * */
    @Asynchronous
    @Override
    public void exportModel(final String sessionId, final List<String> startPoints, final List<String> pickerIds, final String prefix,
            final ExportOptionsTO options, final IJobProgressMonitor monitor) {
        // Normalises inputs first: a null or empty prefix becomes "ServiceRemoteTransfer", null
        // options a fresh ExportOptionsTO and null id lists empty lists, so the private worker
        // never sees null; the monitor is closed after the worker returns.
        try(IJobProgressMonitor m = monitor) {
            String effPrefix = StringUtil.isEmpty(prefix) ? "ServiceRemoteTransfer" : prefix;
            ExportOptionsTO effectiveOptions = (options == null) ? ModelMeta.FACTORY.createExportOptionsTO() : options;
            List<String> effectiveStartPoints = (startPoints == null) ? Collections.EMPTY_LIST : startPoints;
            List<String> effectivePickerIds = (pickerIds == null) ? Collections.EMPTY_LIST : pickerIds;
            exportModel(effectiveStartPoints, effectivePickerIds, effPrefix, effectiveOptions, monitor);
        }
    }

    // Do the work.
    private void exportModel(final List<String> startPoints, final List<String> pickerIds, final String tmpModelConfigPrefix,
            final ExportOptionsTO options, final IJobProgressMonitor monitor) {
        // Builds a ModelExporter from the model API and the caller's authorization access, writes
        // the export to a temp file and hands it to returnFile, which completes the job; error
        // handling mirrors the async import.
        File tempFile = null;
        try {
            AuthAccess authAccess = AuthModelHolder.getAuthAccess();

            // setOptions returns the exporter, so creation and configuration chain into one
            // expression.
            ModelExporter exp = new ModelExporter(modelAPI(), authAccess, authAccess.getParentHierarchy(),  monitor)
                .setOptions(options);

            tempFile = exp.export(startPoints, pickerIds, tmpModelConfigPrefix);

            FileTO result = TypesMeta.FACTORY.createFileTO();
            returnFile(tempFile, result, monitor);
        } catch (RuntimeException e) {
            try {
                processException(e);
            } catch (ServerFaultException se) {
                monitor.close(se);
            } catch (JobCanceledException ce) {
                ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
            } catch (RuntimeException re) {
                monitor.close(new ServerInternalErrorException(re.getMessage(),  null, re));
            }
        } finally {
            // tempFile is still null if export failed before returning a file; otherwise the
            // exported file is queued for deletion after the result was handed to the monitor.
            TempFileUtil.setFileToDelete(tempFile);
        }
    }

    // Wraps the exported file in a DataHandler over a FileInputStream and completes the job by
    // closing the monitor with the FileTO; a missing file surfaces as
    // ServerInternalErrorException.
    private static void returnFile(final File tempFile, final FileTO result, final IJobProgressMonitor monitor) {
        try {
            InputStreamDataSource dataSource = new InputStreamDataSource(new FileInputStream(tempFile));
            DataHandler dh = new DataHandler(dataSource);
            result.setFileContent(dh);
            monitor.close(result);
        } catch (FileNotFoundException e) {
            String msg = "Exported file should have been created but was not";
            throw new ServerInternalErrorException(msg, null, e);
        }
    }

    /**
     * Collects existing domains and version config pickers within given parent package.
     *
     * @param sessionId
     * @param parentPackageUUID parent package
     * @return list of RTPackageBrowserTOs
     */
    @Override
    public List<RTPackageBrowserTO> getDomainsAndPickers(final String sessionId, final String parentPackageUUID) {
        // Needs both EXPORT_MODEL and OPEN_MODEL_CONFIGURATION, checked one after the other with
        // EXPORT_MODEL first.
        FunctionalRightsChecker.checkRights(FunctionalRight.EXPORT_MODEL);
        FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_MODEL_CONFIGURATION);
        // Loads the package by UUID; it must not belong to a model domain (non-null domain id),
        // else a ServerInternalErrorException carrying the package name is thrown.
        IElement parentPackage = modelAPI.findElementByUUID(parentPackageUUID, ElementKind.PACKAGE.getSingleton(), false);
        if (parentPackage.getDomainId() != null) {
            throw new ServerInternalErrorException("Package has to be outside of any ModelDomain.", parentPackage.getName(), null);
        }
        // The search itself is delegated to RTManager with the model API and both configuration
        // services.
        return RTManager.getDomainsAndPickers(sessionId, modelAPI, mConfigAPI, vcAPI, parentPackage);
    }
}
