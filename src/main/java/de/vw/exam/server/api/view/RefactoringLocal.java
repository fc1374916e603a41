/*
 * Declares structural changes to the model, all scoped by a session id: removing unused lifelines,
 * deleting, moving, copying and renaming elements, and converting operations, test flows, classes
 * and domains to other kinds.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationDiagramType;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;
import de.vw.exam.shared.ws1.types.ConvertClassImpactTO;
import de.vw.exam.shared.ws1.types.NameTO;

import java.util.List;

/**
 * Local view of {@code modul.refactoring.RefactoringSessionFacade}: the operations its clients call.
 */
public interface RefactoringLocal {

	void removeUnusedLifelines(String sessionId, List<String> elementIds);

	/**
	 * Delete, move and copy return an int, while the convert methods return ModelElementTO values.
	 */
	int deleteElements(String sessionId, List<String> elementIds);

	int moveElementsTo(String sessionId, String newParentID, List<String> elementsToMove);

	/**
	 * Has the same parameters as moveElementsTo; only the name, with UUID in it, tells the two
	 * apart.
	 */
	int moveElementsWithUUIDTo(String sessionId, String newParentID, List<String> elementsToMove);

	int copyElementsTo(String sessionId, String newParentID, List<String> elementsToCopy);

	/**
	 * Takes the new name as a NameTO together with the id of the element and returns a NameTO.
	 */
	NameTO renameElement(String sessionId, NameTO elementToName, String id);

	List<ModelElementTO> convertOperationImplType(String sessionId, List<String> ids, ImplementationType implTypeKind);

	List<ModelElementTO> convertTestFlowType(String sessionId, ElementKind type, ImplementationDiagramType diagram, List<String> ids);

	/**
	 * Takes the same pair as convertClass, a target ElementKind and one element id, so the
	 * ConvertClassImpactTO can be fetched before converting.
	 */
	ConvertClassImpactTO calculateConvertClassImpact(String sessionId, ElementKind type, String id);

	ModelElementTO convertClass(String sessionId, ElementKind type, String id);

	ModelElementTO convertDomain(String sessionId, ElementKind elementType, String id);
}
