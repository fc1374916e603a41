package de.vw.exam.server.bcf.modelling.modul.modeler;

import de.vw.exam.server.bcf.modelling.modul.generator.AbstractEXAMModelZippedStream;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.job.NullProgressMonitor;
import de.vw.exam.shared.common.util.datatypes.ZippedStreamDataSource;
import de.vw.exam.shared.ws1.types.FileTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Input stream which creates a Zip stream with Package Execution Structure for all selected TestSuites/Campaigns.
 * 
 */
public class PackageExecutionStructureInputStream extends AbstractEXAMModelZippedStream {

	private final Map<Long, String> id2Path;
	private final List<Long> suiteAndCampaignIds;
	private int indexNextId;
	private final ExportExecutionStructureAssembler assembler;

	/**
	 * @param sessionId
	 *            EXAM session to use
	 * @param hasModelAPI
	 *            with reference on model to use. Needed by {@link ExportExecutionStructureAssembler}.
	 * @param vcAPI
	 *            vc used by the campaign
	 * @param id2Path
	 *            map from Ids of campaign/testSuite to use to path against the examDataTypeVersion zip root folder
	 */
	public PackageExecutionStructureInputStream(String sessionId, HasModelAPI hasModelAPI, IVersionConfigAPI vcAPI, Map<Long, String> id2Path) {
		super(sessionId, hasModelAPI.modelAPI());
		this.id2Path = id2Path;
		// Snapshot of the map keys; the files are produced in the map's iteration order, with
		// indexNextId walking this list.
		suiteAndCampaignIds = new ArrayList<Long>(id2Path.keySet());
		indexNextId = 0;
		assembler = new ExportExecutionStructureAssembler(sessionId, hasModelAPI, vcAPI);
	}

	/**
	 * Produces one zip entry per id; returns null once every id has been assembled.
	 */
	protected ZippedStreamDataSource getNextDataSource() throws IOException {
		// Runs on every call, including the final one that returns null.
		modelAPI.clearCurrentEntityManager(sessionId);
		if (indexNextId < suiteAndCampaignIds.size()) {
			// lets calculate the next file content
			Long nextFileId = suiteAndCampaignIds.get(indexNextId);
			// Advanced before assembling, so an id whose assembly throws is not retried on a later
			// call.
			++indexNextId;
			FileTO nextFile = assembler.assemble(nextFileId, new NullProgressMonitor(), null);
			// The map value is used as a raw prefix, so it must carry its own trailing separator,
			// e.g. "suites/a/" + "x.xml" gives "suites/a/x.xml".
			String fileName = id2Path.get(nextFileId) + nextFile.getName();
			ZippedStreamDataSource result = new ZippedStreamDataSource(fileName, System.currentTimeMillis(),
					nextFile.getFileContent().getInputStream());
			return result;
		}
		return null;
	}
}
