/*
 * Declares version control on model elements. It covers publishing, discarding changes, restoring
 * deleted elements, and restoring a version or a baseline with children. It also reads versions,
 * modified elements, browser children, referenced elements and publish comments. Each changing
 * operation comes as three methods: one returning an int, one void taking primitive booleans and
 * an IJobProgressMonitor, and an Internal one with the same parameters as the void one.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.vcontrol.HVElementVersionTO;
import de.vw.exam.shared.ws1.vcontrol.ModifiedElementsMapTO;

import java.util.List;

/**
 * Local view of {@code modul.vc.VersionControlSessionFacade}: the operations its clients call.
 */
public interface VersionControlLocal {

	/**
	 * Elements come in two lists, singleElements and subTrees, the same split used by
	 * discardChanges, restoreDeletedElements and getReferencedElements; the flags here are
	 * BooleanOrNull.
	 */
	int publish(String sessionId, String comment, BooleanOrNull overwrite, BooleanOrNull onlyElementsWrittenByMe, List<String> singleElements, List<String> subTrees);

	/**
	 * This overload takes plain booleans and reports through the given monitor instead of
	 * returning an int.
	 */
	void publish(String sessionId, String comment, boolean overwrite, boolean onlyElementsWrittenByMe, List<String> singleElements, List<String> subTrees, IJobProgressMonitor monitor);

	/**
	 * Names its flag onlyWrittenByMe instead of onlyElementsWrittenByMe, at the same position and
	 * with the same type.
	 */
	void publishInternal(String sessionId, String comment, boolean overwrite, boolean onlyWrittenByMe, List<String> singleElements, List<String> subTrees, IJobProgressMonitor monitor);

	/**
	 * Has no flags, so this int variant and its monitor overload differ only by the monitor
	 * parameter.
	 */
	int discardChanges(String sessionId, List<String> singleElements, List<String> subTrees);

	void discardChanges(String sessionId, List<String> singleElements, List<String> subTrees, IJobProgressMonitor monitor);

	void discardChangesInternal(String sessionId, List<String> singleElements, List<String> subTrees, IJobProgressMonitor monitor);

	int restoreDeletedElements(String sessionId, List<String> singleElements, List<String> subTrees);

	void restoreDeletedElements(String sessionId, List<String> singleElements, List<String> subTrees, IJobProgressMonitor monitor);

	void restoreDeletedElementsInternal(String sessionId, List<String> singleElements, List<String> subTrees, IJobProgressMonitor monitor);

	List<HVElementVersionTO> getVersions(String sessionId, String elementId);

	ModifiedElementsMapTO getModifiedElements(String sessionId, List<String> elementTOIds);

	/**
	 * Takes one element id and one version id, the same pair getPublishComment takes.
	 */
	int restoreVersion(String sessionId, String elementId, String versionId);

	void restoreVersion(String sessionId, String elementId, String versionId, IJobProgressMonitor monitor);

	void restoreVersionInternal(String sessionId, String elementId, String versionId, IJobProgressMonitor monitor);

	/**
	 * deleteNonBaselined is a BooleanOrNull here and a primitive boolean in the two monitor
	 * variants below.
	 */
	int restoreWithChildren(String sessionId, String elementId, String baselineId, BooleanOrNull deleteNonBaselined);

	void restoreWithChildren(String sessionId, String elementId, String baselineId, boolean deleteNonBaselined, IJobProgressMonitor monitor);

	void restoreWithChildrenInternal(String sessionId, String elementId, String baselineId, boolean deleteNonBaselined, IJobProgressMonitor monitor);

	/**
	 * Takes one element id with the ElementKind values to include and a BooleanOrNull
	 * includePublishedDeleted.
	 */
	List<BrowserElementTO> getBrowserChildren(String sessionId, List<ElementKind> includedTypes, BooleanOrNull includePublishedDeleted, String elementId);

	List<BrowserElementTO> getReferencedElements(String sessionId, BooleanOrNull onlyElementsWrittenByMe, List<String> singleElements, List<String> subTrees);

	String getPublishComment(String sessionId, String elementId, String versionId);
}
