/*
 * Declares loading and saving sequence diagrams and looking up the classes, operations and test
 * flows they use.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.sd.SDClassTO;
import de.vw.exam.shared.ws1.sd.SDSequenceDiagramCTO;
import de.vw.exam.shared.ws1.sd.SDTestFlowTO;
import de.vw.exam.shared.ws1.types.ElementVersionIdTO;

import java.util.List;

/**
 * Local view of {@code modul.sd.SequenceDiagramSessionFacade}: the operations its clients call.
 */
public interface SequenceDiagramLocal {

	/**
	 * Loads by ElementVersionIdTO, not a plain id, so a particular version can be requested.
	 */
	List<RefContextTO> load(String sessionId, List<ElementVersionIdTO> toIds);

	List<LockedObjectTO> save(String sessionId, List<SDSequenceDiagramCTO> dgm);

	/**
	 * Returns RefContextTO values for the operations of the listed class ids.
	 */
	List<RefContextTO> getClassOperations(String sessionId, List<String> classTOIds);

	/**
	 * Takes a list of operation ids yet returns one RefContextTO, while getOperationWithClasses
	 * below takes a single id.
	 */
	RefContextTO getOperation(String sessionId, List<String> opId);

	RefContextTO getOperationWithClasses(String sessionId, String opId);

	List<SDClassTO> getClass(String sessionId, List<String> classId);

	List<SDTestFlowTO> getTestFlow(String sessionId, List<String> testFlowIds);
}
