package de.vw.exam.server.data.design.so.devel;

/**
 * Gives the names of model elements, for texts of serialized objects that link to elements.
 */
public interface NameFetcher {

	/**
	 * @param elementId database id of an element
	 * @return the element's name, or {@code null} if the element does not exist or is not visible
	 */
	String getName(Long elementId);
}
