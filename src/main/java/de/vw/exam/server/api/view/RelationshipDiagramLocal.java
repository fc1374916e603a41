/*
 * Declares reading, saving and filling relationship diagrams; populate picks related elements for
 * the given ids by RelationshipKind values and a Direction.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.basetypes.Direction;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.rd.RDRelationDiagramCTO;

import java.util.List;

/**
 * Local view of {@code modul.rd.RelationshipDiagramSessionFacade}: the operations its clients call.
 */
public interface RelationshipDiagramLocal {

	List<RefContextTO> getReferredElementTO(String sessionId, List<String> elementIds);

	List<RefContextTO> load(String sessionId, List<String> elementIds);

	/**
	 * Saving takes RDRelationDiagramCTO values and returns LockedObjectTO values, as the sequence
	 * diagram save does.
	 */
	List<LockedObjectTO> save(String sessionId, List<RDRelationDiagramCTO> dgm);

	List<RefContextTO> populate(String sessionId, List<RelationshipKind> types, Direction direction, List<String> elementIds);
}
