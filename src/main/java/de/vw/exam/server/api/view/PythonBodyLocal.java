/*
 * Declares loading PBOperationCTO bodies by ElementVersionIdTO, so a particular version can be
 * requested, and saving them back, which returns LockedObjectTO values.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.pythonbody.PBOperationCTO;
import de.vw.exam.shared.ws1.types.ElementVersionIdTO;

import java.util.List;

/**
 * Local view of {@code modul.pb.PythonBodySessionFacade}: the operations its clients call.
 */
public interface PythonBodyLocal {

	List<PBOperationCTO> load(String sessionId, List<ElementVersionIdTO> elementVersionIds);

	List<LockedObjectTO> save(String sessionId, List<PBOperationCTO> body);
}
