package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationDiagramType;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;

import java.util.List;
import java.util.Map;

/**
 * Refactorings of model elements. Each operation only prepares its changes: the returned
 * {@link SaveContext} is stored by the caller with {@link IChangeModelAPI#save(String, SaveContext)}.
 */
public interface IRefactorModelAPI {

	/**
	 * Renames elements (xml id to new name); the renamed POs are the context's modified elements.
	 */
	SaveContext rename(String sessionId, Map<String, String> id2Name);

	/**
	 * Renames elements into the given context.
	 */
	void rename(String sessionId, SaveContext saveContext, Map<String, String> id2Name);

	/**
	 * Deletes the elements with everything they contain in the current configuration.
	 */
	SaveContext deleteElements(String sessionId, List<String> elementIds, IJobProgressMonitor monitor);

	/**
	 * Moves elements below a new parent.
	 *
	 * @param copyDelete whether the elements are copied to the new parent and deleted at the old
	 *            place (they get new ids) instead of being moved; so are elements moved into
	 *            another domain, and the other elements then refer to the copies
	 */
	SaveContext moveElementsTo(String sessionId, String newParentId, List<String> elementIds, boolean copyDelete,
			IJobProgressMonitor monitor);

	/**
	 * Moves the elements below a new parent keeping their ids and UUIDs, also into another model
	 * domain (where {@link #moveElementsTo} copies them).
	 */
	SaveContext moveElementsWithUuidsTo(String sessionId, String newParentId, List<String> elementIds,
			IJobProgressMonitor monitor);

	/**
	 * Copies elements with everything they contain below a new parent.
	 */
	SaveContext copyElementsTo(String sessionId, String newParentId, List<String> elementIds,
			IJobProgressMonitor monitor);

	/**
	 * Copies one test case into the package.
	 */
	SaveContext copyTestCaseTo(String sessionId, Long parentId, Long testCaseId);

	/**
	 * Counts what a class conversion touches.
	 *
	 * @return [number of uses in system configurations, number of relations]
	 */
	int[] calculateConvertClassImpact(String sessionId, ElementKind targetKind, Long classId);

	/**
	 * Converts a class (implementation class, interface, library) into the target class kind.
	 */
	SaveContext convertClass(String sessionId, ElementKind targetKind, Long classId);

	/**
	 * Converts a package or domain into the target domain kind. A package becomes a new model
	 * domain with its contents at once (its versioning data cannot wait for the context): the
	 * context holds only the kind change of a domain.
	 */
	SaveContext convertDomain(String sessionId, ElementKind targetKind, Long elementId);

	/**
	 * Changes the implementation type of operations.
	 */
	SaveContext convertOperationImplType(String sessionId, List<Long> operationIds,
			ImplementationType implementationType);

	/**
	 * Converts parameter classes into parameter groups and back.
	 *
	 * @param withChildren whether contained parameter containers are converted as well
	 */
	SaveContext convertParameterContainer(String sessionId, ElementKind targetKind, List<Long> elementIds,
			boolean withChildren);

	/**
	 * Converts test flows into another flow kind with the given diagram type.
	 */
	SaveContext convertTestFlows(String sessionId, ElementKind targetKind, ImplementationDiagramType diagramType,
			List<Long> flowIds);
}
