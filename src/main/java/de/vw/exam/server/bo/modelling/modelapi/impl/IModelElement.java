package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.data.design.po.IElementNameFetcher;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Direct (non bean) reading access to the model elements visible in the caller's version pickers,
 * through the current entity manager: names and parents of the visible versions, and their
 * children.
 */
public interface IModelElement extends IElementNameFetcher {

	/**
	 * @return parent id to the version ids of its visible children
	 */
	Map<Long, List<IdObjBranchVersion>> findElementChildren(Collection<Long> parentIds);
}
