/*
 * Declares composition operations keyed by session id: batch load and save of
 * CPTestCaseCompositionCTO data, plus parameter-set lookups.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.composition.CPPackageTO;
import de.vw.exam.shared.ws1.composition.CPParameterContainerTO;
import de.vw.exam.shared.ws1.composition.CPTestCaseCompositionCTO;

import java.util.List;

/**
 * Local view of {@code modul.cp.ComposerSessionFacade}: the operations its clients call.
 */
public interface ComposerLocal {

	List<RefContextTO> load(String sessionId, List<String> abstractCase);

	List<LockedObjectTO> save(String sessionId, List<CPTestCaseCompositionCTO> compositionCTOs);

	/**
	 * Takes one test flow id and returns CPPackageTO values; getParameterSetDetails takes one
	 * parameter set id.
	 */
	List<CPPackageTO> getPossibleParameterSets(String sessionId, String testFlow);

	List<CPParameterContainerTO> getParameterSetDetails(String sessionId, String parameterSet);
}
