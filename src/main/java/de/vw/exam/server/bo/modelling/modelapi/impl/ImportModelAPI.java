/*
 * Runs a model import as one bean call. It logs the start, hands the file to a new ModelImporter
 * built with the injected model and version configuration beans, and logs completion. A null
 * options argument is replaced by a default ImportOptions. The completion message is written only
 * when importFile returns normally.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.ImportOptions;
import de.vw.exam.server.bo.modelling.modelapi.api.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ImportModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.bo.modelling.modelexporter.ModelImporter;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.log.ExamLogger;

import java.io.File;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * The model import bean: reads model export files into the current model.
 */
@Stateless(name = "ImportModelAPI")
@Local(ImportModelAPILocal.class)
@EJB(name = "java:global/exam/ImportModelAPILocal", beanInterface = ImportModelAPILocal.class, beanName = "ImportModelAPI")
public class ImportModelAPI implements ImportModelAPILocal {

	private static final ExamLogger LOGGER = ExamLogger.getLogger(ImportModelAPI.class);

	/**
	 * These two beans are injected by global name and passed on to every ModelImporter this bean
	 * creates.
	 */
	@EJB(lookup = "java:global/exam/ModelAPILocal")
	private ModelAPILocal modelAPI;

	@EJB(lookup = "java:global/exam/VersionConfigAPILocal")
	private VersionConfigAPILocal versionConfigAPI;

	@Override
	public void importModel(String sessionId, File file, ImportOptions options, IJobProgressMonitor monitor) {
		LOGGER.info(LogCode.INFO_MODEL_IMPORT, "Import of %s starts", file.getName()); //$NON-NLS-1$
		new ModelImporter(sessionId, modelAPI, versionConfigAPI, options == null ? new ImportOptions() : options,
				monitor).importFile(file);
		LOGGER.info(LogCode.INFO_MODEL_IMPORT, "Import of %s done", file.getName()); //$NON-NLS-1$
	}
}
