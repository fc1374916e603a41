/*
 * Search hit that adds the element's name to the id kept by SearchResult; both are fixed at
 * construction.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.se;

/**
 * A search hit with the name of the element found.
 */
public class SearchResultDetail extends SearchResult {

	private final String name;

	public SearchResultDetail(String id, String name) {
		super(id);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
