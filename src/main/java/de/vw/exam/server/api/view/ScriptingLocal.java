/*
 * Declares the operations a script uses on the model. A script first logs in with its script id,
 * then loads elements by id, UUID or full name, searches, and walks children, parents and
 * relations. It can also create, save, move, copy, rename and delete elements. Results come back
 * as SGElementTO, SGFindResultTO or SGRelationTO values.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.basetypes.Direction;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.create.CreateElementTO;
import de.vw.exam.shared.ws1.model.XmLoginSessionTO;
import de.vw.exam.shared.ws1.model.XmSearchQueryTO;
import de.vw.exam.shared.ws1.scripting.SGElementTO;
import de.vw.exam.shared.ws1.scripting.SGFindResultTO;
import de.vw.exam.shared.ws1.scripting.SGRelationTO;

import java.util.List;

/**
 * Local view of {@code modul.sg.ScriptingSessionFacade}: the operations its clients call.
 */
public interface ScriptingLocal {

	/**
	 * Returns an XmLoginSessionTO, the same type SessionLocal.login returns.
	 */
	XmLoginSessionTO loginScript(String sessionId, String scriptId);

	List<SGElementTO> loadById(String sessionId, List<String> ids);

	List<SGElementTO> loadByUuid(String sessionId, List<String> uuids);

	List<SGElementTO> loadByFullname(String sessionId, List<String> fullnames);

	/**
	 * Takes several search queries and the packages to start from, and returns SGFindResultTO
	 * values rather than elements.
	 */
	List<SGFindResultTO> find(String sessionId , List<XmSearchQueryTO> query , List<String> startPackages);

	List<SGElementTO> getChildren(String sessionId, List<ElementKind> types, List<String> parents);

	List<SGElementTO> getParent(String sessionId, List<String> elementIds);

	/**
	 * Only this method takes a single element id; getRelations below takes a list and filters by
	 * RelationKind instead of RelationshipKind.
	 */
	List<SGElementTO> getRelatedElements(String sessionId, List<RelationshipKind> originalRelationships, Direction direction, String element);

	List<SGRelationTO> getRelations(String sessionId , List<RelationKind> relationKinds , Direction direction , List<String> elements);

	List<SGElementTO> save(String sessionId, List<SGElementTO> elements);

	List<SGElementTO> create(String sessionId, List<CreateElementTO> elementsToCreate);

	List<SGElementTO> moveElementsTo(String sessionId , String newParent , List<String> toMove);

	List<SGElementTO> copyElementsTo(String sessionId , String newParent , List<String> toCopy);

	/**
	 * Renames one element and returns one SGElementTO, while move and copy return lists.
	 */
	SGElementTO renameElements(String sessionId , String newName , String toRenameId);

	/**
	 * The only void method here, so a caller gets no elements back after deleting.
	 */
	void deleteElements(String sessionId, List<String> elements);
}
