/*
 * Declares generator operations keyed by session id. They fetch code for GCCodeConfigTO values,
 * read problems, start a rebuild for configuration ids and read the generator status.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.generator.GCAllProblemIDsCTO;
import de.vw.exam.shared.ws1.generator.GCCodeConfigTO;
import de.vw.exam.shared.ws1.generator.GCDifferentialCodeUpdateTO;
import de.vw.exam.shared.ws1.generator.GCGeneratorStatusCTO;
import de.vw.exam.shared.ws1.generator.GCProblemMetadataTO;
import de.vw.exam.shared.ws1.generator.GCProblemsListCTO;

import java.util.List;

/**
 * Local view of {@code modul.generator.GeneratorSessionFacade}: the operations its clients call.
 */
public interface GeneratorLocal {

	GCDifferentialCodeUpdateTO getCodeTimeBased(String sessionId, List<GCCodeConfigTO> rawConfigsOrPickers);

	/**
	 * Takes an int limit and returns a GCAllProblemIDsCTO; getProblemsByID and
	 * getProblemMetadataByID each take a list of String ids.
	 */
	GCAllProblemIDsCTO getAllProblemIDs(String sessionId, int limit);

	GCProblemsListCTO getProblemsByID(String sessionId, List<String> problemIDs);

	List<GCProblemMetadataTO> getProblemMetadataByID(String sessionId, List<String> problemMetaIDs);

	/**
	 * Returns nothing; getGeneratorStatus is the only status query declared here.
	 */
	void startRebuildAll(String sessionId, List<String> configIDs);

	GCGeneratorStatusCTO getGeneratorStatus(String sessionId);
}
