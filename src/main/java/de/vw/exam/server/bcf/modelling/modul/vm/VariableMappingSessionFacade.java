package de.vw.exam.server.bcf.modelling.modul.vm;

import de.vw.exam.server.api.view.VariableMappingLocal;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.base.BaseChangeModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.modul.vm.imp.VarMappingImportPersister;
import de.vw.exam.server.bcf.modelling.modul.vm.imp.VarMappingImporter;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.job.ExamJob;
import de.vw.exam.server.bo.modelling.modelapi.api.job.JobProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.common.modelling.jobhandling.ExamJobHandler;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.shared.common.util.TempFileUtil;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.types.ElementVersionIdTO;
import de.vw.exam.shared.ws1.types.FileTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;
import de.vw.exam.shared.ws1.varmapping.VMImportTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingClassesCTO;
import de.vw.exam.shared.ws1.varmapping.VMVariableMappingCTO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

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
 * Facade for the VariableMappingLocal API. Implemented as a stateless session bean. The methods of the class are
 * secured via annotations.
 */
@Stateless
@Local({ VariableMappingLocal.class })
@LocalBean
@DeclareRoles("AxisWS")
@RolesAllowed("AxisWS")
@ExamInterceptors({CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class})
public class VariableMappingSessionFacade extends BaseChangeModelBCF implements VariableMappingLocal {

    // Used to get this bean's own business proxy. Calling the @Asynchronous overloads through
    // "this" would bypass the container and run them synchronously in the caller's thread.
    @Resource
    private SessionContext sessionContext;
    @EJB
    private ExamJobHandler jobHandler;
    @EJB(lookup = "java:global/exam/VersionConfigAPILocal")
    private VersionConfigAPILocal vcAPI;

    /**
     * Load a list of XmElements (VarGroups and VarMappings) for editing purpose. For each entity a locking has to be
     * performed as well as preparing a current EntityVersion for editing.
     * 
     * @param sessionId
     *            id of the session the current call belongs to
     * @param toIds
     *            list of ElementVersionIdTO for the entities to load and lock. So for example retrieved via a search
     *            request to the search service
     * @return a list of RefContextTOs holding all TOs for the used value, like VarGroup and Mappings
     */
    @ExamInterceptors(LogActivityInterceptor.class)
    public List<RefContextTO> load(String sessionId, List<ElementVersionIdTO> toIds) {
        // The rights check runs before any element is assembled. Opening only requires
        // OPEN_VARIABLE_MAPPING.
        FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_VARIABLE_MAPPING);

