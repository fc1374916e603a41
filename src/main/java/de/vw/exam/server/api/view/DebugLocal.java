/*
 * Declares two session-keyed lookups: a diagram start location by container id, and an editable
 * element by container UUID and operation name.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.types.DiagramLocationTO;

/**
 * Local view of {@code modul.debug.DebugSessionFacade}: the operations its clients call.
 */
public interface DebugLocal {

	DiagramLocationTO getDiagramStartLocation(String sessionId, String containerId);

	ModelElementTO getEditableElement(String sessionId, String containerUuid, String opName);
}
