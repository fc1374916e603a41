package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.shared.common.IJobProgressMonitor;

import java.io.File;

/**
 * Imports a model export file into the current model.
 */
public interface IImportModelAPI {

	/**
	 * @param sessionId session with model
	 * @param file the export file (zip)
	 * @param options what the import may do
	 * @param monitor progress
	 */
	void importModel(String sessionId, File file, ImportOptions options, IJobProgressMonitor monitor);
}