        VarMappingRefContextTOAssembler assembler = new VarMappingRefContextTOAssembler(sessionId, getHasModelAPI(),
                vcAPI);
        List<RefContextTO> s = assembler.assemble(toIds);
        // The read-only marking is tied to EDIT_VARIABLE_MAPPING, a right separate from the OPEN
        // right checked above.
        LockedObjectTOAssembler.setReadOnly(FunctionalRight.EDIT_VARIABLE_MAPPING, s);
        return s;
    }

    /**
     * Save changes made in a VariableMapping. The changes and the elements are identified with the corresponding UUIDs.
     * For each element a LockedObjectTO holding information about the saved version is returned. As the VariableMapping
     * model does not provide enough information for creating VarGroups based on Mappings (orderin, etc.) structures
     * holding the used mapping classes model are provided for the new Mappings.
     * 
     * @param sessionId
     *            id of the session the current call belongs to
     * @param variableMapping
     *            list of VMVariableMappingCTOs identified by their UUIDs that represent the changes to apply on the
     *            VariableMappings
     * @return a list of LockedObjectTOs holding the information of the locked and saved elements
     */
    @ExamInterceptors({LogActivityInterceptor.class, NotifyGeneratorInterceptor.class})
    public List<LockedObjectTO> save(String sessionId, List<VMVariableMappingCTO> variableMapping) {
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_VARIABLE_MAPPING);

        SaveVariableMappingSO assembler = new SaveVariableMappingSO(sessionId, getHasModelAPI());
        return assembler.saveSOs(variableMapping);
    }

    /**
     * Load a list of MappingClass definitions, identified by the UUIDs. Holds all definitions as VMMappingClassesCTOs.
     * 
     * @param sessionId
     *            id of the session the current call belongs to
     * @param mappingClass
     *            list of UUIDs for the mapping classes to load
     * @return the list of loaded mapping class definitions
     */
    @ExamInterceptors(LogActivityInterceptor.class)
    public List<VMMappingClassesCTO> getMappingClass(String sessionId, List<String> mappingClass) {
        // Loading mapping classes requires the EDIT right, not the OPEN right used by load.
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_VARIABLE_MAPPING);

        VarMappingVMMappingClassTOAssembler assembler = new VarMappingVMMappingClassTOAssembler(sessionId,
                getHasModelAPI());
        return assembler.assemble(mappingClass);
    }

    /**
     * Analyze the provided import file and generate a list of corresponding import tasks to process in a subsequent
     * call.
     * 
     * @param sessionId
     *            id of the session the current call belongs to
     * @param varmappingId
     *            id (UUID) of the VarMapping the import is applied on
     * @param importFile
     *            file to import
     * @return job Id to use for retrieving the result of the creation process via the JobProgressHandler
     */
    @Override
    public int createImportTasks(String sessionId, String varmappingId, FileTO importFile) {
        FunctionalRightsChecker.checkRights(FunctionalRight.IMPORT_EXPORT_VARIABLE_MAPPING);
        // Declared outside the try so the catch can schedule a partially written file for
        // deletion. It is still null there if getTempFile itself failed.
        File tempFile = null;
        try {
            tempFile = TempFileUtil.getTempFile();
            // try-with-resources closes both streams before the file is handed to the asynchronous
            // job, so the job never reads a half-flushed file.
            try (
                    OutputStream os = new FileOutputStream(tempFile);
                    InputStream is = importFile.getFileContent().getInputStream();) {
                int n;
                // Copies in 64 KiB chunks. read returns -1 only at end of stream, so the "> -1"
                // test also keeps looping on a zero-byte read.
                byte[] buffer = new byte[65536];
                while ((n = is.read(buffer)) > -1) {
                    os.write(buffer, 0, n);
                }
            }
        } catch (Exception e) {
            // On this path the asynchronous overload, which normally releases the file, is never
            // called, so the file is released here.
            TempFileUtil.setFileToDelete(tempFile);
            throw new ServerInternalErrorException("Error processing import file: " + e.getMessage(), null, e);
        }

        ExamJob job = new ExamJob("Import VariableMapping - Create Tasks");
        // The job is registered before the asynchronous work starts, so the returned id can be
        // polled at once.
        int jobId = jobHandler.addJob(job);
        // The monitor is passed to the asynchronous overload, which closes it. The call goes
        // through the business proxy and returns without waiting, so the caller only gets the job
        // id.
        IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler);

        ((VariableMappingSessionFacade) sessionContext.getBusinessObject(VariableMappingSessionFacade.class))
        .createImportTasks(sessionId, varmappingId, tempFile, mon);

        return jobId;
    }

    /**
     * Analyze the provided import file and generate a list of corresponding import tasks using the given job monitor
     * and file.
     * 
     * @param sessionId
     *            id of the session the current call belongs to
     * @param varmappingId
     *            id (UUID) of the VarMapping the import is applied on
     * @param importFile
     *            file to import
     * @param monitor
     *            {@link IJobProgressMonitor} for the job
     */
    @Asynchronous
    @ExamInterceptors(LogActivityInterceptor.class)
    public void createImportTasks(String sessionId, String varmappingId, File importFile, IJobProgressMonitor monitor) {
        // m and monitor are the same object, and try-with-resources closes it on every path. The
        // explicit close(result) or close(exception) calls only set the job outcome before that.
        try (IJobProgressMonitor m = monitor) {
            try {
                VarMappingImporter imp = new VarMappingImporter(sessionId, getHasModelAPI());
                RefContextTO result = imp.createImportStructure(varmappingId, importFile, m);
                m.close(result);
            } catch (RuntimeException ex) {
                try {
                    // Whatever processException throws decides the job outcome. A
                    // ServerFaultException is reported to the job as is. Cancellation is only
                    // logged. Any other RuntimeException is wrapped in a
                    // ServerInternalErrorException.
                    processException(ex);
                } catch (ServerFaultException e) {
                    monitor.close(e);
                } catch (JobCanceledException e) {
                    // Cancellation is not reported as a fault; the job ends through the outer
                    // try-with-resources close.
                    ExamLogger.getLogger(this.getClass()).info(LogCode.JOB_CANCELED, e.getMessage(), e);
                } catch (RuntimeException e) {
                    monitor.close(new ServerInternalErrorException(e.getMessage(), null, e));
                }
            } finally {
                // This method owns the temp file written by createImportTasks(FileTO), so the file
                // is released whether analysis succeeded, failed or was canceled.
                TempFileUtil.setFileToDelete(importFile);
            }
        }
    }

    /**
     * Apply the provided import tasks to the given VarMapping.
     * 
     * @param sessionId
     *            id of the session the current call belongs to
     * @param varmappingId
     *            id (UUID) of the VarMapping the import is applied on
     * @param tasks
     *            list of editable import tasks holding user decisions
     * @return job Id to use for retrieving the result of the creation process via the JobProgressHandler
     */
    @Override
    public int importVariableMapping(String sessionId, String varmappingId, List<VMImportTaskTO> tasks) {
        // NotifyGeneratorInterceptor sits on the asynchronous overload, so it applies where the
        // changes are actually saved, not here.
        FunctionalRightsChecker.checkRights(FunctionalRight.IMPORT_EXPORT_VARIABLE_MAPPING);
        ExamJob job = new ExamJob("Import VariableMapping - Perform Changes");
        int jobId = jobHandler.addJob(job);
        IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler);

        ((VariableMappingSessionFacade) sessionContext.getBusinessObject(VariableMappingSessionFacade.class))
        .importVariableMapping(sessionId, varmappingId, tasks, mon);

        return jobId;
    }

    /**
     * Apply the provided import tasks to the given VarMapping using the provided job monitor.
     * 
     * @param sessionId
     *            id of the session the current call belongs to
     * @param varmappingId
     *            id (UUID) of the VarMapping the import is applied on
     * @param tasks
     *            list of editable import tasks holding user decisions
     * @param monitor
     *            {@link IJobProgressMonitor} for the job
     */
    @Asynchronous
    @ExamInterceptors({LogActivityInterceptor.class, NotifyGeneratorInterceptor.class})
    public void importVariableMapping(String sessionId, String varmappingId, List<VMImportTaskTO> tasks,
            IJobProgressMonitor monitor) {
        // Unlike task creation and export, the success path passes no result to the monitor; only
        // the implicit close of the try-with-resources ends the job.
        try (IJobProgressMonitor m = monitor) {
            try {
                VarMappingImportPersister per = new VarMappingImportPersister(sessionId, modelAPI);
                SaveContext ctx = per.executeTasks(tasks, varmappingId, m);
                // The tasks only fill ctx; the model is written in the single save call below.
                // That call is reported as its own task on the monitor.
                m.beginTask("Persisting changes");
                changeModelAPI.save(sessionId, ctx);
            } catch (RuntimeException ex) {
                try {
                    processException(ex);
                } catch (ServerFaultException e) {
                    monitor.close(e);
                } catch (JobCanceledException e) {
                    ExamLogger.getLogger(this.getClass()).info(LogCode.JOB_CANCELED, e.getMessage(), e);
                } catch (RuntimeException e) {
                    monitor.close(new ServerInternalErrorException(e.getMessage(), null, e));
                }

            }
        }
    }

    /**
     * Export the given VarMapping.
     * 
     * @param sessionId
     *            id of the session the current call belongs to
     * @param mapping
     *            id (UUID) of the VarMapping to export
     * @return job Id to use for retrieving the result of the creation process via the JobProgressHandler
     */
    @Override
    public int exportVariableMapping(String sessionId, String mapping) {
        FunctionalRightsChecker.checkRights(FunctionalRight.IMPORT_EXPORT_VARIABLE_MAPPING);

        ExamJob job = new ExamJob("Export VariableMapping");
        int jobId = jobHandler.addJob(job);
        IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler);

        ((VariableMappingSessionFacade) sessionContext.getBusinessObject(VariableMappingSessionFacade.class))
        .exportVariableMapping(sessionId, mapping, mon);

        return jobId;
    }

    /**
     * Export the given VarMapping using the supplied jobmonitor.
     * 
     * @param sessionId
     *            id of the session the current call belongs to
     * @param mapping
     *            id (UUID) of the VarMapping to export
     * @param monitor
     *            {@link IJobProgressMonitor} for the job
     */
    @Asynchronous
    @ExamInterceptors(LogActivityInterceptor.class)
    @SuppressWarnings("resource")
    public void exportVariableMapping(String sessionId, String mapping, IJobProgressMonitor monitor) {
        try (IJobProgressMonitor m = monitor) {
            try {
                // total amount of work is not known in advance
                monitor.start(-1);
                VarMappingExportAssembler assembler = new VarMappingExportAssembler(sessionId, getHasModelAPI());
                // The exported file is delivered as the job result through close(result), not as a
                // return value.
                FileTO result = assembler.exportVariableMapping(mapping, monitor);
                monitor.close(result);
            } catch (RuntimeException ex) {
                try {
                    processException(ex);
                } catch (ServerFaultException e) {
                    monitor.close(e);
                } catch (JobCanceledException e) {
                    ExamLogger.getLogger(this.getClass()).info(LogCode.JOB_CANCELED, e.getMessage(), e);
                } catch (RuntimeException e) {
                    monitor.close(new ServerInternalErrorException(e.getMessage(), null, e));
                }

            }
        }
    }
}
