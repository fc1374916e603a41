package de.vw.exam.shared.ws1.searchreplace;

/**
 * Entry point to the EMF package "searchreplace" of the transfer objects: its factory.
 */
public interface SearchReplaceMeta {

	/** The factory of the package. */
	SearchReplaceFactory FACTORY = SearchReplaceFactory.eINSTANCE;
}
