/*
 * Declares four session-keyed operations: batch load and save of ADActivityDiagramCTO data, a
 * class and operation lookup, and a batch test-flow lookup.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.ad.ADActivityDiagramCTO;
import de.vw.exam.shared.ws1.ad.ADTestFlowTO;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;

import java.util.List;

/**
 * Local view of {@code modul.ad.ActivityDiagramSessionFacade}: the operations its clients call.
 */
public interface ActivityDiagramLocal {

	List<RefContextTO> load(String sessionId, List<String> elementId);

	List<LockedObjectTO> save(String sessionId, List<ADActivityDiagramCTO> dgm);

	/**
	 * Returns a single RefContextTO for one class id and one operation id, unlike load's list.
	 */
	RefContextTO getOperationWithClass(String sessionId, String classId, String opId);

	List<ADTestFlowTO> getTestFlow(String sessionId, List<String> flowIds);
}
