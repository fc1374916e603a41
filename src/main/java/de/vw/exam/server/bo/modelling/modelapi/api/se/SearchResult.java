/*
 * Immutable search hit holding only the xml id of the element found.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.se;

/**
 * A search hit: the xml id of the element found.
 */
public class SearchResult {

	private final String id;

	public SearchResult(String id) {
		this.id = id;
	}

	/**
	 * @return xml id of the element
	 */
	public String getId() {
		return id;
	}
}
