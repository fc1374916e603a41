package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Direct (non bean) reading access to the model elements visible in the caller's version pickers,
 * through the current entity manager.
 */
public interface IModelElement {

	/**
	 * @return parent id to the version ids of its visible children
	 */
	Map<Long, List<IdObjBranchVersion>> findElementChildren(Collection<Long> parentIds);

	/**
	 * @return the elements by id; throws if one does not exist or has another kind
	 */
	Map<Long, IElement> getElementById(Collection<Long> ids, Collection<ElementKind> elementKinds, boolean loadDetail);

	/**
	 * @return the existing elements of the kinds by id
	 */
	Map<Long, IElement> findElementsById(Collection<Long> ids, Collection<ElementKind> elementKinds,
			boolean loadDetail, boolean includeDeleted);

	/**
	 * @return the ids of the visible versions of the elements
	 */
	List<IdObjBranchVersion> translateIds(Collection<Long> ids, boolean includeDeleted);

	/**
	 * @return name of the visible version of the element, <code>null</code> if there is none
	 */
	String getName(Long elementId);

	/**
	 * @return parent of the visible version of the element, <code>null</code> if there is none
	 */
	Long getParentId(Long elementId);
}
