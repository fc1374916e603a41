package de.vw.exam.server.data.design.po;

import de.vw.exam.server.data.design.so.devel.NameFetcher;

/** Gives names and parents of elements, for building full names. */
public interface IElementNameFetcher extends NameFetcher {

	/**
	 * @param elementId database id of an element
	 * @return the id of the element's parent, null for a root or an unknown element
	 */
	Long getParentId(Long elementId);
}
